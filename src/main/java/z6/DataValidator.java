package z6;

import android.content.Context;
import android.graphics.Bitmap;

import c7.CropRequest;
import c7.CropRequestHolder;

import com.ralnevio.documentreader.api.params.ImageInputData;

import config.DeviceConfig;

import t6.ResultCallback;

import v6.RecognitionInput;

import static z6.InputValidator.hasCallback;
import static z6.InputValidator.reject;

/**
 * Checks the images handed to the recognition paths: null or empty input is reported to the
 * callback as action 4 with ProcessResult 400 and the call goes no further; with no callback it
 * is only logged. The config (null for local recognition) is not checked here.
 */
public final class DataValidator {
    private static final String INCORRECT = "The input data is incorrect";

    private DataValidator() {
    }

    public static boolean validateBitmapRequest(ResultCallback callback, DeviceConfig config, Bitmap bitmap, CropRequestHolder holder) {
        return hasCallback(callback) && reject(callback, bitmap == null || holder == null, 400, INCORRECT);
    }

    /** images: the core image data of a capture. */
    public static boolean validateCoreImages(ResultCallback callback, Object[] images, CropRequest request) {
        return hasCallback(callback) && reject(callback, images == null || images.length == 0 || request == null, 400, INCORRECT);
    }

    public static boolean validateFrameBitmap(ResultCallback callback, Bitmap bitmap, CropRequest request) {
        return hasCallback(callback) && reject(callback, bitmap == null || request == null, 400, INCORRECT);
    }

    public static boolean validateFrameBytes(ResultCallback callback, byte[] bytes, CropRequest request) {
        return hasCallback(callback) && reject(callback, bytes == null || bytes.length == 0 || request == null, 400, INCORRECT);
    }

    /** open: a crop screen is already open, so another is refused (500). */
    public static boolean validateCropRequest(Context context, ResultCallback callback, boolean open) {
        return hasCallback(callback) && reject(callback, context == null, 400, "Context cannot be null")
                && reject(callback, open, 500, "Manual crop is already open");
    }

    public static boolean validateBitmaps(ResultCallback callback, DeviceConfig config, Bitmap[] bitmaps) {
        boolean bad = bitmaps == null || bitmaps.length == 0;
        for (int i = 0; !bad && i < bitmaps.length; i++)
            bad = bitmaps[i] == null;
        return hasCallback(callback) && reject(callback, bad, 400, INCORRECT);
    }

    public static boolean validateBytesInput(ResultCallback callback, RecognitionInput input, DeviceConfig config, byte[] bytes) {
        return validateBytes(callback, config, bytes, input);
    }

    public static boolean validateBytes(ResultCallback callback, DeviceConfig config, byte[] bytes, RecognitionInput input) {
        return hasCallback(callback) && reject(callback, input == null || bytes == null || bytes.length == 0, 400, INCORRECT);
    }

    public static boolean validateBitmap(ResultCallback callback, DeviceConfig config, Bitmap bitmap, RecognitionInput input) {
        return hasCallback(callback) && reject(callback, input == null || bitmap == null, 400, INCORRECT);
    }

    public static boolean validateImageData(ResultCallback callback, DeviceConfig config, ImageInputData[] images) {
        return hasCallback(callback) && reject(callback, images == null || images.length == 0, 400, INCORRECT);
    }
}
