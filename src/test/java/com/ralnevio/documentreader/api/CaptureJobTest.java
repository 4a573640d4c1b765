package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.core.NativeWrapper;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import capture.CameraFragment;
import n7.CropResult;
import n7.ResultItem;
import x6.ProcessResult;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** Job 4: the camera scan screen, from startCameraScan through the permission screen to the result. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobTest {
    private final ReaderController reader = ReaderController.getInstance();
    private final List<Object[]> completions = new CopyOnWriteArrayList<>();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        reader.reset();
        reader.documentState = new LicenseStatus();
        List<Object> init = new CopyOnWriteArrayList<>();
        reader.initializeReader(app, new j7.LicenseSetup(new byte[]{1}), (ok, error) -> init.add(ok));
        await(() -> init.isEmpty() ? null : init.get(0));
        // Behind the licence gate: the test sets a valid licence state itself.
        LicenseStatus licence = new LicenseStatus();
        licence.parseLicense(new JSONObject("{\"license\":{\"status\":true},\"initialized\":{\"rfid\":true}}"));
        reader.documentState = licence;
        ResultItem scenario = new ResultItem();
        scenario.name = "Mrz";
        scenario.customCameraMode = true;
        reader.resultList.clear();
        reader.resultList.add(scenario);
        reader.getProcessParams().setScenario("Mrz");
        reader.getProcessParams().multipageProcessing = null;
        reader.getScanSettings().cameraMode = 0;
        reader.getScanSettings().resolutionMode = 1;
        reader.getScanSettings().frameCount = 0;
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    private Object[] awaitCompletion() throws InterruptedException {
        return await(() -> completions.isEmpty() ? null : completions.get(completions.size() - 1));
    }

    /** startCameraScan opens the permission screen, which (permission granted or not) opens the capture screen. */
    private CaptureActivity3 openScreen(boolean grant) {
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        reader.startCameraScan(app, new v6.ScanInput(), (action, result, error) -> completions.add(new Object[]{action, result, error}));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CameraPermissionsActivity.class.getName(), started.getComponent().getClassName());
        CameraPermissionsActivity permissions = Robolectric.buildActivity(CameraPermissionsActivity.class, started).setup().get();
        if (!grant)
            permissions.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(permissions.isFinishing());
        Intent capture = shadowOf(app).getNextStartedActivity();
        assertEquals(CaptureActivity3.class.getName(), capture.getComponent().getClassName());
        // A screen that finishes in onCreate is never resumed.
        ActivityController<CaptureActivity3> screen = Robolectric.buildActivity(CaptureActivity3.class, capture).create();
        if (grant)
            screen.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    private static byte[] frame(CaptureActivity3 screen) {
        CameraFragment camera = (CameraFragment) screen.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
        return new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
    }

    @Test
    public void previewFrameReachesCoreAndResultFinishesScreen() throws Exception {
        CaptureActivity3 screen = openScreen(true);
        byte[] frame = frame(screen);
        // The first three frames after the camera opens are dropped.
        for (int i = 0; i < 3; i++)
            screen.onFrame(frame);
        NativeWrapper.commands.clear();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NativeWrapper.commands.contains(12101));
        screen.onFrame(frame);

        Object[] done = awaitCompletion();
        assertTrue(NativeWrapper.commands.contains(12101));
        assertEquals(0, done[0]);
        CameraFragment camera = (CameraFragment) screen.getSupportFragmentManager().findFragmentByTag("cameraFragmentTag");
        assertEquals(camera.getPreviewWidth() + "x" + camera.getPreviewHeight(), ((CropResult) done[1]).getStringField(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void closeButtonFinishesWithActionThree() throws Exception {
        CaptureActivity3 screen = openScreen(true);
        screen.findViewById(Ids.closeButton).performClick();

        assertEquals(3, awaitCompletion()[0]);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deniedPermissionFinishesWithActionFourAndMessage() throws Exception {
        CaptureActivity3 screen = openScreen(false);

        Object[] done = awaitCompletion();
        assertEquals(4, done[0]);
        assertEquals(app.getString(Strings.cameraPermissionError), ((ProcessResult) done[2]).getMessage());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void sensorOrientationRebuildsUiTurned() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(android.content.Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadow.addSensor(accelerometer);
        CaptureActivity3 screen = openScreen(true);
        // Device turned left (x = -g) reads 90 degrees: landscape (1); turned right reads 270: reverse landscape (2).
        for (float[] reading : new float[][]{{-9.8f, 0, 0, 1}, {9.8f, 0, 0, 2}}) {
            SensorEvent event = SensorEventBuilder.newBuilder(accelerometer, new float[]{reading[0], reading[1], reading[2]}).build();
            shadow.sendSensorEventToListeners(event);
            shadowOf(Looper.getMainLooper()).idle();
            CaptureUiFragment ui = (CaptureUiFragment) screen.getSupportFragmentManager().findFragmentById(Ids.uiContainer);
            assertEquals((int) reading[3], ui.getArguments().getInt("Orientation"));
        }
    }

    @Test
    public void pagesContinueUntilLimitThenFinish() throws Exception {
        reader.getProcessParams().multipageProcessing = true;
        reader.getScanSettings().frameCount = 2;
        CaptureActivity3 screen = openScreen(true);
        for (int page = 1; page <= 2; page++) {
            CropResult result = new CropResult();
            result.morePagesAvailable = 1;
            result.processingStatus.getPageInfo().processedPages = page;
            screen.onCompleted(0, result, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page == 1 ? 2 : 0, awaitCompletion()[0]);
            assertEquals(page == 2, screen.isFinishing());
        }
    }
}
