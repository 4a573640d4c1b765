package request;

import android.util.Base64;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import j7.BluetoothSetup;
import j7.LicenseSetup;
import j7.ReaderSetup;

import org.json.JSONObject;

/**
 * Builds the core's licence init request: {"license":base64, "device":String, "userId":String,
 * "options":{...}}. The licence comes from the setup, else from licenseData; absent parts are left out.
 */
public final class LicenseRequestBuilder {
    private LicenseRequestBuilder() {
    }

    public static String build(byte[] licenseData, JSONObject initOptions, ReaderSetup setup, String userId) {
        JSONObject json = new JSONObject();
        byte[] license = setup instanceof LicenseSetup ? ((LicenseSetup) setup).getLicense() : licenseData;
        if (license != null)
            JsonUtils.put(json, "license", Base64.encodeToString(license, Base64.NO_WRAP));
        if (setup instanceof BluetoothSetup)
            JsonUtils.put(json, "device", ((BluetoothSetup) setup).getDevice());
        JsonUtils.put(json, "userId", userId);
        if (initOptions != null)
            JsonUtils.put(json, "options", initOptions);
        return json.toString();
    }
}
