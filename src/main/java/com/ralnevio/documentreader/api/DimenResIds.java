package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.dimen.*</b> ids
 *
 */
public final class DimenResIds {
    /**
     * Dimension resource id of the scanner corner radius.
     */
    public static final int dimenId = R.dimen.dw_scanner_corner_radius;
}
