package features;

import android.hardware.camera2.CaptureRequest;

import camera.CameraController;

/**
 * A camera2 setting of type T that writes itself into a capture request.
 */
public abstract class BaseFeature<T> {
    protected final CameraController controller;

    protected BaseFeature(CameraController controller) {
        this.controller = controller;
    }

    /** Writes the feature's current value into the request builder. */
    public abstract void applyToRequest(CaptureRequest.Builder builder);
}
