/*
 * ReaderController is the single entry point through which callers set up the reader, manage its
 * database, start recognition and launch the camera and RFID screens. Each public call checks its
 * input, updates state stored on this object or in static ReaderSettings and ScanContext, then
 * hands the work to the inherited processor, to DbDownloadService through an Intent, or to an
 * Activity. The database calls go through initCore with a completion that receives an init flag
 * and an error; the error wins, then the flag decides whether the service is started.
 * downloadDatabase initializes the processor with a ProcessedDataCallback, which calls showScanner
 * when a download is needed, so the caller's DownloadCallback gets the final result from the
 * service. initialize must run first so that filesDir and externalDir are set before any download
 * starts.
 */
package com.ralnevio.documentreader.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.view.View;

import com.ralnevio.common.CameraPermissionsActivity;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.nfc.IsoDepTag;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import c7.InitRequest;
import c7.ScanContext;

import j7.ScanConfig;
import j7.ScanRequest;
import j7.RfidSettings;
import j7.ScanSettings;
import j7.ScanState;
import j7.SessionInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import k7.TccParams;

import n7.CropResult;
import n7.ReaderConfig;
import n7.ResultItem;

import p6.ExceptionLogger;

import t6.CoreListener;
import t6.DbCheckCallback;
import t6.DownloadCallback;
import t6.ResultCallback;
import t6.ScanCallback;

import u6.NfcCallback;
import u6.NfcDataCallback;
import u6.TccCallback;

import v6.RecognitionInput;
import v6.ScanInput;

import x6.ProcessResult;

import y6.NativeUtils;

import z6.InputValidator;

public final class ReaderController extends LegacyRecognizer {
    public ReaderConfig readerConfig;
    public String currentDatabase;
    /**
     * Public and mutable; resetAll swaps in a new list, so code holding the old reference keeps
     * the old contents.
     */
    public List<ResultItem> resultList;
    private ScanSettings scanSettings;
    private RfidSettings rfidSettings;
    private SessionInfo sessionInfo;
    private ScanState scanState;
    /**
     * Built on the first getInstance call; the static database helpers read their paths from this
     * object.
     */
    private static ReaderController instance;
    /**
     * Guards the sessionId and cropResult updates in startNewSession.
     */
    private final Object sessionLock = new Object();

    /**
     * Private, so the only way to get an instance is getInstance; it builds fresh state objects
     * and then clears the session.
     */
    private ReaderController() {
        cropResult = new CropResult();
        resultList = new java.util.ArrayList<>();
        scanSettings = new ScanSettings();
        rfidSettings = new RfidSettings();
        sessionInfo = new SessionInfo();
        scanState = new ScanState();
        documentState = new LicenseStatus();
        recognitionState = new LicenseDetails();
        this.clearSession();
    }

    /**
     * Creates the controller lazily on the first call and returns that same object on every call
     * after that.
     */
    public static ReaderController getInstance() {
        if (instance == null) {
            instance = new ReaderController();
        }
        return instance;
    }

    /**
     * Certificates for PKD server for the NFC reading process.
     * @param certificates a list of {@link PKDCertificate} certificates.
     */
    public void setCertificates(List<PKDCertificate> certificates) {
        // Before the core wrapper exists getInstance returns null here and the certificates are
        // dropped without any report.
        if (CoreWrapper.getInstance() != null) {
            CoreWrapper.getInstance().addPKDCertificates(certificates);
        }
    }

    /**
     * Runs as the initCore completion for checkDatabase. An error gives the callback null. A
     * failed init with no error never calls the callback, and a successful one defers the answer
     * to the service.
     */
    private static void checkDatabaseOnly(DbCheckCallback callback, Context context, String databaseId, boolean isInit, ProcessResult processResult) {
        if (processResult != null) {
            callback.onResult(null);
            return;
        }
        if (isInit) {
            Intent intent = new Intent(context, DbDownloadService.class);
            // The Messenger wraps a CoreMessageHandler built around the callback, so the service's
            // reply reaches the caller through it; unlike startDatabaseDownload, no path extras
            // are sent.
            intent.putExtra("Messenger", new Messenger(new DocumentReaderBase.CoreMessageHandler(callback)));
            intent.putExtra("databaseId", databaseId);
            intent.putExtra("checkOnly", true);
            try {
                // startService can throw, for example when the app may not start services from the
                // background; the caller then gets null.
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
                callback.onResult(null);
            }
        }
    }

