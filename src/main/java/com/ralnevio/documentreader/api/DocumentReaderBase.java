/*
 * Holds the shared state and flows of the reader: initialization, recognition requests, manual
 * crop, NFC reading and file logging. Initialization runs prepareInitialization on a worker
 * thread, then initCore and startInitialization on the main thread, then hands off to
 * LicenseInitTask, whose CoreCallbacks report back through initListener. Recognition methods
 * validate input and claim the processor through canStartRecognition. When a cached config exists
 * they send encoded images through a Transport; otherwise they call the local
 * RecognitionProcessor. Per-flow fields such as completionListener, the NFC callbacks and the log
 * handler live until reset() clears them.
 */
package com.ralnevio.documentreader.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;

import androidx.activity.ComponentActivity;

import c7.CropRequest;
import c7.CropRequestHolder;
import c7.FrameRequest;
import c7.RequestEncoder;
import c7.ProcessRequest;

import com.ralnevio.documentreader.api.internal.utils.FileUtils;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.params.ImageInputData;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import f7.Transport;

import n7.CropResult;
import n7.ErrorCode;

import p6.ExceptionHandler;
import p6.ExceptionLogger;
import p6.LogFormatter;
import p6.VideoCleaner;

import t6.CoreListener;

import z6.DataValidator;

abstract class DocumentReaderBase extends k6.ReaderActivity implements DocumentReaderApi {
    /**
     * Filled once by initApplicationPath and kept afterwards; performMigration and loadDatabase
     * read these paths, so they must be resolved first.
     */
    String filesDir;
    String externalDir;
    String videoDir;
    /**
     * Non-null while an initialization is in flight; initializeReader uses it to absorb
     * overlapping starts, and the failure branches of startInitialization and
     * CoreCallbacks.onInitFinished set it back to null.
     */
    t6.InitCompletion initListener;
    /**
     * Listener of the current flow; reset() drops it, so code that must still report after a reset
     * reads it first.
     */
    t6.ResultCallback completionListener;
    /**
     * Latest result stored by sendRequest; startManualCrop refuses to open the crop screen while
     * it is null, and reset() leaves it in place.
     */
    CropResult cropResult;
    LicenseDetails recognitionState;
    LicenseStatus documentState;
    UUID sessionId;
    WeakReference<CoreListener> coreListenerRef;
    private FileHandler logHandler;
    private File logFile;
    /**
     * Local recognition engine, used when no cached config exists; its isBusy() state gates new
     * recognitions and NFC reads.
     */
    protected final RecognitionProcessor processor = new RecognitionProcessor();
    UniversalDataTransceiver nfcTransceiver;
    View.OnClickListener cancelButtonListener;
    /**
     * These flags are all set back to false by reset(); manualCropAllowed is handed to
     * validateCropRequest.
     */
    protected boolean manualCropAllowed;
    protected boolean processing;
    boolean cameraLaunched;
    boolean rfidLaunched;

    /**
     * Result of initCore: true with a null error when the core instance exists, otherwise false
     * with the reason.
     */
    protected interface WrapperInitCallback {
        void onResult(boolean result, x6.ProcessResult error);
    }

    /**
     * The order inside the task matters: paths are resolved before migration and video cleanup
     * read them. The callback then runs on the main thread, so prepareCore and initCore start
     * there.
     */
    protected void prepareInitialization(Context context, final Runnable callback) {
        ExceptionLogger.log("prepareInitialization");
        Executors.newSingleThreadExecutor().execute(() -> {
            initApplicationPath(context);
            performMigration(context);
            VideoCleaner.clean(videoDir);
            androidx.core.content.ContextCompat.getMainExecutor(context).execute(callback);
        });
    }

    protected void notifyCompletion(int action, CropResult results, x6.ProcessResult error) {
        deliverResult(completionListener, action, results, error);
    }

