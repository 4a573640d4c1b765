package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.drawable.*</b> ids
 *
 */
public final class DrawableResIds {
    /**
     * Drawable resource ids exposed for the reader's default images.
     */
    public static final int logoDrawable = R.drawable.dw_logo_small;
    public static final int iconDrawable = R.drawable.dw_image_rfid;
}