    /**
     * Runs as the initCore completion for downloadDatabase. An error is passed on unchanged, and a
     * failed init without an error becomes a 500 result. On success ProcessedDataCallback decides
     * whether to report at once or go on to showScanner.
     */
    private void prepareDatabase(DownloadCallback downloadCallback, Context context, String databaseId, boolean isInit, ProcessResult error) {
        if (error != null) {
            downloadCallback.onResult(false, error);
            return;
        }
        if (!isInit) {
            downloadCallback.onResult(false, new ProcessResult(500, "Native wrapper is not ready"));
            return;
        }
        try {
            // InitRequest takes the directory paths as they are now, so they must already be set
            // by initialize.
            processor.initialize(new InitRequest(externalDir, filesDir), new ProcessedDataCallback(this, context, databaseId, downloadCallback));
        } catch (Exception e) {
            ExceptionLogger.logException(e);
            // A synchronous failure in initialize is reported on the same callback, so the caller
            // still receives exactly one result on this path.
            downloadCallback.onResult(false, new ProcessResult(e));
        }
    }

    /**
     * Sends the download request to DbDownloadService; progress and the result return through the
     * Messenger to the given callback.
     */
    private static void startDatabaseDownload(Context context, DownloadCallback downloadCallback, String databaseId) {
        try {
            Intent intent = new Intent(context, DbDownloadService.class);
            intent.putExtra("Messenger", new Messenger(new DocumentReaderBase.CoreMessageHandler(downloadCallback)));
            intent.putExtra("databaseId", databaseId);
            // The service gets the singleton's current paths, so initApplicationPath must have run
            // before this point.
            intent.putExtra("applicationPath", getInstance().filesDir);
            intent.putExtra("storagePath", getInstance().externalDir);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
            downloadCallback.onResult(false, new ProcessResult(e));
        }
    }

    /**
     * Runs as the initCore completion for showScanner, with the same error-first and not-ready
     * rules as prepareDatabase.
     */
    private static void downloadOnMainThread(DownloadCallback downloadCallback, Context context, String databaseId, boolean isInit, ProcessResult error) {
        if (error != null) {
            downloadCallback.onResult(false, error);
            return;
        }
        if (isInit) {
            // Posting to the main Looper means the service start and its handler are created on
            // the main thread, whatever thread ran the initCore completion.
            new Handler(Looper.getMainLooper()).post(() -> startDatabaseDownload(context, downloadCallback, databaseId));
        } else {
            downloadCallback.onResult(false, new ProcessResult(500, "Native wrapper is not ready"));
        }
    }

    /**
     * Returns false only when the context is null. Otherwise it returns true once the bind is
     * requested, whether or not a service answers.
     */
    public boolean cancelDatabaseDownload(Context context) {
        if (context == null) return false;

        Intent intent = new Intent(context, DbDownloadService.class);
        intent.putExtra("cancelDownloadTask", true);
        // Flag 0 leaves out BIND_AUTO_CREATE, so the bind reaches the service only if it is
        // already running. The cancelDownloadTask extra travels on the binding intent.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The connection exists only to deliver the intent, so it is unbound as soon as it
                // connects or gets a null binding.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
            }

