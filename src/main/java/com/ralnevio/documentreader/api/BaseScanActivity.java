/*
 * Base for the scan activities: it refuses to start when the reader is neither initialized nor
 * configured, and it reacts to two extra broadcast actions. In onCreate the readiness check runs
 * first. On failure it reports a result through ReaderController, sets initFailed and calls
 * finish(). The customization is then copied into the base class field. A broadcast named after
 * RfidSettings reapplies the UI customization, and one named after UniversalDataTransceiver
 * unpacks a request and hands it to the subclass on a new thread.
 */
package com.ralnevio.documentreader.api;

import android.content.Intent;
import android.os.Bundle;

import com.ralnevio.common.http.RequestResponseData;

import java.util.HashSet;
import java.util.Set;

import common.BaseActivity;

import j7.RfidSettings;

import x6.ProcessResult;

import p6.ExceptionLogger;

abstract class BaseScanActivity extends BaseActivity {
    @Override
    protected Set<String> getBroadcastActions() {
        // The parent's set is copied, so adding the two actions here leaves it unchanged.
        final Set<String> types = new HashSet<>(super.getBroadcastActions());
        types.add(RfidSettings.class.getCanonicalName());
        types.add(UniversalDataTransceiver.class.getCanonicalName());
        return types;
    }

    protected boolean initFailed = false;

    public abstract void applyUiCustomization();

    public abstract void handleTransceiverRequest(RequestResponseData data, boolean isSync, String hash);

    @Override
    public void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (action.equals(RfidSettings.class.getCanonicalName())) {
            applyUiCustomization();
        } else if (action.equals(UniversalDataTransceiver.class.getCanonicalName())) {
            final RequestResponseData requestData = (RequestResponseData) intent.getSerializableExtra("UDT_ExtraParam");
            final boolean isSync = intent.getBooleanExtra("UDT_ExtraParam_Sync", false);
            final String hash = intent.getStringExtra("UDT_ExtraParam_Hash");
            // Each request gets its own thread, so handleTransceiverRequest runs off the main
            // thread and two requests can run at the same time.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    handleTransceiverRequest(requestData, isSync, hash);
                }
            }).start();
        }
    }

    protected boolean isReaderReady() {
        // Either an initialized controller or a device config is enough. Only when both are
        // missing does the activity finish with code 4 and a ProcessResult of 500.
        if (!ReaderController.getInstance().isInitialized() && !ReaderSettings.hasConfig()) {
            ExceptionLogger.logWarning("Document reader is not ready");
            ReaderController.getInstance().finishWithResult(this, 4, null, new ProcessResult(500, "Initialization has not performed yet, or it passed with an error"));
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isReaderReady()) {
            ExceptionLogger.logWarning("Don't allow to start activity");
            initFailed = true;
            finish();
        }

        if (ReaderController.getInstance().getCustomizationReference() != null) {
            super.customization = ReaderController.getInstance().getCustomizationReference().get();
        }
    }
}
