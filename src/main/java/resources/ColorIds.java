package resources;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.color.*</b> ids of the customization defaults.
 */
public final class ColorIds {
    public static final int defaultColor = R.color.dw_scanner_background;
}
