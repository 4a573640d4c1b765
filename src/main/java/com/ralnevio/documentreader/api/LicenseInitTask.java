/*
 * Runs the license initialization off the main thread and reports through InitCallback. run()
 * installs a new UniversalDataTransceiver, then builds a request from the controller's license
 * data, the init options, the setup and a per-device user id. It sends that request to CoreWrapper
 * together with a bundled resource file. The JSON reply yields the scenario list, then a
 * LicenseDetails, a LicenseStatus and a ReaderConfig. onTransceiverCreated and onScenariosLoaded
 * run on the thread that runs run(). onInitFinished is always posted to the main executor, with
 * three nulls when the context is gone or the reply is not JSON.
 */
package com.ralnevio.documentreader.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.ralnevio.documentreader.api.internal.utils.ResourceFiles;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;

import j7.ReaderSetup;

import n7.ReaderConfig;
import n7.ResultItem;

import org.json.JSONArray;
import org.json.JSONObject;

import parser.ScenarioParser;

import request.LicenseRequestBuilder;

import p6.ExceptionLogger;

class LicenseInitTask implements Runnable {
    /**
     * Held weakly, so a pending task does not keep the context alive; run() treats a cleared
     * reference like a missing license.
     */
    WeakReference<Context> contextRef;
    private final InitCallback callback;
    private final ReaderSetup licenseRequest;
    private final Executor mainExecutor;
    private final String userIdKey = "RGLUserID";

    LicenseInitTask(Context context, ReaderSetup licenseRequest, InitCallback callback) {
        this.contextRef = new WeakReference<>(context);
        this.licenseRequest = licenseRequest;
        this.callback = callback;
        // The main executor is taken here, so the constructor needs a live context even if that
        // context is gone by the time run() starts. The constructor also sets
        // ReaderState.nfcSupported as a side effect.
        this.mainExecutor = ContextCompat.getMainExecutor(context);
        ReaderState.nfcSupported = NfcAdapter.getDefaultAdapter(context) != null;
    }

    private void reportEmptyLicense() {
        callback.onInitFinished(null, null, null);
    }

    private void reportLicenseError() {
        callback.onInitFinished(null, null, null);
    }

    private void reportResult(LicenseDetails details, LicenseStatus status, ReaderConfig config) {
        callback.onInitFinished(details, status, config);
    }

    @Override
    public void run() {
        ExceptionLogger.log("doInBackground initialization in InitTask");

        //Reinitialize data transceiver
        UniversalDataTransceiver sender = new UniversalDataTransceiver();
        // The transceiver is replaced and announced before the context check, so this happens even
        // when initialization ends early.
        CoreWrapper.getInstance().setSender(sender);
        callback.onTransceiverCreated(sender);

        Context context = contextRef != null ? contextRef.get() : null;
        if (context == null) {
            mainExecutor.execute(this::reportEmptyLicense);
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = sharedPreferences.getString(userIdKey, null);
        // On first run the id is a name-based UUID of ANDROID_ID, so the same device gets the same
        // id; without ANDROID_ID it is random. Either way it is stored and reused on later runs.
        if (userId == null) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            userId = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes()).toString() : UUID.randomUUID().toString();
            sharedPreferences.edit().putString(userIdKey, userId).apply();
        }

        String request = LicenseRequestBuilder.build(
                ReaderController.getInstance().licenseData,
                ReaderController.getInstance().initOptions,
                licenseRequest,
                userId
        );

        byte[] resource = ResourceFiles.readBytes(context, "Regula/resource.dat");
        String result = CoreWrapper.getInstance().processWithContext(context, 12100, resource, request);

        ExceptionLogger.log("License result: " + result);

        JSONObject jsonResult = null;
        try {
            jsonResult = new JSONObject(result);
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }

        if (jsonResult == null) {
            mainExecutor.execute(this::reportLicenseError);
            return;
        }

        //Store available scenarios
        ArrayList<ResultItem> scenarios = new ArrayList<>();
        // A missing "scenario" array still leads to onScenariosLoaded with an empty list. Entries
        // that ScenarioParser cannot parse are dropped.
        JSONArray scenariosJsonArray = jsonResult.optJSONArray("scenario");
        if(scenariosJsonArray != null) {
            for (int i = 0; i < scenariosJsonArray.length(); i++) {
                ResultItem item = ScenarioParser.parse(scenariosJsonArray.optString(i));
                if (item != null)
                    scenarios.add(item);
            }
        }
        callback.onScenariosLoaded(scenarios);

        ExceptionLogger.log("API version: 6.9.9406");

        LicenseDetails details = new LicenseDetails();
        LicenseStatus status = new LicenseStatus();
        // LicenseDetails gets only the "license" object, while LicenseStatus reads the whole reply
        // because it also needs "initialized".
        details.parseDetails(jsonResult.optJSONObject("license"));
        status.parseLicense(jsonResult);
        ReaderConfig coreInfo = ReaderConfig.fromJson(jsonResult.optJSONObject("coreInfo"));

        mainExecutor.execute(() -> reportResult(details, status, coreInfo));
    }

    interface InitCallback {
        void onScenariosLoaded(List<ResultItem> scenarios);

        void onTransceiverCreated(UniversalDataTransceiver sender);

        void onInitFinished(LicenseDetails details, LicenseStatus status, ReaderConfig coreInfo);
    }
}
