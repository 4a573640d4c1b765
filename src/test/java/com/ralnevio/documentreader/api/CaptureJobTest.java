/*
 * Robolectric tests of the camera scan that ReaderController.startCameraScan starts: the
 * permission screen, the capture screen CaptureActivity3 and the completion each scan reports.
 * setUp resets the shared controller singleton to one custom-camera Mrz scenario, and openScreen
 * drives startCameraScan through CameraPermissionsActivity to a created, and with permission
 * resumed, capture screen. Tests then feed preview frames, tap buttons or the preview, send sensor
 * events or completions, and read the actions, results and errors that reach the recording
 * callback, together with the commands NativeWrapper recorded. PictureCamera swaps the camera's
 * picture for a real JPEG so captures have decodable bytes.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.core.NativeWrapper;
import com.ralnevio.stubs.LocalReaderServer;

import capture.CameraFragment;

import config.DeviceConfig;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import n7.CropResult;
import n7.ResultItem;
import x6.ProcessResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The camera scan screen, from startCameraScan through the permission screen to the result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobTest {
    private final ReaderController reader = ReaderController.getInstance();
    /**
     * Records the completions; the tests read await(n) as the n-th call and get(0) as the first
     * one.
     */
    private final TestSupport.Calls completions = new TestSupport.Calls();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        // The controller is one instance shared by every test, so its state and the cached config
        // are reset before each.
        reader.reset();
        ReaderSettings.setCachedConfig(null);
        TestSupport.passGate(reader);
        // A single custom-camera Mrz scenario; tests that want the core's own scenarios clear the
        // list and pass the gate again.
        ResultItem scenario = new ResultItem();
        scenario.name = "Mrz";
        scenario.customCameraMode = true;
        reader.resultList.clear();
        reader.resultList.add(scenario);
        reader.getProcessParams().setScenario("Mrz");
        reader.getProcessParams().multipageProcessing = null;
        reader.getProcessParams().manualCrop = null;
        reader.getScanSettings().cameraMode = 0;
        reader.getScanSettings().resolutionMode = 1;
        reader.getScanSettings().frameCount = 0;
    }

    /** A camera whose picture is a real 200x100 JPEG; it keeps the camera opened last. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * Static so a test can reach the camera that open returned last and read its parameters.
         */
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            return opened = ShadowCamera.open(id);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            // A real 200x100 JPEG at quality 90, so the capture path has decodable bytes; the
            // 200x100 in the results comes from here.
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, picture);
            // Only the JPEG callback is called; the shutter and raw callbacks are ignored.
            jpeg.onPictureTaken(picture.toByteArray(), opened);
        }
    }

    private CaptureActivity3 openScreen(boolean grant) {
        // A default ScanInput: no server config and camera -1.
        return openScreen(grant, new v6.ScanInput());
    }

    /** Waits, as a user would, for the capture button to show, then taps it. */
    private static void tapCaptureButton(CaptureActivity3 screen) throws InterruptedException {
        View capture = screen.findViewById(Ids.captureButton);
        TestSupport.await(() -> capture.getVisibility() == View.VISIBLE);
        capture.performClick();
    }

    /** startCameraScan opens the permission screen, which (permission granted or not) opens the capture screen. */
    private CaptureActivity3 openScreen(boolean grant, v6.ScanInput input) {
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        reader.startCameraScan(app, input, completions);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraPermissionsActivity.class.getName(), started.getComponent().getClassName());
        // setup takes the permission screen through its start; with the permission already granted
        // it finishes at once.
        CameraPermissionsActivity permissions = Robolectric.buildActivity(CameraPermissionsActivity.class, started).setup().get();
        // Robolectric does not answer the permission request, so the denial is delivered by
        // calling the result callback directly with request code 1.
        if (!grant)
            permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        // In both cases the permission screen launches the capture screen next; a denial is
        // reported from there, as the denied test shows.
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity3.class.getName(), capture.getComponent().getClassName());
        // A screen that finishes in onCreate is never resumed.
        ActivityController<CaptureActivity3> screen = Robolectric.buildActivity(CaptureActivity3.class, capture).create();
        // Only a granted screen is taken on through start, resume and visible; a denied one stays
        // created.
        if (grant)
            screen.start().postCreate(null).resume().visible();
        // Runs the work the screen posted while starting before any test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    @Test
    public void previewFrameReachesCoreAndResultFinishesScreen() throws Exception {
        CaptureActivity3 screen = openScreen(true);
        CameraFragment camera = (CameraFragment) screen.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
        // Sized as a YUV 4:2:0 preview frame: width times height times 3/2 bytes.
        byte[] frame = new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
        // The first three frames after the camera opens are dropped.
        for (int i = 0; i < 3; i++)
            screen.onFrame(frame);
        // Cleared after the dropped frames and the idle, so a 12101 seen later comes from the
        // fourth frame.
        NativeWrapper.commands.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NativeWrapper.commands.contains(12101));
        screen.onFrame(frame);

        Object[] done = completions.await(1);
        assertTrue(NativeWrapper.commands.contains(12101));
        assertEquals(0, done[0]);
        // Field 1 of the result holds the frame's size as width x height, here the preview's.
        assertEquals(camera.getPreviewWidth() + "x" + camera.getPreviewHeight(), ((CropResult) done[1]).getStringField(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void closeButtonFinishesWithActionThree() throws Exception {
        CaptureActivity3 screen = openScreen(true);
        // One word: the image's, not the button's text on top of it.
        TextView close = screen.findViewById(Ids.closeButton);
        assertEquals("", close.getText().toString());
        // More than 20 pixels of text in the background drawable show the word is drawn there.
        assertTrue(TestSupport.textPixels(close.getBackground()) > 20);
        screen.findViewById(Ids.closeButton).performClick();

        assertEquals(3, completions.await(1)[0]);
        assertTrue(screen.isFinishing());
    }

    /** The core's own scenarios put the screen in capture-button mode; the button shows, and its picture goes to the core. */
    @Test
    @Config(shadows = PictureCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void defaultScanShowsCaptureButtonAndRecognizesItsPicture() throws Exception {
        reader.resultList.clear();
        TestSupport.passGate(reader);
        // Put back to null right after opening, so the shared controller carries it into no other
        // test.
        reader.getRfidSettings().skipPageVisible = true;
        CaptureActivity3 screen = openScreen(true);
        reader.getRfidSettings().skipPageVisible = null;
        assertEquals(View.VISIBLE, screen.findViewById(Ids.doneButton).getVisibility());
        NativeWrapper.commands.clear();
        tapCaptureButton(screen);

        Object[] done = completions.await(1);
        assertEquals(0, done[0]);
        // The size of PictureCamera's JPEG, so the result came from the captured picture; 12104 is
        // the command it went to the core with.
        assertEquals("200x100", ((CropResult) done[1]).getStringField(1));
        assertTrue(NativeWrapper.commands.contains(12104));
        assertTrue(screen.isFinishing());
    }

    /** A picture that the core refuses ends the scan with the core's error, not with a result. */
    @Test
    @Config(shadows = PictureCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void refusedPictureFinishesWithTheCoreError() throws Exception {
        reader.resultList.clear();
        TestSupport.passGate(reader);
        CaptureActivity3 screen = openScreen(true);
        // Flipped after the screen has opened, so the refusal falls on the capture.
        NativeWrapper.licenceAccepted = false;
        tapCaptureButton(screen);

        Object[] done = completions.await(1);
        assertEquals(4, done[0]);
        // The core's error code, carried in the third argument.
        assertEquals(1, ((ProcessResult) done[2]).getCode());
        assertTrue(screen.isFinishing());
    }

    /** Type 1: the core recognizes the picture, then its result images go to the web service, whose result ends the scan. */
    @Test
    @Config(shadows = PictureCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void typeOneConfigUploadsTheCoreResultImagesAndEndsWithTheServerResult() throws Exception {
        reader.resultList.clear();
        TestSupport.passGate(reader);
        // try-with-resources closes the local server when the test ends, pass or fail.
        try (LocalReaderServer server = new LocalReaderServer(0)) {
            DeviceConfig config = new DeviceConfig(server.recognitionUrl());
            config.setType(1);
            config.getSessionInfo().setScenario("Mrz");
            v6.ScanInput input = new v6.ScanInput();
            input.setConfig(config);
            CaptureActivity3 screen = openScreen(true, input);
            tapCaptureButton(screen);

            // Two completions: the first, read back with get(0), has action 7; the second carries
            // the final result.
            Object[] done = completions.await(2);
            assertEquals(7, completions.get(0)[0]);
            assertEquals(0, done[0]);
            // The service's result: the uploaded image's size, without the core's byte count (field 2).
            assertEquals("200x100", ((CropResult) done[1]).getStringField(1));
            assertNull(((CropResult) done[1]).getStringField(2));
            assertTrue(NativeWrapper.commands.contains(12104));
        }
    }

    /** With the external torch connected, the capture runs its flash cycle and the cycle's frames go to the core together. */
    @Test
    public void bleTorchCaptureSendsTheFlashCycleFramesToTheCore() throws Exception {
        // The single scenario loses custom camera mode and allows the torch, with multi-light
        // scanning on.
        reader.resultList.get(0).customCameraMode = false;
        reader.resultList.get(0).torchAllowed = true;
        reader.getScanSettings().multiLightEnabled = true;
        try {
            CaptureActivity3 screen = openScreen(true);
            // Marks the external torch as connected without a real device.
            screen.bleWrapper.connected = true;
            CameraFragment camera = (CameraFragment) screen.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
            byte[] frame = new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
            // Three frames after opening are dropped, so the fourth is the first the screen takes.
            for (int i = 0; i < 4; i++)
                screen.onFrame(frame);
            tapCaptureButton(screen);
            // The light changes come one after another while the preview goes on.
            for (int i = 0; i < 10 && completions.isEmpty(); i++) {
                screen.onFrame(frame);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }

            Object[] done = completions.await(1);
            assertEquals(0, done[0]);
            // The document frame, two UV frames and the white frame.
            assertEquals(4, ((CropResult) done[1]).processingStatus.getPageInfo().getProcessedPages());
        } finally {
            // setUp does not set multiLightEnabled, so it is put back here even when an assertion
            // fails.
            reader.getScanSettings().multiLightEnabled = false;
        }
    }

    /** The tap is handed on relative to the document frame, so the focus area lands where the preview was tapped. */
    @Test
    @Config(shadows = PictureCamera.class)
    public void tapOnPreviewFocusesAtTheTappedPoint() throws Exception {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Replaces setUp's info for camera 0 with one whose sensor is turned 90 degrees.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        CaptureActivity3 screen = openScreen(true);
        View ui = screen.getSupportFragmentManager().findFragmentById(Ids.uiContainer).getView();
        long t = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the middle of the UI fragment's view make one tap.
        ui.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, ui.getWidth() / 2f, ui.getHeight() / 2f, 0));
        ui.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, ui.getWidth() / 2f, ui.getHeight() / 2f, 0));
        // 400 ms lets the tap's handling and the focus call run; the expected area is 100 either
        // side of 0, 0, a 200-wide square, a tenth of the 2000-wide field.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // The preview's middle is the middle of the camera's field (-1000..1000 on both axes).
        assertEquals(new Rect(-100, -100, 100, 100), PictureCamera.opened.getParameters().getFocusAreas().get(0).rect);
    }

    @Test
    public void deniedPermissionFinishesWithActionFourAndMessage() throws Exception {
        // Denied: the capture screen is only created and reports the error from there.
        CaptureActivity3 screen = openScreen(false);

        Object[] done = completions.await(1);
        assertEquals(4, done[0]);
        // The message comes from the app's camera-permission string resource.
        assertEquals(app.getString(Strings.cameraPermissionError), ((ProcessResult) done[2]).getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sensorOrientationRebuildsUiTurned() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        // Registered before the screen opens, so the sensor exists when the screen looks for it.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        CaptureActivity3 screen = openScreen(true);
        // Device turned left (x = -g) reads 90 degrees: landscape (1); turned right reads 270: reverse landscape (2).
        for (float[] reading : new float[][]{{-9.8f, 0, 0, 1}, {9.8f, 0, 0, 2}}) {
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{reading[0], reading[1], reading[2]}).build();
            // Each reading is delivered and the main looper drained; the UI fragment is then
            // looked up again, since it is rebuilt with the new orientation.
            shadow.sendSensorEventToListeners(event);
            shadowOf(Looper.getMainLooper()).idle();
            CaptureUiFragment ui = (CaptureUiFragment) screen.getSupportFragmentManager().findFragmentById(Ids.uiContainer);
            // The fourth value of each row is the orientation argument expected.
            assertEquals((int) reading[3], ui.getArguments().getInt("Orientation"));
        }
    }

    @Test
    public void pagesContinueUntilLimitThenFinish() throws Exception {
        reader.getProcessParams().multipageProcessing = true;
        // Multipage processing with a limit of two pages.
        reader.getScanSettings().frameCount = 2;
        CaptureActivity3 screen = openScreen(true);
        for (int page = 1; page <= 2; page++) {
            CropResult result = new CropResult();
            // Every page claims that more pages follow, so only the limit can end the scan.
            result.morePagesAvailable = 1;
            result.processingStatus.getPageInfo().processedPages = page;
            screen.onCompleted(0, result, null);
            shadowOf(Looper.getMainLooper()).idle();
            // Page 1 reports action 2 and the screen stays open; page 2 reaches the limit, reports
            // action 0 and finishes the screen.
            assertEquals(page == 1 ? 2 : 0, completions.await(page)[0]);
            assertEquals(page == 2, screen.isFinishing());
        }
    }
}
