/*
 * Runs a document capture screen: it hosts a camera fragment and an overlay UI fragment, sends
 * preview frames or still pictures to a recognition engine through ReaderController, and finishes
 * with a result or an error. Preview frames arrive in onFrame and pass filters for warm-up, focus,
 * motion, animation and torch state before being wrapped as FrameData. A plain pass sends one
 * frame at a time. A flash pass collects UV, white and optionally IR frames, paced by Bluetooth or
 * Chameleon torch callbacks, and sends them together. Engine replies return through onCompleted,
 * which sets processingState, updates hints, handles multi-page paging and releases the next
 * frame. State shared between the UI thread, sensor callbacks and worker executors lives in
 * frameState and a few flags, partly guarded by the static sStateLock.
 */
package com.ralnevio.documentreader.api;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ralnevio.common.http.RequestResponseData;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import bleadapter.BleCallbackAdapter;
import t6.ResultCallback;
import t6.CoreListener;
import capture.Camera2Fragment;
import capture.CameraFragment;
import capture.CameraListener;
import capture.Colors;
import capture.Dimens;
import capture.LegacyCameraFragment;
import chameleon.ChameleonTorch;
import parser.ScenarioParser;
import blecallback.BleCallback;
import x6.ProcessResult;
import helpers.DeviceUtils;
import p6.ExceptionLogger;
import helpers.ZoomHelper;
import orientation.OrientationUtils;
import c7.CropRequest;
import c7.CropRequestHolder;
import params.FrameInfo;
import c7.RequestEncoder;
import f7.Transport;
import recording.FrameVideoRecorder;
import n7.CornerQuad;
import n7.CropResult;
import n7.ResultItem;
import n7.TextField;
import n7.TextResult;
import n7.TextValue;
import support.ResultImages;
import support.ScenarioValidator;

public class CaptureActivity3 extends BaseCaptureActivity implements CameraListener, CaptureUiFragment.Listener, SensorEventListener, ResultCallback {
    /**
     * Per-capture frame bookkeeping that the UI thread, camera callbacks and worker threads all
     * read and write. It holds the latest preview frame, the frame under processing, the UV, white
     * and IR frames of a flash pass, and the flags that gate processing. Only some of these
     * accesses take sStateLock.
     */
    private final CaptureState frameState = new CaptureState();

    /**
     * Encoded images collected in device type 0 for a later upload. The list is created lazily by
     * startBuffering, appended under bufferLock, and submitted once ReaderSettings.getFrameCount()
     * images exist.
     */
    protected ArrayList<String> bufferedImages;
    /**
     * Static, so every instance of this activity shares one lock. It guards processingState, the
     * stored frame, readiness and the motion flag in the blocks that take it.
     */
    private static final Object sStateLock = new Object();

    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Created lazily by analyzeFrame, and only when the scenario enables frame info. It is paused
     * in onPause, and released and cleared in onDestroy.
     */
    private com.ralnevio.documentreader.api.internal.utils.FrameAnalyzer imageUtils;

    private CaptureUiFragment cameraUiFragment;
    private RelativeLayout uiContainer;
    private RelativeLayout cameraContainer;
    private View backgroundView;

    private SensorManager sensorManager;
    private Sensor accelerometerSensor;
    private Sensor lightSensor;
    private Sensor linearAccelSensor;

    private Transport transport;

    /**
     * Result of the last finished page of a multi-page capture. Closing or pressing done copies it
     * back into ReaderController.cropResult.
     */
    private CropResult lastResultPage;
    /**
     * Frame style for the overlay, recomputed each time a camera opens. The value "none" hides the
     * frame button and skips document-area mapping; "max" alternates with the scenario's display
     * frame in cycleFrameType.
     */
    private String frameType;
    private ResultItem documentReaderParams;

    private boolean isHelpAnimationShown;
    private boolean isOrientationReset;

    /**
     * Page being captured. It indexes result.corners and countResults in onCompleted, and
     * resumeRecognitionFlow raises it once per further page.
     */
    private int pageIndex = 0;
    /**
     * Camera mode from the scenario. Recording only runs at 0; a capture press at 1 switches to 0
     * instead of capturing; at 2, with a usable torch, capture starts a flash pass.
     * ReaderSettings.isFlashMode decides whether frames at state 1 are only stored.
     */
    private int recognitionMode;
    /**
     * Resolved orientation bucket, -1 until onResume or a sensor reading sets it. The UI fragment
     * arguments, frame rotation, document-area mapping and tap focus all read it.
     */
    private int deviceOrientation = -1;
    /**
     * Step of the capture flow, starting at 1. onCompleted copies the engine action into it and
     * may rewrite it. onFrame ignores frames at 0, collects flash frames at 102 and collects IR
     * frames at 103.
     */
    private int processingState = 1;

    /**
     * Visibility chosen for each hint slot in applyUiCustomization. showTimedMessage applies it
     * again before every hint text change, so a slot hidden by a timed message comes back.
     */
    private int topHintVisibility;
    private int bottomHintVisibility;

    /**
     * True only from onCameraUiReady until the next UI fragment swap or destroy. While it is
     * false, frames are not wrapped, bitmaps are not recognized, hints are dropped and torch
     * indicator updates are skipped.
     */
    private boolean isRecognitionActive;

    /**
     * Set from linear acceleration in onSensorChanged. While it is true and motion checks are on,
     * onFrame drops frames and does not analyze them.
     */
    private boolean isDeviceMoving;
    /**
     * Set when startFlashing sends a Bluetooth flash request and cleared by
     * onStopFlashingWithDelay; a second request is refused until then.
     */
    private boolean isFlashingInProgress;

    /**
     * Holds frame processing while the next-page hint and animation run. It is cleared by
     * onAnimationStateChanged or by the delayed clearWaitFlag.
     */
    private boolean isAnimationPaused;
    /**
     * Set once the delayed manual capture button is shown, so scheduleManualCaptureButton stops
     * scheduling it.
     */
    private boolean isManualCaptureEnabled;
    /**
     * True while the light-check timer waits for the torch; it suppresses the no-result hint in
     * onCompleted.
     */
    private boolean isTimeoutPending;

    /**
     * Set before an upload and cleared by the close button; onServerResult drops any reply that
     * arrives while it is false.
     */
    private boolean isResultPending;
    /**
     * Marks that another page follows. resumeRecognitionFlow clears it on entry, so it acts once
     * per page; startBuffering and finishRecognition set it.
     */
    private boolean isMultiPageCapture;
    /**
     * When true, onFrame drops frames while the camera is focusing, but only while motion checks
     * are on.
     */
    private boolean isFocusPauseEnabled;
    /**
     * Set after a successful camera open. onCameraUiReady and orientation changes need it before
     * touching camera geometry or creating the recorder.
     */
    private boolean isCameraOpen;

    private OrientationEventListener orientationListener;
    /**
     * Raw degree value of the last accepted orientation reading, -1 before the first one. It is
     * the reference for the 15-degree hysteresis in onOrientationValue.
     */
    private int lastSensorOrientation = -1;
    /**
     * Scenario in force before Locate mode replaced it. finishWithAction and the Locate branch of
     * onCompleted put it back.
     */
    private String initialScenario;

    /**
     * Set while a custom hint text from ThemeUtils owns the top slot; showTimedMessage then leaves
     * that slot untouched. isBottomHintActive does the same for the bottom slot.
     */
    private boolean isTopHintActive;
    private boolean isBottomHintActive;

    /**
     * Once set for a next page, onCameraUiReady replays the overlay animation on every rebuilt UI
     * fragment.
     */
    private boolean isOverlayAnimationActive;
    /**
     * Records whether camera settings were locked for a flash pass, so a torch disconnect knows to
     * unlock them.
     */
    private boolean isFlashLocked = false;
    /**
     * Time of the last sampled linear-acceleration event. Its start value of 0 makes the first
     * event pass the 30 ms spacing test with a very large interval, which yields a tiny motion
     * rate.
     */
    private long lastMotionTime = 0;
    /**
     * Previous linear acceleration components. Only their sum is compared with the sum of the new
     * components.
     */
    private float lastAccelX;
    private float lastAccelY;
    private float lastAccelZ;

    /**
     * Reset on each camera switch. It is only used in logged timings.
     */
    private long activityStartTime = System.currentTimeMillis();
    /**
     * Time from flash start to the second IR frame, written into result.elapsedTime when a 103
     * reply arrives with a result.
     */
    private long flashDuration = 0;
    /**
     * Single-thread scheduler created for each accepted picture. It runs recognizePictureBitmap
     * every 100 ms until the bitmap is sent, and then it is shut down.
     */
    private ScheduledExecutorService frameExecutor;
    /**
     * Count from the legacy Camera API. The switch button is shown only when it is above 1, and
     * switchToNextCamera wraps at this count.
     */
    private int cameraCount;
    /**
     * Camera position from settings. isSameCamera compares it with the open camera to decide
     * whether flash, IR and Test timing steps apply. It is distinct from the local cameraID that
     * the fragment opens.
     */
    private int cameraId = -1;
    /**
     * Set in onDestroy so engine replies that arrive later are ignored by onCompleted.
     */
    private boolean isActivityDestroyed = false;
    /**
     * Set by startCameraFragment so the next onCameraOpened keeps the running recorder instead of
     * recreating it.
     */
    private boolean isCameraRestarting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the base setup reports failure, no view, sensor, listener or fragment is created
        // here.
        if (initFailed) {
            return;
        }

        // In Locate mode the configured scenario is saved and replaced by "Locate". It comes back
        // when a locate pass completes in onCompleted, or on any finish through finishWithAction.
        if (ReaderSettings.isLocateMode()) {
            initialScenario = ReaderController.getInstance().getProcessParams().getScenario();
            ReaderController.getInstance().getProcessParams().setScenario("Locate");
        }

        long start = System.currentTimeMillis();
        // Most later steps read these parsed scenario parameters, so parsing must come first. A
        // Transport is built only when a cached config exists, and only submitImages uses it.
        documentReaderParams = ScenarioParser.parse(ReaderSettings.getCachedConfig());
        if (ReaderSettings.hasConfig()) {
            transport = new Transport.Builder(ReaderSettings.getCachedConfig()).build();
        }

        setContentView(Layouts.captureActivity);

