package capture;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.dimen.*</b> ids of the focus rectangle.
 */
public final class Dimens {
    public static final int focusRectStroke = R.dimen.dw_focus_rect_stroke;
}
