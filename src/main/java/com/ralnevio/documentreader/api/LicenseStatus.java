/*
 * Keeps the license outcome from the initialization reply. Fields hold their defaults (error -1,
 * invalid, no logo, "Not checked") until parseLicense finds the matching keys.
 */
package com.ralnevio.documentreader.api;

import org.json.JSONObject;

class LicenseStatus {
    private int errorCode = -1;
    private boolean showLogo = false;
    private boolean licenseValid = false;
    private boolean rfidInitialized;
    private String licenseMessage = "Not checked";

    protected LicenseStatus() {
    }

    void parseLicense(JSONObject jsonObject) {
        // A null reply changes nothing. A reply without "license" can still set rfidInitialized
        // from "initialized". A key missing inside "license" sets that field to its default value.
        if (jsonObject == null) return;
        JSONObject initialized = jsonObject.optJSONObject("initialized");
        if (initialized != null)
            rfidInitialized = initialized.optBoolean("rfid", false);

        JSONObject licenseStatus = jsonObject.optJSONObject("license");
        if (licenseStatus == null) return;

        licenseMessage = licenseStatus.optString("message", "Not checked");
        showLogo = licenseStatus.optBoolean("showLogo", false);
        licenseValid = licenseStatus.optBoolean("status", false);
        errorCode = licenseStatus.optInt("errorCode", -1);
    }

    //Get description for license state
    public String getLicenseMessage() {
        return licenseMessage;
    }

    int getErrorCode() {
        return errorCode;
    }

    public boolean isRfidInitialized() {
        return rfidInitialized;
    }

    public boolean isShowLogo() {
        return showLogo;
    }

    public boolean isLicenseValid() {
        return licenseValid;
    }
}
