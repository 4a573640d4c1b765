package common;

import com.ralnevio.documentreader.api.R;

/**
 * A class containing <b>R.color.*</b> ids of the permission dialog.
 */
public final class Colors {
    public static final int bullet = R.color.dw_permission_bullet;
}
