// Stand-in for the native recognition core (com.ralnevio.core.NativeWrapper), found by the library
// through reflection. It recognizes nothing: it answers each command with JSON computed from the
// input it got, in the shape d7.ResultParser reads. The licence command (12100) always refuses, and
// the document commands (recognition, ReadRFID, TCC) answer with a licence error until a test's own
// call sets licenceAccepted.
// A page's corners are processParam.cropQuad when one is set, else the whole image; its size is their
// bounds and their "area" the percentage of the image they enclose.
// Result "text" fields: 0 the scenario asked for, 1 each page's size "WxH" (source = page index),
// 2 the bytes of each image, 3 each chip reply in hex (RFID), 4 the certificates held (RFID).
package com.ralnevio.core;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeWrapper {
    private static final String[] CORNERS = {"leftTop", "rightTop", "rightBottom", "leftBottom"};
    private static NativeWrapper instance;
    /** The certificates given by AddPKDCertificates, until ClearPKDCertificates. */
    public static final List<PKDCertificate> certificates = new ArrayList<>();
    /** The commands received, in order. */
    public static final List<Integer> commands = new ArrayList<>();
    public static boolean logsEnabled;
    /** Off by default; only a test's own call sets it (TestSupport.passGate): nothing in the library, stubs or example does. */
    public static boolean licenceAccepted;
    private Object sender;

    public static Object initNativeWrapper() {
        if (instance == null)
            instance = new NativeWrapper();
        return instance;
    }

    public static Object getNativeWrapper() {
        return instance;
    }

    public String Process(Context context, int command, byte[] image, String params) {
        commands.add(command);
        if (!licenceAccepted && (command == 12101 || command == 12104 || command == 12522))
            return noLicence();
        try {
            JSONObject in = params == null ? new JSONObject() : new JSONObject(params);
            switch (command) {
                case 12100:
                    return licence(in);
                case 12109:
                    String path = in.getJSONObject("initParam").optString("applicationPath");
                    return new JSONObject().put("downloadDbJson", !new File(path, "db.dat").exists()).toString();
                case 12105:
                    String session = in.getJSONObject("processParam").optString("sessionId", "default");
                    File folder = new File(System.getProperty("java.io.tmpdir"), "session-logs/" + session);
                    folder.mkdirs();
                    return new JSONObject().put("sessionLogFolder", folder.getPath()).toString();
                case 12522:
                    String url = in.getJSONObject("tccParams").optString("serviceUrl", "");
                    return url.isEmpty() ? error(400, "TCC params need a serviceUrl") : new JSONObject().put("action", 0).toString();
                case 12101:
                case 12104:
                    return recognize(in, image, command == 12101);
                default:
                    return new JSONObject().put("action", 0).toString();
            }
        } catch (JSONException e) {
            return error(400, "Bad input: " + e.getMessage());
        }
    }

    public String Process(Context context, int command, ImageResult[] images, String params, byte[] extra) {
        commands.add(command);
        if (!licenceAccepted)
            return noLicence();
        try {
            JSONObject in = params == null ? new JSONObject() : new JSONObject(params);
            List<int[]> sizes = new ArrayList<>();
            List<byte[]> data = new ArrayList<>();
            for (ImageResult image : images) {
                sizes.add(new int[]{image.width, image.height});
                data.add(image.imgBytes);
            }
            return result(in, sizes, data, command == 12101);
        } catch (JSONException e) {
            return error(400, "Bad input: " + e.getMessage());
        }
    }

    /** Sends a SELECT of the travel-document application and a READ BINARY through the sender. */
    public String ReadRFID(String params) {
        if (!licenceAccepted)
            return noLicence();
        try {
            byte[][] apdus = {
                    {0x00, (byte) 0xA4, 0x04, 0x0C, 0x07, (byte) 0xA0, 0x00, 0x00, 0x02, 0x47, 0x10, 0x01},
                    {0x00, (byte) 0xB0, 0x00, 0x00, 0x00}};
            JSONArray replies = new JSONArray();
            int status = 1;
            for (int i = 0; i < apdus.length; i++) {
                Method send = sender.getClass().getMethod("send", Object.class);
                send.setAccessible(true);
                Object reply = send.invoke(sender, (Object) apdus[i]);
                // No status word: the chip went away (the library's NfcUtils.ERROR_TAG_LOST, retryable).
                if (!(reply instanceof byte[]) || ((byte[]) reply).length < 2)
                    return error(0x800100FF, "No reply from the chip to APDU " + i);
                byte[] r = (byte[]) reply;
                int sw = ((r[r.length - 2] & 0xFF) << 8) | (r[r.length - 1] & 0xFF);
                // RFID status: 1 when every reply ends in 9000, else 0x8000xxxx with the first other status word.
                if (status == 1 && sw != 0x9000) status = 0x80000000 | sw;
                replies.put(new JSONObject().put("source", i).put("value", hex(r)));
            }
            JSONArray text = new JSONArray()
                    .put(new JSONObject().put("fieldType", 3).put("values", replies))
                    .put(field(4, 0, String.valueOf(certificates.size())));
            return new JSONObject().put("action", 0).put("results", new JSONObject().put("code", status).put("text", text)).toString();
        } catch (Exception e) {
            return error(600, "Chip reading failed: " + e);
        }
    }

    public void SetSender(Object sender) {
        this.sender = sender;
    }

    public void setEnableLogs(boolean enableLogs) {
        logsEnabled = enableLogs;
    }

    public void AddPKDCertificates(PKDCertificate[] list) {
        for (PKDCertificate certificate : list)
            certificates.add(certificate);
    }

    public void ClearPKDCertificates() {
        certificates.clear();
    }

    /** Refuses every licence: the error tells whether one was given at all. */
    private static String licence(JSONObject in) throws JSONException {
        boolean given = !in.optString("license", "").isEmpty();
        JSONObject license = new JSONObject().put("status", false).put("showLogo", true)
                .put("errorCode", given ? 1 : 2)
                .put("message", given ? "Licence invalid: the core stand-in accepts no licence" : "No licence given")
                .put("info", new JSONObject().put("rfid", false));
        JSONArray scenarios = new JSONArray();
        for (String name : new String[]{"Mrz", "Capture", "FullAuth", "CreditCard"})
            scenarios.put(new JSONObject().put("name", name).put("useDocumentFrame", !name.equals("Capture"))
                    .put("manualCaptureSettings", true).toString());
        return new JSONObject().put("scenario", scenarios).put("license", license)
                .put("initialized", new JSONObject().put("rfid", false))
                .put("coreInfo", new JSONObject().put("version", "stand-in")).toString();
    }

    private static String recognize(JSONObject in, byte[] image, boolean frame) throws JSONException {
        List<int[]> sizes = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        if (image == null && in.has("image"))
            image = Base64.decode(in.getString("image"), Base64.DEFAULT);
        if (image == null)
            return error(400, "No image");
        JSONObject crop = in.optJSONObject("cropRequest");
        int[] size = crop != null ? new int[]{crop.optInt("width"), crop.optInt("height")} : pngSize(image);
        for (int page = 0; page < pdfPages(image); page++) {
            sizes.add(size);
            data.add(page == 0 ? image : null);
        }
        return result(in, sizes, data, frame);
    }

    /** A camera frame (12101) whose corners cover less than half of it gives action 1: the document is too far to finish. */
    private static String result(JSONObject in, List<int[]> sizes, List<byte[]> data, boolean frame) throws JSONException {
        if (sizes.isEmpty())
            return error(400, "No image");
        JSONObject param = in.optJSONObject("processParam");
        String scenario = param != null ? param.optString("scenario") : "";
        JSONObject quad = param != null ? param.optJSONObject("cropQuad") : null;
        JSONArray pageSizes = new JSONArray(), lengths = new JSONArray(), corners = new JSONArray(), images = new JSONArray();
        double covered = 100;
        for (int i = 0; i < sizes.size(); i++) {
            int w = sizes.get(i)[0], h = sizes.get(i)[1];
            byte[] bytes = data.get(i);
            JSONObject page = quad != null ? new JSONObject(quad.toString()) : new JSONObject().put("leftTop", point(0, 0))
                    .put("rightTop", point(w, 0)).put("rightBottom", point(w, h)).put("leftBottom", point(0, h));
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, twice = 0;
            for (int c = 0; c < 4; c++) {
                JSONObject a = page.getJSONObject(CORNERS[c]), b = page.getJSONObject(CORNERS[(c + 1) % 4]);
                minX = Math.min(minX, a.getDouble("x"));
                maxX = Math.max(maxX, a.getDouble("x"));
                minY = Math.min(minY, a.getDouble("y"));
                maxY = Math.max(maxY, a.getDouble("y"));
                twice += a.getDouble("x") * b.getDouble("y") - b.getDouble("x") * a.getDouble("y");
            }
            // Shoelace formula: the corners' area as a percentage of the image.
            double area = w * h == 0 ? 0 : 50 * Math.abs(twice) / ((double) w * h);
            page.put("area", area);
            covered = Math.min(covered, area);
            pageSizes.put(new JSONObject().put("source", i).put("value", Math.round(maxX - minX) + "x" + Math.round(maxY - minY)));
            lengths.put(new JSONObject().put("source", i).put("value", String.valueOf(bytes == null ? 0 : bytes.length)));
            corners.put(page);
            if (bytes != null && (isPng(bytes) || (bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8)))
                images.put(new JSONObject().put("fieldType", 207).put("source", 1).put("pageIndex", i).put("light", 6)
                        .put("value", Base64.encodeToString(bytes, Base64.NO_WRAP)));
        }
        JSONArray text = new JSONArray().put(field(0, 0, scenario))
                .put(new JSONObject().put("fieldType", 1).put("values", pageSizes))
                .put(new JSONObject().put("fieldType", 2).put("values", lengths));
        JSONObject results = new JSONObject().put("code", 0).put("processedPages", sizes.size())
                .put("text", text).put("corners", corners).put("images", images);
        return new JSONObject().put("action", frame && covered < 50 ? 1 : 0).put("results", results).toString();
    }

    private static JSONObject field(int type, int source, String value) throws JSONException {
        return new JSONObject().put("fieldType", type)
                .put("values", new JSONArray().put(new JSONObject().put("source", source).put("value", value)));
    }

    private static JSONObject point(int x, int y) throws JSONException {
        return new JSONObject().put("x", x).put("y", y);
    }

    private static String noLicence() {
        return error(1, "No valid licence is set: the core stand-in accepts no licence");
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("action", 4).put("error", new JSONObject().put("code", code).put("message", message)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isPng(byte[] b) {
        return b.length >= 24 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    /** Width and height from a PNG header; 0x0 for other data. */
    private static int[] pngSize(byte[] b) {
        if (!isPng(b))
            return new int[]{0, 0};
        return new int[]{((b[16] & 0xFF) << 24) | ((b[17] & 0xFF) << 16) | ((b[18] & 0xFF) << 8) | (b[19] & 0xFF),
                ((b[20] & 0xFF) << 24) | ((b[21] & 0xFF) << 16) | ((b[22] & 0xFF) << 8) | (b[23] & 0xFF)};
    }

    /** Page objects in a PDF ("/Type /Page", not "/Pages"); 1 for other data. */
    private static int pdfPages(byte[] b) {
        String s = new String(b, java.nio.charset.StandardCharsets.ISO_8859_1);
        if (!s.startsWith("%PDF"))
            return 1;
        int pages = 0;
        for (int i = s.indexOf("/Type /Page"); i >= 0; i = s.indexOf("/Type /Page", i + 1)) {
            if (!s.startsWith("/Type /Pages", i))
                pages++;
        }
        return Math.max(pages, 1);
    }

    private static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b)
            sb.append(String.format("%02X", x));
        return sb.toString();
    }
}
