// Stand-in for the recognition web service and the database download server: one small HTTP server on 127.0.0.1.
package com.ralnevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * new LocalReaderServer(0) listens on a free port of 127.0.0.1; the caller gives the library its
 * addresses as settings: {@link #recognitionUrl()} as the DeviceConfig's server URL and
 * {@link #url()} as the system property DbDownloadService.SERVER_URL_PROPERTY.
 * - POST /api/process: the recognition reply, computed from the request (see {@link #recognize}).
 * - GET /databases/{id}: a generated database for {@link #DATABASE_ID}, with its Content-Length,
 *   sent in small paced chunks (so a download lasts long enough to be cancelled); 404 otherwise.
 * - GET /databases/{id}/info: a line about that database, or 404.
 */
public final class LocalReaderServer implements AutoCloseable {
    public static final String DATABASE_ID = "Full";
    public static final int DATABASE_SIZE = 4 << 20;
    private static final int CHUNK = 16 << 10;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public LocalReaderServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/databases/", this::database);
        server.createContext("/api/process", this::process);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String recognitionUrl() {
        return url() + "/api/process";
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void database(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String id = path.length > 2 ? path[2] : "";
        boolean known = DATABASE_ID.equals(id);
        if (!known || path.length > 3) {
            reply(exchange, known ? 200 : 404, known ? "Database " + id + ": " + DATABASE_SIZE + " bytes" : "Unknown database " + id);
            return;
        }
        exchange.sendResponseHeaders(200, DATABASE_SIZE);
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] chunk = new byte[CHUNK];
            for (int sent = 0; sent < DATABASE_SIZE; sent += CHUNK) {
                Arrays.fill(chunk, (byte) (sent / CHUNK));
                out.write(chunk);
                out.flush();
                Thread.sleep(2);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void process(HttpExchange exchange) throws IOException {
        try {
            reply(exchange, 200, recognize(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))));
        } catch (JSONException e) {
            reply(exchange, 400, "Unreadable request: " + e.getMessage());
        }
    }

    /**
     * The reply in the shape the library's ResultParser reads, computed from the request, with the
     * core stand-in's field numbers: the scenario asked for as text field 0, one "WxH" value per page
     * as text field 1 (source = page index; sizes from the request, else read from the image), a
     * page-sized corner quad per page (covering 100 percent of it) and each image received as the
     * page's image; no images give action 4 with a 400 error.
     */
    private static String recognize(JSONObject request) throws JSONException {
        JSONArray images = request.optJSONArray("images");
        if (images == null || images.length() == 0)
            return "{\"action\":4,\"error\":{\"code\":400,\"message\":\"No images in the request\"}}";
        JSONArray sizes = new JSONArray();
        JSONArray corners = new JSONArray();
        JSONArray pages = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONObject image = images.getJSONObject(i);
            int width = image.optInt("width"), height = image.optInt("height");
            if (width == 0 || height == 0) {
                try {
                    BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.optString("image"))));
                    width = decoded == null ? 0 : decoded.getWidth();
                    height = decoded == null ? 0 : decoded.getHeight();
                } catch (IOException | IllegalArgumentException e) {
                    width = height = 0;
                }
            }
            sizes.put(new JSONObject().put("source", i).put("value", width + "x" + height));
            corners.put(new JSONObject().put("leftTop", point(0, 0)).put("rightTop", point(width, 0))
                    .put("leftBottom", point(0, height)).put("rightBottom", point(width, height)).put("area", width * height == 0 ? 0 : 100));
            if (!image.optString("image").isEmpty())
                pages.put(new JSONObject().put("fieldType", 207).put("source", 1).put("pageIndex", i).put("light", 6).put("value", image.optString("image")));
        }
        String scenario = request.optJSONObject("processParam") == null ? "" : request.optJSONObject("processParam").optString("scenario");
        JSONArray text = new JSONArray()
                .put(new JSONObject().put("fieldType", 0).put("values", new JSONArray().put(new JSONObject().put("source", 0).put("value", scenario))))
                .put(new JSONObject().put("fieldType", 1).put("values", sizes));
        JSONObject results = new JSONObject().put("code", 0).put("processedPages", images.length()).put("text", text).put("corners", corners).put("images", pages);
        return new JSONObject().put("action", 0).put("results", results).toString();
    }

    private static JSONObject point(int x, int y) throws JSONException {
        return new JSONObject().put("x", x).put("y", y);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
