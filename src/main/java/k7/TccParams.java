package k7;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Settings of the terminal-authentication service used while reading a chip.
 */
public class TccParams {
    /** The service's URL. */
    public String serviceUrl;
    /** Where the client certificate is fetched from. */
    public String certificateUrl;
    /** The certificate's pass phrase. */
    public String passPhrase;

    public JSONObject toJson() {
        return JsonUtils.toJson(this);
    }
}
