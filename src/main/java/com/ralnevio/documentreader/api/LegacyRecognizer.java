/*
 * Keeps deprecated recognition calls that each wrap one kind of input (a bitmap, raw bytes, a
 * bitmap array or an ImageInputData array) in a RecognitionInput and pass it with the callback to
 * the inherited recognize. recognizeWithDocumentType adds the type twice, as the input type and as
 * a documentType entry in the JSON params.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import com.ralnevio.documentreader.api.params.ImageInputData;

import java.util.Collections;

import n7.CropResult;

import org.json.JSONObject;

import t6.ResultCallback;

import v6.RecognitionInput;

public abstract class LegacyRecognizer extends DocumentReaderBase {
    @Deprecated
    public void recognizeBitmapDeprecated(final Bitmap bitmap, final ResultCallback callback) {
        // The session id is read from ReaderController at call time, so each call uses whichever
        // session is current then.
        final RecognitionInput recognitionInput = new RecognitionInput.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setBitmap(bitmap)
                .build();

        recognize(recognitionInput, callback);
    }

    @Deprecated
    public void recognizeBytesDeprecated(final byte[] bytes, final ResultCallback callback) {
        final RecognitionInput recognitionInput = new RecognitionInput.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setImageBytes(bytes)
                .build();

        recognize(recognitionInput, callback);
    }

    @Deprecated
    public void recognizeBitmapsDeprecated(final Bitmap[] bitmaps, final ResultCallback callback) {
        final RecognitionInput recognitionInput = new RecognitionInput.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setBitmaps(bitmaps)
                .build();

        recognize(recognitionInput, callback);
    }

    @Deprecated
    public void recognizeImageDataDeprecated(final ImageInputData[] imageDataList, final ResultCallback callback) {
        final RecognitionInput recognitionInput = new RecognitionInput.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setImageInputs(imageDataList)
                .build();

        recognize(recognitionInput, callback);
    }

    @Deprecated
    public void recognizeWithDocumentType(Context context, int documentType, ResultCallback callback) {
        // Unlike the overloads above, this takes the session id from getSessionInfo() and routes
        // through recognizeWithContext.
        // It recognizes the last result's document image again, as the given document type.
        recognizeWithContext(context,
                new RecognitionInput.Builder(getSessionInfo().sessionId)
                        .setType(documentType)
                        .setImageBytes(lastDocumentImage())
                        .setParams(new JSONObject(Collections.singletonMap("documentType", documentType)))
                        .build(),
                callback);
    }

    /** The document image (field 207) of the last result, or null. */
    private byte[] lastDocumentImage() {
        CropResult last = cropResult;
        if (last == null || last.images == null)
            return null;
        // The first image with field type 207 and a non-null value wins; Base64.decode throws
        // IllegalArgumentException on malformed text, and that reaches the caller of
        // recognizeWithDocumentType.
        for (CropResult.ImageField image : last.images) {
            if (image.fieldType == 207 && image.value != null)
                return Base64.decode(image.value, Base64.DEFAULT);
        }
        // Null here, like a missing result or image list above, leaves the rebuilt input with null
        // image bytes.
        return null;
    }
}
