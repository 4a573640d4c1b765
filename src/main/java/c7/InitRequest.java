package c7;

import org.json.JSONObject;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

/**
 * The core's init params: where the library keeps its files and its database.
 */
public class InitRequest {
    private final String storagePath;
    private final String applicationPath;

    public InitRequest(String storagePath, String applicationPath) {
        this.storagePath = storagePath;
        this.applicationPath = applicationPath;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "storagePath", storagePath);
        JsonUtils.put(json, "applicationPath", applicationPath);
        return json;
    }
}