        uiContainer = findViewById(Ids.uiContainer);
        cameraContainer = findViewById(Ids.cameraContainer);
        backgroundView = findViewById(Ids.background);
        // When the bottom edge of the UI container moves, the frame is redrawn so its rectangle
        // follows the new layout.
        uiContainer.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onUiContainerLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));

        // Two camera values are kept here. The local cameraID chooses which camera the fragment
        // opens and which brightness mode it gets. The cameraId field holds the configured
        // position that later tests against the open camera.
        int cameraID = ReaderSettings.getCameraId(this, documentReaderParams);
        cameraId = ReaderSettings.getCameraPosition();
        frameType = ReaderSettings.resolveFrameType(documentReaderParams, ReaderController.getInstance().getProcessParams().isManualCrop(), cameraID, cameraId);
        recognitionMode = ReaderSettings.getScenarioCameraMode(documentReaderParams);

        // Sensors are looked up once, and a missing one stays null so its registration is skipped
        // later. Linear acceleration is only looked up when motion detection is enabled.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager != null) {
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (ReaderSettings.isMotionDetectionEnabled()) {
                linearAccelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            }
        }

        // Orientation events go through the same onOrientationValue as the one-off accelerometer
        // reading. onResume enables the listener only when sensor orientation is used.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                onOrientationValue(orientation);
            }
        };

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a recreation the fragment manager returns the existing camera fragment by its tag.
        // A new one is created, given its camera argument and configured only when none exists.
        cameraFragment = (CameraFragment) fragmentManager.findFragmentByTag("cameraFragmentTag");
        cameraCount = Camera.getNumberOfCameras();

        if (cameraFragment == null) {
            cameraFragment = createCameraFragment();
            Bundle arguments = new Bundle();
            arguments.putInt("cameraID", cameraID);
            cameraFragment.setArguments(arguments);
            fragmentManager.beginTransaction()
                    .add(Ids.cameraContainer, cameraFragment, "cameraFragmentTag")
                    .commit();
            applyCameraSettings();
        }

        // Resolution and brightness mode are applied to both new and restored camera fragments.
        cameraFragment.setCameraResolution(ReaderSettings.getRecommendedWidth(), ReaderSettings.getRecommendedHeight());
        cameraFragment.setCameraMode(ReaderSettings.getCameraMaxBrightness(cameraID));

        gestureDetector = new GestureDetector(this, gestureListener);
        scaleGestureDetector = new ScaleGestureDetector(this, scaleListener);
        ExceptionLogger.log("OnCreate finished, ms: " + (System.currentTimeMillis() - start));
    }

    @Override
    protected void onResume() {
        super.onResume();

        backgroundView.setBackgroundColor(ThemeUtils.getBackgroundColor(this));

        // Orientation comes from the settings or the scenario, checked in the order 1, 4, 3, and
        // each of these fixes the bucket. Value 2 starts at bucket 2 but still follows the
        // sensors. Any other value follows the sensors when an accelerometer exists and the
        // listener can detect orientation, and otherwise falls back to bucket 0.
        boolean useSensorOrientation = false;
        if (ReaderSettings.getOrientation() == 1 || documentReaderParams.orientation == 1) {
            deviceOrientation = 0;
            recordingOrientation = 0;
        } else if (ReaderSettings.getOrientation() == 4 || documentReaderParams.orientation == 4) {
            deviceOrientation = 2;
            recordingOrientation = 2;
        } else if (ReaderSettings.getOrientation() == 3 || documentReaderParams.orientation == 3) {
            deviceOrientation = 1;
            recordingOrientation = 1;
        } else {
            if (ReaderSettings.getOrientation() == 2 || documentReaderParams.orientation == 2) {
                deviceOrientation = 2;
                recordingOrientation = 2;
                // isOrientationReset forces the first sensor reading to be applied even when it
                // lands in the bucket already set.
                isOrientationReset = true;
            }
            if (accelerometerSensor != null && orientationListener.canDetectOrientation()) {
                orientationListener.enable();
                useSensorOrientation = true;
            } else {
                deviceOrientation = 0;
                recordingOrientation = 0;
            }
        }
        // With sensors, the UI fragment is built later by onOrientationValue when a reading
        // arrives; the accelerometer listener takes one reading and unregisters itself. Without
        // sensors the fragment is built now.
        if (useSensorOrientation) {
            sensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_UI);
        } else {
            prepareFragmentSwap();
        }

        // onPause cleared frame readiness. It is restored here unless the secondary fragment is on
        // screen.
        Fragment fragment = secondaryFragment;
        if (fragment == null || !fragment.isVisible()) {
            setRecognitionFinished(true);
        }
    }

    @Override
    public void onCameraUiReady() {
        // This is called when the UI fragment is ready and again from onCameraOpened. Both the
        // scenario parameters and the UI fragment must exist, and isRecognitionActive turns true
        // only after these checks pass.
        if (documentReaderParams == null) {
            return;
        }
        if (cameraUiFragment == null) {
            return;
        }

        startRecording();
        final CaptureUiFragment resultFragment = cameraUiFragment;
        isRecognitionActive = true;
        isAnimationPaused = false;

        applyUiCustomization();
        // In flash mode the capture hint is shown. Otherwise the default hint is shown unless
        // torch mode is waiting for a Bluetooth torch, in which case the connection callbacks post
        // their own hints.
        if (ReaderSettings.isFlashMode(recognitionMode)) {
            showStatusMessage(true, ReaderController.getInstance().getLocalizedString(this, customization, Strings.captureModeHint));
        } else if (!isTorchModeEnabled() || (bleWrapper != null && bleWrapper.isConnected())) {
            showStatusMessage(true, ReaderController.getInstance().getLocalizedString(this, customization, Strings.defaultHint));
        }

        resultFragment.setScenarioParams(documentReaderParams);
        resultFragment.setDisplayOptions(ReaderController.getInstance().getProcessParams().displayOptions);

        // Camera geometry, the frame and the help animation need an open camera. When the UI is
        // ready first, onCameraOpened calls this method again after the camera opens.
        if (isCameraOpen) {
            resultFragment.setCameraGeometry(cameraFragment.getSensorOrientation(), cameraFragment.getSurfaceWidth(), cameraFragment.getSurfaceHeight());
            resultFragment.setPreviewSize(cameraFragment.getPreviewSize());
            resultFragment.updateFrame(frameType, ThemeUtils.getFrameColor());

            // showHelpAnimation returns whether it was shown, so after one success the help does
            // not run again in this activity.
            if (ThemeUtils.isHelpEnabled() && !isHelpAnimationShown) {
                isHelpAnimationShown = resultFragment.showHelpAnimation(ThemeUtils.getHelpAnimationImage(this, documentReaderParams),
                        ThemeUtils.getHelpAnimationTint(),
                        ThemeUtils.getHelpAnimationSize());
            }
        }

        if (isOverlayAnimationActive) {
            resultFragment.showOverlayAnimation();
        }

        // The frame timeout is in seconds. scheduleManualCaptureButton converts it to milliseconds
        // and only posts when the button is still hidden.
        long delay = ReaderSettings.getFrameTimeout(documentReaderParams.manualCaptureSettings);
        scheduleManualCaptureButton(delay);
        resultFragment.setSwitchCameraVisible(ReaderSettings.isCameraSwitchButtonEnabled() && cameraCount > 1);

        resultFragment.setTorchButtonVisible(cameraFragment.hasTorch()
                && ReaderSettings.isTorchShown());

        resultFragment.setScanAnimationVisible(ReaderSettings.isCenterIconShown());

        resultFragment.setFrameButtonVisible(ReaderSettings.isFrameButtonEnabled()
                && !frameType.equals("none"));

        resultFragment.setManualCaptureVisible(isManualCaptureEnabled);

        // Torch indicator: on non-Chameleon devices it is shown. It is green when a Bluetooth
        // torch is connected, with a battery level except on IR camera devices, and white
        // otherwise.
        if (isTorchModeEnabled()) {
            if (DeviceUtils.isChameleon() == false) {
                resultFragment.setTorchIndicatorVisible(true);
            }
            if (bleWrapper != null && bleWrapper.isConnected()) {
                cameraUiFragment.setTorchIndicatorColor(Color.GREEN);
                if (DeviceUtils.hasIrCamera() == false) {
                    cameraUiFragment.setBatteryVisible(true);
                    cameraUiFragment.setBatteryLevel(bleWrapper.getBatteryValue());
                }
            } else {
                cameraUiFragment.setTorchIndicatorColor(Color.WHITE);
            }
        } else {
            resultFragment.setTorchIndicatorVisible(false);
        }

        // Runs last so that a pending next page starts with the UI fully configured. It does
        // nothing unless a multi-page capture is pending.
        resumeRecognitionFlow();
    }

    /**
     * Records only when video recording is enabled, the orientation is known and the mode is 0.
     * One recorder is kept until recreateRecorder clears it.
     */
    @Override
    protected void startRecording() {
        if (ReaderSettings.isVideoRecordingEnabled() && recordingOrientation != -1) {
            if (recognitionMode != 0) {
                return;
            }
            if (videoRecorder == null) {
                videoRecorder = new FrameVideoRecorder(this, false, ReaderController.getInstance().videoDir);
                super.startRecording();
                videoRecorder.setListener((status, path) -> handleVideoFile(status, path));
                recordingStarted = true;
            }
        }
    }

    @Override
    protected boolean isReaderReady() {
        if (!super.isReaderReady()) {
            return false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Absent extras default to true, so only an explicit false from the launching intent
            // finishes with action 4 and a localized error text.
            boolean permissionGranted = intent.getBooleanExtra("PermissionGranted", true);
            if (!permissionGranted) {
                ExceptionLogger.log("Don't have permissions to use camera");
                finishWithAction(4, new ProcessResult(500, ReaderController.getInstance().getLocalizedString(this, customization, Strings.cameraPermissionError)));
                return false;
            }

            boolean anyCameraAvailable = intent.getBooleanExtra("AnyCameraAvailable", true);
            if (!anyCameraAvailable) {
                ExceptionLogger.log("Camera is not available");
                finishWithAction(4, new ProcessResult(500, ReaderController.getInstance().getLocalizedString(this, customization, Strings.cameraUnavailableError)));
                return false;
            }
        }

        // A cached config skips the scenario check; otherwise ScenarioValidator decides. An
        // invalid scenario is reported to ReaderController, and the activity is not finished here.
        boolean isValidScenario = ReaderSettings.hasConfig() || ScenarioValidator.isValid(ReaderController.getInstance().completionListener);
        if (!isValidScenario) {
            ExceptionLogger.log("Scenario is invalid");
            ReaderController.getInstance().reportInvalidScenario();
            return false;
        }
        return true;
    }

    @Override
    public void applyUiCustomization() {
        if (cameraUiFragment == null)
            return;

        // A custom top hint is written with the slot flag briefly cleared so showStatusMessage
        // accepts it, then the flag is set so later status hints cannot replace it. When the slot
        // was free before, a pending restore of the default hint is cancelled first.
        String topHint = ThemeUtils.getTopHintText();
        if (topHint != null) {
            if (!isTopHintActive)
                handler.removeCallbacks(showTopHintRunnable);
            isTopHintActive = false;
            showStatusMessage(true, topHint);
            isTopHintActive = true;
        } else {
            isTopHintActive = false;
        }

        // The bottom slot follows the same pattern, cancelling a pending hide before the custom
        // text takes the slot.
        String bottomHint = ThemeUtils.getBottomHintText();
        if (bottomHint != null) {
            if (!isBottomHintActive)
                handler.removeCallbacks(hideBottomHintRunnable);
            isBottomHintActive = false;
            showStatusMessage(false, bottomHint);
            isBottomHintActive = true;
        } else {
            isBottomHintActive = false;
        }

        // hideBottomHintRunnable also sets View.INVISIBLE.
        if (ThemeUtils.isTopHintVisible()) {
            topHintVisibility = View.VISIBLE;
        } else {
            topHintVisibility = View.INVISIBLE;
        }
        cameraUiFragment.setHintVisibility(true, topHintVisibility);

        if (ThemeUtils.isBottomHintVisible()) {
            bottomHintVisibility = View.VISIBLE;
        } else {
            handler.removeCallbacks(hideBottomHintRunnable);
            bottomHintVisibility = View.INVISIBLE;
        }
        cameraUiFragment.setHintAboveFrame(ThemeUtils.isHintAboveFrame());
        cameraUiFragment.setHintVisibility(false, bottomHintVisibility);

        cameraUiFragment.setHintTextColor(true, ThemeUtils.getTopHintColor());
        cameraUiFragment.setHintTextSize(true, ThemeUtils.getTopHintSize());
        cameraUiFragment.setHintTextStyle(true, ThemeUtils.getTopHintStyle());
        cameraUiFragment.setHintTypeface(true, ThemeUtils.getTopHintTypeface(this));

        cameraUiFragment.setHintTextColor(false, ThemeUtils.getBottomHintColor());
        cameraUiFragment.setHintTextSize(false, ThemeUtils.getBottomHintSize());
        cameraUiFragment.setHintTextStyle(false, ThemeUtils.getBottomHintStyle());
        cameraUiFragment.setHintTypeface(false, ThemeUtils.getBottomHintTypeface(this));

        cameraUiFragment.setHintBackground(ThemeUtils.getHintBackground(this));
        cameraUiFragment.setTopPanelBackground(ThemeUtils.getTopPanelBackground(this));
        cameraUiFragment.setBottomPanelBackground(ThemeUtils.getBottomPanelBackground(this));

        cameraUiFragment.setTopPanelHeight(ThemeUtils.getTopPanelHeight());
        cameraUiFragment.setBottomPanelHeight(ThemeUtils.getBottomPanelHeight());
        cameraUiFragment.setFrameLines(ThemeUtils.getFrameLineStyle(this),
                ThemeUtils.getFrameLineWidth(),
                ThemeUtils.getFrameLineLength());

        cameraUiFragment.setFrameOffsetWidth(ThemeUtils.getFrameOffsetWidth());
        cameraUiFragment.setFrameVerticalOffset(ThemeUtils.getFrameVerticalOffset());

        // A ratio of 0 is passed when the full-auth frame does not apply to the open camera and
        // the scenario.
        float fullAuthFrameRatio = ThemeUtils.useFullAuthFrame(documentReaderParams,
                cameraFragment.getCameraId(),
                cameraId) ? ThemeUtils.getFullAuthFrameRatio() : 0.0F;
        cameraUiFragment.setFullAuthFrameRatio(fullAuthFrameRatio);

        cameraUiFragment.setCloseButtonVisible(ThemeUtils.isCloseButtonVisible());
        cameraUiFragment.setShutterVisible(ThemeUtils.isShutterVisible());
        cameraUiFragment.setChangeFrameVisible(ThemeUtils.isChangeFrameVisible());
        cameraUiFragment.setSkipPageVisible(ThemeUtils.isSkipPageVisible());
        cameraUiFragment.setCloseButtonImage(ThemeUtils.getCloseButtonDrawable(this));
        cameraUiFragment.setShutterColor(ThemeUtils.getShutterColor());
        cameraUiFragment.setShutterImage(ThemeUtils.getShutterImage(this));
        cameraUiFragment.setCameraSwitchImage(ThemeUtils.getCameraSwitchImage(this));
        cameraUiFragment.setSkipPageImage(ThemeUtils.getSkipPageImage(this));

        // The torch icon is chosen from the camera's actual torch state rather than from a stored
        // flag.
        Drawable flashIcon = cameraFragment.isTorchOn() ?
                ThemeUtils.getTorchOnImage(this) :
                ThemeUtils.getTorchOffImage(this);
        cameraUiFragment.setTorchButtonImage(flashIcon);
        cameraUiFragment.setFrameButtonImage(resolveFrameIcon(frameType));
        cameraUiFragment.setHelpImage(ThemeUtils.getHelpImage(this));
        cameraUiFragment.setToolbarSize((int) ThemeUtils.getToolbarSize(this));
    }

    @Override
    public void handleTransceiverRequest(RequestResponseData data, boolean isSync, String hash) {

    }

    @Override
    public void onFrame(byte[] data) {
        // Once an orientation is known, every frame is recorded before any filter below can drop
        // it.
        if (recordingOrientation != -1) {
            recordFrame(data);
        }

        // The first three frames after each camera open are dropped; onCameraOpened resets the
        // counter to 0.
        if (frameState.skippedFrames < 3) {
            ExceptionLogger.log("Skipping frame " + frameState.skippedFrames + " of 3");
            synchronized (sStateLock) {
                frameState.skippedFrames++;
            }
            return;
        }

        // Focus pause applies only while motion checks are on. During a flash pass startFlashing
        // turns them off, so frames keep flowing while the camera focuses.
        if (isFocusPauseEnabled && cameraFragment.isFocusing() && frameState.motionCheckEnabled) {
            ExceptionLogger.log("Focusing pause, ignoring");
            return;
        }

        // framesPaused is set around Chameleon setup and between IR frames. While it is set, or
        // while the UI is not active, no frame is even stored.
        if (frameState.framesPaused || !isRecognitionActive) {
            return;
        }

        if (cameraFragment.isExposureStable()) {
            ExceptionLogger.log("exposure stable");
        }

        // The stored frame is the one that capture, flash and IR steps use later. createFrameInfo
        // returns null when the UI or camera view is not ready.
        synchronized (sStateLock) {
            frameState.lastFrame = createFrameInfo(data, 0, 0, 0);
            ExceptionLogger.log("onFrame: last frame saved to memory");
        }

        // In flash mode at state 1, frames are only stored; a capture request later takes the
        // latest one.
        if (ReaderSettings.isFlashMode(recognitionMode) && processingState == 1) {
            return;
        }
        ExceptionLogger.log("Frame arrived from Fragment");

        if (processingState == 0) {
            ExceptionLogger.log("onFrame: Preview frame when completed already, ignoring");
            return;
        }
        if (isDeviceMoving && frameState.motionCheckEnabled) {
            ExceptionLogger.log("onFrame: Device is moving, ignoring");
            return;
        }
        if (isAnimationPaused) {
            ExceptionLogger.log("onFrame: Animation pause, ignoring");
            return;
        }

        // In torch mode, a Chameleon device asks for capture at state 102 alone. Other devices
        // need a Bluetooth wrapper and no running search; connection states 0 and 1 hold frames
        // back, and capture needs state 102 together with connection state 2.
        if (isTorchModeEnabled()) {
            boolean needCapture = false;

            if (DeviceUtils.isChameleon()) {
                if (processingState == 102) {
                    needCapture = true;
                }
            } else {
                if (bleWrapper == null) {
                    return;
                }

                if (isSearchingDevice()) {
                    ExceptionLogger.log("Searching BLE device, pausing");
                    return;
                }

                if (bleWrapper.getConnectionState() == 1 || bleWrapper.getConnectionState() == 0) {
                    ExceptionLogger.log("BLE device is connecting, pausing");
                    return;
                }

                if (processingState == 102
                        && bleWrapper.getConnectionState() == 2) {
                    needCapture = true;
                }
            }

            // A flash pass starts only while a UV frame is missing. When startFlashing sends the
            // request, this frame is consumed; when a pass is already running, the frame falls
            // through to collection below.
            if (needCapture
                    && (frameState.firstUvFrame == null || frameState.secondUvFrame == null)) {
                if (startFlashing()) {
                    return;
                }
            }
        }

        // Recognition needs an open camera with a running preview.
        if (cameraFragment.isCameraOpened() && cameraFragment.isPreviewStarted()) {
            if (processingState == 102) {
                // At 102, frames are gathered until both UV frames and the white frame exist. The
                // document frame is the one stored when capture was pressed.
                if (collectCoupleImages(data)) {
                    if (frameState.readyForFrame) {
                        frameState.documentFrame = frameState.processingFrame;
                        // Devices without an IR camera that are not Chameleon send the four frames
                        // now. Otherwise the state moves to 103, IR flashing is requested (full IR
                        // for the Test3 scenario, left IR for others), and the camera fragment is
                        // replaced so that IR frames come from a freshly opened camera.
                        if (DeviceUtils.hasIrCamera() == false && DeviceUtils.isChameleon() == false) {
                            cameraUiFragment.setProcessing(true);

                            recognizeSerialFrames(frameState.processingFrame,
                                    frameState.firstUvFrame,
                                    frameState.secondUvFrame,
                                    frameState.whiteFrame);
                        } else {
                            processingState = 103;
                            if (ReaderController.getInstance().getProcessParams().scenario.equals("Test3")) {
                                frameState.documentFrame = frameState.lastFrame;
                                if (DeviceUtils.isChameleon() == false) {
                                    bleWrapper.requestFlashingFullIR();
                                }
                            } else {
                                if (DeviceUtils.isChameleon() == false) {
                                    bleWrapper.requestFlashingLeftIR();
                                }
                            }
                            startCameraFragment();
                        }
                        // Motion checks, which startFlashing switched off, are turned back on once
                        // the flash frames are complete.
                        frameState.motionCheckEnabled = true;
                    }
                }
            } else if (processingState == 1) {
                // The Test and Test2 scenarios on the configured camera measure only the flash
                // timing. The time since flashStartTime is stored as a text field of type 25 with
                // source 3, and the capture finishes with action 0.
                if (ReaderSettings.isSameCamera(cameraFragment.getCameraId(), cameraId)
                        && (ReaderController.getInstance().getProcessParams().scenario.equals("Test")
                        || ReaderController.getInstance().getProcessParams().scenario.equals("Test2"))) {
                    processingState = 0;

                    if (ReaderController.getInstance().cropResult == null) {
                        ReaderController.getInstance().cropResult = new CropResult();
                    }

                    long flashingTime = System.currentTimeMillis() - flashStartTime;
                    ReaderController.getInstance().cropResult.textResult = new TextResult();
                    TextField section = new TextField();
                    section.fieldType = 25;
                    TextValue field = new TextValue();
                    field.source = 3;
                    field.value = "Time: " + flashingTime + " ms";
                    section.values.add(field);
                    if (ReaderController.getInstance().cropResult.textResult == null) {
                        ReaderController.getInstance().cropResult.textResult = new TextResult();
                    }
                    ReaderController.getInstance().cropResult.textResult.fields.add(section);

                    finishWithAction(0, null);
                    return;
                }

                // When a recognition is already running, the frame stays in lastFrame and
                // onCompleted sends it when the engine replies.
                if (frameState.readyForFrame) {
                    ExceptionLogger.log("onFrame: starting frame processing from camera");
                    recognizeFrame(frameState.lastFrame);
                }
            } else if (ReaderSettings.isSameCamera(cameraFragment.getCameraId(), cameraId)
                    && processingState == 103) {
                // Test3 writes the same timing field, turns the lights off, resets the camera and
                // finishes with action 0.
                if (ReaderController.getInstance().getProcessParams().scenario.equals("Test3")) {
                    processingState = 0;
                    long flashingTime = System.currentTimeMillis() - flashStartTime;
                    ReaderController.getInstance().cropResult.textResult = new TextResult();
                    TextField section = new TextField();
                    section.fieldType = 25;
                    TextValue field = new TextValue();
                    field.source = 3;
                    field.value = "Time: " + flashingTime + " ms";
                    section.values.add(field);
                    ReaderController.getInstance().cropResult.textResult.fields.add(section);

                    if (DeviceUtils.isChameleon()) ChameleonTorch.turnOff(); else bleWrapper.requestTurnOffAll();
                    cameraFragment.resetCamera();
                    finishWithAction(0, null);
                    return;
                }
                // The first IR frame gets light 8. The right IR light is then requested and frames
                // pause for 100 ms, so the next stored frame is lit by that light. The second IR
                // frame gets light 16, ends the pass, restores camera settings and lights, and
                // sends all six frames in one request.
                if (frameState.firstIrFrame == null) {
                    long fullIRMs = System.currentTimeMillis() - activityStartTime;
                    ExceptionLogger.log("first IR frame, ms: " + fullIRMs);
                    cameraFragment.setSettingsLocked(false, true);
                    frameState.firstIrFrame = frameState.lastFrame;
                    frameState.firstIrFrame.getParams().light = 8;
                    if (!DeviceUtils.isChameleon()) {
                        bleWrapper.requestFlashingRightIR();
                    }
                    frameState.framesPaused = true;
                    handler.postDelayed(this::clearFlashLockDelayed, 100L);
                } else if (frameState.secondIrFrame == null) {
                    flashDuration = System.currentTimeMillis() - flashStartTime;
                    String elapsedText = "Time: " + flashDuration + " ms";
                    ExceptionLogger.log("FullAuth time: " + elapsedText);
                    frameState.secondIrFrame = frameState.lastFrame;
                    frameState.secondIrFrame.getParams().light = 16;
                    frameState.framesPaused = true;
                    cameraUiFragment.setProcessing(true);
                    CameraFragment fragment = cameraFragment;
                    if (fragment != null) {
                        fragment.setSettingsLocked(false, false);
                        isFlashLocked = false;
                        if (DeviceUtils.isChameleon()) {
                            ChameleonTorch.turnOff();
                        } else {
                            bleWrapper.requestTurnOffAll();
                        }
                        cameraFragment.resetCamera();
                    }
                    finishRecording();
                    recognizeSerialFrames(frameState.documentFrame,
                            frameState.firstUvFrame,
                            frameState.secondUvFrame,
                            frameState.whiteFrame,
                            frameState.firstIrFrame,
                            frameState.secondIrFrame);
                }
            }
        }
    }

    /**
     * Both Bluetooth and Chameleon lights are switched off before the base class cleanup, and the
     * Chameleon torch is also released.
     */
    @Override
    protected void turnOffLights() {
        if (bleWrapper != null) {
            bleWrapper.requestTurnOffAll();
        }
        if (DeviceUtils.isChameleon()) {
            ChameleonTorch.turnOff();
            ChameleonTorch.release();
        }
        super.turnOffLights();
    }

    @Override
    protected BleCallback getBleCallback() {
        return processingCallback;
    }

    /**
     * Torch callbacks drive the flash phases that collectCoupleImages reads. A start clears all
     * phases, and the delayed start opens the first UV phase. The stop before finish locks
     * settings and opens the second UV phase, and the delayed stop opens the white phase and
     * allows a new flash request. UI work is posted to the handler.
     */
    private final BleCallback processingCallback = new BleCallbackAdapter() {

        @Override
        public void onDeviceConnecting(BluetoothDevice device) {
            ExceptionLogger.log("onDeviceConnecting");
            postStatusMessage("Connecting to torch...");
        }

        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            ExceptionLogger.log("BLE has connected");
            postStatusMessage(ReaderController.getInstance().getLocalizedString(CaptureActivity3.this,
                    customization,
                    Strings.defaultHint));
            // The power state step runs on the handler: it closes the secondary fragment, turns
            // the indicator green and reports the battery level.
            handler.post(() -> postPowerState());
            postStatusMessage(ReaderController.getInstance().getLocalizedString(CaptureActivity3.this,
                    customization,
                    Strings.defaultHint));
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            ExceptionLogger.log("BLE has disconnected");
            stopDeviceSearch();
            // A lost connection abandons the current flash pass. Its phases are cleared, and
            // settings locked for flashing are released.
            frameState.firstUvPhase = frameState.secondUvPhase = frameState.whitePhase = false;
            if (isFlashLocked)
                cameraFragment.setSettingsLocked(false, false);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isRecognitionActive) {
                        cameraUiFragment.setTorchIndicatorColor(Color.WHITE);
                        cameraUiFragment.setBatteryVisible(false);
                    }
                }
            });
        }

        @Override
        public void onDeviceReady() {
            ExceptionLogger.log("BLE is ready");
        }

        @Override
        public void onDeviceSearching() {
            ExceptionLogger.log("onDeviceSearching");
            postStatusMessage("Searching a torch...");
        }

        @Override
        public void onDeviceStopSearching() {
            ExceptionLogger.log("onDeviceStopSearching");
            // When a search ends without a connection, the default hint returns and the search is
            // stopped.
            if (!bleWrapper.isConnected()) {
                String defaultHint = ReaderController.getInstance().getLocalizedString(CaptureActivity3.this,
                        customization,
                        Strings.defaultHint);
                postStatusMessage(defaultHint);
                stopDeviceSearch();
            }
        }

        @Override
        public void onStartFlashing() {
            frameState.firstUvPhase = frameState.secondUvPhase = frameState.whitePhase = false;
        }

        @Override
        public void onStartFlashingWithDelay() {
            frameState.firstUvPhase = true;
        }

        @Override
        public void onStopBeforeFinishFlashing() {
            cameraFragment.setSettingsLocked(true, false);
            isFlashLocked = true;
            frameState.secondUvPhase = true;
        }

        @Override
        public void onStopFlashingWithDelay() {
            ExceptionLogger.log("Device has stopped flashing");
            frameState.whitePhase = true;
            isFlashingInProgress = false;
        }

        @Override
        public void onLinkLossOccurred(BluetoothDevice device) {
            ExceptionLogger.log("Connection loss");
            onDeviceDisconnected(device);
        }

        @Override
        public void onError(BluetoothDevice device, String errorMessage, int errorCode) {
            stopDeviceSearch();
            ExceptionLogger.log("onError: " + errorMessage);
        }

        @Override
        public void onBatteryValueReceived(final int batteryValue) {
            ExceptionLogger.log("onCharacteristicNotified battery level: " + batteryValue);
            // A value of -1 is never shown as a battery level.
            if (batteryValue != -1) {
                handler.post(() -> processBatteryValue(batteryValue));
            }
        }
    };

    @Override
    public void onCompleted(int action, CropResult result, ProcessResult error) {
        ExceptionLogger.log("onFrameProcessingCompleted: action, " + action + ", error: " + error + ", isActivityDestroyed: " + isActivityDestroyed);
        // Replies that arrive after onDestroy are dropped before any state changes.
        if (isActivityDestroyed) {
            return;
        }
        // The engine's action becomes the new processing state. The branches below may still
        // rewrite it before it steers the next frame.
        synchronized (sStateLock) {
            processingState = action;
        }
        frameState.serialRecognitionRunning = false;
        setScanAnimation(ReaderSettings.isCenterIconShown());
        showExposureInfo();
        // With video recording on, the result carries the session id so it can be matched with the
        // saved video.
        if (result != null && ReaderSettings.isVideoRecordingEnabled() && ReaderController.getInstance().sessionId != null) {
            result.sessionId = ReaderController.getInstance().sessionId.toString();
        }

        // Action 4 ends the capture with the engine's error after recording stops.
        if (processingState == 4) {
            finishRecording();
            finishWithAction(4, error);
            return;
        }

        // A 102 reply starts a new flash pass, so all collected frames are cleared and
        // collectCoupleImages starts over.
        if (processingState == 102) {
            frameState.firstUvFrame = null;
            frameState.secondUvFrame = null;
            frameState.whiteFrame = null;
            frameState.extraFrame = null;
            frameState.firstIrFrame = null;
            frameState.secondIrFrame = null;
            isFocusPauseEnabled = ReaderSettings.isFocusPauseEnabled();
        } else if (processingState == 103 && result != null) {
            result.elapsedTime = (int) flashDuration;
        } else if (processingState == 5
                || processingState == 1) {
            // With the light check on and a torch present, state 5 sends the latest results, stops
            // capture and motion checks, and enables focus pause. If the torch is off, it asks the
            // UI to toggle the torch on and shows a timer with a flashlight hint. A later state 1
            // with the torch on toggles it off and resumes. Without the light check, both states
            // continue as state 1.
            Boolean lightCheck = ReaderController.getInstance().getProcessParams().lightCheck;
            if (lightCheck != null && lightCheck && cameraFragment.hasTorch()) {
                if (processingState == 1) {
                    if (cameraFragment.isTorchOn()) {
                        isFocusPauseEnabled = ReaderSettings.isFocusPauseEnabled();
                        frameState.motionCheckEnabled = true;
                        pauseRecognition(false);
                        cameraUiFragment.hideLightTimer();
                        isTimeoutPending = false;
                        return;
                    }
                } else if (processingState == 5) {
                    cameraUiFragment.setCaptureEnabled(false);
                    ReaderController.getInstance().notifyWithLastResults(action, error);
                    cameraUiFragment.setStatusVisible(false);
                    frameState.motionCheckEnabled = false;
                    isFocusPauseEnabled = true;
                    if (!cameraFragment.isTorchOn()) {
                        isTimeoutPending = true;
                        pauseRecognition(true);

                        cameraUiFragment.showLightTimer(result.timerDuration, ThemeUtils.getTimerTextColor(),
                                ThemeUtils.getTimerTextSize(),
                                ThemeUtils.getTimerBackgroundColor(),
                                ThemeUtils.getTimerStrokeWidth());
                        String message = ReaderController.getInstance().getLocalizedString(this, customization, Strings.flashlightHint);
                        showStatusMessage(false, message);
                        return;
                    }
                    // The torch was already on, so the pass continues as a normal state 1.
                    processingState = 1;
                }
            } else {
                isFocusPauseEnabled = ReaderSettings.isFocusPauseEnabled();
                processingState = 1;
            }
        }

        // States 0 and 6 end the pass. In Locate mode, the saved scenario is restored when there
        // is one, a full picture is taken and recognized with the scenario in force then, and the
        // preview is reset first. Otherwise the result is finished through finishRecognition.
        if (processingState == 0 || processingState == 6) {
            if (ReaderSettings.isLocateMode()) {
                if (ReaderSettings.isLocateMode() && initialScenario != null && !initialScenario.isEmpty()) {
                    ReaderController.getInstance().getProcessParams().scenario = initialScenario;
                    processingState = 1;
                }
                resetPreviewState();
                frameState.captureRequested = true;
                cameraFragment.takePicture(this::showWaitingPage, this::recognizeScenarioBitmap);
            } else {
                finishRecognition(result, processingState);
            }
            return;
        }

        // With a result, the focus lock follows it, and a 102 action starts the flash pass at
        // once.
        if (processingState == 1 || processingState == 102) {
            if (result != null) {
                CameraFragment fragment = cameraFragment;
                if (fragment != null) {
                    fragment.setFocusLock(result.focusLock);
                }
                if (action == 102) {
                    startFlashing();
                }
            }
        }

        boolean isFound = false;
        if (result != null) {
            boolean previewVisible = true;
            // corners is indexed by the current page. If it has no entry for pageIndex,
            // the document is treated as not found. An angle above 5 or an area below 50 shows a
            // correction hint and suppresses the no-result hint.
            if (result.corners.size() > pageIndex) {
                CornerQuad quad = result.corners.get(pageIndex);
                String message = ReaderController.getInstance().getLocalizedString(this, customization, Strings.documentFoundHint);
                showStatusMessage(true, message);
                message = ReaderController.getInstance().getLocalizedString(this, customization, Strings.tiltAngleLabel);
                showOverlayMessage(message + ": " + quad.angle);

                ExceptionLogger.log("Document tilt angle:" + quad.angle);
                ExceptionLogger.log("Document occupied area:" + quad.area);
                if (quad.angle > 5) {
                    message = ReaderController.getInstance().getLocalizedString(this, customization, Strings.tooMuchTiltHint);
                    showStatusMessage(false, message);
                    previewVisible = false;
                } else if (quad.area < 50) {
                    message = ReaderController.getInstance().getLocalizedString(this, customization, Strings.moveCloserHint);
                    showStatusMessage(false, message);
                    previewVisible = false;
                }

                isFound = true;
            }

            // The no-result hint appears only when no correction hint was shown, the page has no
            // results and no light timer is waiting.
            if (previewVisible && result.countResults(0, -1, pageIndex) == 0 && isTimeoutPending == false) {
                String message = ReaderController.getInstance().getLocalizedString(this, customization, Strings.noResultHint);
                showStatusMessage(false, message);
            }
        }

        // A found document tints the frame with the detected color for one second. The manual
        // capture delay is scheduled again using the rotation timeout.
        if (isFound) {
            cameraUiFragment.updateFrame(frameType, ThemeUtils.getFrameDetectedColor());
            handler.removeCallbacks(restoreFrameColorRunnable);
            handler.postDelayed(restoreFrameColorRunnable, 1000L);

            long delay = ReaderSettings.getRotationTimeout(documentReaderParams.manualCaptureSettings);
            scheduleManualCaptureButton(delay);
        }

        // Action 1 is passed on only with a result, action 5 never, and every other action always.
        if (action == 1 ? result != null : action != 5) {
            ReaderController.getInstance().notifyWithLastResults(action, error);
        }

        synchronized (sStateLock) {
            ExceptionLogger.log("onCompleted: finished with status " + action);

            // Action 1 sends the frame stored while the engine was busy and then clears it; if
            // none was stored, recognizeFrame finds it empty and marks the pipeline ready. Other
            // actions only mark it ready for the next preview frame.
            FrameData recognizedFrame = frameState.lastFrame;
            if (action == 1) {
                ExceptionLogger.log("onCompleted: starting to process frame from memory");
                recognizeFrame(recognizedFrame);
                frameState.lastFrame = null;
            } else {
                ExceptionLogger.log("onCompleted: finished with status " + action);
                frameState.readyForFrame = true;
            }
        }
    }

    @Override
    public void onViewClicked(int idRes) {
        if (idRes == Ids.doneButton) {
            startRecognitionFlow();
        } else if (idRes == Ids.switchCameraButton) {
            switchToNextCamera();
        } else if (idRes == Ids.captureButton) {
            onCaptureRequest();
        } else if (idRes == Ids.closeButton) {
            ExceptionLogger.log("Click on close button");
            // Closing drops any upload reply still to come, restores the last finished page as the
            // result and finishes with action 3.
            isResultPending = false;
            closeState = 1;
            finishRecording();
            ReaderController.getInstance().cropResult = lastResultPage;
            finishWithAction(3, null);
        } else if (idRes == Ids.torchButton) {
            toggleFlashlight();
        } else if (idRes == Ids.frameButton) {
            cycleFrameType();
        }
    }

    @Override
    public void onCameraOpened(final boolean success) {
        ExceptionLogger.log("switch camera, ms: " + (System.currentTimeMillis() - activityStartTime));
        // Each open restarts the three-frame warm-up and clears any pause left by an earlier step.
        frameState.skippedFrames = 0;
        frameState.framesPaused = false;
        // A failed open pauses frame analysis and finishes with action 4 and the camera permission
        // text.
        if (!success) {
            if (imageUtils != null) {
                imageUtils.pause();
            }
            finishWithAction(4, new ProcessResult(500,
                    ReaderController.getInstance().getLocalizedString(this,
                            customization,
                            Strings.cameraPermissionError)));
            return;
        }

        int currentCameraId = cameraFragment.getCameraId();
        frameType = ReaderSettings.resolveFrameType(documentReaderParams,
                ReaderController.getInstance().getProcessParams().isManualCrop(),
                currentCameraId,
                cameraId);
        // A Chameleon device on the configured camera initializes its torch and holds frames for
        // 300 ms.
        if (DeviceUtils.isChameleon() && currentCameraId == cameraId) {
            ChameleonTorch.init();
            frameState.framesPaused = true;
            handler.postDelayed(this::clearFlashLock, 300L);
        }
        isCameraOpen = true;
        if (linearAccelSensor != null && sensorManager != null) {
            sensorManager.registerListener(this, linearAccelSensor, SensorManager.SENSOR_DELAY_UI);
        }

        if (lightSensor != null && sensorManager != null) {
            sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }

        // The recorder is recreated for a newly opened camera but kept across a restart from
        // startCameraFragment.
        if (recordingOrientation != -1
                && !isCameraRestarting) {
            recreateRecorder();
            recordingStarted = ReaderSettings.isVideoRecordingEnabled();
        }

        isCameraRestarting = false;
        // When the UI became ready before the camera opened, its camera-dependent setup runs now.
        if (isRecognitionActive) {
            onCameraUiReady();
        }
    }

    @Override
    public void onPreviewTouch(MotionEvent ev) {
        // Pinch zoom works only when both the camera and the settings allow it. Taps always reach
        // the gesture detector for tap focus.
        if (cameraFragment.isZoomSupported() && ReaderSettings.isZoomEnabled() && scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(ev);
        }
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
    }

    @Override
    protected boolean isTorchModeEnabled() {
        return ReaderSettings.hasMultiLight() && documentReaderParams.torchAllowed;
    }

    /**
     * Sensors stop, new frames are refused, processing UI is cleared, the torch is switched off
     * and frame analysis pauses. onResume and onCameraUiReady restore frame flow.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterSensors();
        setRecognitionFinished(false);
        if (cameraUiFragment != null) {
            cameraUiFragment.setProcessing(false);
        }
        if (cameraFragment != null) {
            cameraFragment.setTorch(false);
        }
        if (imageUtils != null) {
            imageUtils.pause();
        }
    }

    /**
     * isActivityDestroyed blocks late engine replies. Lights go off, the analyzer is released, all
     * posted handler work is dropped and the picture executor stops.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isRecognitionActive && cameraUiFragment != null) {
            cameraUiFragment.onDestroy();
        }
        isRecognitionActive = false;
        isActivityDestroyed = true;
        turnOffLights();
        if (imageUtils != null) {
            imageUtils.release();
            imageUtils = null;
        }
        handler.removeCallbacksAndMessages(null);

        gestureDetector = null;
        scaleGestureDetector = null;
        orientationListener = null;

        if (frameExecutor != null) {
            frameExecutor.shutdown();
            frameExecutor = null;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Back presses are ignored while a serial recognition is in flight.
     */
    @Override
    public void onBackPressed() {
        if (frameState.serialRecognitionRunning) {
            return;
        }
        super.onBackPressed();
    }

    private void onOrientationValue(int orientation) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
            return;
        }

        // The first reading is always accepted and seeds lastSensorOrientation.
        boolean isSensorInitialized = false;
        if (lastSensorOrientation == -1) {
            lastSensorOrientation = orientation;
            isSensorInitialized = true;
        }

        // 0: portrait, 1: landscape, 2: reverse landscape
        int portraitDegree = 1;
        // Degrees from 46 to 135 keep bucket 1. Values from 226 to 315 and from -134 to -46 give
        // 2, and everything else gives 0. For example, 90 gives 1, 270 gives 2, 0 and 180 give 0,
        // and the accelerometer's -90 gives 2.
        if (orientation <= 45 || orientation > 135) {
            if ((orientation > 225 && orientation <= 315) || (orientation < -45 && orientation > -135)) {
                portraitDegree = 2;
            } else {
                portraitDegree = 0;
            }
        }

        // With orientation setting 2, a portrait reading keeps the current bucket, so bucket 0 is
        // never adopted.
        if (ReaderSettings.getOrientation() == 2
                || documentReaderParams.orientation == 2) {
            if (portraitDegree == 0) {
                portraitDegree = deviceOrientation;
            }
        }

        // Nothing happens while the bucket is unchanged, unless a reset is pending.
        if (deviceOrientation != portraitDegree || isOrientationReset) {
            isOrientationReset = false;
        } else {
            return;
        }

        // A bucket change within 15 degrees of the last accepted reading is ignored, which damps
        // flicker at bucket borders. The first reading skips this test.
        if (Math.abs(lastSensorOrientation - orientation) <= 15 && !isSensorInitialized) {
            return;
        }

        // recordingOrientation is fixed at the first accepted bucket; restartRecording updates it
        // later.
        deviceOrientation = portraitDegree;
        if (recordingOrientation == -1) {
            recordingOrientation = portraitDegree;
        }

        // A recorder that has not started yet is created once the camera is open.
        if (!recordingStarted && isCameraOpen) {
            recreateRecorder();
            recordingStarted = ReaderSettings.isVideoRecordingEnabled();
        }

        // A new bucket rebuilds the UI fragment and drops the stored frame, whose rotation was
        // computed for the old bucket.
        handler.post(this::prepareFragmentSwap);
        lastSensorOrientation = orientation;
        frameState.lastFrame = null;

        restartRecording();

        // After the first reading, a bucket change starts a new engine session on a background
        // thread. This is skipped when a scan session is active or the mode is not 0.
        if (!isSensorInitialized) {
            if (ReaderController.getInstance().getScanSettings().isSessionActive()) {
                return;
            }
            if (recognitionMode != 0) {
                return;
            }
            Executors.newSingleThreadExecutor().execute(() -> resetReaderSession());
        }
    }

    private static void resetReaderSession() {
        ReaderController.getInstance().startNewSession();
    }

    /**
     * Status 2 and missing files are skipped. A saved file is reported with the session id to the
     * core listener, but only if its weak reference still holds one.
     */
    private static void handleVideoFile(int status, String path) {
        if (status == 2) {
            return;
        }
        File file = new File(path);
        if (!file.exists()) {
            return;
        }
        CoreListener callback;
        if (ReaderController.getInstance().coreListenerRef != null) {
            callback = ReaderController.getInstance().coreListenerRef.get();
        } else {
            callback = null;
        }
        if (callback != null) {
            callback.onVideoSaved(ReaderController.getInstance().sessionId.toString(), file);
        }
    }

    private void resumeRecognitionFlow() {
        // Runs once per page because the flag is cleared on entry. The next-page hint stays for
        // three animation durations, and isAnimationPaused holds frames meanwhile.
        if (!isMultiPageCapture) {
            return;
        }
        isMultiPageCapture = false;
        String nextPageMessage;
        synchronized (sStateLock) {
            nextPageMessage = ReaderController.getInstance().getLocalizedString(this, customization, Strings.nextPageHint);
            showTimedMessage(false, nextPageMessage,
                    getResources().getInteger(Integers.animationDuration) * 3);
            isAnimationPaused = true;
        }
        // With the animation enabled, its end arrives through onAnimationStateChanged. Without it,
        // the pause is lifted after the same three durations.
        if (ThemeUtils.isNextPageAnimationEnabled()) {
            cameraUiFragment.showNextPageAnimation(ThemeUtils.getNextPageFrontImage(this),
                    ThemeUtils.getNextPageFrontTint(),
                    ThemeUtils.getNextPageFrontSize(),
                    ThemeUtils.getNextPageBackImage(this),
                    ThemeUtils.getNextPageBackTint(),
                    ThemeUtils.getNextPageBackSize());
        } else {
            handler.postDelayed(() -> {
                clearWaitFlag();
            }, getResources().getInteger(Integers.animationDuration) * 3L);
        }

        if (ReaderSettings.isOverlayAnimationEnabled()) {
            isOverlayAnimationActive = true;
            cameraUiFragment.showOverlayAnimation();
        }

        // Processing returns to plain frames for the next page, whose corners are read at the
        // raised pageIndex.
        synchronized (sStateLock) {
            processingState = 1;
            pageIndex++;
        }
        cameraUiFragment.updateFrame(frameType, ThemeUtils.getFrameColor());
        frameState.readyForFrame = true;
    }

    /**
     * Focus pause is reset from the settings, and the camera is told whether an external
     * multi-light torch is used.
     */
    protected void applyCameraSettings() {
        if (cameraFragment == null)
            return;

        isFocusPauseEnabled = ReaderSettings.isFocusPauseEnabled();
        cameraFragment.setExternalTorch(ReaderSettings.hasMultiLight());
    }

    /**
     * Resolution setting 2 selects the Camera2-based fragment, and any other value selects the
     * legacy one.
     */
    private CameraFragment createCameraFragment() {
        return (ReaderSettings.getCameraResolution() == 2
                ? new Camera2Fragment()
                : new LegacyCameraFragment());
    }

    /**
     * Replaces the camera fragment so the configured camera opens for IR capture, and
     * isCameraRestarting keeps the recorder. Unlike onCreate, it uses getMaxBrightness rather than
     * the per-camera value.
     */
    private void startCameraFragment() {
        isCameraRestarting = true;
        cameraFragment = createCameraFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("cameraID", cameraId);
        cameraFragment.setArguments(arguments);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(Ids.cameraContainer, cameraFragment, "cameraFragmentTag")
                .commit();
        applyCameraSettings();
        cameraFragment.setCameraResolution(ReaderSettings.getRecommendedWidth(), ReaderSettings.getRecommendedHeight());
        cameraFragment.setCameraMode(ReaderSettings.getMaxBrightness());
    }

    /**
     * Built from the UI container's measured bounds. prepareFragmentSwap posts it to the layout
     * so measurement has already run.
     */
    private void createUiFragment() {
        synchronized (sStateLock) {
            cameraUiFragment = new CaptureUiFragment();
        }

        Bundle arguments = new Bundle();
        arguments.putInt("Orientation", deviceOrientation);
        arguments.putInt("Width", uiContainer.getMeasuredWidth());
        arguments.putInt("Height", uiContainer.getMeasuredHeight());
        arguments.putInt("Top", uiContainer.getTop());
        arguments.putInt("Bottom", uiContainer.getBottom());
        arguments.putInt("Left", uiContainer.getLeft());
        arguments.putInt("Right", uiContainer.getRight());
        cameraUiFragment.setArguments(arguments);
        getSupportFragmentManager()
                .beginTransaction()
                .replace(Ids.uiContainer, cameraUiFragment)
                .commitAllowingStateLoss();
    }

    /**
     * Recognition stays inactive until the new UI fragment calls onCameraUiReady. Posting to
     * uiContainer runs the creation after the container has been laid out.
     */
    private void prepareFragmentSwap() {
        isRecognitionActive = false;
        uiContainer.post(() -> createUiFragment());
    }

    /**
     * Done button path: the page controls are hidden and recording ends first. With a config,
     * device types other than 1 upload the buffered images on a background thread, and type 1
     * uploads the result images if there are any. When no upload starts, the capture finishes with
     * action 0.
     */
    private void startRecognitionFlow() {
        cameraUiFragment.setDoneButtonEnabled(false);
        cameraUiFragment.setPageControlsVisible(false);
        cameraUiFragment.setProcessing(true);
        finishRecording();

        ReaderController.getInstance().cropResult = lastResultPage;
        boolean workFinished = false;

        if (ReaderSettings.hasConfig()) {
            int processingMode = ReaderSettings.getDeviceType();
            if (processingMode != 1) {
                Executors.newSingleThreadExecutor().execute(this::processPendingBatch);
                return;
            }
            workFinished = uploadResultImagesIfAny();
        }

        if (!workFinished) {
            finishWithAction(0, null);
        }
    }

    /**
     * The next camera index wraps: with 2 cameras, index 1 moves to 0. A new session and a new
     * recording start for the new camera.
     */
    private void switchToNextCamera() {
        int cameraID = cameraFragment.getCameraId() + 1;
        if (cameraID >= cameraCount) {
            cameraID = 0;
        }
        switchToCamera(cameraID);

        cameraUiFragment.setTorchButtonImage(ThemeUtils.getTorchOffImage(this));

        ReaderController.getInstance().startNewSession();
        restartRecording();
    }

    /**
     * Runs on frameExecutor every 100 ms. While a frame recognition is running it returns and the
     * next tick retries; once the bitmap is sent, the executor is shut down so no further tick
     * runs.
     */
    private void recognizePictureBitmap(Bitmap bitmap) {
        if (!frameState.readyForFrame) {
            ExceptionLogger.log("Wait until recognition frame will finish");
            return;
        }

        ExceptionLogger.log("Started recognition bitmap from picture");

        String initialScenario = ReaderController.getInstance().getProcessParams().getScenario();
        ExceptionLogger.log("Picture taken, scenario: " + initialScenario);
        // captureButtonScenario overrides the scenario for this picture, and onRecognizeResult
        // restores the earlier one.
        if (ReaderController.getInstance().getProcessParams().captureButtonScenario != null) {
            initialScenario = ReaderController.getInstance().getProcessParams().captureButtonScenario;
            ExceptionLogger.log("Updated capture scenario to:" + initialScenario);
        }
        recognizeBitmap(bitmap, initialScenario);

        frameExecutor.shutdown();
    }

    private void onPictureTaken(Bitmap bitmap) {
        ExceptionLogger.log("Picture has taken");

        // A null picture re-enables the capture button so the user can try again.
        if (bitmap == null) {
            cameraUiFragment.setCaptureEnabled(true);
            return;
        }

        // acceptFrames is cleared by the first picture. This drops duplicate picture callbacks,
        // and it also stops recognizeFrame and recognizeSerialFrames from sending preview frames
        // afterwards.
        if (!frameState.acceptFrames) {
            ExceptionLogger.log("Skip duplicated take picture");
            return;
        }

        frameState.acceptFrames = false;
        frameExecutor = Executors.newScheduledThreadPool(1);
        frameExecutor.scheduleAtFixedRate(() -> recognizePictureBitmap(bitmap),
                0L,
                100L,
                TimeUnit.MILLISECONDS);
    }

    /**
     * Brings the torch to the requested state through the UI toggle: on for true, off for false.
     * Frames are held, and after 700 ms resetRecognitionFrame restores them at state 1.
     */
    private void pauseRecognition(boolean highlightResult) {
        setRecognitionFinished(false);

        if ((highlightResult && !cameraFragment.isTorchOn())
                || (!highlightResult && cameraFragment.isTorchOn())) {
            cameraUiFragment.toggleTorchState();
        }
        handler.postDelayed(() -> resetRecognitionFrame(), 700);
    }

    /**
     * The delay is in seconds. Nothing is scheduled once the button is shown or when the scenario
     * does not allow manual capture with the current torch mode.
     */
    private void scheduleManualCaptureButton(long delay) {
        boolean hintRequired = isManualCaptureEnabled == false
                && ReaderSettings.isManualCaptureAllowed(isTorchModeEnabled(), documentReaderParams.manualCaptureSettings);

        if (hintRequired) {
            handler.postDelayed(() -> enableManualCapture(), delay * 1000L);
        }
    }

    /**
     * The post is skipped when no UI fragment exists at the moment it runs.
     */
    private void enableManualCapture() {
        if (cameraUiFragment == null) {
            return;
        }

        cameraUiFragment.setManualCaptureVisible(true);
        isManualCaptureEnabled = true;
    }

    /**
     * After a buffered picture, another page resumes capture; otherwise the preview is reset while
     * the upload runs.
     */
    private void continueRecognitionSequence() {
        if (isMultiPageCapture) {
            cameraUiFragment.setProcessing(false);
            resumeRecognitionFlow();
        } else {
            resetPreviewState();
        }
    }

    /**
     * May be called from background threads, so the UI preparation is posted to the handler.
     * isResultPending lets onServerResult tell whether the reply is still wanted.
     */
    private void submitImages(List<String> imageList) {
        handler.post(this::prepareProcessing);

        isResultPending = true;

        final String params = RequestEncoder.encodeImages(new CropRequestHolder(null, ReaderSettings.getCachedConfig().getSessionInfo()),
                ReaderController.getInstance().getScanSettings(),
                ReaderSettings.getCachedConfig(),
                imageList.toArray(new String[0]));
        transport.send(params, this::onServerResult);
    }

    /**
     * Returns true only when the current result holds image files and an upload was started on a
     * background thread. Callers then leave finishing to onServerResult.
     */
    private boolean uploadResultImagesIfAny() {
        if (ReaderController.getInstance().cropResult != null && ReaderController.getInstance().cropResult.images != null) {
            List<String> files = ResultImages.extract(ReaderController.getInstance().cropResult);
            if (files.size() > 0) {
                Executors.newSingleThreadExecutor().execute(() -> {
                    processPendingImages(files);
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Switches the UI to upload progress and notifies listeners with action 7.
     */
    private void prepareProcessing() {
        resetPreviewState();
        cameraUiFragment.setPageControlsVisible(false);
        cameraUiFragment.setProcessing(true);
        cameraUiFragment.setUploadProgressVisible(true);
        ReaderController.getInstance().notifyWithLastResults(7, null);
    }

    private void onServerResult(int status, CropResult result, ProcessResult error) {
        if (!isResultPending) {
            return;
        }
        // The result replaces the reader's crop result on the calling thread; only the finish is
        // posted to the UI thread.
        ReaderController.getInstance().cropResult = result;
        handler.post(() -> notifyCompletion(status, error));
    }

    private void notifyCompletion(int status, ProcessResult error) {
        ExceptionLogger.log("Notify document reader completion with action: " + status);
        finishWithAction(status, error);
    }

    /**
     * Stops the current recorder and starts a new one with the current bucket. It does nothing
     * before a recorder exists.
     */
    private void restartRecording() {
        if (videoRecorder == null) {
            return;
        }
        videoRecorder.stop();
        recordingOrientation = deviceOrientation;
        recreateRecorder();
    }

    /**
     * The timing base and camera settings are reset before the fragment switches camera;
     * onCameraOpened follows.
     */
    private void switchToCamera(int index) {
        activityStartTime = System.currentTimeMillis();
        applyCameraSettings();
        cameraFragment.switchCamera(index);
    }

    /**
     * Runs on a worker thread. Holding bufferLock keeps addImageToBuffer from appending while the
     * list is encoded for upload.
     */
    private void processPendingBatch() {
        synchronized (bufferLock) {
            if (bufferedImages != null && bufferedImages.size() > 0) {
                submitImages(bufferedImages);
            }
        }
    }

    private void processPendingImages(List<String> imagePaths) {
        submitImages(imagePaths);
    }

    /**
     * The multi-page flag is decided from the count before the new image is added. With a frame
     * count of 3, sizes 0 and 1 lead to another page, while size 2 does not. Encoding runs on a
     * worker thread, and the UI step is posted to the handler.
     */
    private void startBuffering(Bitmap bitmap) {
        if (bufferedImages == null) {
            bufferedImages = new ArrayList<>();
        }
        if (ReaderSettings.getFrameCount() > bufferedImages.size() + 1) {
            isMultiPageCapture = true;
        }

        Executors.newSingleThreadExecutor().execute(() -> addImageToBuffer(bitmap));
        handler.post(this::continueRecognitionSequence);
    }

    /**
     * Encodes under bufferLock. Once the list reaches the frame count, for example 3 of 3, the
     * images are submitted from this worker thread.
     */
    private void addImageToBuffer(Bitmap bitmap) {
        synchronized (bufferLock) {
            bufferedImages.add(com.ralnevio.documentreader.api.internal.utils.FileUtils.encodeBitmap(bitmap,
                    ReaderSettings.getCachedConfig()));

            if (ReaderSettings.getFrameCount() <= bufferedImages.size()) {
                submitImages(bufferedImages);
            }
        }
    }

    /**
     * Action 4 finishes with the error. Any other action finishes the pass as state 0 with the
     * result.
     */
    private void onRecognizeResult(String scenario, int requestCode, CropResult result, ProcessResult error) {
        ExceptionLogger.log("Recognize bitmap result: "
                + "action=" + requestCode
                + " error=" + error);
        if (ReaderController.getInstance().getProcessParams().captureButtonScenario != null) {
            ReaderController.getInstance().getProcessParams().setScenario(scenario);
        }
        if (requestCode == 4) {
            finishRecording();
            finishWithAction(4, error);
            return;
        }
        finishRecognition(result, 0);
    }

    /**
     * The expand icon is used for "max", and the collapse icon for every other frame type.
     */
    private Drawable resolveFrameIcon(String mode) {
        return (mode.equals("max")
                ? ThemeUtils.getFrameExpandImage(this)
                : ThemeUtils.getFrameCollapseImage(this));
    }

    private void toggleFlashlight() {
        boolean flashEnabled = !cameraFragment.isTorchOn();
        Drawable flashIcon;
        if (flashEnabled) {
            cameraFragment.setTorch(true);
            flashIcon = ThemeUtils.getTorchOnImage(this);
        } else {
            cameraFragment.setTorch(false);
            flashIcon = ThemeUtils.getTorchOffImage(this);
        }
        cameraUiFragment.setTorchButtonImage(flashIcon);
    }

    /**
     * Alternates between "max" and the scenario's display frame type, then updates the button icon
     * and redraws the frame.
     */
    private void cycleFrameType() {
        String nextMode = frameType.equals("max")
                ? ReaderSettings.getDisplayFrameType(documentReaderParams, ReaderController.getInstance().getProcessParams().isManualCrop())
                : "max";
        frameType = nextMode;
        cameraUiFragment.setFrameButtonImage(resolveFrameIcon(nextMode));
        cameraUiFragment.updateFrame(frameType, -1);
    }

    private void onCaptureRequest() {
        // In mode 1 the first press only switches to mode 0 and starts recording; capture happens
        // on a later press.
        if (recognitionMode == 1) {
            recognitionMode = 0;
            startRecording();
            showStatusMessage(true, ReaderController.getInstance().getLocalizedString(this, customization, Strings.defaultHint));
            return;
        }

        if (ReaderSettings.hasConfig() == false) {
            resetPreviewState();
        }
        // captureRequested makes finishRecognition end after this page instead of moving on to the
        // next one.
        frameState.captureRequested = true;
        // With a flash-capable torch in mode 2, capture uses the latest preview frame and later
        // frames drive the flash pass. Otherwise a still picture is taken, and the capture button
        // stays disabled until it arrives.
        if (isBleFlashReady()) {
            processingState = 102;
            frameState.processingFrame = frameState.lastFrame;
        } else {
            cameraUiFragment.setCaptureEnabled(false);
            cameraFragment.takePicture(() -> showWaitingPage(), (bitmap) -> {
                onPictureTaken(bitmap);
            });
        }
    }

    private void recognizeScenarioBitmap(Bitmap bitmap) {
        recognizeBitmap(bitmap, ReaderController.getInstance().getProcessParams().scenario);
    }

    private void applyDocumentFrame(CropRequest frameParams) {
        CameraFragment fragment = cameraFragment;
        View frameView = fragment.getView();
        final CaptureUiFragment ui = cameraUiFragment;
        // Nothing is applied without a frame type, a camera view or a UI fragment.
        if (frameType.equals("none")
                || frameView == null || ui == null) {
            return;
        }

        Rect overlayRect = null;
        // For buckets other than 0 the overlay rectangle is transposed: Rect(10, 20, 110, 220)
        // becomes Rect(20, 10, 220, 110), swapping x and y.
        if (deviceOrientation == 0) {
            overlayRect = new Rect(ui.getFrameRect());
        } else {
            Rect rect = ui.getFrameRect();
            if (rect != null) {
                overlayRect = new Rect(rect.top,
                        rect.left,
                        rect.bottom,
                        rect.right);
            }
        }
        if (overlayRect == null) {
            return;
        }

        // The overlay rectangle is mapped from UI container to camera container coordinates, with
        // the 270-degree sensor case flagged. It is then handed to FrameParams together with the
        // preview and view sizes.
        int cameraOrientation = fragment.getSensorOrientation();
        com.ralnevio.documentreader.api.internal.utils.FrameParams.applyDocumentArea(frameParams,
                com.ralnevio.documentreader.api.internal.utils.ImageUtils.mapRect(overlayRect,
                        uiContainer,
                        cameraContainer,
                        cameraOrientation == 270),
                fragment.getPreviewWidth(),
                fragment.getPreviewHeight(),
                frameView.getWidth(),
                frameView.getHeight());
    }

    private void recognizeBitmap(Bitmap bitmap, String scenario) {
        if (!isRecognitionActive) {
            return;
        }

        // Device type 0 buffers the picture for a later upload instead of recognizing it locally.
        if (ReaderSettings.getDeviceType() == 0) {
            startBuffering(bitmap);
            return;
        }

        if (bitmap == null) {
            finishWithAction(4,
                    new ProcessResult(500, "Bitmap taken by the camera is null"));
            return;
        }

        // 254 is the same format value that createFrameInfo uses for bitmap previews.
        CropRequest cropRequest = createFrameParams(bitmap.getWidth(),
                bitmap.getHeight(),
                254);

        applyDocumentFrame(cropRequest);
        // The scenario in force is captured before it is replaced, so that onRecognizeResult can
        // restore it.
        String captured = ReaderController.getInstance().getProcessParams().getScenario();
        ReaderController.getInstance().getProcessParams().setScenario(scenario);
        ExceptionLogger.log("Recognize bitmap");

        ReaderController.getInstance().processor.recognizeBitmap(12104, bitmap, new CropRequestHolder(cropRequest, ReaderController.getInstance().getProcessParams()),
                (requestCode, response, error) -> {
                    onRecognizeResult(captured, requestCode, response, error);
                });
    }

    /**
     * Flag choice: 24 when the configured camera is open and a Chameleon or connected Bluetooth
     * torch exists. Otherwise it is 67108870 with the camera torch on, and 6 with it off.
     */
    private CropRequest createFrameParams(int width, int height, int format) {
        int flags = 0;
        boolean flashRequired = false;
        if (DeviceUtils.isChameleon() || (bleWrapper != null && bleWrapper.isConnected())) {
            flashRequired = true;
        }

        if (ReaderSettings.isSameCamera(cameraFragment.getCameraId(), cameraId)
                && flashRequired) {
            flags = 24;
        } else {
            flags = cameraFragment.isTorchOn() ? 67108870 : 6;
        }

        CropRequest requestData = com.ralnevio.documentreader.api.internal.utils.FrameParams.create(cameraFragment,
                width,
                height,
                format,
                deviceOrientation,
                flags);
        return requestData;
    }

    private FrameData createFrameInfo(byte[] frameData, int status, int cropIndex, int frameIndex) {
        // Returns null when recognition is inactive, or when the camera view or the UI fragment is
        // missing. Callers store that null as it is.
        if (!isRecognitionActive) {
            return null;
        }

        CameraFragment fragment = cameraFragment;
        if (fragment == null || cameraUiFragment == null) {
            return null;
        }
        if (fragment.getView() == null) {
            return null;
        }

        int frameWidth;
        int frameHeight;
        int frameFormat;

        // Bitmap previews are decoded only to learn their size and are tagged with format 254.
        // Other previews take their size and format from the camera.
        if (fragment.isBitmapPreview()) {
            Bitmap bitmap = DeviceUtils.decodeBitmap(frameData, fragment.getFrameWidth(), fragment.getFrameHeight());
            if (bitmap == null) {
                return null;
            }
            frameWidth = bitmap.getWidth();
            frameHeight = bitmap.getHeight();
            frameFormat = 254;
        } else {
            frameWidth = fragment.getPreviewWidth();
            frameHeight = fragment.getPreviewHeight();
            frameFormat = fragment.getImageFormat();
        }

        CropRequest cropRequest = createFrameParams(frameWidth,
                frameHeight,
                frameFormat);
        // A status of 0 keeps the light value chosen by createFrameParams; flash frames pass 128
        // or 6.
        if (status != 0) {
            cropRequest.light = status;
        }
        cropRequest.bitmapMode = (fragment.isBitmapPreview()
                ? 1
                : 0);
        cropRequest.torchConnected = isTorchAvailable();
        cropRequest.format = frameFormat;

        applyDocumentFrame(cropRequest);

        int rotateOrientation = deviceOrientation;

        // Rotation in quarter turns between display and sensor. For 0 degrees against a 90-degree
        // sensor, (0 - 90) / 90 = -1, stored as 1. A quotient of 4 is a full turn and becomes 0.
        int calculatedDegree = (OrientationUtils.toDegrees(rotateOrientation) - fragment.getSensorOrientation()) / 90;
        if (calculatedDegree < 0) {
            calculatedDegree = calculatedDegree * -1;
        }
        if (calculatedDegree == 4) {
            calculatedDegree = 0;
        }
        FrameData newFrame = new FrameData();
        // A copy of the bytes is wrapped, so later writes to the camera's array do not reach this
        // frame.
        newFrame.setBuffer(fragment.toBuffer(Arrays.copyOf(frameData, frameData.length)));
        newFrame.setParams(cropRequest);
        newFrame.setExposure(cropIndex);
        newFrame.setPageIndex(frameIndex);
        newFrame.setRotation(calculatedDegree);
        return newFrame;
    }

    /**
     * While the torch flashes, the first UV phase stores the first UV frame (light 128, page 0)
     * and unlocks camera settings. The second UV phase stores the second one (page 1) and clears
     * any white frame. After flashing, the white phase stores the white frame (light 6, page 1).
     * Each slot is written only while empty, and the method returns true once all three exist.
     */
    private boolean collectCoupleImages(byte[] frameData) {
        if (DeviceUtils.isChameleon() ? ChameleonTorch.flashing
                : bleWrapper.isFlashing()) {
            if (frameState.firstUvPhase && frameState.firstUvFrame == null) {
                ExceptionLogger.log("processFindingCoupleImages: Stored UV Image with pageIndex: 0");
                frameState.firstUvFrame = createFrameInfo(frameData, 128, 0, 0);
                ExceptionLogger.log("Unlock camera settings");
                cameraFragment.setSettingsLocked(false, false);
                isFlashLocked = false;
            } else if (frameState.secondUvPhase && frameState.secondUvFrame == null) {
                ExceptionLogger.log("processFindingCoupleImages: Stored UV Image with pageIndex: 1");
                frameState.secondUvFrame = createFrameInfo(frameData, 128, 0, 1);
                frameState.whiteFrame = null;
            }
        } else if (frameState.whitePhase && frameState.whiteFrame == null) {
            ExceptionLogger.log("processFindingCoupleImages: Stored White with pageIndex: 1");
            frameState.whiteFrame = createFrameInfo(frameData, 6, 0, 1);
        }

        return !(frameState.firstUvFrame == null
                || frameState.secondUvFrame == null
                || frameState.whiteFrame == null);
    }

    /**
     * Mode 2 with a usable torch means that capture runs a flash pass.
     */
    private boolean isBleFlashReady() {
        return (recognitionMode == 2
                && isTorchAvailable());
    }

    private boolean isTorchAvailable() {
        return (DeviceUtils.isChameleon()
                || bleWrapper != null && bleWrapper.isConnected())
                && isTorchModeEnabled();
    }

    /**
     * Returns false without side effects when a flash is already requested, running or being
     * written. Otherwise it clears all pass frames, stamps flashStartTime, locks camera settings,
     * turns motion checks off and sends the request, returning true.
     */
    private boolean startFlashing() {
        if (DeviceUtils.isChameleon() == true) {
            if (ChameleonTorch.flashRequested || ChameleonTorch.flashing) {
                ExceptionLogger.log("Already flashing chameleon");
                return false;
            }
        } else {
            if (bleWrapper == null
                    || isFlashingInProgress
                    || bleWrapper.isFlashing()
                    || bleWrapper.isCommandWriting()) {
                ExceptionLogger.log("Already flashing using 1120 or 1110");
                return false;
            }
        }
        ExceptionLogger.log("Start request flashing");

        frameState.firstUvFrame = null;
        frameState.secondUvFrame = null;
        frameState.whiteFrame = null;
        frameState.extraFrame = null;
        frameState.firstIrFrame = null;
        frameState.secondIrFrame = null;

        isFlashingInProgress = true;
        flashStartTime = System.currentTimeMillis();

        if (cameraFragment != null) {
            cameraFragment.setSettingsLocked(true, true);
            isFlashLocked = true;
        }

        frameState.motionCheckEnabled = false;
        if (DeviceUtils.isChameleon()) {
            ChameleonTorch.startFlashing(processingCallback);
        } else {
            bleWrapper.requestFlashing();
        }
        return true;
    }

    /**
     * Ends the 300 ms hold after Chameleon setup in onCameraOpened.
     */
    private void clearFlashLock() {
        frameState.framesPaused = false;
    }

    /**
     * Ends the 100 ms hold between the two IR frames.
     */
    private void clearFlashLockDelayed() {
        frameState.framesPaused = false;
    }

    /**
     * Every finish restores the scenario saved for Locate mode, after the results are delivered.
     */
    private void finishWithAction(int status, ProcessResult error) {
        ReaderController.getInstance().finishWithLastResults(this, status, error);
        if (initialScenario != null) {
            ReaderController.getInstance().getProcessParams().setScenario(initialScenario);
        }
    }

    private void finishRecognition(CropResult result, int status) {
        // A torch left on by the light check is switched off first.
        if (cameraFragment.isTorchOn()) {
            pauseRecognition(false);
        }

        final CaptureUiFragment ui = cameraUiFragment;
        ui.hideLightTimer();
        if (result != null) {
            // Another page follows only when multipage processing is on, the page limit is not
            // reached, the scenario is not single-page, no capture was requested and the result
            // reports more pages. With a limit of 2 and 2 processed pages, the capture ends.
            Boolean hasMorePages = ReaderController.getInstance().getProcessParams().multipageProcessing;

            int pagesLimit = ReaderSettings.getFrameCount();
            if (pagesLimit > 0
                    && result.processingStatus.getPageInfo().getProcessedPages() >= pagesLimit) {
                hasMorePages = Boolean.FALSE;
            }

            boolean pagingEnabled = documentReaderParams.singlePage == false;
            boolean isCancelled = frameState.captureRequested;
            boolean isMulti = hasMorePages != null
                    && hasMorePages;
            boolean hasDocument = result.morePagesAvailable != 0;
            boolean goNext = (pagingEnabled && isCancelled == false && isMulti && hasDocument);
            if (goNext) {
                ExceptionLogger.log("Visual Processing finished: More pages available for document");
                // The page result is kept for a later close, listeners get action 2 and a new page
                // starts. The orientation listener is disabled for the rest of the document.
                lastResultPage = result;
                ReaderController.getInstance().notifyWithLastResults(2, null);
                ReaderController.getInstance().startNewPage();
                ui.setProcessing(false);
                if (orientationListener != null && orientationListener.canDetectOrientation()) {
                    orientationListener.disable();
                }

                cameraUiFragment.setStatusVisible(false);
                isMultiPageCapture = true;
                // On IR camera devices with the FullAuth scenario on the configured camera, the
                // camera switches to the scenario's camera before the next page.
                // resumeRecognitionFlow then runs through onCameraOpened and onCameraUiReady.
                boolean advanceNow = DeviceUtils.hasIrCamera()
                        && ReaderSettings.isSameCamera(cameraFragment.getCameraId(), cameraId)
                        && documentReaderParams.name.equals("FullAuth");
                if (advanceNow) {
                    int cameraIdx = ReaderSettings.getCameraId(this, documentReaderParams);
                    switchToCamera(cameraIdx);
                } else {
                    resumeRecognitionFlow();
                }
                return;
            }
        }
        finishRecording();

        // In processing mode 1, an upload of result images replaces the normal close; onServerResult
        // finishes the capture later.
        if (ReaderSettings.getDeviceType() == 1) {
            if (uploadResultImagesIfAny()) {
                return;
            }
        }

        // The listener is read before finishing, and manual crop starts with it only when there is
        // a result.
        ResultCallback callback = ReaderController.getInstance().completionListener;

        ExceptionLogger.log("Processing finished: closing CaptureActivity");
        finishWithAction(status, null);

        if (ReaderController.getInstance().getProcessParams().isManualCrop()) {
            ExceptionLogger.log("Processing finished: start Manual Crop process");
            if (result != null) {
                ReaderController.getInstance().startManualCrop(this, callback);
            }
        }
    }

    /**
     * The battery level is reported through the callback, so its -1 check and handler post apply.
     */
    private void postPowerState() {
        Fragment fragment = secondaryFragment;
        if (fragment != null && fragment.isVisible()) {
            secondaryFragment.dismiss();
        }

        if (isRecognitionActive) {
            cameraUiFragment.setTorchIndicatorColor(Color.GREEN);
        }

        if (bleWrapper != null && DeviceUtils.hasIrCamera() == false) {
            processingCallback.onBatteryValueReceived(bleWrapper.getBatteryValue());
        }
    }

    private void processBatteryValue(int value) {
        if (isRecognitionActive) {
            cameraUiFragment.setBatteryLevel(value);
        }
    }

    private void recognizeFrame(FrameData frame) {
        ExceptionLogger.log("recognizeImageProcessing");
        // Once a picture has been taken, no preview frame goes to the engine; readiness stays true
        // so callers do not stall.
        if (!frameState.acceptFrames) {
            frameState.readyForFrame = true;
            ExceptionLogger.log("Do not send frame to core");
            return;
        }

        // Only frames with a buffer and both dimensions non-zero are sent. The work runs on a
        // one-shot executor, and readyForFrame stays false until onCompleted.
        if (frame != null
                && frame.getBuffer() != null
                && frame.getParams().width != 0
                && frame.getParams().height != 0) {
            ExceptionLogger.log("Recognition process has started");

            frameState.readyForFrame = false;
            frameState.processingFrame = frame;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(() -> processFrameData());
            executor.shutdown();
            return;
        }
        ExceptionLogger.log("Empty data to recognition frame");
        frameState.readyForFrame = true;
    }

    /**
     * Runs on a worker thread. Bitmap-mode frames are decoded again at the camera frame size, and
     * a failed decode makes the pipeline ready again. When the bitmap call returns true at state
     * 1, the focus lock is released.
     */
    private void processFrameData() {
        CropRequest cropRequest = frameState.processingFrame.getParams();
        cropRequest.torchConnected = isTorchAvailable();

        ReaderController.getInstance().getProcessParams().frameInfo = analyzeFrame(frameState.processingFrame.getBuffer(),
                cropRequest.width,
                cropRequest.height,
                cropRequest.format,
                frameState.processingFrame.getRotation());

        if (cropRequest.bitmapMode == 1) {
            Bitmap image = DeviceUtils.decodeBitmap(frameState.processingFrame.getBuffer().array(),
                    cameraFragment.getFrameWidth(),
                    cameraFragment.getFrameHeight());
            if (image == null) {
                frameState.readyForFrame = true;
                return;
            }
            if (ReaderController.getInstance().processFrameBitmap(image, cropRequest, this)
                    && processingState == 1) {
                cameraFragment.setFocusLock(false);
            }
        } else {
            ReaderController.getInstance().processFrameBytes(frameState.processingFrame.getBuffer().array(), cropRequest, this);
        }
    }

    /**
     * Drops the stored frame and sets readiness. True lets the next frame go to the engine, and
     * false holds all frames.
     */
    private void setRecognitionFinished(boolean status) {
        ExceptionLogger.log("Recognition task frame finished without frame: " + status);
        synchronized (sStateLock) {
            frameState.lastFrame = null;
            frameState.readyForFrame = status;
        }
    }

    /**
     * Gated like recognizeFrame, except that a busy engine means the frames are skipped.
     * serialRecognitionRunning blocks back presses until onCompleted, and the scan animation is
     * hidden meanwhile.
     */
    private void recognizeSerialFrames(FrameData... frames) {
        ExceptionLogger.log("recognizeSerialImages: starting recognizing serial images");
        if (!frameState.acceptFrames) {
            ExceptionLogger.log("Do not send frames to core");
            frameState.readyForFrame = true;
            return;
        }

        if (!frameState.readyForFrame) {
            ExceptionLogger.log("Skip recognize image frames");
            return;
        }
        frameState.serialRecognitionRunning = true;
        frameState.readyForFrame = false;
        setScanAnimation(false);

        Executors.newSingleThreadExecutor().execute(() -> processSerialImages(frames));
    }

    private void processSerialImages(FrameData[] frames) {
        CoreImageData[] requestData = new CoreImageData[frames.length];
        for (int i = 0; i < frames.length; i++) {
            int width = frames[i].getParams().width;
            int height = frames[i].getParams().height;

            CoreImageData element = new CoreImageData();
            byte[] data = frames[i].getBuffer().array();
            // Chameleon IR frames, which carry light 8 or 16, are converted before sending.
            if (DeviceUtils.isChameleon() && (frames[i].getParams().light == 8 || frames[i].getParams().light == 16)) {
                data = DeviceUtils.convertIrImage(data, width, height);
            }
            element.imgBytes = data;
            element.height = height;
            element.width = width;
            element.pageIndex = frames[i].getPageIndex();
            element.light = frames[i].getParams().light;
            element.exposure = frames[i].getExposure();
            element.type = frames[i].getParams().type;
            element.iso = frames[i].getParams().iso;
            element.exposureTime = frames[i].getParams().exposureTime;
            requestData[i] = element;

            CropRequest cropRequest = frames[i].getParams();
            // frameInfo is overwritten on each iteration, so the analysis of the last frame is
            // what remains.
            ReaderController.getInstance().getProcessParams().frameInfo = analyzeFrame(cameraFragment.toBuffer(data), width, height, cropRequest.format, frames[i].getRotation());
        }

        // Shared request settings come from the first frame, together with any containers of the
        // current result.
        CropRequest cropRequest = frames[0].getParams();
        if (ReaderController.getInstance().cropResult != null) {
            cropRequest.containerData = ReaderController.getInstance().cropResult.containers;
        }
        cropRequest.torchConnected = isTorchAvailable();

        if (DeviceUtils.isChameleon()) {
            cropRequest.angle = -90;
            cropRequest.chameleonDevice = DeviceUtils.isChameleon();
            cropRequest.regularDevice = !DeviceUtils.isChameleon();
        }

        // A flash-capable mode sends through processCoreImages; all other cases send through
        // processCoreImageFrames.
        if (isBleFlashReady()) {
            ReaderController.getInstance().processCoreImages(requestData, cropRequest, this);
        } else {
            ReaderController.getInstance().processCoreImageFrames(requestData, cropRequest, this);
        }
    }

    /**
     * When the next-page animation ends, the orientation check runs again with the current bucket
     * converted to degrees.
     */
    @Override
    public void onAnimationStateChanged(boolean isFocusedValue) {
        isAnimationPaused = isFocusedValue;
        if (!isFocusedValue) {
            onOrientationValue(OrientationUtils.toDegrees(deviceOrientation));
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
            float ax = event.values[0];
            float ay = event.values[1];
            float az = event.values[2];

            // Events closer together than 30 ms count as still and leave the stored values
            // unchanged.
            long newTime = System.currentTimeMillis();
            long elapsedMs = newTime - lastMotionTime;
            if (elapsedMs > 30) {
                lastMotionTime = newTime;
            } else {
                synchronized (sStateLock) {
                    isDeviceMoving = false;
                }
                return;
            }
            // The motion rate is the change in summed acceleration per millisecond, scaled by
            // 10000. A change of 1.0 over 40 ms gives 250 and marks the device moving; 0.5 over 40
            // ms gives 125 and does not.
            float delta = (ax + ay + az) - lastAccelX - lastAccelY - lastAccelZ;
            delta = Math.abs(delta);
            float rate = (delta / elapsedMs) * 10000; // Per 10 seconds

            if (rate > 150) {
                synchronized (sStateLock) {
                    isDeviceMoving = true;
                }
                String message = ReaderController.getInstance().getLocalizedString(this,
                        customization,
                        Strings.deviceMovingHint);
                showTimedMessage(false, message, 1000);
            } else {
                synchronized (sStateLock) {
                    isDeviceMoving = false;
                }
            }
            lastAccelX = ax;
            lastAccelY = ay;
            lastAccelZ = az;
        } else if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // The accelerometer only gives a first rough bucket: x below -5 with y between -5 and
            // 5 maps to 90, x above 5 maps to -90, and anything else maps to 0. It then
            // unregisters, leaving the orientation listener in charge.
            float ax = event.values[0];
            float ay = event.values[1];
            int orientation = 0;

            if (ax < -5 && ay < 5 && ay > -5) {
                orientation = 90;
            } else if (ax > 5 && ay < 5 && ay > -5) {
                orientation = -90;
            }

            onOrientationValue(orientation);
            sensorManager.unregisterListener(this, accelerometerSensor);
        }
    }

    /**
     * The accelerometer is not listed here because it unregisters itself after its one reading.
     */
    private void unregisterSensors() {
        if (orientationListener != null) {
            orientationListener.disable();
        }

        if (linearAccelSensor != null) {
            sensorManager.unregisterListener(this, linearAccelSensor);
        }

        if (lightSensor != null) {
            sensorManager.unregisterListener(this, lightSensor);
        }
    }

    private void onTapFocus(float x, float y) {
        if (!cameraFragment.isFocusSupported()) {
            return;
        }

        final CaptureUiFragment ui = cameraUiFragment;
        Rect overlay = ui.getFrameRect();
        if (overlay == null) {
            return;
        }

        int translatedX;
        int translatedY;
        // The tap is offset into the overlay frame. Bucket 1 measures from the right and bottom
        // edges, so with right at 1000 a tap at x 200 gives 800; other buckets add to left and
        // top.
        if (deviceOrientation == 1) {
            translatedX = (overlay.right - (int) x);
            translatedY = (overlay.bottom - (int) y);
        } else {
            translatedX = (overlay.left + (int) x);
            translatedY = (overlay.top + (int) y);
        }

        Point focusPoint = new Point((int) x, (int) y);
        // Buckets 1 and 2 use the offset point directly, bucket 0 rotates it by the sensor
        // orientation, and any other value keeps the raw tap.
        if (deviceOrientation == 2
                || deviceOrientation == 1) {
            focusPoint = new Point(translatedX, translatedY);
        } else if (deviceOrientation == 0) {
            Point invertedPoint = new Point(translatedX, translatedY);
            focusPoint = DeviceUtils.rotatePoint(invertedPoint,
                    cameraFragment.getSensorOrientation(),
                    cameraFragment.getSurfaceHeight(),
                    cameraFragment.getSurfaceWidth());
        }
        ui.drawFocusRect(Color.YELLOW,
                (int) getResources().getDimension(Dimens.focusRectStroke),
                false);
        // A yellow rectangle shows during focusing and is redrawn in the success or failure color
        // when focusAt reports.
        cameraFragment.focusAt(focusPoint, focused -> {
            showFocusResult(focused);
        });
    }

    private void showFocusResult(boolean focused) {
        final CaptureUiFragment ui = cameraUiFragment;
        int color = focused ? getResources().getColor(Colors.focusSuccess)
                : getResources().getColor(Colors.focusFailure);
        ui.drawFocusRect(color,
                (int) getResources().getDimension(Dimens.focusRectStroke),
                true);
    }

    private void onUiContainerLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (cameraUiFragment != null && (bottom != oldBottom)) {
            cameraUiFragment.updateFrame(frameType, ThemeUtils.getFrameColor());
        }
    }

    /**
     * Clearing the recorder lets startRecording build a new one when its conditions hold.
     */
    private void recreateRecorder() {
        videoRecorder = null;
        startRecording();
    }

    /**
     * Ends the 700 ms hold from pauseRecognition and returns to plain frame processing.
     */
    private void resetRecognitionFrame() {
        setRecognitionFinished(true);
        processingState = 1;
    }

    /**
     * Hides capture controls, progress and status, and stops sensors while a picture or upload is
     * processed.
     */
    private void resetPreviewState() {
        cameraUiFragment.setCaptureEnabled(false);
        cameraUiFragment.setControlsVisible(false);
        cameraUiFragment.setUploadProgressVisible(false);
        cameraUiFragment.setStatusVisible(false);
        unregisterSensors();
    }

    private void showWaitingPage() {
        showStatusMessage(true, ReaderController.getInstance().getLocalizedString(this, customization, Strings.processingHint));
        cameraUiFragment.setProcessing(true);
        cameraUiFragment.showCaptureProgress();
    }

    /**
     * Exposure time in seconds is turned into nanoseconds for formatting: 0.01 s becomes
     * 10,000,000 ns.
     */
    private void showExposureInfo() {
        final Integer iso = cameraFragment.getIso();
        final Float exposure = cameraFragment.getExposureTime();
        StringBuilder exposureBuilder = new StringBuilder();
        if (iso != null) {
            exposureBuilder.append("iso: ").append(iso);
        }
        if (exposure != null) {
            exposureBuilder.append(" exp time: ")
                    .append(DeviceUtils.formatNanos((long) (exposure * 1E9f)));
        }
        showOverlayMessage(exposureBuilder.toString());
    }

    private void setScanAnimation(boolean visible) {
        CaptureUiFragment ui = cameraUiFragment;
        if (ui == null) {
            return;
        }
        ui.setScanAnimationVisible(visible);
    }

    private void clearWaitFlag() {
        synchronized (sStateLock) {
            isAnimationPaused = false;
        }
    }

    private void showStatusMessage(boolean top, String message) {
        showTimedMessage(top, message, 0);
    }

    private void showTimedMessage(boolean top, String message, int durationMs) {
        // Hints are dropped when recognition is inactive or when the slot is owned by a custom
        // hint.
        if (!isRecognitionActive) {
            return;
        }
        if (isTopHintActive && top) {
            return;
        }
        if (isBottomHintActive && !top) {
            return;
        }

        int visibility = top ? topHintVisibility
                : bottomHintVisibility;

        final CaptureUiFragment ui = cameraUiFragment;
        ui.setHintVisibility(top, visibility);

        if (top) {
            ui.setTopHintText(message);
        } else {
            ui.setBottomHintText(message);
        }

        // A positive duration schedules a follow-up: the top slot gets the default hint back, and
        // the bottom slot is hidden. A pending follow-up of the same slot is cancelled first.
        if (durationMs > 0) {
            if (top) {
                handler.removeCallbacks(showTopHintRunnable);
                handler.postDelayed(showTopHintRunnable, durationMs);
            } else {
                handler.removeCallbacks(hideBottomHintRunnable);
                handler.postDelayed(hideBottomHintRunnable, durationMs);
            }
        }
    }

    private void showScenarioHint() {
        String message = ReaderController.getInstance().getLocalizedString(this,
                customization,
                Strings.defaultHint);
        showStatusMessage(true, message);
    }

    /**
     * Debug text appears only with timestamps enabled, and it hides one second after the last
     * message.
     */
    private void showOverlayMessage(String message) {
        if (!ReaderSettings.isTimestampShown()) {
            return;
        }
        final CaptureUiFragment ui = cameraUiFragment;
        ui.showDebugText(message);
        handler.removeCallbacks(hideOverlayRunnable);
        handler.postDelayed(hideOverlayRunnable, 1000L);
    }

    /**
     * Posting to the handler lets torch callbacks show hints from any thread.
     */
    private void postStatusMessage(String message) {
        handler.post(() -> showStatusMessage(true, message));
    }

    /**
     * Returns null when the scenario disables frame info. Otherwise the analyzer is created on
     * first use with the application context.
     */
    private FrameInfo[] analyzeFrame(ByteBuffer imageData,
                                     int width,
                                     int height,
                                     int format,
                                     int rotation) {
        if (!documentReaderParams.frameInfoEnabled) {
            return null;
        }
        if (imageUtils == null) {
            imageUtils = new com.ralnevio.documentreader.api.internal.utils.FrameAnalyzer(
                    getApplicationContext());
        }

        return imageUtils.analyze(imageData,
                width,
                height,
                format,
                rotation,
                0);
    }

    /**
     * Restores the default top hint after a timed top message.
     */
    private final Runnable showTopHintRunnable = () -> {
        showScenarioHint();
    };

    private final Runnable hideBottomHintRunnable = () -> {
        cameraUiFragment.setHintVisibility(false, View.INVISIBLE);
    };

    /**
     * Returns the frame to its normal color one second after a document was detected.
     */
    private final Runnable restoreFrameColorRunnable = new Runnable() {
        @Override
        public void run() {
            cameraUiFragment.updateFrame(frameType,
                    ThemeUtils.getFrameColor());
        }
    };

    private final Runnable hideOverlayRunnable = new Runnable() {
        @Override
        public void run() {
            cameraUiFragment.setDebugTextVisible(false);
        }
    };

    /**
     * Single confirmed taps trigger tap focus, and double taps keep the default handling.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return super.onDoubleTap(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            onTapFocus(e.getX(), e.getY());
            return super.onSingleTapConfirmed(e);
        }
    };

    private final ScaleGestureDetector.SimpleOnScaleGestureListener scaleListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each scale step turns the pinch factor into a zoom value through ZoomHelper and
            // shows it in the debug text.
            cameraFragment.setZoom(ZoomHelper.calculateZoom(cameraFragment, detector.getScaleFactor()));
            showOverlayMessage("Zoom: " + cameraFragment.getZoom() + "x");
            return true;
        }
    };

    /**
     * Start of the current flash pass. The Test scenario timings and flashDuration subtract it.
     */
    private long flashStartTime;

    /**
     * Guards bufferedImages between the worker that appends images and the one that submits them.
     */
    private final Object bufferLock = new Object();
}
