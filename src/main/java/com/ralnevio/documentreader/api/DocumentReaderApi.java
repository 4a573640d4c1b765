/*
 * Declares the host's calls into the reader: start a session, recognize input or run a camera scan
 * with results sent to a ResultCallback, and query state.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;

import j7.SessionInfo;

import t6.ResultCallback;

import v6.RecognitionInput;
import v6.ScanInput;

/**
 * The reader's main entry points, implemented by ReaderController.
 */
public interface DocumentReaderApi {
    void startNewSession();

    void recognize(RecognitionInput recognitionInput, ResultCallback callback);

    boolean isInitialized();

    SessionInfo getSessionInfo();

    void startCameraScan(Context context, ScanInput scanInput, ResultCallback callback);
}
