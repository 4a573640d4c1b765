/*
 * Static helpers that turn the controller's scan settings, process params and device facts into
 * the values the camera and scan screens use. Most methods read ReaderController's scan settings
 * on every call, so changes there take effect at once. The only state kept here is a cached
 * DeviceConfig, which takes priority over the settings' config in getCachedConfig, getDeviceType
 * and hasConfig. Several methods compare getProcessParams().getScenario() by name and so expect it
 * to be non-null.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.os.Build;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

import config.DeviceConfig;

import devices.DeviceModels;

import light.LightModes;

import n7.ResultItem;

import util.DeviceInfo;
import p6.ExceptionLogger;

class ReaderSettings {
    /**
     * Null until setCachedConfig is called; setting null again falls back to the scan settings'
     * config.
     */
    private static DeviceConfig cachedConfig = null;

    static boolean isScanButtonShown() {
        return ReaderController.getInstance().getScanSettings().isScanButtonShown();
    }

    static String getFrameType(ResultItem scenario, boolean rfidSession, int cameraId) {
        // auxCameraId is -1, so the cameras count as the same only when cameraId is also
        // -1.
        return resolveFrameType(scenario, rfidSession, cameraId, -1);
    }

    // Unknown frame types fall back to "id1"
    static String resolveFrameType(ResultItem scenario, boolean rfidSession, int cameraId, int auxCameraId) {
        // Without a scenario or a scenario name, the early "none" checks are skipped, so even an
        // RFID session then gets a normal frame type.
        if (scenario != null && scenario.name != null) {
            boolean auxCameraWithLight = isSameCamera(cameraId, auxCameraId) && (DeviceInfo.hasSecondaryLight() || DeviceInfo.isInfraredDevice());
            boolean isCapture = scenario.name.equals("Capture") || scenario.name.equals("FullAuth");
            // Returns "none" for RFID sessions. It does the same for Capture and FullAuth when the
            // camera ids match on a device with a secondary or infrared light.
            if (rfidSession || (isCapture && auxCameraWithLight))
                return "none";
        }

        String frameType;
        if (ReaderController.getInstance().getScanSettings().getFrameType() != null) {
            frameType = ReaderController.getInstance().getScanSettings().getFrameType();
        } else {
            frameType = "id1";
        }

        // Only "id1", whether set or defaulted, is refined. useDocumentFrame with multi-light
        // enabled gives "document"; otherwise a 0 x 0 scenario frame gives "max". For example, a
        // null setting and a 0 x 0 frame without useDocumentFrame return "max".
        if ("id1".equals(frameType) && scenario != null) {
            if (scenario.useDocumentFrame && ReaderController.getInstance().getScanSettings().isMultiLightEnabled())
                frameType = "document";
            else if (scenario.frameWidth == 0.0f && scenario.frameHeight == 0.0f)
                frameType = "max";
        }
        switch (frameType) {
            case "id1":
            case "max":
            case "document":
            case "none":
                return frameType;
            default:
                return "id1";
        }
    }

    static int getCameraResolution() {
        // FullAuth, or Capture with multi-light, picks 2 only on devices with a secondary light
        // and 1 otherwise, and ignores the resolution mode.
        if (ReaderController.getInstance().getProcessParams().getScenario().equals("FullAuth") ||
                (ReaderController.getInstance().getProcessParams().getScenario().equals("Capture") && hasMultiLight())) {
            return (DeviceInfo.hasSecondaryLight() ? 2 : 1);
        }

        // Resolution modes 0 and 2 ask for 2 when high resolution is supported; mode 1 or any
        // other value gives 1.
        if (ReaderController.getInstance().getScanSettings().getResolutionMode() == 0 || ReaderController.getInstance().getScanSettings().getResolutionMode() == 2) {
            return (!isHighResolutionSupported() ? 1 : 2);
        }

        return 1;
    }

    static int getScenarioCameraMode(ResultItem scenario) {
        // Expects a non-null scenario. Without customCameraMode the scenario always uses mode 2,
        // whatever the settings say.
        if (scenario.customCameraMode)
            return ReaderController.getInstance().getScanSettings().getCameraMode();
        return 2;
    }

    static int getCameraId(Activity activity, ResultItem scenario) {
        // A null activity or scenario gives camera 0 instead of reading the intent.
        if (activity == null || scenario == null)
            return 0;
        // The FullAuth check uses the scenario's own name, while the Capture check uses the
        // process params' scenario; both force camera 0.
        if (scenario.name.equals("FullAuth") ||
                (ReaderController.getInstance().getProcessParams().getScenario().equals("Capture") && hasMultiLight() && DeviceInfo.hasSecondaryLight())) {
            return 0;
        }
        // Otherwise the activity's "cameraID" extra decides, and it is -1 when absent.
        return activity.getIntent().getIntExtra("cameraID", -1);
    }

    static String getDisplayFrameType(ResultItem scenario, boolean rfidSession) {
        final String frameType = getFrameType(scenario, rfidSession, -1);
        // "max" is displayed as "id1". Because cameraId is -1 here, Capture and FullAuth on
        // secondary-light or infrared devices give "none".
        return "max".equals(frameType) ? "id1" : frameType;
    }

    static int getCameraPosition() {
        Integer position = ReaderController.getInstance().getScanSettings().getCameraPosition();
        // With no explicit position, device type 0 gives 1, and every other type, including -1
        // when there is no config, gives 0.
        if (position == null) {
            if (getDeviceType() == 0)
                return 1;
            return 0;
        } else {
            return position;
        }
    }

    static int getLightMode() {
        // Infrared takes precedence over a secondary light, and a device with neither gets -1.
        if (DeviceInfo.isInfraredDevice()) {
            return LightModes.fromName("infrared");
        } else if (DeviceInfo.hasSecondaryLight()) {
            return 2;
        } else {
            return -1;
        }
    }

    static DeviceConfig getCachedConfig() {
        if (ReaderSettings.cachedConfig != null)
            return ReaderSettings.cachedConfig;
        return ReaderController.getInstance().getScanSettings().getDeviceConfig();
    }

    static int getDeviceType() {
        if (getCachedConfig() != null) {
            return getCachedConfig().getType();
        }
        return -1;
    }

    // Values outside 0..4 fall back to 0
    static int getOrientation() {
        int orientation = ReaderController.getInstance().getScanSettings().getOrientation();
        if (orientation < 0 || orientation > 4) {
            return 0;
        } else {
            return orientation;
        }
    }

    static int getFrameCount() {
        return ReaderController.getInstance().getScanSettings().getFrameCount();
    }

    static int getRecommendedWidth() {
        return ReaderController.getInstance().getScanSettings().getRecommendedWidth();
    }

    static long getFrameTimeout(boolean rfidSession) {
        // The timeout applies only in RFID sessions when the camera mode is neither 1 nor 2;
        // otherwise 0 is returned. Values from 0 to 29 pass through and others become 5, so 45
        // gives 5 and 12 gives 12.
        if (ReaderController.getInstance().getScanSettings().getCameraMode() != 2 && ReaderController.getInstance().getScanSettings().getCameraMode() != 1) {
            if (rfidSession) {
                long timeout = ReaderController.getInstance().getScanSettings().getFrameTimeout();
                if (timeout >= 0L && timeout < 30L) {
                    return timeout;
                } else {
                    return 5L;
                }
            }
            return 0L;
        }
        return 0L;
    }

    static long getRotationTimeout(boolean rfidSession) {
        // Same pattern as getFrameTimeout, with the range 0 to 59 and a fallback of 10; for
        // example, 60 gives 10.
        if (ReaderController.getInstance().getScanSettings().getCameraMode() != 2 && ReaderController.getInstance().getScanSettings().getCameraMode() != 1) {
            if (rfidSession) {
                long timeout = ReaderController.getInstance().getScanSettings().getRotationTimeout();
                if (timeout >= 0L && timeout < 60L) {
                    return timeout;
                } else {
                    return 10L;
                }
            }
            return 0L;
        }
        return 0L;
    }

    static float getMaxBrightness() {
        return ReaderController.getInstance().getScanSettings().getMaxBrightness();
    }

    static float getCameraMaxBrightness(int cameraId) {
        if (DeviceInfo.isInfraredDevice() && ReaderController.getInstance().getProcessParams().getScenario().equals("FullAuth")) {
            // Only camera 0 on an infrared device in a FullAuth scenario gets the fixed 1.3; every
            // other case uses the settings' maximum.
            if (cameraId == 0)
                return 1.3f;
        }
        return getMaxBrightness();
    }

    static boolean isTimestampShown() {
        return ReaderController.getInstance().getScanSettings().isTimestampShown();
    }

    static boolean isPrimaryModelConnected(BLEWrapper wrapper) {
        // Needs a connected wrapper whose model number contains MAIN_MODEL; a null model number
        // gives false.
        if (wrapper == null || !wrapper.isConnected()) return false;
        String modelNumber = wrapper.getModelNumber();
        if (modelNumber == null) return false;
        return modelNumber.contains(DeviceModels.MAIN_MODEL);
    }

    static boolean isHardwareRevisionSupported(BLEWrapper wrapper) {
        if (wrapper == null || !wrapper.isConnected()) return false;
        String modelNumber = wrapper.getModelNumber();
        // A disconnected wrapper gives false. Models without VERSIONED_MODEL, and an unparsable
        // revision, count as supported. Only a versioned model with a revision below 10 is
        // rejected, so "9" gives false and "10" gives true.
        if (modelNumber != null && modelNumber.contains(DeviceModels.VERSIONED_MODEL)) {
            int hardwareVersion;
            try {
                hardwareVersion = Integer.parseInt(wrapper.getHardwareRevision());
            } catch (NumberFormatException ex) {
                ExceptionLogger.logWarning("Cannot parse hardware revision: " + ex.getMessage());
                return true;
            }
            return hardwareVersion >= 10;
        } else {
            return true;
        }
    }

    static boolean isLightModeFixed() {
        return ReaderController.getInstance().getScanSettings().isLightModeFixed();
    }

    static boolean isFlashMode(int modeId) {
        return modeId == 1 || modeId == 2;
    }

    static boolean isSameCamera(int cameraId, int auxCameraId) {
        return cameraId == auxCameraId;
    }

    static boolean hasConfig() {
        // Checks the same sources as getCachedConfig, so it is true exactly when getCachedConfig()
        // is non-null.
        return ReaderSettings.cachedConfig != null || ReaderController.getInstance().getScanSettings().getDeviceConfig() != null;
    }

    static boolean isCenterIconShown() {
        // Hidden for the Capture scenario and for camera mode 2, whatever the setting says.
        return ReaderController.getInstance().getScanSettings().isCenterIconShown() &&
                !ReaderController.getInstance().getProcessParams().getScenario().equals("Capture") &&
                ReaderController.getInstance().getScanSettings().getCameraMode() != 2;
    }

    static boolean isZoomEnabled() {
        return ReaderController.getInstance().getScanSettings().isZoomEnabled();
    }

    static boolean isCameraSwitchAvailable(boolean rfidSession, boolean useStrictFaceCamera) {
        // Without the strict face camera, switching is always available. With it, an RFID session
        // with multi-light blocks switching, and camera mode 0 defers to the settings' allow flag.
        if (!useStrictFaceCamera) return true;
        if (rfidSession && hasMultiLight())
            return false;
        if (ReaderController.getInstance().getScanSettings().getCameraMode() == 0)
            return ReaderController.getInstance().getScanSettings().isCameraSwitchAllowed();
        return true;
    }

    static boolean isTorchShown() {
        return ReaderController.getInstance().getScanSettings().isTorchShown();
    }

    static boolean isCloseButtonShown() {
        return ReaderController.getInstance().getScanSettings().isCloseButtonShown();
    }

    static boolean isCaptureButtonShown() {
        return ReaderController.getInstance().getScanSettings().isCaptureButtonShown();
    }

    static boolean isCameraFrameShown() {
        // A null hideCameraFrame counts as false, so the frame then depends only on the scan
        // setting.
        return ReaderController.getInstance().getScanSettings().isCameraFrameShown() && (ReaderController.getInstance().getProcessParams().hideCameraFrame == null || !ReaderController.getInstance().getProcessParams().hideCameraFrame);
    }

    static boolean isLightPresetsEnabled() {
        return ReaderController.getInstance().getScanSettings().isLightPresetsEnabled();
    }

    private static boolean isHighResolutionSupported() {
        if (ReaderController.getInstance().getScanSettings().getExcludedModels() != null) {
            // The list is matched against Build.MODEL exactly; a listed model never gets high
            // resolution, even if DeviceInfo reports support.
            if (ReaderController.getInstance().getScanSettings().getExcludedModels().contains(Build.MODEL))
                return false;
        }
        return DeviceInfo.supportsHighResolution();
    }

    static boolean hasMultiLight() {
        // Infrared devices count as multi-light even with the setting off.
        return ReaderController.getInstance().getScanSettings().isMultiLightEnabled() || DeviceInfo.isInfraredDevice();
    }

    /**
     * The external Bluetooth UV/IR torch is enabled (multiLightEnabled); it is also the RFID reader
     * when the phone has no NFC.
     */
    static boolean isInfraredCapable() {
        return ReaderController.getInstance().getScanSettings().isMultiLightEnabled();
    }

    /** Chip reading uses the external Bluetooth reader (the same setting) instead of the phone's NFC. */
    static boolean isBluetoothOnly() {
        return isInfraredCapable();
    }

    static boolean isLightTimestampShown() {
        // Infrared devices are excluded here even though hasMultiLight is true for them.
        return isTimestampShown() && hasMultiLight() && !DeviceInfo.isInfraredDevice();
    }

    static boolean isAutoCaptureEnabled() {
        return ReaderController.getInstance().getScanSettings().isAutoCaptureEnabled();
    }

    static boolean isRfidHintShown(boolean rfidSession) {
        return rfidSession && ReaderController.getInstance().getScanSettings().isRfidHintShown();
    }

    /** Whether the session's logs are saved (process params saveLogs; null counts as off). */
    static boolean isSessionLoggingEnabled() {
        return Boolean.TRUE.equals(ReaderController.getInstance().getSessionInfo().saveLogs);
    }

    /**
     * The camera mode of a scan: capture only (2) when the core does not process frames (native
     * mode -1 or 2), else the scan settings' mode.
     */
    static int resolveCameraMode(int nativeMode) {
        // Only 0 uses the settings' camera mode; every other value, for example -1, gives 2.
        return nativeMode == 0 ? ReaderController.getInstance().getScanSettings().getCameraMode() : 2;
    }

    // The camera capture screen.
    static int getRecommendedHeight() {
        return ReaderController.getInstance().getScanSettings().getRecommendedHeight();
    }

    static boolean isLocateMode() {
        return ReaderController.getInstance().getScanSettings().isLocateMode();
    }

    static boolean isMotionDetectionEnabled() {
        return ReaderController.getInstance().getScanSettings().isMotionDetectionEnabled();
    }

    static boolean isVideoRecordingEnabled() {
        return ReaderController.getInstance().getScanSettings().isVideoRecordingEnabled();
    }

    static boolean isFocusPauseEnabled() {
        return ReaderController.getInstance().getScanSettings().isFocusPauseEnabled();
    }

    static boolean isOverlayAnimationEnabled() {
        return ReaderController.getInstance().getScanSettings().isOverlayAnimationEnabled();
    }

    static boolean isCameraSwitchButtonEnabled() {
        return ReaderController.getInstance().getScanSettings().isCameraSwitchAllowed();
    }

    static boolean isFrameButtonEnabled() {
        return ReaderController.getInstance().getScanSettings().isChangeFrameButtonShown();
    }

    /**
     * The capture button may appear when the settings show it and either the scenario allows
     * manual capture or the external torch is used (the button then starts the flash cycle).
     */
    static boolean isManualCaptureAllowed(boolean torchMode, boolean scenarioAllows) {
        return isCaptureButtonShown() && (torchMode || scenarioAllows);
    }

    /**
     * A config set here makes hasConfig true, which lets BaseScanActivity pass its readiness check
     * before the controller is initialized.
     */
    static void setCachedConfig(DeviceConfig config) {
        cachedConfig = config;
    }
}
