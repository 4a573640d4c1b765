package com.ralnevio.documentreader.api;

import android.content.Context;

import t6.DownloadCallback;

import x6.ProcessResult;

/**
 * Bridges core initialisation to a DownloadCallback for one database id.
 */
class ProcessedDataCallback implements RecognitionProcessor.CompletionCallback {
    private final DownloadCallback callback;
    private final Context context;
    private final String databaseId;
    private final ReaderController controller;

    ProcessedDataCallback(ReaderController controller, Context context, String databaseId, DownloadCallback callback) {
        this.controller = controller;
        this.context = context;
        this.databaseId = databaseId;
        this.callback = callback;
    }

    @Override
    public void onComplete(boolean initialized, boolean needsDownload) {
        boolean success = false;
        ProcessResult error = null;
        if (initialized) {
            // With a database to download, the result arrives later through showScanner on the
            // same callback, so nothing is reported here.
            if (needsDownload) {
                controller.showScanner(context, databaseId, callback);
                return;
            }
            // Initialized with nothing to download counts as success, with a null error.
            success = true;
        } else {
            // Not initialized is reported as a 500 result.
            error = new ProcessResult(500, "Processed core data cannot be null");
        }
        callback.onResult(success, error);
    }
}
