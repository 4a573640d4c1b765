package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.color.*</b> ids
 *
 */
public final class ColorResIds {
    /**
     * Color resource id of the scanner background.
     */
    public static final int colorId = R.color.dw_scanner_background;
}
