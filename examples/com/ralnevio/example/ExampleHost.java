/*
 * Drives the library's reader controller through a single Robolectric test in the way an app
 * would, and acts as Android itself. It starts the activities and services the library asks for,
 * advances the paused main looper, and feeds camera frames and pictures. Every asynchronous answer
 * is formatted into a string and appended to the answers list, and next() consumes those answers
 * in arrival order through the taken cursor. Each step must therefore read exactly as many answers
 * as it caused, or every later print shifts. The steps share one singleton controller and one
 * local server, so settings made by one step stay in effect for the steps after it.
 */
package com.ralnevio.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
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
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import app.messages.FieldStrings;
import app.messages.ResultStrings;
import capture.CameraFragment;
import com.ralnevio.chip.ChipTag;
import com.ralnevio.documentreader.api.DbDownloadService;
import com.ralnevio.documentreader.api.PermissionDialogFragment;
import com.ralnevio.documentreader.api.R;
import com.ralnevio.documentreader.api.ReaderController;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;
import com.ralnevio.stubs.LocalReaderServer;
import config.DeviceConfig;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import j7.LicenseSetup;
import k7.TccParams;
import n7.CropResult;
import n7.TextField;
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
import org.robolectric.shadows.ShadowCamera;
import t6.DownloadCallback;
import u6.NfcCallback;
import v6.RecognitionInput;
import v6.ScanInput;
import x6.ProcessResult;

