/*
 * Publishes the capture screen's message string ids as public static int constants, each equal to
 * its R.string field: two camera errors, a tilt label and the hints shown while scanning.
 */
package com.ralnevio.documentreader.api;

/**
 * A class containing <b>R.string.*</b> ids of the capture screen messages.
 */
public final class Strings {
    /**
     * The fields are kept in alphabetical order of name, with errors, hints and the label mixed
     * together.
     */
    public static final int cameraPermissionError = R.string.dw_camera_permission_error;
    public static final int cameraUnavailableError = R.string.dw_camera_unavailable_error;
    public static final int captureModeHint = R.string.dw_capture_mode_hint;
    public static final int defaultHint = R.string.dw_default_hint;
    public static final int deviceMovingHint = R.string.dw_device_moving_hint;
    public static final int documentFoundHint = R.string.dw_document_found_hint;
    public static final int flashlightHint = R.string.dw_flashlight_hint;
    public static final int moveCloserHint = R.string.dw_move_closer_hint;
    public static final int nextPageHint = R.string.dw_next_page_hint;
    public static final int noResultHint = R.string.dw_no_result_hint;
    public static final int processingHint = R.string.dw_processing_hint;
    public static final int tiltAngleLabel = R.string.dw_tilt_angle_label;
    public static final int tooMuchTiltHint = R.string.dw_too_much_tilt_hint;
}
