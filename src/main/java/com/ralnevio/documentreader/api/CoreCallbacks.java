/*
 * Takes the results of the license initialization task and stores them in the ReaderController
 * singleton. Loaded scenario items are appended and the NFC transceiver is stored. When init
 * finishes, each non-null state or config replaces the stored one, then the init listener is told
 * and cleared.
 */
package com.ralnevio.documentreader.api;

import java.util.List;

import a7.ErrorReporter;

import n7.ReaderConfig;
import n7.ResultItem;

class CoreCallbacks implements LicenseInitTask.InitCallback {
    final DocumentReaderBase owner;

    CoreCallbacks(DocumentReaderBase owner) {
        this.owner = owner;
    }

    @Override
    public void onScenariosLoaded(List<ResultItem> results) {
        ReaderController.getInstance().resultList.addAll(results);
    }

    @Override
    public void onTransceiverCreated(UniversalDataTransceiver transceiver) {
        ReaderController.getInstance().nfcTransceiver = transceiver;
    }

    @Override
    public void onInitFinished(LicenseDetails recognitionState, LicenseStatus documentState, ReaderConfig readerConfig) {
        if (recognitionState != null)
            ReaderController.getInstance().recognitionState = recognitionState;
        if (documentState != null)
            ReaderController.getInstance().documentState = documentState;
        if (readerConfig != null)
            ReaderController.getInstance().readerConfig = readerConfig;
        ErrorReporter.reportInitResult(documentState != null ? documentState.getErrorCode() : -1, documentState != null ? documentState.getLicenseMessage() : "unknown", owner.initListener);
        // Clearing initListener lets the next initializeReader call run fully, because that method
        // returns early while a listener is pending.
        owner.initListener = null;
    }
}
