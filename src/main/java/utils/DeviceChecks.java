package utils;

import android.os.Build;

import java.io.File;

/**
 * Checks of the device the library runs on.
 */
public final class DeviceChecks {

    /**
     * True on an Android emulator, told by the build's fingerprint, model and hardware names.
     */
    public static boolean isEmulated() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu");
    }

    /**
     * True when the system is built with test keys or an "su" binary is on one of the usual paths.
     */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) return true;
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"}) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
