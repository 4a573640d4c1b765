package c7;

import android.util.Base64;

import com.ralnevio.documentreader.api.internal.utils.FileUtils;
import com.ralnevio.documentreader.api.internal.utils.JsonUtils;
import com.ralnevio.documentreader.api.params.ImageInputData;

import config.DeviceConfig;

import j7.ScanSettings;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the JSON requests for the core and for the recognition web service:
 * {"processParam":{the session's process params + the caller's params}, "scanSettings":{...},
 * "cropRequest":{width, height, format, ...} (when the request describes its image),
 * "tags":{"primary","secondary"}, "image":base64 (core, optional),
 * "images":[{"image":base64, "pageIndex", "light", "type", "width", "height"}] (server),
 * "deviceType":int (server)}.
 */
public final class RequestEncoder {
    /** The process params last encoded; dropped when the session's config is cleared. */
    public static JSONObject cachedParams;
    /** The scan settings last encoded; dropped when the session's config is cleared. */
    public static JSONObject cachedSettings;
    /** The request last encoded; dropped once its result is parsed. */
    public static String cachedRequest;
    /** The reply to cachedRequest, when a transport keeps it; dropped with it. */
    public static String cachedResponse;

    private RequestEncoder() {
    }

    /** The core's input for one request; base64 is the image, or null when it is passed apart. */
    public static String encode(ProcessRequest request, ScanSettings settings, String base64) {
        JSONObject json = base(request, settings);
        if (base64 != null)
            JsonUtils.put(json, "image", base64);
        cachedRequest = json.toString();
        return cachedRequest;
    }

    /** The web service request for encoded images (base64), one per page in order. */
    public static String encodeImages(ProcessRequest request, ScanSettings settings, DeviceConfig config, String[] base64) {
        JSONObject json = base(request, settings);
        JSONArray images = new JSONArray();
        for (int i = 0; i < base64.length; i++) {
            JSONObject image = new JSONObject();
            JsonUtils.put(image, "image", base64[i]);
            JsonUtils.put(image, "pageIndex", i);
            images.put(image);
        }
        return server(json, images, config);
    }

    /** The web service request for image input data: bitmaps are encoded, raw bytes sent as they are. */
    public static String encodeImageData(ProcessRequest request, ScanSettings settings, DeviceConfig config, ImageInputData[] data) {
        JSONObject json = base(request, settings);
        JSONArray images = new JSONArray();
        for (ImageInputData it : data) {
            if (it == null)
                continue;
            JSONObject image = new JSONObject();
            boolean bitmap = it.getBitmap() != null;
            JsonUtils.put(image, "image", bitmap ? FileUtils.encodeBitmap(it.getBitmap(), config) : Base64.encodeToString(it.getImgBytes(), Base64.NO_WRAP));
            JsonUtils.put(image, "width", bitmap ? it.getBitmap().getWidth() : it.getWidth());
            JsonUtils.put(image, "height", bitmap ? it.getBitmap().getHeight() : it.getHeight());
            JsonUtils.put(image, "type", it.getType());
            JsonUtils.put(image, "light", it.getLight());
            JsonUtils.put(image, "pageIndex", it.getPageIndex());
            images.put(image);
        }
        return server(json, images, config);
    }

    private static String server(JSONObject json, JSONArray images, DeviceConfig config) {
        JsonUtils.put(json, "images", images);
        if (config != null)
            JsonUtils.put(json, "deviceType", config.getType());
        cachedRequest = json.toString();
        return cachedRequest;
    }

    private static JSONObject base(ProcessRequest request, ScanSettings settings) {
        JSONObject json = new JSONObject();
        JSONObject params = new JSONObject();
        if (request instanceof CropRequestHolder) {
            CropRequestHolder holder = (CropRequestHolder) request;
            if (holder.getSessionInfo() != null)
                params = holder.getSessionInfo().toJson();
            JSONObject extra = holder.getParams();
            for (Iterator<String> keys = extra != null ? extra.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                JsonUtils.put(params, key, extra.opt(key));
            }
            if (holder.getCropRequest() != null)
                JsonUtils.put(json, "cropRequest", JsonUtils.toJson(holder.getCropRequest()));
        }
        cachedParams = params;
        JsonUtils.put(json, "processParam", params);
        if (settings != null) {
            cachedSettings = JsonUtils.toJson(settings);
            JsonUtils.put(json, "scanSettings", cachedSettings);
        }
        JSONObject tags = new JSONObject();
        JsonUtils.put(tags, "primary", ScanContext.primary);
        JsonUtils.put(tags, "secondary", ScanContext.secondary);
        JsonUtils.put(json, "tags", tags);
        return json;
    }
}
