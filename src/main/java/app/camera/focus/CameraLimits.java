package app.camera.focus;

import android.hardware.camera2.CameraCharacteristics;

/**
 * Limits of the camera2 device opened last, set when a camera opens.
 */
public final class CameraLimits {
    private static volatile Integer maxFocusRegions;

    private CameraLimits() {
    }

    /** Reads the limits of the camera that has just opened. */
    public static void update(CameraCharacteristics characteristics) {
        maxFocusRegions = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
    }

    /** CONTROL_MAX_REGIONS_AF of the open camera; null before any camera opened. */
    public static Integer getMaxFocusRegions() {
        return maxFocusRegions;
    }
}
