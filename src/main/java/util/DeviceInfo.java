package util;

import helpers.DeviceUtils;

/**
 * What the device's cameras and lights allow.
 */
public final class DeviceInfo {
    private DeviceInfo() {
    }

    /** A second light source beside the torch (the Chameleon devices). */
    public static boolean hasSecondaryLight() {
        return DeviceUtils.isChameleon();
    }

    /** An infrared camera. */
    public static boolean isInfraredDevice() {
        return DeviceUtils.hasIrCamera();
    }

    /** Enough memory (256 MB of heap) for high-resolution frames. */
    public static boolean supportsHighResolution() {
        return Runtime.getRuntime().maxMemory() >= 256L * 1024 * 1024;
    }
}
