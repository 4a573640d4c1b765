/*
 * Resource ids the customization falls back on for its buttons, logo and field images, read from
 * the library's R.drawable class when this class loads.
 */
package resources;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.drawable.*</b> ids of the customization defaults.
 */
public final class DrawableIds {
    public static final int closeButton = R.drawable.dw_close_button;
    public static final int nextButton = R.drawable.dw_next_button;
    public static final int logo = R.drawable.dw_logo_small;
    public static final int icon = R.drawable.dw_image_rfid;
    public static final int barcode = R.drawable.dw_barcode;
    public static final int photo = R.drawable.dw_photo;
    public static final int signature = R.drawable.dw_signature;
}
