/*
 * Turns a JSON reply string into a map of Java objects. Both public methods first go through read,
 * which always sets "action" and sets "error" when the reply is broken or carries an error object.
 * Only parseResults goes further: when the reply has a "results" object, it builds a CropResult
 * from it with toCropResult, and toCropResult uses point for each corner. The class keeps no state
 * between calls.
 */
package d7;

import java.util.HashMap;
import java.util.Map;

import n7.CornerQuad;
import n7.CropResult;
import n7.IntPoint;
import n7.TextField;
import n7.TextResult;
import n7.TextValue;

import org.json.JSONArray;
import org.json.JSONObject;

import x6.ProcessResult;

/**
 * Reads the replies of the core and of the recognition web service. Both use one shape:
 * {"action":int, "error":{"code":int,"message":String}, "results":{"code", "elapsedTime",
 * "morePagesAvailable", "processedPages", "text":[{"fieldType","values":[{"source","value"}]}],
 * "images":[{"fieldType","source","pageIndex","light","value"}], "containers":[{"resultType",
 * "light","pageIndex","data"}], "corners":[{"leftTop":{"x","y"},"rightTop","leftBottom",
 * "rightBottom","angle","area"}]}}; "error" and "results" are optional.
 * The map always holds an Integer "action"; "error" a ProcessResult and "docReaderResults" a
 * CropResult when the reply has them. A null, empty or unreadable reply gives action 4 and an error.
 */
public final class ResultParser {
    private ResultParser() {
    }

    public static Map<String, Object> parseResults(String json) {
        Map<String, Object> data = new HashMap<>();
        // read returns null when the string is null, empty or not valid JSON; by then action and
        // error are already in the map.
        JSONObject reply = read(json, data);
        // A "results" value that is not a JSON object is ignored, so the map then has no
        // "docReaderResults" entry.
        if (reply != null && reply.optJSONObject("results") != null)
            data.put("docReaderResults", toCropResult(reply.optJSONObject("results")));
        return data;
    }

    /** Same shape; action 0 means the TCC params were taken. */
    public static Map<String, Object> parseTccResults(String json) {
        Map<String, Object> data = new HashMap<>();
        // The parsed reply itself is dropped; for TCC replies the caller only gets "action" and,
        // where present, "error".
        read(json, data);
        return data;
    }

    private static JSONObject read(String json, Map<String, Object> data) {
        JSONObject reply = null;
        try {
            // A null or empty string is not parsed at all and records no error here; the "Empty
            // result" error is added further down.
            reply = json == null || json.isEmpty() ? null : new JSONObject(json);
        } catch (Exception e) {
            data.put("error", new ProcessResult(500, "Cannot parse the result: " + e.getMessage()));
        }
        if (reply == null || !reply.has("action")) {
            data.put("action", 4);
            // putIfAbsent keeps an earlier parse error. For example, "oops" gives action 4 with
            // error 500 "Cannot parse the result: …", while "{}" gives action 4 with "Result has
            // no action".
            data.putIfAbsent("error", new ProcessResult(500, reply == null ? "Empty result" : "Result has no action"));
            return reply;
        }
        // optInt turns a numeric string such as "2" into 2; a value that is not numeric falls back
        // to 4.
        data.put("action", reply.optInt("action", 4));
        JSONObject error = reply.optJSONObject("error");
        if (error != null)
            data.put("error", new ProcessResult(error.optInt("code"), error.optString("message", null)));
        return reply;
    }

    private static CropResult toCropResult(JSONObject json) {
        CropResult result = new CropResult();
        // Any count or time missing from the results defaults to 0.
        result.code = json.optInt("code");
        result.elapsedTime = json.optInt("elapsedTime");
        result.morePagesAvailable = json.optInt("morePagesAvailable");
        result.processingStatus.getPageInfo().processedPages = json.optInt("processedPages");
        JSONArray text = json.optJSONArray("text");
        if (text != null) {
            // textResult is replaced only when "text" is present; otherwise the CropResult keeps
            // whatever value its constructor set.
            result.textResult = new TextResult();
            for (int i = 0; i < text.length(); i++) {
                JSONObject item = text.optJSONObject(i);
                TextField field = new TextField();
                field.fieldType = item.optInt("fieldType");
                JSONArray values = item.optJSONArray("values");
                // If "values" is missing, the field is still added, just with no values.
                for (int j = 0; values != null && j < values.length(); j++) {
                    TextValue value = new TextValue();
                    value.source = values.optJSONObject(j).optInt("source");
                    value.value = values.optJSONObject(j).optString("value", null);
                    field.values.add(value);
                }
                result.textResult.fields.add(field);
            }
        }
        JSONArray images = json.optJSONArray("images");
        if (images != null) {
            // Like containers below, this list is created only when its key is present in the
            // reply.
            result.images = new java.util.ArrayList<>();
            for (int i = 0; i < images.length(); i++) {
                JSONObject item = images.optJSONObject(i);
                CropResult.ImageField image = new CropResult.ImageField();
                image.fieldType = item.optInt("fieldType");
                image.source = item.optInt("source");
                image.pageIndex = item.optInt("pageIndex");
                image.light = item.optInt("light");
                image.value = item.optString("value", null);
                result.images.add(image);
            }
        }
        JSONArray containers = json.optJSONArray("containers");
        if (containers != null) {
            result.containers = new java.util.ArrayList<>();
            for (int i = 0; i < containers.length(); i++) {
                JSONObject item = containers.optJSONObject(i);
                CropResult.Container container = new CropResult.Container();
                container.resultType = item.optInt("resultType");
                container.light = item.optInt("light");
                container.pageIndex = item.optInt("pageIndex");
                container.data = item.optString("data", null);
                result.containers.add(container);
            }
        }
        JSONArray corners = json.optJSONArray("corners");
        // Corners are appended to the list the CropResult already holds, not to a new list.
        for (int i = 0; corners != null && i < corners.length(); i++) {
            JSONObject item = corners.optJSONObject(i);
            CornerQuad quad = new CornerQuad();
            quad.leftTop = point(item.optJSONObject("leftTop"));
            quad.rightTop = point(item.optJSONObject("rightTop"));
            quad.leftBottom = point(item.optJSONObject("leftBottom"));
            quad.rightBottom = point(item.optJSONObject("rightBottom"));
            // A missing angle or area reads as 0.
            quad.angle = item.optDouble("angle", 0);
            quad.area = item.optDouble("area", 0);
            result.corners.add(quad);
        }
        return result;
    }

    private static IntPoint point(JSONObject json) {
        // A missing corner point gives null, while a point that lacks "x" or "y" gets 0 for that
        // coordinate.
        return json == null ? null : new IntPoint(json.optInt("x"), json.optInt("y"));
    }
}