    protected void notifyWithLastResults(int action, x6.ProcessResult error) {
        notifyCompletion(action, this.cropResult, error);
    }

    protected void deliverResult(t6.ResultCallback listener, int action, CropResult results, x6.ProcessResult error) {
        // Action 3 or 6 ends the flow, so state is cleared before the listener runs; the listener
        // arrives as a parameter, so nulling completionListener does not lose it.
        if (action == 3 || action == 6) {
            reset();
        }
        if (listener != null)
            listener.onCompleted(action, results, error);
    }

    protected void finishWithResult(Activity activity, int action, CropResult results, x6.ProcessResult error) {
        // Read before reset(), which nulls completionListener; otherwise the result would have no
        // receiver.
        t6.ResultCallback listener = this.completionListener;
        reset();
        deliverResult(listener, action, results, error);
        // The activity finishes only after the listener has had the result.
        activity.finish();
    }

    protected void finishWithLastResults(Activity activity, int action, x6.ProcessResult error) {
        finishWithResult(activity, action, this.cropResult, error);
    }

    protected void processBitmap(Bitmap bmp, CropRequestHolder holder, t6.ResultCallback listener) {
        // Stops on invalid input or a busy processor; canStartRecognition reports the busy case to
        // the listener as action 4.
        if (!DataValidator.validateBitmapRequest(listener, ReaderSettings.getCachedConfig(), bmp, holder) || !canStartRecognition(listener))
            return;

        // With a cached config the single bitmap goes through the Transport path as a one-element
        // array with that config's session info; otherwise the local processor handles it.
        if (ReaderSettings.hasConfig())
            processBitmapsAsync(new Bitmap[]{bmp}, new CropRequestHolder(holder.getCropRequest(), ReaderSettings.getCachedConfig().getSessionInfo(), holder.getParams()), listener);
        else
            processor.recognizeBitmap(12104, bmp, holder, listener);
    }

    protected void processCoreImages(CoreImageData[] image, CropRequest params, t6.ResultCallback listener) {
        if (!DataValidator.validateCoreImages(listener, image, params))
            return;

        // Unlike processBitmap there is no busy check here, and the local processor is always
        // used.
        processor.recognizeCoreImages(12104, image, new CropRequestHolder(params, ReaderController.getInstance().getSessionInfo()), listener);
    }

    protected boolean processFrameBitmap(Bitmap image, CropRequest params, t6.ResultCallback listener) {
        if (!DataValidator.validateFrameBitmap(listener, image, params))
            return false;

        // The processor's boolean is returned unchanged; false is also returned when validation
        // fails.
        return processor.recognizeBitmap(12101, image, new CropRequestHolder(params, ReaderController.getInstance().getSessionInfo()), listener);
    }

    public void processFrameBytes(byte[] bytes, CropRequest params, t6.ResultCallback listener) {
        if (!DataValidator.validateFrameBytes(listener, bytes, params))
            return;

        processor.recognizeFrame(bytes, params, listener);
    }

    protected void processCoreImageFrames(CoreImageData[] image, CropRequest params, t6.ResultCallback listener) {
        if (!DataValidator.validateCoreImages(listener, image, params))
            return;

        // Same as processCoreImages, but with code 12101 and a FrameRequest holder.
        processor.recognizeCoreImages(12101, image, new FrameRequest(params, ReaderController.getInstance().getSessionInfo()), listener);
    }

    protected void setCompletionListener(t6.ResultCallback listener) {
        completionListener = listener;
    }