/**
 * Example host app (README: mvn -q test -Pexample): uses the library as an app would, with the
 * stand-ins from stubs/, and prints one line per call with what the library answered.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ExampleHost.PictureCamera.class)
public class ExampleHost {
    /**
     * The controller is a singleton, so process params and scan settings changed by one step stay
     * changed for later steps; manualCrop, for example, has to be reset after the crop step.
     */
    private final ReaderController reader = ReaderController.getInstance();
    /**
     * The polling loop reads this list while library callbacks append to it, possibly from other
     * threads.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * The same callback serves recognition, scan and RFID calls, producing lines such as "action
     * 1, error c \"m\", result: …".
     */
    private final NfcCallback onResult = (action, result, error) -> answers.add("action " + action + err(error) + summary(result));
    /**
     * These screens are kept so that next() can close the ones that have finished.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Index of the next unread answer; only the supplier inside next() advances it.
     */
    private int taken;

    /**
     * A null error adds nothing, so a success line has no error part.
     */
    private static String err(ProcessResult error) {
        return error == null ? "" : ", error " + error.getCode() + " \"" + error.getMessage() + "\"";
    }

    /**
     * Gives the result code, the processed page count and each text field's type with its first
     * value.
     */
    private static String summary(CropResult result) {
        if (result == null) return "";
        String s = ", result: code " + result.code + ", pages " + result.processingStatus.getPageInfo().getProcessedPages() + ", text";
        // A null textResult leaves just ", text"; a field with no values prints its type followed
        // by an empty value.
        for (TextField field : result.textResult == null ? new ArrayList<TextField>() : result.textResult.fields)
            s += " [" + field.fieldType + "] " + (field.values.isEmpty() ? "" : field.values.get(0).value);
        return s;
    }

    private static void print(String label, String answer) {
        System.out.println("[example] " + label + ": " + answer);
    }

    private static void idle(long ms) {
        // Advances the paused looper's clock by ms and runs the tasks that fall due; idle(0) runs
        // only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the main looper run until value gives non-null, at most about 5 s. */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        T v = null;
        // Polls before each round; between polls the looper gains 20 ms and the thread sleeps 10
        // ms of real time so that background threads can progress. After 250 polls have all
        // returned null it returns null.
        for (int i = 0; i < 250 && (v = value.get()) == null; i++, Thread.sleep(10)) idle(20);
        return v;
    }

    /** The next answer; finished screens are then destroyed, as Android would. */
    private String next() throws InterruptedException {
        // The supplier advances taken only when it returns an answer, and await stops on the first
        // non-null value, so each call consumes at most one answer.
        String answer = await(() -> answers.size() > taken ? answers.get(taken++) : null);
        // Android destroys finished activities; the isDestroyed check keeps a screen from being
        // closed twice.
        for (ActivityController<? extends Activity> screen : screens)
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) screen.close();
        // A timeout leaves taken unchanged, so the answer that arrives late is read by the next
        // call.
        return answer == null ? "no answer within 5 s" : answer;
    }

    /** Plays Android: starts the activity the library asked for. */
    private Activity launch() throws Exception {
        // getNextStartedActivity removes the intent from the queue, so each launch handles a
        // different request.
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        if (intent == null) return null;
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
        screens.add(screen);
        // An activity that finished during onCreate is not driven further; any other activity is
        // brought to resumed and visible.
        if (!screen.get().isFinishing()) screen.start().postCreate(null).resume().visible();
        idle(500);
        // A finishing activity is still returned; null means no start request arrived within the
        // wait.
        return screen.get();
    }

    /** Plays Android: starts the service the library asked for. */
    private void launchService() throws Exception {
        Intent intent = await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        if (intent != null)
            Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent)
                    .create().startCommand(0, 1);
    }

    private static String name(Activity a) {
        return a == null ? "none" : a.getClass().getSimpleName() + (a.isFinishing() ? " (finished)" : "");
    }

    /** Starts the camera scan and, if the screen stays open, feeds it preview frames as the camera would. */
    private String cameraScan(FragmentActivity host, ScanInput input) throws Exception {
        reader.startCameraScan(host, input, onResult);
        // The scan opens two screens in turn; the first is only named, and the second is searched
        // for the camera fragment.
        String shown = name(launch()) + " -> ";
        Activity screen = launch();
        // A missing screen, or one that is not a FragmentActivity, gives null, and the check below
        // then avoids calling screen.isFinishing on null.
        Object camera = screen instanceof FragmentActivity
                ? ((FragmentActivity) screen).getSupportFragmentManager().findFragmentByTag("cameraFragmentTag") : null;
        shown += name(screen);
        if (camera instanceof Camera.PreviewCallback && !screen.isFinishing()) {
            // This is the size of a YUV 4:2:0 frame: 640×480 gives 640·480·3/2 = 460800 bytes, all
            // of them zero.
            byte[] frame = new byte[((CameraFragment) camera).getPreviewWidth() * ((CameraFragment) camera).getPreviewHeight() * 3 / 2];
            // The loop stops feeding as soon as an answer arrives, and each frame is followed by
            // 200 ms of looper time.
            for (int i = 0; i < 6 && answers.size() <= taken; i++, idle(200))
                ((Camera.PreviewCallback) camera).onPreviewFrame(frame, null);
            shown += ", 6 frames fed";
            View capture = screen.findViewById(R.id.captureButton);
            // With no answer yet, the code waits for the capture button to become visible; tapping
            // it reaches takePicture, which PictureCamera answers. If the button never shows,
            // close is tapped instead.
            if (answers.size() <= taken && await(() -> capture.getVisibility() == View.VISIBLE ? capture : null) != null) {
                capture.performClick();
                shown += ", capture button tapped";
            } else if (answers.size() <= taken) {
                screen.findViewById(R.id.closeButton).performClick();
                shown += ", no answer, close tapped";
            }
        }
        String answer = next();
        // An answer with action 7 is followed by one more read, so the pair is reported as a
        // single step.
        return shown + "; " + answer + (answer.startsWith("action 7") ? " | then " + next() : "");
    }

    /** Plays the camera: its picture is a JPEG of a white page. */
    @Implements(Camera.class)
    public static class PictureCamera extends ShadowCamera {
        /**
         * The shutter and raw callbacks are ignored, and jpeg is called synchronously with a
         * 320×200 white page compressed at quality 90.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap page = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            ByteArrayOutputStream picture = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, picture);
            jpeg.onPictureTaken(picture.toByteArray(), null);
        }
    }

    /** The visible texts of a view tree. */
    private static String texts(View view) {
        // Collects depth first; a view that is not VISIBLE drops its whole subtree, including any
        // visible children.
        String s = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            s += texts(((ViewGroup) view).getChildAt(i));
        return view.getVisibility() == View.VISIBLE ? s : "";
    }

    @Test
    public void run() throws Exception {
        // A fully set-up plain activity serves as the context and host for every call.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        try (LocalReaderServer server = new LocalReaderServer(0)) {
            // Points the download service at the local server; the finally block clears the
            // property even when a step throws.
            System.setProperty(DbDownloadService.SERVER_URL_PROPERTY, server.url());

            reader.initializeReader(host, new LicenseSetup("example licence".getBytes()), (ok, e) -> answers.add("success " + ok + err(e)));
            print("1 initialize with a licence", next() + "; isInitialized " + reader.isInitialized());

            Bitmap page = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
            page.eraseColor(Color.WHITE);
            // Draws one line of text near the bottom of the white page with the default paint.
            new Canvas(page).drawText("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<", 8, 170, new Paint());
            // The scenario stays set on the shared process params for the later recognitions.
            reader.getProcessParams().setScenario("Mrz");
            reader.recognize(new RecognitionInput.Builder("example").setBitmap(page).build(), onResult);
            print("2 recognize a drawn image", next());

            // A config that carries the server's recognition URL sends recognize through that
            // server; this step reads two answers.
            DeviceConfig config = new DeviceConfig(server.recognitionUrl());
            config.getSessionInfo().setScenario("Mrz");
            reader.recognize(new RecognitionInput.Builder("example").setBitmap(page).setConfig(config).build(), onResult);
            print("3 server-side recognition", next() + " | then " + next());

            shadowOf(host.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.NFC);
            // Registers camera 0 so that the camera screen finds a device.
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            print("4 camera scan", cameraScan(host, new ScanInput()));
            ScanInput serverScan = new ScanInput();
            serverScan.setConfig(config);
            // This resolution mode stays in force for every later scan.
            reader.getScanSettings().resolutionMode = 1;
            print("4 camera scan, server config", cameraScan(host, serverScan));

            // manualCrop makes processing open a crop screen; the button is tapped only when that
            // screen stayed open.
            reader.getProcessParams().manualCrop = true;
            reader.processRecognitionInput(host, new RecognitionInput.Builder("example").setBitmap(page).build(), onResult);
            Activity crop = launch();
            if (crop != null && !crop.isFinishing()) crop.findViewById(R.id.cropButton).performClick();
            print("6 manual crop", "screen " + name(crop) + (crop == null ? "; " : "; crop button: ") + next());
            reader.getProcessParams().manualCrop = null;

            PermissionDialogFragment dialog = new PermissionDialogFragment();
            dialog.show(host.getSupportFragmentManager(), "permissions");
            // Runs the pending fragment transaction so that requireView returns the dialog's view.
            idle(0);
            // The texts are read before the close button removes the view.
            String shown = texts(dialog.requireView());
            dialog.requireView().findViewById(R.id.close_button).performClick();
            idle(0);
            print("7 permission dialog", "shows" + shown + "; close button -> still open " + dialog.isAdded());

            List<Integer> progress = new CopyOnWriteArrayList<>();
            reader.downloadDatabase(host, LocalReaderServer.DATABASE_ID, new DownloadCallback() {
                public void onProgress(int percent) {
                    progress.add(percent);
                }

                public void onResult(boolean success, ProcessResult error) {
                    answers.add("success " + success + err(error));
                }
            });
            // The download runs in a service that only this call starts.
            launchService();
            // The print shows how many progress calls arrived and the last percentage, or "-" when
            // there were none.
            print("8 download database", next() + ", progress calls " + progress.size() + ", last " + (progress.isEmpty() ? "-" : progress.get(progress.size() - 1) + "%"));
            reader.checkDatabase(host, LocalReaderServer.DATABASE_ID, r -> answers.add(r == null ? "null" : "code " + r.code + " \"" + r.message + "\""));
            launchService();
            print("8 check database", next());

            TccParams tcc = new TccParams();
            tcc.serviceUrl = server.url() + "/tcc";
            reader.processTccParams(tcc, (ok, e) -> answers.add("success " + ok + err(e)));
            print("9 TCC params", next());

            // These calls produce no answer, so next() is not called and taken stays where it is.
            reader.startNewSession();
            reader.startNewPage();
            print("11 session", "startNewSession, startNewPage: void, no answer; isInitialized " + reader.isInitialized());

            print("12 messages", "result code 1 -> \"" + ResultStrings.getStringForCode(host, 1)
                    + "\", field 6 -> \"" + FieldStrings.getLabelForCode(host, 6) + "\"");

            reader.startRfidActivity(host, onResult, data -> { });
            print("5 RFID screen", "screen " + name(launch()) + "; " + next());
            ChipTag chip = new ChipTag();
            // The certificate list holds exactly one entry, built from the bytes {1, 2}.
            reader.setCertificates(Arrays.asList(new PKDCertificate(new byte[]{1, 2}, 1, null)));
            reader.readTag(chip, onResult, data -> { });
            print("5+10 RFID read tag, 1 certificate set", next() + "; APDUs exchanged " + chip.exchanges);
            reader.disposeCore();
            // A fresh tag is read after the core is disposed; exactly one answer is expected.
            reader.readTag(new ChipTag(), onResult, data -> { });
            print("10 after disposeCore", next());
        } finally {
            System.clearProperty(DbDownloadService.SERVER_URL_PROPERTY);
        }
    }

}
