package capture;

/**
 * Receives the camera fragment's events on the main thread (the capture activity implements it).
 */
public interface CameraListener {
    /** A preview frame in NV21. */
    void onFrame(byte[] data);

    /** After each camera open, also after a switch; false when the camera could not be opened. */
    void onCameraOpened(boolean success);
}