    /**
     * The Transport is built on the calling thread from the cached config. The work runs on a
     * one-task executor that is shut down at once, so its thread ends after the task. The callback
     * gets action 7 right away on the calling thread, before any response; the response comes
     * later through sendRequest.
     */
    protected void processImagesAsync(ProcessRequest rp, ImageInputData[] data, t6.ResultCallback callback) {
        Transport transport = new Transport.Builder(ReaderSettings.getCachedConfig()).build();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> processImageData(rp, data, callback, transport));
        executor.shutdown();
        callback.onCompleted(7, null, null);
    }

    private void processImageData(ProcessRequest rp, ImageInputData[] data, t6.ResultCallback callback, Transport transport) {
        sendRequest(RequestEncoder.encodeImageData(rp, ReaderController.getInstance().getScanSettings(), ReaderSettings.getCachedConfig(), data), callback, transport);
    }

    /**
     * Same shape as processImagesAsync, for raw encoded image bytes.
     */
    protected void processBytesAsync(byte[] bytes, ProcessRequest rp, t6.ResultCallback callback) {
        Transport transport = new Transport.Builder(ReaderSettings.getCachedConfig()).build();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> processEncodedImage(bytes, rp, callback, transport));
        executor.shutdown();
        callback.onCompleted(7, null, null);
    }

    private void processEncodedImage(byte[] bytes, ProcessRequest rp, t6.ResultCallback callback, Transport transport) {
        // NO_WRAP keeps the Base64 text as one string with no line breaks.
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        sendRequest(RequestEncoder.encodeImages(rp, ReaderController.getInstance().getScanSettings(), ReaderSettings.getCachedConfig(), new String[]{base64}), callback, transport);
    }

    protected void processBitmapsAsync(Bitmap[] images, ProcessRequest rp, t6.ResultCallback callback) {
        Transport transport = new Transport.Builder(ReaderSettings.getCachedConfig()).build();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> processBitmapArray(images, rp, callback, transport));
        executor.shutdown();
        callback.onCompleted(7, null, null);
    }

    private void processBitmapArray(Bitmap[] images, ProcessRequest rp, t6.ResultCallback callback, Transport transport) {
        // One Base64 string per bitmap, in the same order; for example, two bitmaps give a
        // two-element array.
        String[] base64 = new String[images.length];
        for (int i = 0; i < images.length; i++) {
            base64[i] = FileUtils.encodeBitmap(images[i], ReaderSettings.getCachedConfig());
        }
        sendRequest(RequestEncoder.encodeImages(rp, ReaderController.getInstance().getScanSettings(), ReaderSettings.getCachedConfig(), base64), callback, transport);
    }

    // the response is handed to the callback on the main thread
    private void sendRequest(String request, t6.ResultCallback callback, Transport transport) {
        transport.send(request, (result, cropped, error) -> {
            // Stored before the callback is posted, as RecognitionProcessor stores a local result.
            cropResult = cropped;
            new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(result, cropped, error));
        });
    }

    /**
     * Any earlier log is closed first, and a new one starts only when the session's saveLogs is
     * true; null counts as off.
     */
    protected void startFileLogging(boolean in_video) {
        closeLog();
        if (getSessionInfo().saveLogs == null || !getSessionInfo().saveLogs)
            return;

        // The file is chosen once per log: video sessions get a timestamped file under
        // externalDir/tmp, others a fixed name in the session log folder. closeLog() clears
        // logFile only when a handler was open.
        if (logFile == null) {
            if (in_video) {
                File outputDir = new File(externalDir + "/tmp");
                if (!outputDir.exists())
                    outputDir.mkdirs();

                // The pattern uses dashes and an underscore, with no colons, so the timestamp can
                // sit in a file name.
                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault());
                logFile = new File(outputDir, "android_log_" + dateFormat.format(new Date(System.currentTimeMillis())) + ".txt");
            } else {
                logFile = new File(getSessionInfo().sessionLogFolder, "android_log.txt");
            }
        }
        try {
            // Replaces the process-wide default handler; restoreUncaughtHandler() in reset() puts
            // the previous one back.
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());

            Logger logger = LogManager.getLogManager().getLogger("");
            // Limit 15728640 bytes (15 × 1024 × 1024), one file, append mode, so restarting the
            // log in the same session adds to the existing file.
            logHandler = new FileHandler(logFile.getAbsolutePath(), 15728640, 1, true);
            logHandler.setFormatter(new LogFormatter());
            logger.addHandler(logHandler);
            ExceptionLogger.setLogger(logger);
            // Console output stays off while logging goes to the file.
            ExceptionLogger.consoleEnabled = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void startManualCrop(Context context, t6.ResultCallback listener) {
        // The checks run in order: validator, the session's manual-crop setting, then a stored
        // result; each refusal reports action 4 and returns.
        if (!DataValidator.validateCropRequest(context, listener, this.manualCropAllowed))
            return;

        if (!ReaderController.getInstance().getSessionInfo().isManualCrop()) {
            listener.onCompleted(4, null, new x6.ProcessResult(500, "ManualCrop setting is not turn on in the processParams"));
            return;
        }
        if (cropResult == null) {
            listener.onCompleted(4, null, new x6.ProcessResult(500, "Latest document reader results are empty"));
            return;
        }
        try {
            // Kept as completionListener so later notifyCompletion or finishWithResult calls reach
            // this caller.
            setCompletionListener(listener);
            startFileLogging(false);
            Intent intent = new Intent(context, CropImageActivity.class);
            // NEW_TASK is needed because Android requires it when the context starting an activity
            // is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            listener.onCompleted(4, null, new x6.ProcessResult(e));
            // The flow is abandoned, so listener, flags and log are cleared.
            reset();
        }
    }

    /** Marks that a recognition has started in the current flow; reset() clears the mark. */
    void onRecognitionStarted() {
        processing = true;
    }

    /** Same as isInitialized(). */
    public boolean isReady() {
        return isInitialized();
    }

    /**
     * Loads the database under path into the core; false when path has no db.dat, no core exists
     * or the core does not take it. The database files are left in place.
     */
    boolean loadDatabase(String path) throws org.json.JSONException {
        if (!new File(path, "db.dat").exists())
            return false;
        boolean[] loaded = new boolean[1];
        // The callback writes through a one-element array because a lambda cannot assign a local;
        // the value is read right after initialize returns.
        processor.initialize(new c7.InitRequest(externalDir, path), (initialized, needsDownload) -> loaded[0] = initialized);
        return loaded[0];
    }

    protected boolean canStartRecognition(t6.ResultCallback listener) {
        // A busy processor is refused with action 4; on success processing is set, and reset()
        // clears it again.
        if (processor.isBusy()) {
            listener.onCompleted(4, null, new x6.ProcessResult("Recognition already in process"));
            return false;
        }
        onRecognitionStarted();
        return true;
    }

    protected void recognizeImages(v6.RecognitionInput rinput, t6.ResultCallback listener) {
        // Null input gives null images, which are passed to the validator.
        Bitmap[] images = rinput != null ? rinput.getBitmaps() : null;
        if (!DataValidator.validateBitmaps(listener, ReaderSettings.getCachedConfig(), images) || !canStartRecognition(listener))
            return;

        // Built before the branch but used only by the local-processor path.
        CropRequestHolder data = new CropRequestHolder(ReaderController.getInstance().getSessionInfo(), rinput.getParams());
        if (ReaderSettings.hasConfig())
            processBitmapsAsync(images, new CropRequestHolder(ReaderSettings.getCachedConfig().getSessionInfo(), rinput.getParams()), listener);
        else
            processor.recognizeBitmaps(images, data, listener);
    }

    protected void recognizeWithContext(final Context context, v6.RecognitionInput rinput, final t6.ResultCallback listener) {
        byte[] raw = rinput != null ? rinput.getImageBytes() : null;
        if (!DataValidator.validateBytesInput(listener, rinput, ReaderSettings.getCachedConfig(), raw))
            return;

        // Wraps the listener: a result of 0 with manual crop on goes to checkBackgroundAndProcess,
        // and anything else passes straight through.
        recognizeBytes(rinput, (result, cropped, error) -> {
            if (result == 0 && ReaderController.getInstance().getSessionInfo().isManualCrop()) {
                checkBackgroundAndProcess(context, listener, result, cropped, error);
            } else {
                listener.onCompleted(result, cropped, error);
            }
        });
    }

    protected void recognizeBytes(v6.RecognitionInput rinput, t6.ResultCallback listener) {
        byte[] raw = rinput != null ? rinput.getImageBytes() : null;
        // Validation and the busy check come before any work; the same raw bytes then go either to
        // processBytesAsync or to the local processor.
        if (!DataValidator.validateBytes(listener, ReaderSettings.getCachedConfig(), raw, rinput) || !canStartRecognition(listener))
            return;

        CropRequestHolder data = new CropRequestHolder(ReaderController.getInstance().getSessionInfo(), rinput.getParams());
        if (ReaderSettings.hasConfig())
            processBytesAsync(raw, new CropRequestHolder(ReaderSettings.getCachedConfig().getSessionInfo(), rinput.getParams()), listener);
        else
            processor.recognizeBinary(raw, data, listener);
    }

    protected void recognizeBitmapWithContext(final Context context, v6.RecognitionInput rinput, final t6.ResultCallback listener) {
        Bitmap image = rinput != null ? rinput.getBitmap() : null;
        if (!DataValidator.validateBitmap(listener, ReaderSettings.getCachedConfig(), image, rinput))
            return;

        // Same wrapping as recognizeWithContext, for a bitmap.
        recognizeBitmap(rinput, (result, cropped, error) -> {
            if (result == 0 && ReaderController.getInstance().getSessionInfo().isManualCrop()) {
                checkBackgroundAndProcess(context, listener, result, cropped, error);
            } else
                listener.onCompleted(result, cropped, error);
        });
    }

    protected void recognizeBitmap(v6.RecognitionInput rinput, t6.ResultCallback listener) {
        Bitmap image = rinput != null ? rinput.getBitmap() : null;
        // processBitmap validates again and does the busy check, so this early check only guards
        // the size read below.
        if (!DataValidator.validateBitmap(listener, ReaderSettings.getCachedConfig(), image, rinput))
            return;

        // The crop request takes the bitmap's own size; for example, a 1920×1080 bitmap gives
        // CropRequest(1920, 1080, 254).
        CropRequest data = new CropRequest(image.getWidth(), image.getHeight(), 254);
        processBitmap(image, new CropRequestHolder(data, ReaderController.getInstance().getSessionInfo(), rinput.getParams()), listener);
    }

    protected void recognizeImageData(v6.RecognitionInput rinput, t6.ResultCallback listener) {
        ImageInputData[] images = rinput != null ? rinput.getImageInputData() : null;
        if (!DataValidator.validateImageData(listener, ReaderSettings.getCachedConfig(), images) || !canStartRecognition(listener))
            return;
        // Mirrors recognizeImages: with a cached config the data goes through the Transport;
        // otherwise the local processor gets it with the controller's session info.
        if (ReaderSettings.hasConfig())
            processImagesAsync(new CropRequestHolder(ReaderSettings.getCachedConfig().getSessionInfo(), rinput.getParams()), images, listener);
        else {
            processor.recognizeImageInputs(images, new CropRequestHolder(ReaderController.getInstance().getSessionInfo(), rinput.getParams()), listener);
        }
    }

    private boolean isActivityResumed(Context context) {
        try {
            // A context that is not a ComponentActivity throws here and is treated as resumed.
            ComponentActivity activity = (ComponentActivity) context;
            return activity.getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED);
        } catch (Exception e) {
            return true;
        }
    }

    void checkBackgroundAndProcess(Context context, t6.ResultCallback listener, int action, CropResult results, x6.ProcessResult error) {
        // Below Android 12 (API 31), a non-resumed activity gets error 700 with the original
        // action and results instead of the crop screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isActivityResumed(context))
            listener.onCompleted(action, results, new x6.ProcessResult(700, "Processing error when app is in background"));
        else
            startManualCrop(context, listener);
    }

    protected void startNfcReading(IUniversalNfcTag tag, final u6.NfcCallback callback, u6.NfcDataCallback dataCallback) {
        // nfcTransceiver must be set before this call, because it is dereferenced without a check.
        nfcTransceiver.nfcCallback = callback;
        nfcTransceiver.dataCallback = dataCallback;
        nfcTransceiver.nfcTag = tag;
        // With a busy processor the call returns without calling back.
        if (processor.isBusy())
            return;

        // Turns off the shared scanning flag before the RFID read starts.
        ReaderState.scanningEnabled = false;
        processor.readRfid(tag, (result, cropped, error) -> {
            if (callback != null) {
                callback.onCompleted(result, cropped, error);
            }
            // The transceiver's tag and callbacks are cleared once the caller's callback has run.
            nfcTransceiver.nfcTag = null;
            nfcTransceiver.dataCallback = null;
            nfcTransceiver.nfcCallback = null;

        });
    }

    // puts back the handler that was active before file logging replaced it
    private void restoreUncaughtHandler() {
        // Only an ExceptionHandler installed by startFileLogging is undone, and a null previous
        // handler leaves it in place.
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (currentHandler instanceof ExceptionHandler) {
            Thread.UncaughtExceptionHandler previousHandler = ((ExceptionHandler) currentHandler).getPreviousHandler();
            if (previousHandler != null) {
                Thread.setDefaultUncaughtExceptionHandler(previousHandler);
            }
        }
    }

    /**
     * Ends the current flow when it finishes, fails or is refused, and before action 3 or 6 is
     * delivered; cropResult and the paths are kept.
     */
    void reset() {
        completionListener = null;
        cancelButtonListener = null;
        clearNfcCallbacks();
        manualCropAllowed = false;
        processing = false;
        cameraLaunched = false;
        rfidLaunched = false;
        closeLog();
        restoreUncaughtHandler();
    }

    /**
     * Ends a camera scan refused for its scenario (ScenarioValidator has told the completion
     * already), so nothing more is delivered and the next scan may start.
     */
    void reportInvalidScenario() {
        ExceptionLogger.log("Camera scan refused: invalid scenario " + getSessionInfo().getScenario());
        reset();
    }

    protected void clearNfcCallbacks() {
        // Returns quietly when no transceiver exists yet.
        if (nfcTransceiver == null)
            return;

        nfcTransceiver.nfcCallback = null;
        nfcTransceiver.nfcTag = null;
        nfcTransceiver.dataCallback = null;
    }

    protected void initCore(Context context, final j7.ReaderSetup readerSetup, WrapperInitCallback initResult) {
        // A null context fails at once, and an existing CoreWrapper counts as success and skips
        // setup.
        if (context == null) {
            initResult.onResult(false, new x6.ProcessResult("Context cannot be null"));
            return;
        }
        if (CoreWrapper.getInstance() != null) {
            initResult.onResult(true, null);
            return;
        }

        try {
            // The context is attached before the wrapper is created; any exception in these three
            // steps is reported as failure.
            ReaderController.getInstance().attachContext(context);
            CoreWrapper.initInstance();
            ReaderController.getInstance().setDebugMode(ReaderController.getInstance().getSessionInfo().getDebugMode());
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            initResult.onResult(false, new x6.ProcessResult(e));
            return;
        }

        // The config is applied on a worker thread; the result is whether a CoreWrapper instance
        // exists afterwards, delivered on the main thread.
        Executors.newSingleThreadExecutor().execute(() -> {
            ConfigStore.applyConfig(context, filesDir, readerSetup);
            boolean isWrapperInited = CoreWrapper.getInstance() != null;
            androidx.core.content.ContextCompat.getMainExecutor(context).execute(() -> notifyInitResult(initResult, isWrapperInited));
        });
    }

    private static void notifyInitResult(WrapperInitCallback initResult, boolean isWrapperInited) {
        initResult.onResult(isWrapperInited, isWrapperInited ? null : new x6.ProcessResult(0, "Cannot create native wrapper"));
    }

    protected void clearSession() {
        // Clears the cached request params, settings and config that the Transport path reads.
        c7.RequestEncoder.cachedParams = null;
        c7.RequestEncoder.cachedSettings = null;
        ReaderSettings.setCachedConfig(null);
    }

    protected void closeLog() {
        // With no handler open there is nothing to close, and logFile is then kept.
        if (logHandler == null) {
            return;
        }
        // The logger is detached first so ExceptionLogger stops writing before the handler closes.
        ExceptionLogger.setLogger(null);
        logHandler.close();
        LogManager.getLogManager().getLogger("").removeHandler(logHandler);
        logHandler = null;
        logFile = null;
    }

    protected void finishActivities(Context context) {
        Intent i = new Intent("finishActivity");
        // setPackage keeps the broadcast inside this app.
        i.setPackage(context.getPackageName());
        context.sendBroadcast(i);
        reset();
    }

    protected void initApplicationPath(Context context) {
        ExceptionLogger.log("initApplicationPath");
        // Each path is set only once; later calls keep the first value.
        if (externalDir == null) {
            externalDir = new File(context.getExternalFilesDir(null), "Regula").getPath();
        }
        if (filesDir == null) {
            filesDir = new File(context.getFilesDir(), "Regula").getPath();
        }
        if (videoDir == null) {
            videoDir = new File(context.getFilesDir(), "ProcessingVideo").getPath();
        }
    }

    protected void performMigration(Context context) {
        ExceptionLogger.log("performMigration");
        File externalDb = new File(externalDir + "/db.dat");
        File internalDb = new File(filesDir + "/db.dat");
        // The external db.dat is copied only when the internal one is missing, so an existing
        // internal database is not overwritten.
        if (externalDb.exists() && !internalDb.exists()) {
            FileUtils.copyFile(externalDir, "db.dat", filesDir);
        }
        // resource.dat and any db folder in filesDir are removed on each call.
        FileUtils.deleteFile(filesDir + "/resource.dat");
        String dbDirPath = filesDir + "/db";
        File dbDir = new File(dbDirPath);
        if (dbDir.isDirectory() && dbDir.exists()) {
            FileUtils.deleteDirectory(dbDirPath);
        }
    }

    public void initializeReader(Context context, final j7.ReaderSetup readerSetup, t6.InitCompletion initCompletion) {
        if (initCompletion == null) {
            ExceptionLogger.log("===IDocumentReaderInitCompletion is null===");
            return;
        }
        if (isReady()) {
            ExceptionLogger.log("===Document Reader initialized already===");
            initCompletion.onInitCompleted(isReady(), new x6.ProcessResult(500, "Document Reader initialized already"));
            return;
        }

        ExceptionLogger.log("===Document Reader init started===");
        if (context == null) {
            ExceptionLogger.log("Context passed is null, exiting");
            initCompletion.onInitCompleted(isReady(), new x6.ProcessResult(400, "Context passed is null"));
            return;
        }
        if (readerSetup == null) {
            ExceptionLogger.log("Config passed is null, exiting");
            initCompletion.onInitCompleted(isReady(), new x6.ProcessResult(400, "Config passed is null"));
            return;
        }

        // A second call during init only swaps in its listener and returns. CoreCallbacks later
        // reports to whichever listener was set last, while the failure branches of
        // startInitialization report to the first call's initCompletion.
        boolean initPending = initListener != null;
        initListener = initCompletion;

        if (initPending)
            return;
        prepareInitialization(context, () -> prepareCore(context, readerSetup, initCompletion));
    }

    private void prepareCore(Context context, j7.ReaderSetup readerSetup, t6.InitCompletion initCompletion) {
        // initCore's result flows into startInitialization, which decides whether to start the
        // license task.
        initCore(context, readerSetup, (isWrapperInited, error) -> startInitialization(initCompletion, readerSetup, context, isWrapperInited, error));
    }

    private void startInitialization(t6.InitCompletion initCompletion, j7.ReaderSetup readerSetup, Context context, boolean isWrapperInited, x6.ProcessResult error) {
        ExceptionLogger.log("completed prepareInitialization");
        // Each failure branch clears initListener so a later initializeReader can start again.
        if (error != null) {
            initListener = null;
            initCompletion.onInitCompleted(false, new x6.ProcessResult(0, "Cannot create native wrapper"));
        } else if (!isWrapperInited) {
            initListener = null;
            initCompletion.onInitCompleted(false, new x6.ProcessResult(500, "Native wrapper is not ready"));
        } else if (readerSetup instanceof j7.LicenseSetup && ((j7.LicenseSetup) readerSetup).getLicense() == null) {
            ExceptionLogger.log("Result_License passed is null, exiting");
            initListener = null;
            initCompletion.onInitCompleted(isReady(), new x6.ProcessResult(400, "License passed is null"));
        } else if (readerSetup instanceof j7.BluetoothSetup && ((j7.BluetoothSetup) readerSetup).getDevice() == null) {
            ExceptionLogger.log("Failure to get hardwareID from bluetooth device");
            initListener = null;
            initCompletion.onInitCompleted(isReady(), new x6.ProcessResult(400, "Failure to get hardwareID from bluetooth device"));
        } else {
            // On success LicenseInitTask runs on its own thread; CoreCallbacks then fills
            // ReaderController and reports to initListener.
            Executors.newSingleThreadExecutor().execute(new LicenseInitTask(context, readerSetup, new CoreCallbacks(this)));
        }
    }

    boolean deleteDatabaseFiles(String path) {
        // && stops at the first delete that returns false; for example, if temp/db.dat fails, the
        // other three files are not attempted.
        return FileUtils.deleteFile(path + "/temp/db.dat") && FileUtils.deleteFile(path + "/update/db.dat") && FileUtils.deleteFile(path + "/db.dat") && FileUtils.deleteFile(path + "/resource.dat");
    }

    /**
     * Dispatches on arg1: 1 is progress, 2 is download completion, 3 is the check result. Each constructor
     * sets only one listener, so messages for the other kind are dropped, as are unknown arg1
     * values. The no-arg Handler constructor binds to the constructing thread's Looper.
     */
    protected static class CoreMessageHandler extends Handler {
        t6.DownloadCallback downloadListener;
        t6.DbCheckCallback checkListener;

        protected CoreMessageHandler(t6.DbCheckCallback listener) {
            checkListener = listener;
        }

        protected CoreMessageHandler(t6.DownloadCallback listener) {
            downloadListener = listener;
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.arg1) {
                case 1:
                    if (downloadListener != null)
                        downloadListener.onProgress(message.arg2);
                    break;
                case 2:
                    if (downloadListener != null) {
                        // The Bundle keys status and exception_message feed the listener; message
                        // is read into the result but not passed on.
                        Bundle data = (Bundle) message.obj;
                        DbDownloadService.DownloadResult res = new DbDownloadService.DownloadResult(
                                data.getBoolean("status"),
                                data.getString("message"),
                                (x6.ProcessResult) data.getSerializable("exception_message"));
                        downloadListener.onResult(res.status, res.exception);
                    }
                    break;
                case 3:
                    if (checkListener != null) {
                        Bundle data = (Bundle) message.obj;
                        // A null Bundle yields a null message for ErrorCode.fromMessage.
                        ErrorCode code = ErrorCode.fromMessage(data != null ? data.getString("message") : null);
                        checkListener.onResult(code);
                    }
                    break;
            }
        }
    }
}
