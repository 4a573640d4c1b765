package z6;

import android.content.Context;

import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import config.DeviceConfig;

import p6.ExceptionLogger;

import t6.ResultCallback;

import u6.NfcCallback;

import v6.RecognitionInput;
import v6.ScanInput;

import x6.ProcessResult;

/**
 * Checks the arguments of the controller's public entry points. A rejected call is reported to
 * the callback as action 4 with a ProcessResult (400: bad input, 500: a screen already open);
 * without a callback it is only logged. NFC and RFID input is never reported to a callback.
 */
public final class InputValidator {
    private InputValidator() {
    }

    public static boolean validateNfcInput(NfcCallback callback, IUniversalNfcTag tag) {
        return check(callback != null && tag != null, "Read tag failed: completion and tag cannot be null");
    }

    public static boolean validateRfidInput(Context context, NfcCallback callback, boolean launched) {
        return check(context != null && callback != null, "Start RFID failed: context and completion cannot be null")
                && check(!launched, "Start RFID failed: the RFID screen is already open");
    }

    public static boolean validateRecognitionInput(ResultCallback callback, RecognitionInput input) {
        return hasCallback(callback) && reject(callback, input == null, 400, "The input data is incorrect");
    }

    public static boolean validateRecognitionInput(ResultCallback callback, RecognitionInput input, Context context) {
        return validateRecognitionInput(callback, input) && reject(callback, context == null, 400, "Context cannot be null");
    }

    public static boolean validateCameraInput(ResultCallback callback, ScanInput input, Context context) {
        return hasCallback(callback) && reject(callback, context == null, 400, "Context cannot be null")
                && reject(callback, input == null, 400, "Scan input cannot be null");
    }

    /**
     * After validateCameraInput (context and callback checked there): a server config must name its
     * server; a second launch is refused until the first ends.
     */
    public static boolean validateCameraConfig(Context context, ResultCallback callback, boolean launched, DeviceConfig config) {
        return reject(callback, launched, 500, "The scanner is already open")
                && reject(callback, config != null && (config.getServerUrl() == null || config.getServerUrl().isEmpty()), 400, "Server url cannot be empty");
    }

    static boolean hasCallback(ResultCallback callback) {
        return check(callback != null, "Completion is null, ignore");
    }

    /** Reports (4, null, ProcessResult(code, message)) and returns false when bad. */
    static boolean reject(ResultCallback callback, boolean bad, int code, String message) {
        if (bad) {
            ExceptionLogger.log(message);
            callback.onCompleted(4, null, new ProcessResult(code, message));
        }
        return !bad;
    }

    private static boolean check(boolean ok, String message) {
        if (!ok)
            ExceptionLogger.log(message);
        return ok;
    }
}
