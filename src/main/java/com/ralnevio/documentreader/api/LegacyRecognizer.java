package com.ralnevio.documentreader.api;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralnevio.documentreader.api.params.ImageInputData;

import t6.ResultCallback;

import v6.ContextRecognizeParams;
import v6.RecognizeParams;

/**
 * Deprecated entry points. Each one wraps its input in params bound to the session id read at call
 * time, then forwards the request.
 */
public abstract class LegacyRecognizer extends DocumentReaderBase {
    @Deprecated
    public void recognizeBitmapDeprecated(final Bitmap bitmap, final ResultCallback callback) {
        // The session id is read from ReaderController now, not when the request runs.
        final RecognizeParams processRequest = new RecognizeParams.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setBitmap(bitmap)
                .build();

        recognizeRequest(processRequest, callback);
    }

    @Deprecated
    public void recognizeBytesDeprecated(final byte[] bytes, final ResultCallback callback) {
        final RecognizeParams processRequest = new RecognizeParams.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setImageBytes(bytes)
                .build();

        recognizeRequest(processRequest, callback);
    }

    @Deprecated
    public void recognizeBitmapsDeprecated(final Bitmap[] bitmaps, final ResultCallback callback) {
        final RecognizeParams processRequest = new RecognizeParams.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setBitmaps(bitmaps)
                .build();

        recognizeRequest(processRequest, callback);
    }

    @Deprecated
    public void recognizeImageDataDeprecated(final ImageInputData[] imageDataList, final ResultCallback callback) {
        final RecognizeParams processRequest = new RecognizeParams.Builder(ReaderController.getInstance().getSessionInfo().sessionId)
                .setImageInputs(imageDataList)
                .build();

        recognizeRequest(processRequest, callback);
    }

    @Deprecated
    public void recognizeWithDocumentType(Context context, int documentType, ResultCallback callback) {
        // Unlike the overloads above, this takes the session id from getSessionInfo() and routes
        // through recognizeWithContext.
        recognizeWithContext(context,
                new ContextRecognizeParams.Builder(getSessionInfo().sessionId())
                        .setType(documentType)
                        .build(),
                callback);
    }
}
