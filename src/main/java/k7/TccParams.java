package k7;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import org.json.JSONObject;

/**
 * Settings of the terminal-authentication service used while reading a chip.
 */
public class TccParams {
    /** The service's URL. */
    public String serviceUrl;

    public JSONObject toJson() {
        return JsonUtils.toJson(this);
    }
}
