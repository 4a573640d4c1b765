/*
 * Publishes the RFID screen's drawable resource ids as public static constants, each equal to its
 * R.drawable field: document pictures, reader and phone pictures, and status icons.
 */
package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.drawable.*</b> ids of the RFID screen.
 */
public final class DrawableIds {
    public static final int usaDocument = R.drawable.dw_usa_document;
    public static final int typeTwoDocument = R.drawable.dw_type_two_document;
    public static final int defaultDocument = R.drawable.dw_default_document;
    public static final int bleReader = R.drawable.dw_ble_reader;
    public static final int nfcPhone = R.drawable.dw_nfc_phone;
    public static final int successIcon = R.drawable.dw_success_icon;
    public static final int errorIcon = R.drawable.dw_error_icon;
}
