package resources;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.dimen.*</b> ids of the customization defaults.
 */
public final class DimenIds {
    public static final int cornerRadius = R.dimen.dw_scanner_corner_radius;
    public static final int outlineWidth = R.dimen.dw_outline_width;
}
