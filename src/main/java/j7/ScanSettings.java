package j7;

import config.DeviceConfig;

import java.util.List;

/**
 * The camera and screen settings of scanning. Set the public fields; the getters are what the
 * library reads.
 */
public class ScanSettings {
    /** Whether the scan button is shown. */
    public boolean scanButtonShown = true;
    /** Frame drawn on the preview: "id1", "max", "document" or "none"; null: "id1". */
    public String frameType;
    /** Whether frames are taken under several lights. */
    public boolean multiLightEnabled = false;
    /** Camera resolution mode; 0 and 2 allow high resolution. */
    public int resolutionMode = 0;
    /** Camera mode 0, 1 or 2. */
    public int cameraMode = 0;
    /** Camera to use; null: chosen from the device type. */
    public Integer cameraPosition;
    /** Server config used when none is cached. */
    public DeviceConfig deviceConfig;
    /** Screen orientation 0..4. */
    public int orientation = 0;
    /** Number of frames to process per page. */
    public int frameCount = 0;
    /** Recommended image width in pixels. */
    public int recommendedWidth = 0;
    /** Seconds to wait for a frame in an RFID session. */
    public long frameTimeout = 5L;
    /** Seconds to wait for the document to be turned in an RFID session. */
    public long rotationTimeout = 10L;
    /** Highest camera brightness. */
    public float maxBrightness = 1.0f;
    /** Whether a timestamp is shown. */
    public boolean timestampShown = false;
    /** Whether the light mode stays fixed. */
    public boolean lightModeFixed = false;
    /** Whether the icon in the frame centre is shown. */
    public boolean centerIconShown = true;
    /** Whether zoom is enabled. */
    public boolean zoomEnabled = true;
    /** Whether the camera may be switched. */
    public boolean cameraSwitchAllowed = true;
    /** Whether the torch button is shown. */
    public boolean torchShown = true;
    /** Whether the close button is shown. */
    public boolean closeButtonShown = true;
    /** Whether the capture button is shown. */
    public boolean captureButtonShown = true;
    /** Whether the camera frame is shown. */
    public boolean cameraFrameShown = true;
    /** Whether light presets are used. */
    public boolean lightPresetsEnabled = false;
    /** Device models (Build.MODEL) without high resolution. */
    public List<String> excludedModels;
    /** Whether frames are captured automatically. */
    public boolean autoCaptureEnabled = true;
    /** Whether the RFID hint is shown. */
    public boolean rfidHintShown = true;
    /** Whether auto capture is ready on this device. */
    public boolean autoCaptureReady = false;
    /** Whether a scan session is running. */
    public boolean sessionActive = false;
    /** Whether the RFID screen starts in a cleared task. */
    public boolean overlayFlag = false;
    // The camera capture screen.
    /** Recommended image height in pixels (0: the camera's choice). */
    public int recommendedHeight = 0;
    /** Whether the document is first located with the "Locate" scenario, then taken as a still picture. */
    public boolean locateMode = false;
    /** Whether frames are skipped while the device moves. */
    public boolean motionDetectionEnabled = false;
    /** Whether the session's frames are recorded. */
    public boolean videoRecordingEnabled = false;
    /** Whether frames are skipped while the camera focuses. */
    public boolean focusPauseEnabled = false;
    /** Whether the frame fades in at each new page. */
    public boolean overlayAnimationEnabled = false;
    /** Whether the button that changes the frame type is shown. */
    public boolean changeFrameButtonShown = false;

    public boolean isScanButtonShown() {
        return scanButtonShown;
    }

    public String getFrameType() {
        return frameType;
    }

    public boolean isMultiLightEnabled() {
        return multiLightEnabled;
    }

    public int getResolutionMode() {
        return resolutionMode;
    }

    public int getCameraMode() {
        return cameraMode;
    }

    public Integer getCameraPosition() {
        return cameraPosition;
    }

    public DeviceConfig getDeviceConfig() {
        return deviceConfig;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getRecommendedWidth() {
        return recommendedWidth;
    }

    public long getFrameTimeout() {
        return frameTimeout;
    }

    public long getRotationTimeout() {
        return rotationTimeout;
    }

    public float getMaxBrightness() {
        return maxBrightness;
    }

    public boolean isTimestampShown() {
        return timestampShown;
    }

    public boolean isLightModeFixed() {
        return lightModeFixed;
    }

    public boolean isCenterIconShown() {
        return centerIconShown;
    }

    public boolean isZoomEnabled() {
        return zoomEnabled;
    }

    public boolean isCameraSwitchAllowed() {
        return cameraSwitchAllowed;
    }

    public boolean isTorchShown() {
        return torchShown;
    }

    public boolean isCloseButtonShown() {
        return closeButtonShown;
    }

    public boolean isCaptureButtonShown() {
        return captureButtonShown;
    }

    public boolean isCameraFrameShown() {
        return cameraFrameShown;
    }

    public boolean isLightPresetsEnabled() {
        return lightPresetsEnabled;
    }

    public List<String> getExcludedModels() {
        return excludedModels;
    }

    public boolean isAutoCaptureEnabled() {
        return autoCaptureEnabled;
    }

    public boolean isRfidHintShown() {
        return rfidHintShown;
    }

    public boolean isAutoCaptureReady() {
        return autoCaptureReady;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public boolean needsOverlayFlag() {
        return overlayFlag;
    }

    public int getRecommendedHeight() { return recommendedHeight; }
    public boolean isLocateMode() { return locateMode; }
    public boolean isMotionDetectionEnabled() { return motionDetectionEnabled; }
    public boolean isVideoRecordingEnabled() { return videoRecordingEnabled; }
    public boolean isFocusPauseEnabled() { return focusPauseEnabled; }
    public boolean isOverlayAnimationEnabled() { return overlayAnimationEnabled; }
    public boolean isChangeFrameButtonShown() { return changeFrameButtonShown; }
}
