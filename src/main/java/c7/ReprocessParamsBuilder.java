package c7;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import j7.ScanState;
import j7.SessionInfo;

import n7.CropResult;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the core's RFID reading input: {"processParam":{...}, "reprocess":bool,
 * "containers":[{"resultType","light","pageIndex","data"}]} from the session, the scan state and
 * the last recognition's result containers (none when there is no result).
 */
public final class ReprocessParamsBuilder {
    private ReprocessParamsBuilder() {
    }

    public static String build(SessionInfo sessionInfo, ScanState scanState, CropResult results) {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "processParam", sessionInfo != null ? sessionInfo.toJson() : new JSONObject());
        JsonUtils.put(json, "reprocess", scanState != null && scanState.getReprocessState() != null);
        JSONArray containers = new JSONArray();
        if (results != null && results.containers != null) {
            for (CropResult.Container container : results.containers)
                containers.put(JsonUtils.toJson(container));
        }
        JsonUtils.put(json, "containers", containers);
        return json.toString();
    }
}
