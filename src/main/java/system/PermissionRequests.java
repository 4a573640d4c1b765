package system;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for a runtime permission; the answer goes to the activity's
 * onRequestPermissionsResult with REQUEST_CODE.
 */
public final class PermissionRequests {
    public static final int REQUEST_CODE = 1001;

    private PermissionRequests() {
    }

    public static void request(Activity activity, String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }
}
