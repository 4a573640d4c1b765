/*
 * Produces the core's reprocessing settings string by nesting JsonUtils' JSON form of the state
 * under one top-level key; nothing is kept between calls.
 */
package c7;

import com.ralnevio.documentreader.api.internal.utils.JsonUtils;

import k7.ReprocessState;

import org.json.JSONObject;

/**
 * Writes the reprocessing settings for the core: {"reprocParam":{"serviceUrl","failIfNoService"}}.
 */
public final class ReprocessSerializer {
    private ReprocessSerializer() {
    }

    public static String serialize(ReprocessState state) {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "reprocParam", JsonUtils.toJson(state));
        return json.toString();
    }
}
