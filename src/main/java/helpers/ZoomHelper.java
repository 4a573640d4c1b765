package helpers;

import capture.CameraFragment;

/**
 * Pinch zoom on the camera preview.
 */
public final class ZoomHelper {
    private ZoomHelper() {
    }

    /**
     * The zoom after a pinch step: the current zoom times the step's scale factor, at least 1.
     * The fragment keeps it below the camera's maximum.
     */
    public static float calculateZoom(CameraFragment fragment, float scaleFactor) {
        return Math.max(1f, fragment.getZoom() * scaleFactor);
    }
}
