/*
 * Sends recognition, RFID, TCC and setup requests to the native core through CoreWrapper and turns
 * its JSON replies into callbacks. The recognize methods return early while isBusy reports work,
 * then queue a ResultSupplier on the background executor. The supplier encodes the request with
 * the current scan settings, calls the core and returns its JSON. processResults parses that JSON,
 * stores the results on ReaderController, clears the RequestEncoder cache and posts the callback
 * to the main executor. Each core call raises the shared processing flag for its duration, and
 * suppliers that fail before reaching the core post their own error and return REPORTED.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.util.Base64;

import c7.RequestEncoder;
import c7.ReprocessParamsBuilder;
import c7.CropRequestHolder;
import c7.FrameRequest;
import c7.ProcessRequest;
import c7.CropRequest;
import c7.InitRequest;
import c7.ReprocessSerializer;

import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;
import com.ralnevio.documentreader.api.params.ImageInputData;
import com.ralnevio.documentreader.api.internal.utils.BitmapUtils;
import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import j7.SessionInfo;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import k7.ReprocessState;
import k7.TccParams;

import n7.CropResult;

import org.json.JSONException;
import org.json.JSONObject;

import p6.ExceptionLogger;

import t6.ResultCallback;

import u6.TccCallback;

import x6.ProcessResult;

import d7.ResultParser;

class RecognitionProcessor extends ProcessorBase {
    /** Returned by a supplier that has already reported its failure; no result follows. */
    private static final String REPORTED = new String("reported");

    /**
     * Runs on the background thread and returns the core's raw JSON, null when the core call
     * threw, or REPORTED.
     */
    private interface ResultSupplier {
        String getResult();
    }

    interface CompletionCallback {
        void onComplete(boolean initialized, boolean needsDownload);
    }

    /**
     * Success is reported only for action 0; any other action reports false together with the
     * parsed error, which may be null.
     */
    private static void notifyCompletion(int action, TccCallback callback, ProcessResult error) {
        ExceptionLogger.log("Notify document reader completion with action: " + action);
        callback.onResult(action == 0, error);
    }

    /**
     * Follows the same timing and parse steps as processResults, but with no sentinel check and
     * nothing stored on the controller.
     */
    private void processTccResult(final ResultSupplier supplier, final TccCallback callback) {
        long tsStart = System.currentTimeMillis();
        String jsonResults = supplier.getResult();

        ExceptionLogger.log("TCC Result: " + jsonResults);
        ExceptionLogger.log("TCC Processing finished in: " + (System.currentTimeMillis() - tsStart) + " ms");

        Map<String, Object> data = ResultParser.parseTccResults(jsonResults);
        // The parsed map must hold an Integer action, because it is unboxed directly.
        final int action = (Integer) data.get("action");
        final ProcessResult error = data.containsKey("error") ? (ProcessResult) data.get("error") : null;

        mainExecutor().execute(() -> notifyCompletion(action, callback, error));

        ExceptionLogger.log("TCC Processing completed");
    }

    private static void deliverRfidResult(ResultCallback callback, int action, CropResult results, ProcessResult error) {
        // When options are set, their scanMode overwrites the result code, so a code of 1 with
        // scanMode 3 becomes 3. The options are then cleared even if results is null, so they
        // apply to one read only.
        final ReaderState.ScanOptions options = ReaderState.options;
        if (options != null) {
            final int scanMode = options.scanMode;
            if (results != null) {
                ExceptionLogger.log("Replaced rfidResult code from " + results.code + " to " + scanMode);
                results.code = scanMode;
            }

            ReaderState.options = null;
        }
        callback.onCompleted(action, results, error);
    }

    private void readRfidTag(IUniversalNfcTag nfc, final ResultCallback callback) {
        // Runs on the background thread started by readRfid, before the reprocessing task is
        // queued.
        nfc.connect();

        // Raises the timeout to at least 15000 without lowering a larger one: 5000 becomes 15000,
        // while 20000 stays.
        if (nfc.getTransceiveTimeout() < 15000) {
            nfc.setTransceiveTimeout(15000);
        }

        // The lambda adapts the ResultCallback to deliverRfidResult, and processReprocessed runs
        // as a further background task through the usual parse-and-store path.
        runAsync(
                (action, results, error) -> deliverRfidResult(callback, action, results, error),
                this::processReprocessed);
    }

    /**
     * Runs synchronously on the caller's thread. A null or empty core response means not
     * initialized, and needsDownload then stays false. A non-JSON response throws JSONException to the
     * caller.
     */
    void initialize(InitRequest request, final CompletionCallback completion) throws JSONException {
        JSONObject params = new JSONObject();

        JsonUtils.put(params, "initParam", request.toJson());

        final String result = callCore(12109, null, params.toString());

        boolean initialized = result != null && !result.isEmpty();
        boolean needsDownload = false;

        if (initialized) {
            // optBoolean yields false when the reply lacks downloadDbJson.
            needsDownload = new JSONObject(result).optBoolean("downloadDbJson");
        }

        completion.onComplete(initialized, needsDownload);
    }

    void readRfid(final IUniversalNfcTag nfcTag, final ResultCallback callback) {
        ExceptionLogger.log("Processing read rfid started");
        // Has no busy check, unlike the recognize methods.
        backgroundExecutor().execute(() -> readRfidTag(nfcTag, callback));
    }

    public void processTccParams(TccParams tccParams, TccCallback callback) {
        final JSONObject params = new JSONObject();

        JsonUtils.put(params, "tccParams", tccParams.toJson());

        // Also has no busy check; the params are wrapped under tccParams and sent as command 12522
        // through processJson, and the reply goes to processTccResult.
        runTccAsync(callback,
                () -> processJson(params));
    }

    void setProcessParams(final SessionInfo params) {
        final JSONObject processParam = new JSONObject();
        JsonUtils.put(processParam, "processParam", params.toJson());
        // Runs synchronously on the caller's thread and discards the core's reply.
        callCore(12106, null, processParam.toString());
    }

    void fetchSessionLogFolder(SessionInfo params) {
        // Skipped while busy. Otherwise it sends a synchronous command 12105 and writes the
        // reply's sessionLogFolder back into params, as an empty string when the key is missing;
        // an unparseable reply is logged and leaves the field unchanged.
        if (isBusy()) {
            ExceptionLogger.log("Already in process");
            return;
        }

        final JSONObject processParam = new JSONObject();
        JsonUtils.put(processParam, "processParam", params.toJson());

        String output = callCore(12105, null, processParam.toString());

        if (output != null && !output.isEmpty()) {
            try {
                params.sessionLogFolder = new JSONObject(output).optString("sessionLogFolder");
            } catch (Exception e) {
                ExceptionLogger.logException(e);
            }
        }
    }

    void recognizeBinary(final byte[] rawData, ProcessRequest request, ResultCallback callback) {
        // While busy, the call returns without ever invoking the callback; the other void
        // recognize methods do the same.
        if (isBusy()) {
            ExceptionLogger.log("Already in process");
            return;
        }

        ExceptionLogger.log("Recognize binary data");

        // Raw bytes are Base64-encoded and sent inside the encoded params, not as an image buffer.
        runAsync(callback,
                () -> processBinaryBase64(rawData, request));
    }

    void recognizeImageInputs(final ImageInputData[] imageDataList,
                              final CropRequestHolder cropRequest,
                              final ResultCallback callback) {
        if (isBusy()) {
            ExceptionLogger.log("Already in process");
            return;
        }

        ExceptionLogger.log("Recognize ImageInputData: " + imageDataList.length);

        runAsync(callback,
                () -> processInputImages(imageDataList, callback, cropRequest));
    }

    void recognizeBitmaps(final Bitmap[] images,
                          final CropRequestHolder cropRequest,
                          final ResultCallback callback) {
        // Each bitmap is wrapped with the constant 6 and its array position, then goes through the
        // busy check in recognizeImageInputs.
        final ImageInputData[] imageDataList = new ImageInputData[images.length];
        for (int i = 0; i < images.length; i++) {
            imageDataList[i] = new ImageInputData(images[i], 6, i);
        }

        recognizeImageInputs(imageDataList, cropRequest, callback);
    }

    /**
     * The boolean only says whether work was queued: false while busy, true otherwise, whatever
     * the recognition outcome.
     */
    boolean recognizeBitmap(final int command,
                            final Bitmap image,
                            final CropRequestHolder cropRequest,
                            final ResultCallback callback) {
        ExceptionLogger.log("recognizeBitmap | Called recognize bitmap method");

        if (isBusy()) {
            ExceptionLogger.log("recognizeBitmap | Already in process");
            return false;
        }

        ExceptionLogger.log("recognizeBitmap | Recognize bitmap: command=" + command);
        runAsync(callback,
                () -> processBitmap(image, callback, cropRequest, command));

        return true;
    }

    void recognizeFrame(final byte[] frameData,
                        final CropRequest cropRequest,
                        final ResultCallback callback) {
        if (isBusy()) {
            ExceptionLogger.log("Already in process");
            return;
        }

        // The FrameRequest is built on the caller's thread from the current session info, before
        // the work is queued.
        final FrameRequest frameRequest = new FrameRequest(cropRequest, ReaderController.getInstance().getSessionInfo());

        ExceptionLogger.log("Recognize frame");
        runAsync(callback, () -> processFrame(frameData, frameRequest));
    }

    /**
     * Unlike image inputs, the caller's command reaches the core unchanged.
     */
    void recognizeCoreImages(final int command,
                             final CoreImageData[] images,
                             final ProcessRequest request,
                             final ResultCallback callback) {
        if (isBusy()) {
            ExceptionLogger.log("Already in process");
            return;
        }

        ExceptionLogger.log("Recognize core image data: command" + command + " core image size:" + images.length);

        runAsync(callback,
                () -> processCoreImages(images, request, command));
    }

    //region Async
    private void runAsync(final ResultCallback callback, final ResultSupplier supplier) {
        ExceptionLogger.log("Processing started");
        // The supplier and the parsing run in one background task; only the callback goes back
        // through the main executor.
        backgroundExecutor().execute(() -> processResults(supplier, callback));
    }

    private void runTccAsync(final TccCallback callback, final ResultSupplier supplier) {
        ExceptionLogger.log("Processing TCC params started");
        backgroundExecutor().execute(() -> processTccResult(supplier, callback));
    }

    private static void notifyResult(int action, ResultCallback callback, CropResult results, ProcessResult error) {
        ExceptionLogger.log("Notify document reader completion with action: " + action);
        callback.onCompleted(action, results, error);
    }

    private void processResults(final ResultSupplier supplier, final ResultCallback callback) {
        long tsStart = System.currentTimeMillis();
        final String jsonResults = supplier.getResult();
        // Stops here when the supplier already delivered an error, so the callback is not called a
        // second time.
        if (jsonResults == REPORTED) return;

        ExceptionLogger.log("Processing finished in: " + (System.currentTimeMillis() - tsStart) + " ms");
        ExceptionLogger.log("Start parsing results started");

        long tsStartParsing = System.currentTimeMillis();
        final Map<String, Object> data = ResultParser.parseResults(jsonResults);

        ExceptionLogger.log("Finish parsing results in: " + (System.currentTimeMillis() - tsStartParsing) + " ms");

        // Besides the required Integer action, error and docReaderResults are optional and default
        // to null.
        final int action = (Integer) data.get("action");
        final ProcessResult error = data.containsKey("error") ? (ProcessResult) data.get("error") : null;
        final CropResult results = data.containsKey("docReaderResults") ? (CropResult) data.get("docReaderResults") : null;

        // Stored even when null, replacing the previous result that CropFragment and
        // processReprocessed later read from the controller.
        ReaderController.getInstance().cropResult = results;
        // Resets the encoder's static cache after every parsed result, as the failure paths also
        // do.
        clearCoreCache();

        mainExecutor().execute(() -> notifyResult(action, callback, results, error));

        ExceptionLogger.log("Processing completed");
    }
    //endregion

    //region Core
    private void clearCoreCache() {
        // These are static fields, so the reset affects every RequestEncoder user in the process.
        RequestEncoder.cachedRequest = null;
        RequestEncoder.cachedResponse = null;
    }

    private String processJson(final JSONObject json) {
        return callCore(12522, null, json.toString());
    }

    void resetCore() {
        // Sends command 12107 with neither image nor params, and ignores the reply.
        callCore(12107, null, null);
    }

    private String processCommand(int command, String params) {
        return callCore(command, null, params);
    }

    private String processBinaryBase64(final byte[] data, ProcessRequest processRequest) {
        // NO_WRAP keeps the Base64 text free of line breaks before it is embedded in the params.
        return processBinaryData(Base64.encodeToString(data, Base64.NO_WRAP), processRequest);
    }

    private String processBinaryData(final String processData, ProcessRequest processRequest) {
        ExceptionLogger.log("Process binary: Passing to CORE");

        long ts = System.currentTimeMillis();
        // The data is embedded in the encoded params and no image buffer is passed, unlike
        // processFrameData.
        String params = RequestEncoder.encode(processRequest,
                ReaderController.getInstance().getScanSettings(),
                processData);
        ExceptionLogger.log("Binary | InputParams: " + params);
        String result = callCore(12104, null, params);

        ExceptionLogger.log(
                String.format(
                        "Process: Received from CORE in %1$d ms",
                        (System.currentTimeMillis() - ts))
        );
        return result;
    }

    private String processFrameData(final byte[] imageData, ProcessRequest processRequest, int command) {
        ExceptionLogger.log("Process frame: Passing to CORE, command: " + command);

        long ts = System.currentTimeMillis();
        // Params are encoded without data, and the raw bytes travel as the separate image argument
        // of the command.
        String params = RequestEncoder.encode(processRequest,
                ReaderController.getInstance().getScanSettings(),
                null);
        ExceptionLogger.log("Frame | InputParams: " + params);
        String result = callCore(command, imageData, params);

        ExceptionLogger.log(
                String.format(
                        "Process: Received from CORE in %1$d ms",
                        (System.currentTimeMillis() - ts))
        );
        return result;
    }

    private String processFrame(final byte[] frameData, FrameRequest requestBody) {
        // Frames always use command 12101.
        final int command = 12101;
        return processFrameData(frameData, requestBody, command);
    }

    private static void deliverOutOfMemoryResult(ResultCallback callback, OutOfMemoryError error) {
        // Action 4 with null results is the failure report used by every error path in this class.
        callback.onCompleted(4, null, new ProcessResult(error));
    }

    private static void deliverImageException(ResultCallback callback, Exception e) {
        callback.onCompleted(4, null, new ProcessResult(e));
    }

    /**
     * Null entries, entries without bytes, and entries whose width or height is not positive are
     * dropped silently; if all are dropped, an empty array still goes to the core.
     */
    private String processInputImages(final ImageInputData[] imageDataList, final ResultCallback callback, ProcessRequest request) {
        List<CoreImageData> coreImageList = new ArrayList<>();

        for (ImageInputData it : imageDataList) {
            if (it == null) {
                continue;
            }

            CoreImageData coreImageData = new CoreImageData();

            // A bitmap takes precedence over imgBytes when an entry has both.
            if (it.getBitmap() != null) {
                try {
                    coreImageData.imgBytes = BitmapUtils.toBytes(it.getBitmap());
                } catch (OutOfMemoryError error) {
                    ExceptionLogger.log(error.getMessage());

                    clearCoreCache();
                    mainExecutor().execute(() -> deliverOutOfMemoryResult(callback, error));
                    return REPORTED;
                } catch (Exception e) {
                    ExceptionLogger.logException(e);

                    clearCoreCache();
                    mainExecutor().execute(() -> deliverImageException(callback, e));
                    return REPORTED;
                }

                coreImageData.width = it.getBitmap().getWidth();
                coreImageData.height = it.getBitmap().getHeight();
            } else if (it.getImgBytes() != null) {
                coreImageData.imgBytes = it.getImgBytes();
                coreImageData.width = it.getWidth();
                coreImageData.height = it.getHeight();
            }
            coreImageData.type = it.getType();
            coreImageData.light = it.getLight();
            coreImageData.pageIndex = it.getPageIndex();

            // Entries without bytes still got a type, light and page index above, but are
            // discarded here.
            if (coreImageData.imgBytes != null) {
                if (coreImageData.width > 0 && coreImageData.height > 0) {
                    coreImageList.add(coreImageData);
                }
            }
        }

        final CoreImageData[] coreImages = coreImageList.toArray(new CoreImageData[coreImageList.size()]);

        // Image inputs always go through command 12104, whatever command the caller had.
        return processCoreImageData(
                coreImages,
                request,
                12104
        );
    }

    private String processCoreImages(final CoreImageData[] imageDataList, ProcessRequest request, int command) {
        return processCoreImageData(imageDataList, request, command);
    }

    private static void deliverBitmapError(ResultCallback callback, ProcessResult error) {
        callback.onCompleted(4, null, error);
    }

    private static void deliverExceptionResult(ResultCallback callback, Exception e) {
        callback.onCompleted(4, null, new ProcessResult(e));
    }

    private String processBitmap(final Bitmap image, final ResultCallback callback, ProcessRequest request, int command) {
        byte[] corePhotoImage = null;

        try {
            corePhotoImage = BitmapUtils.toBytes(image);
        } catch (OutOfMemoryError error) {
            ExceptionLogger.log(error.getMessage());

            // Unlike processInputImages, a memory failure here is reported as ProcessResult code
            // 1000, with the error as its cause.
            ProcessResult resultError = new ProcessResult(1000);
            resultError.initCause(error);

            clearCoreCache();
            mainExecutor().execute(() -> deliverBitmapError(callback, resultError));
            return REPORTED;
        } catch (Exception e) {
            ExceptionLogger.logException(e);

            clearCoreCache();
            mainExecutor().execute(() -> deliverExceptionResult(callback, e));
            return REPORTED;
        }

        // The converted bytes go out as a frame under the caller's command.
        return processFrameData(corePhotoImage, request, command);
    }

    private String processCoreImageData(final CoreImageData[] imageDataList, ProcessRequest request, int command) {
        ExceptionLogger.log("Process core image data: Passing to CORE, command: " + command);
        // This path calls CoreWrapper.processImages directly, so it sets the flag itself rather
        // than through callCore.
        processing = true;

        long ts = System.currentTimeMillis();
        String params = RequestEncoder.encode(request,
                ReaderController.getInstance().getScanSettings(),
                null);
        ExceptionLogger.log("Core image data | InputParams: " + params);

        String result = null;

        // The core expects image buffers padded to a multiple of 4 bytes
        for (int i = 0; i < imageDataList.length; i++) {
            if (imageDataList[i].imgBytes != null && imageDataList[i].imgBytes.length % 4 != 0) {
                ExceptionLogger.log("ImageData length is not a multiple of 4");

                // Pads up to the next multiple of 4 with zero bytes: a 10-byte buffer becomes 10 +
                // 4 - 2 = 12 bytes, the last two of them zero.
                ByteBuffer data = ByteBuffer.wrap(new byte[imageDataList[i].imgBytes.length + 4 - imageDataList[i].imgBytes.length % 4]);

                data.put(imageDataList[i].imgBytes);

                // Replaces the array in the caller's CoreImageData, so the padding stays on those
                // objects.
                imageDataList[i].imgBytes = data.array();
            }
        }

        try {
            // Exceptions are logged and the result stays null, which then goes to the parser like
            // any reply.
            result = CoreWrapper.getInstance().processImages(command, imageDataList, params);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

        ExceptionLogger.log(
                String.format(
                        "Process: Received from CORE in %1$d ms",
                        (System.currentTimeMillis() - ts))
        );

        processing = false;
        return result;
    }

    private String processReprocessed() {
        // Reprocessing parameters are set on the core before readRFID runs.
        prepareReprocessing();

        processing = true;

        // Built from the session, the scan state and the result stored by the last processResults.
        String reprocParams = ReprocessParamsBuilder.build(
                ReaderController.getInstance().getSessionInfo(),
                ReaderController.getInstance().getScanState(),
                ReaderController.getInstance().cropResult);

        long ts = System.currentTimeMillis();
        String result = null;
        try {
            result = CoreWrapper.getInstance().readRFID(reprocParams);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

        ExceptionLogger.log(
                String.format(
                        "Process core image data: Received from CORE in %1$d ms",
                        (System.currentTimeMillis() - ts))
        );

        processing = false;
        return result;
    }

    private void prepareReprocessing() {
        final ReprocessState reprocessState = ReaderController.getInstance().getScanState().getReprocessState();
        if (reprocessState == null) {
            // Without reprocess state, command 12523 is still sent, with null params.
            processCommand(12523, null);
            return;
        }

        final String reprocParams = ReprocessSerializer.serialize(reprocessState);

        ExceptionLogger.log("Reprocessing params: " + reprocParams);

        // The reply is only logged, never checked.
        final String prepareResult = processCommand(12523, reprocParams);

        ExceptionLogger.log("Result of set up reprocessing params: " + prepareResult);
    }

    private String callCore(int command, byte[] image, String params) {
        ExceptionLogger.log("Process data: Passing to CORE, command: " + command);
        // The flag stays raised only for the duration of this synchronous call.
        processing = true;

        long ts = System.currentTimeMillis();
        String result = null;
        ExceptionLogger.log("Process data | InputParams: " + params);
        try {
            // image may be null; any Exception is logged and becomes a null result for the caller.
            result = CoreWrapper.getInstance().processBytes(command, image, params);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

        ExceptionLogger.log(
                String.format(
                        "Process data: Received from CORE in %1$d ms",
                        (System.currentTimeMillis() - ts)
                )
        );

        processing = false;
        return result;
    }
    //endregion
}
