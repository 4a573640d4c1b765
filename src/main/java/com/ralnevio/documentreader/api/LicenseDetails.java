/*
 * Holds license facts read from the "license" JSON object: an expiry date, an optional country
 * list and an RFID flag. parseDetails fills the fields and the getters only read them.
 */
package com.ralnevio.documentreader.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import p6.ExceptionLogger;

public class LicenseDetails {
    private Date expiryDate;
    private ArrayList<String> countryFilter;
    private boolean rfidSupported;

    protected LicenseDetails() {
    }

    void parseDetails(JSONObject jsonObject) {
        // A thrown exception, for example from a null object or an "info" value that is not an
        // object, is only logged, and fields assigned before it keep their values. An expiry of 60
        // seconds becomes 60000 ms.
        try {
            // Expiry date is given in seconds
            expiryDate = jsonObject.has("expiryDate") ? new Date(jsonObject.getLong("expiryDate") * 1000) : null;
            String countryFilterStr = jsonObject.optString("countryFilter");
            if (countryFilterStr != null && !countryFilterStr.isEmpty()) {
                countryFilter = new ArrayList<>();
                // "DE, FR" gives ["DE", "FR"]. An absent key yields "" from optString, so the list
                // stays null.
                for (String country : countryFilterStr.split(",")) {
                    countryFilter.add(country.trim());
                }
            }
            rfidSupported = jsonObject.has("info") && jsonObject.optJSONObject("info").optBoolean("rfid");
        } catch (Exception e) {
            ExceptionLogger.logException(e);
        }
    }

    public List<String> getCountryFilter() {
        // Returns a copy, so callers cannot change the stored list.
        return countryFilter != null ? new ArrayList<>(countryFilter) : null;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    public boolean isRfidSupported() {
        return rfidSupported;
    }
}
