package com.ralnevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.messages.FieldStrings;
import app.messages.ResultStrings;

import capture.CameraFragment;

import com.ralnevio.chip.ChipTag;
import com.ralnevio.documentreader.api.DbDownloadService;
import com.ralnevio.documentreader.api.PermissionDialogFragment;
import com.ralnevio.documentreader.api.ReaderController;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.stubs.LocalReaderServer;

import config.DeviceConfig;

import j7.LicenseSetup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import k7.TccParams;

import n7.CropResult;
import n7.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;

import t6.DownloadCallback;
import t6.ResultCallback;

import u6.NfcCallback;

import v6.RecognitionInput;
import v6.ScanInput;

import x6.ProcessResult;

/**
 * Example host app (README: mvn -q test -Pexample): uses the library as an app would, with the
 * stand-ins from stubs/, and prints one line per job with what the library answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {
    private final ReaderController reader = ReaderController.getInstance();
    private final List<String> answers = new CopyOnWriteArrayList<>();
    private final ResultCallback onResult = (action, result, error) -> answers.add(describe(action, result, error));
    private final NfcCallback onChip = (action, result, error) -> answers.add(describe(action, result, error));
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int taken;
    private Application app;

    private static void print(String job, String answer) {
        System.out.println("[example] " + job + ": " + answer);
    }

    private static String describe(int action, CropResult result, ProcessResult error) {
        String s = "action " + action;
        if (error != null) s += ", error " + error.getCode() + " \"" + error.getMessage() + "\"";
        if (result == null) return s;
        s += ", result: code " + result.code + ", pages " + result.processingStatus.getPageInfo().getProcessedPages() + ", text";
        for (TextField field : result.textResult == null ? new ArrayList<TextField>() : result.textResult.fields)
            s += " [" + field.fieldType + "] " + (field.values.isEmpty() ? "" : field.values.get(0).value);
        return s.length() > 220 ? s.substring(0, 220) + "..." : s;
    }

    /** The next answer, letting the main looper run; gives up after about 5 s. */
    private String next() throws InterruptedException {
        for (int i = 0; i < 250 && answers.size() <= taken; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        for (ActivityController<? extends Activity> screen : screens)
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) screen.close();
        return answers.size() > taken ? answers.get(taken++) : "no answer within 5 s";
    }

    /** Plays Android: starts the activity the library asked for last, as the system would. */
    private Activity launchStarted() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) return null;
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        screens.add(screen);
        if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /** Plays Android: starts the service the library asked for, as the system would. */
    private void startService() throws Exception {
        Intent intent = null;
        for (int i = 0; i < 250 && (intent = shadowOf(app).getNextStartedService()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        if (intent != null)
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
    }

    private static String status(boolean ok, ProcessResult error) {
        return "success " + ok + (error == null ? "" : ", error " + error.getCode() + " \"" + error.getMessage() + "\"");
    }

    /** Opens the camera screen as the system would and, if it stays open, feeds it camera frames. */
    private String cameraScan(FragmentActivity host, ScanInput input) throws Exception {
        reader.startCameraScan(host, input, onResult);
        String screensShown = name(launchStarted()) + " -> ";
        Activity screen = launchStarted();
        screensShown += name(screen);
        Object camera = screen instanceof FragmentActivity
                ? ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("cameraFragmentTag") : null;
        if (camera instanceof Camera.PreviewCallback && !screen.isFinishing()) {
            byte[] frame = new byte[((CameraFragment) camera).getPreviewWidth() * ((CameraFragment) camera).getPreviewHeight() * 3 / 2];
            for (int i = 0; i < 6 && answers.size() <= taken; i++) {
                ((Camera.PreviewCallback) camera).onPreviewFrame(frame, null);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            }
            screensShown += ", 6 frames fed" + (answers.size() > taken ? "" : ", no answer, close tapped");
            if (answers.size() <= taken) screen.findViewById(com.ralnevio.documentreader.api.R.id.closeButton).performClick();
        }
        return screensShown + "; " + next() + (answers.size() > taken ? " | then " + next() : "");
    }

    /** The visible texts of a view tree. */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " \"" + ((TextView) view).getText() + "\"";
        String s = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    private static View find(View view, Class<?> type) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return type.isInstance(view) ? view : null;
    }

    @Test
    public void run() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        app = host.getApplication();
        try (LocalReaderServer server = new LocalReaderServer(0)) {
            System.setProperty(DbDownloadService.SERVER_URL_PROPERTY, server.url());

            reader.initializeReader(host, new LicenseSetup("example licence".getBytes()), (ok, error) -> answers.add(status(ok, error)));
            print("1 initialize with a licence", next() + "; isInitialized " + reader.isInitialized());

            Bitmap page = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(page);
            canvas.drawColor(Color.WHITE);
            Paint ink = new Paint();
            ink.setTextSize(18);
            canvas.drawText("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<", 8, 170, ink);
            reader.getProcessParams().setScenario("Mrz");
            reader.recognize(new RecognitionInput.Builder("example").setBitmap(page).build(), onResult);
            print("2 recognize a drawn image", next());

            DeviceConfig config = new DeviceConfig(server.recognitionUrl());
            config.getSessionInfo().setScenario("Mrz");
            reader.recognize(new RecognitionInput.Builder("example").setBitmap(page).setConfig(config).build(), onResult);
            print("3 server-side recognition", next() + " | then " + next());

            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            Camera.CameraInfo back = new Camera.CameraInfo();
            ShadowCamera.addCameraInfo(0, back);
            print("4 camera scan", cameraScan(host, new ScanInput()));
            ScanInput serverScan = new ScanInput();
            serverScan.setConfig(config);
            reader.getScanSettings().resolutionMode = 1;
            print("4 camera scan, server config", cameraScan(host, serverScan));
            org.robolectric.shadows.ShadowLog.stream = System.out; reader.setDebugMode(true);

            reader.getProcessParams().manualCrop = true;
            reader.processRecognitionInput(host, new RecognitionInput.Builder("example").setBitmap(page).build(), onResult);
            Activity crop = launchStarted();
            if (crop != null && !crop.isFinishing())
                crop.findViewById(com.ralnevio.documentreader.api.R.id.cropButton).performClick();
            print("6 manual crop", "screen " + name(crop) + "; " + next());
            reader.setDebugMode(false); org.robolectric.shadows.ShadowLog.stream = null;
            reader.getProcessParams().manualCrop = null;

            PermissionDialogFragment dialog = new PermissionDialogFragment();
            dialog.show(host.getSupportFragmentManager(), "permissions");
            shadowOf(Looper.getMainLooper()).idle();
            String shown = texts(dialog.requireView());
            find(dialog.requireView(), ImageButton.class).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            print("7 permission dialog", "shows" + shown + "; close button -> open " + dialog.isAdded());

            List<Integer> progress = new CopyOnWriteArrayList<>();
            reader.downloadDatabase(host, LocalReaderServer.DATABASE_ID, new DownloadCallback() {
                @Override
                public void onProgress(int percent) {
                    progress.add(percent);
                }

                @Override
                public void onResult(boolean success, ProcessResult error) {
                    answers.add(status(success, error));
                }
            });
            startService();
            print("8 download database", next() + ", progress calls " + progress.size() + ", last "
                    + (progress.isEmpty() ? "none" : progress.get(progress.size() - 1) + "%"));
            reader.checkDatabase(host, LocalReaderServer.DATABASE_ID,
                    result -> answers.add(result == null ? "null" : "code " + result.code + " \"" + result.message + "\""));
            startService();
            print("8 check database", next());

            TccParams tcc = new TccParams();
            tcc.serviceUrl = server.url() + "/tcc";
            reader.processTccParams(tcc, (ok, error) -> answers.add(status(ok, error)));
            print("9 TCC params", next());

            reader.setCertificates(Arrays.asList(new PKDCertificate(new byte[]{1, 2}, 1, null)));
            reader.disposeCore();
            print("10 certificates", "setCertificates, disposeCore: no answer (void, no callback)");

            reader.startNewSession();
            reader.startNewPage();
            print("11 session", "startNewSession, startNewPage: no answer (void); isInitialized " + reader.isInitialized());

            print("12 messages", "result code 1 -> \"" + ResultStrings.getStringForCode(host, 1)
                    + "\", field 6 -> \"" + FieldStrings.getLabelForCode(host, 6) + "\"");
            print("15 WLT decode", "no public entry point");

            shadowOf(app).grantPermissions(Manifest.permission.NFC);
            reader.startRfidActivity(host, onChip, data -> { });
            print("5 RFID screen", "screen " + name(launchStarted()) + "; " + next());
            ChipTag chip = new ChipTag();
            reader.readTag(chip, onChip, data -> { });
            print("5 RFID read tag", next() + "; APDUs exchanged " + chip.exchanges);
        } finally {
            System.clearProperty(DbDownloadService.SERVER_URL_PROPERTY);
        }
    }

    private static String name(Activity a) {
        return a == null ? "none" : a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : "");
    }
}
