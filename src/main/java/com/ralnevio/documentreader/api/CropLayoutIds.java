package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.layout.*</b> ids of the crop and RFID screens.
 */
public final class CropLayoutIds {
    public static final int cropActivity = R.layout.dw_crop_activity;
    public static final int cropLayout = R.layout.dw_crop_fragment;
    public static final int rfidLayout = R.layout.dw_rfid_activity;
}
