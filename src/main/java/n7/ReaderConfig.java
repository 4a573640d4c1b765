package n7;

import org.json.JSONObject;

/**
 * What the core reports about itself at initialization ("coreInfo").
 */
public class ReaderConfig {
    /** The whole "coreInfo" object. */
    public JSONObject info;

    /** Null when the reply has no core info. */
    public static ReaderConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        ReaderConfig config = new ReaderConfig();
        config.info = json;
        return config;
    }
}