            @Override
            public void onNullBinding(ComponentName componentName) {
                context.unbindService(this);
            }
        }, 0);
        return true;
    }

    /**
     * Unlike downloadDatabase, a null context or database id is only logged, and the callback is
     * never called.
     */
    public void checkDatabase(Context context, String databaseId, DbCheckCallback databaseCallback) {
        if (databaseCallback == null) {
            ExceptionLogger.logMessage("Completion is null, ignore");
            return;
        }
        if (context == null) {
            ExceptionLogger.logMessage("Failed: Context cannot be null");
            return;
        }
        if (databaseId == null) {
            ExceptionLogger.logMessage("Failed: Database cannot be null");
            return;
        }
        initCore(context, null, (isInit, processResult) -> ReaderController.checkDatabaseOnly(databaseCallback, context, databaseId, isInit, processResult));
    }

    /**
     * Only clears the PKD certificates on the core wrapper; nothing else is released.
     */
    public void disposeCore() {
        if (CoreWrapper.getInstance() != null) {
            CoreWrapper.getInstance().clearPKDCertificates();
        }
    }

    public RfidSettings getRfidSettings() {
        return rfidSettings;
    }

    /**
     * Resets the native core, deletes the database files under filesDir, and replaces the license,
     * recognition, result and crop state. Scan, RFID and session settings stay as they are;
     * resetComponents resets those.
     */
    public void resetAll() {
        processor.resetCore();
        if (filesDir != null) {
            deleteDatabaseFiles(filesDir);
        }

        documentState = new LicenseStatus();
        recognitionState = new LicenseDetails();
        resultList = new ArrayList<>();
        // The old crop result is cleared before being replaced, so any code still holding it sees
        // it empty.
        if (cropResult != null)
            cropResult.clear();
        cropResult = new CropResult();

        NativeUtils.clearNativeCache();
    }

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    public void startScanner(Context context, ScanRequest scanRequest, ScanCallback callback) {
        this.startCameraScan(context, scanRequest, callback);
    }

    public void startScannerWithConfig(Context context, ScanConfig scanConfig, ScanCallback callback) {
        this.startCameraScan(context, scanConfig, callback);
    }

    /**
     * All three terms must hold. For example, with native code available and auto capture ready
     * but the core not ready, this is true only if native fallback is allowed.
     */
    public boolean isFullyInitialized() {
        return NativeUtils.isNativeAvailable() &&
                this.getScanSettings().isAutoCaptureReady() &&
                (this.isCoreReady() || NativeUtils.isNativeFallbackAllowed());
    }

    /**
     * Needs a valid license and RFID support, plus either NFC support or auto-capture readiness.
     * getInstance() here returns this same object.
     */
    public boolean isCoreReady() {
        return this.documentState.isLicenseValid() &&
                this.recognitionState.isRfidSupported() &&
                (ReaderState.nfcSupported || ReaderController.getInstance().getScanSettings().isAutoCaptureReady());
    }

    public LicenseDetails getRecognitionState() {
        return this.recognitionState;
    }

    /**
     * A null context is reported as code 400 and a null database id as code 7. A null callback is
     * only logged.
     */
    public void downloadDatabase(Context context, String databaseId, DownloadCallback downloadCallback) {
        if (downloadCallback == null) {
            ExceptionLogger.logMessage("Completion is null, ignore");
            return;
        }
        if (context == null) {
            ExceptionLogger.logMessage("Failed: Context cannot be null");
            downloadCallback.onResult(false, new ProcessResult(400, "Context cannot be null"));
            return;
        }
        if (databaseId == null) {
            ExceptionLogger.logMessage("Failed: Database cannot be null");
            downloadCallback.onResult(false, new ProcessResult(7, "Database cannot be null"));
            return;
        }
        initCore(context, null, (isInit, processResult) -> this.prepareDatabase(downloadCallback, context, databaseId, isInit, processResult));
    }

    public void readNfcTag(IsoDep tag, NfcCallback callback, NfcDataCallback dataCallback) {
        // Wraps the platform IsoDep in IsoDepTag so the tag goes down the same path as any other
        // IUniversalNfcTag.
        this.readTag(new IsoDepTag(tag), callback, dataCallback);
    }

    /**
     * Invalid input returns without calling either callback.
     */
    public void readTag(IUniversalNfcTag tag, NfcCallback callback, NfcDataCallback dataCallback) {
        // Invalid input returns without calling either callback.
        if (!InputValidator.validateNfcInput(callback, tag))
            return;
        this.startNfcReading(tag, callback, dataCallback);
    }

    /**
     * Checks the input together with the context. The bitmap and PDF branches pass the context on,
     * unlike recognize.
     */
    public void processRecognitionInput(Context context, RecognitionInput recognitionInput, ResultCallback callback) {
        if (!InputValidator.validateRecognitionInput(callback, recognitionInput, context)) return;

        // The session id, cached config and static primary/secondary values are all set before
        // dispatch. Later calls overwrite these shared statics.
        getSessionInfo().setSessionId(recognitionInput.getSessionId());

        ReaderSettings.setCachedConfig(recognitionInput.getConfig());
        ScanContext.primary = recognitionInput.getPrimary();
        ScanContext.secondary = recognitionInput.getSecondary();

        // Only the first non-null input is used, checked in this order: bitmap, PDF, bitmap list,
        // image input data. An input carrying both a bitmap and a PDF uses the bitmap.
        if (recognitionInput.getBitmap() != null) {
            this.recognizeBitmapWithContext(context, recognitionInput, callback);
        } else if (recognitionInput.getPdf() != null) {
            this.recognizeWithContext(context, recognitionInput, callback);
        } else if (recognitionInput.getBitmaps() != null) {
            this.recognizeImages(recognitionInput, callback);
        } else if (recognitionInput.getImageInputData() != null) {
            this.recognizeImageData(recognitionInput, callback);
        } else {
            // The session is cleared before the error is reported, so the callback sees no
            // leftover session state.
            this.clearSession();
            callback.onCompleted(4, null, new ProcessResult(400, "The input data is incorrect"));
        }
    }

    /**
     * Sets the application paths and then loads the database from filesDir. A null context, a load
     * failure or any exception all give false.
     */
    public boolean initialize(Context context) {
        if (context == null) {
            return false;
        }
        this.initApplicationPath(context);
        try {
            return this.loadDatabase(this.filesDir);
        } catch (Exception e) {
            ExceptionLogger.logError(e);
            return false;
        }
    }

    /**
     * Replaces the scan, session, scan-settings and RFID objects. Objects handed out earlier by
     * the getters are no longer the live ones.
     */
    public void resetComponents() {
        this.scanState = new ScanState();
        this.sessionInfo = new SessionInfo();
        this.scanSettings = new ScanSettings();
        this.rfidSettings = new RfidSettings();
        this.clearSession();
    }

    @Override
    public void startNewSession() {
        // Needs both the core wrapper and a valid license; otherwise the call is logged and
        // nothing changes.
        if (!this.isInitialized()) {
            ExceptionLogger.logMessage("Start new session failed: DocumentReader not init");
            return;
        }
        synchronized (sessionLock) {
            sessionId = UUID.randomUUID();
            // An existing crop result is cleared and reused rather than replaced, so code holding
            // it sees the new session's empty state.
            if (cropResult != null) cropResult.clear();
            else cropResult = new CropResult();
            if (ReaderSettings.isSessionLoggingEnabled()) {
                // The session id is copied into the crop result only while session logging is on.
                cropResult.sessionId = sessionId.toString();
            }
            ExceptionLogger.logMessage("Start new session, results cleared");
        }
        // These run outside the lock, after the new id and the cleared results are in place.
        processor.fetchSessionLogFolder(this.getSessionInfo());
        this.startFileLogging(false);
    }

    public ScanState getScanState() {
        return scanState;
    }

    /**
     * Recognizes the images carried by the input: a Bitmap, a PDF file, a list of bitmaps
     * or an image input data object.
     *
     * @param recognitionInput The object of RecognitionInput class that holds the images and recognition settings.
     * @param callback         Interface, returns the status of a recognition in case of success and failure.
     */
    @Override
    public void recognize(RecognitionInput recognitionInput, ResultCallback callback) {
        ExceptionLogger.logMessage("Called recognize method");
        // Checks the input without a context. The PDF branch goes through recognizeBytes instead
        // of the context-taking path used by processRecognitionInput.
        if (!InputValidator.validateRecognitionInput(callback, recognitionInput)) return;

        getSessionInfo().setSessionId(recognitionInput.getSessionId());

        ReaderSettings.setCachedConfig(recognitionInput.getConfig());
        ScanContext.primary = recognitionInput.getPrimary();
        ScanContext.secondary = recognitionInput.getSecondary();

        if (recognitionInput.getBitmap() != null) {
            ExceptionLogger.logMessage("recognize | Called recognize bitmap method");
            this.recognizeBitmap(recognitionInput, callback);
        } else if (recognitionInput.getPdf() != null) {
            ExceptionLogger.logMessage("recognize | Called recognize pdf method");
            this.recognizeBytes(recognitionInput, callback);
        } else if (recognitionInput.getBitmaps() != null) {
            ExceptionLogger.logMessage("recognize | Called recognize bitmaps method");
            this.recognizeImages(recognitionInput, callback);
        } else if (recognitionInput.getImageInputData() != null) {
            ExceptionLogger.logMessage("recognize | Called recognize image input data method");
            this.recognizeImageData(recognitionInput, callback);
        } else {
            this.clearSession();
            ExceptionLogger.logMessage("recognize | Called error: recognize parameters are empty");
            callback.onCompleted(4, null, new ProcessResult(400, "The input data is incorrect"));
        }
    }

    /**
     * Also reached from ProcessedDataCallback when a download is needed. Context and database id
     * are checked before the callback, so a null callback gets no report for those cases.
     */
    public void showScanner(Context context, String databaseId, DownloadCallback downloadCallback) {
        if (context == null) {
            ExceptionLogger.logMessage("Show scanner failed: Context cannot be null");
            if (downloadCallback != null) {
                downloadCallback.onResult(false, new ProcessResult(400, "Context cannot be null"));
            }
            return;
        }
        if (databaseId == null) {
            ExceptionLogger.logMessage("Show scanner failed: Database cannot be null");
            if (downloadCallback != null) {
                downloadCallback.onResult(false, new ProcessResult(400, "Database cannot be null"));
            }
            return;
        }
        if (downloadCallback == null) {
            ExceptionLogger.logMessage("Completion is null, ignore");
            return;
        }
        initCore(context, null, (isInit, processResult) -> ReaderController.downloadOnMainThread(downloadCallback, context, databaseId, isInit, processResult));
    }

    @Override
    public boolean isInitialized() {
        // True only when the core wrapper exists and the license state is valid; startNewSession
        // and startNewPage depend on it.
        return CoreWrapper.getInstance() != null && this.documentState.isLicenseValid();
    }

    /**
     * @param enableLogs Boolean. Provide logs from native while camera session is on.<br>
     *                   - null: all logs will be hidden<br>
     *                   - true: all logs will be printed<br>
     *                   - false: all logs will be hidden<br>
     */
    public void setDebugMode(Boolean enableLogs) {
        // A null value is treated as false for both native logging and the process-wide
        // ExceptionLogger flag.
        if (enableLogs == null) {
            if (CoreWrapper.getInstance() != null) {
                CoreWrapper.getInstance().setEnableLogs(false);
            }
            ExceptionLogger.loggingEnabled = false;
        } else {
            if (CoreWrapper.getInstance() != null) {
                CoreWrapper.getInstance().setEnableLogs(enableLogs);
            }
            ExceptionLogger.loggingEnabled = enableLogs;
        }
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    /** The process params: the same object as getSessionInfo(). */
    public SessionInfo getProcessParams() {
        return sessionInfo;
    }

    /**
     * Stored in an inherited field that the scanner screens read; nothing is invoked here.
     */
    public void setCancelButtonListener(View.OnClickListener listener) {
        this.cancelButtonListener = listener;
    }

    /**
     * Launches the camera scanner (CaptureActivity3) through CameraPermissionsActivity.
     *
     * @param context      The context in which the activity is launched.
     * @param scanInput    The object of ScanInput class contains information on how the process of scanning the document should be performed.
     * @param callback     Interface, returns the status of capturing in case of success and failure.
     */
    @Override
    public void startCameraScan(Context context, ScanInput scanInput, ResultCallback callback) {
        // Any failed check clears the session before returning; the validator is given the
        // callback.
        if (!InputValidator.validateCameraInput(callback, scanInput, context)) { clearSession(); return; }

        // A null session id is stored as an empty string.
        getSessionInfo().setSessionId(scanInput.getSessionId() == null ? "" : scanInput.getSessionId());

        ReaderSettings.setCachedConfig(scanInput.getConfig());
        // Gets the cameraLaunched flag, which is set only after a launch succeeds.
        if (!InputValidator.validateCameraConfig(context, callback, cameraLaunched, ReaderSettings.getCachedConfig())) {
            clearSession();
            return;
        }
        try {
            setCompletionListener(callback);
            // A new session starts only when none is active. If the resolved camera mode is 2,
            // only file logging starts and the current session is kept.
            if (!getInstance().getScanSettings().isSessionActive()) {
                int nativeScanningMode = NativeUtils.resolveNativeMode(ReaderSettings.getCachedConfig());
                int cameraMode = ReaderSettings.resolveCameraMode(nativeScanningMode);
                if (cameraMode == 2) {
                    startFileLogging(true);
                } else {
                    startNewSession();
                }
            }
            // The primary and secondary scan values are set after the session step and before the
            // activity reads them.
            ScanContext.primary = scanInput.getPrimary();
            ScanContext.secondary = scanInput.getSecondary();
            Intent intent = new Intent(context, CameraPermissionsActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("cameraID", scanInput.getCameraId());
            // The capture activity class is passed as an extra; CameraPermissionsActivity is the
            // one started here.
            intent.putExtra("camActivityType", CaptureActivity3.class);
            context.startActivity(intent);
            // Set only after startActivity returns, so a failed launch leaves the flag unchanged.
            cameraLaunched = true;
        } catch (Exception e) {
            // On failure the session is cleared, the callback gets code 4 with the exception, and
            // reset runs.
            ExceptionLogger.logException(e);
            clearSession();
            callback.onCompleted(4, null, new ProcessResult(e));
            reset();
        }
    }

    /**
     * A null callback is only logged. Null params, or a processor that is already busy, are
     * reported as failures before anything is sent to the processor.
     */
    public void processTccParams(TccParams tccParams, TccCallback callback) {
        if (callback == null) {
            ExceptionLogger.logMessage("===ITccParamsCompletion is null===");
            return;
        }
        if (tccParams == null) {
            callback.onResult(false, new ProcessResult("Input params cannot be null"));
            return;
        }

        if (processor.isBusy()) {
            callback.onResult(false, new ProcessResult("Already in process"));
            return;
        }

        processor.processTccParams(tccParams, callback);
    }

    /**
     *
     * @param coreListener - core callback.
     */
    public void setCoreListener(CoreListener coreListener){
        // The listener is held weakly, so the caller must keep its own strong reference or it may
        // be collected and stop getting events.
        this.coreListenerRef = new WeakReference<>(coreListener);
    }

    /**
     * Sends the current session info to the processor as process params, without clearing the
     * session id or the crop results.
     */
    public void startNewPage() {
        if (!this.isInitialized()) {
            ExceptionLogger.logMessage("Start new page failed: DocumentReader not init");
            return;
        }

        processor.setProcessParams(getSessionInfo());
    }

    /**
     * Readies the core before manual crop sends the cropped image: the cropped image is processed
     * as a new page of the current session.
     */
    void prepareProcessing() {
        startNewPage();
    }

    public void startRfidActivity(Context context, NfcCallback callback, NfcDataCallback dataCallback) {
        // Gets the rfidLaunched flag, which is set only after the activity starts.
        if (!InputValidator.validateRfidInput(context, callback, rfidLaunched)) return;
        try {
            this.setCompletionListener(callback);
            this.startFileLogging(false);
            // The data callback goes to both the transceiver and rfidConfig, and the NFC callback
            // to the transceiver, before the activity starts reading.
            nfcTransceiver.dataCallback = dataCallback;
            rfidConfig.callback = dataCallback;
            nfcTransceiver.nfcCallback = callback;
            Intent intent = new Intent(context, RfidActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With NEW_TASK, FLAG_ACTIVITY_CLEAR_TASK clears any existing task for the activity
            // before it launches.
            if (getScanSettings().needsOverlayFlag())
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
            rfidLaunched = true;
        } catch (Exception e) {
            // Unlike startCameraScan, a failure here does not clear the session; it reports code 4
            // and resets.
            ExceptionLogger.logException(e);
            callback.onCompleted(4, null, new ProcessResult(e));
            reset();
        }
    }

    /**
     * Both dismiss methods call finishActivities, so either one closes whatever screens that
     * method finishes.
     */
    public void dismissScanner(Context context) {
        this.finishActivities(context);
    }

    public void dismissRfid(Context context) {
        this.finishActivities(context);
    }
}
