package common;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.style.*</b> ids.
 */
public final class Styles {
    public static final int dialog = R.style.dw_permission_dialog;
}
