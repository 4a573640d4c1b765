package capture;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.color.*</b> ids of the focus rectangle.
 */
public final class Colors {
    public static final int focusSuccess = R.color.dw_focus_success;
    public static final int focusFailure = R.color.dw_focus_failure;
}
