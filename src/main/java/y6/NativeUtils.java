package y6;

import com.ralnevio.documentreader.api.ReaderController;

import config.DeviceConfig;

/**
 * Facts about the native recognition core (com.ralnevio.core), found by reflection.
 */
public final class NativeUtils {
    private static Boolean available;

    private NativeUtils() {
    }

    /** Forgets what was found, so the next call looks again. */
    public static void clearNativeCache() {
        available = null;
    }

    /** Whether the core's classes are present. */
    public static boolean isNativeAvailable() {
        if (available == null) {
            try {
                Class.forName("com.ralnevio.core.NativeWrapper");
                available = true;
            } catch (ClassNotFoundException e) {
                available = false;
            }
        }
        return available;
    }

    /** Whether the recognition web service can stand in for the core: the scan settings name a server. */
    public static boolean isNativeFallbackAllowed() {
        return ReaderController.getInstance().getScanSettings().getDeviceConfig() != null;
    }

    /**
     * The scanning mode the core allows: -1 without a core, 2 (capture only) when a server config
     * takes the images, 0 when the core processes the frames.
     */
    public static int resolveNativeMode(DeviceConfig config) {
        if (!isNativeAvailable())
            return -1;
        return config != null ? 2 : 0;
    }
}
