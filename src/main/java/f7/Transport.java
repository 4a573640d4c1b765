/*
 * Sends each recognition request over a new HTTP connection, built from the DeviceConfig the
 * Builder was given. That config is the only state a Transport keeps. send() writes the JSON body,
 * checks the status and buffers the whole reply as UTF-8 text, and only then hands the text to
 * ResultParser.
 */
package f7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import config.DeviceConfig;

import d7.ResultParser;

import n7.CropResult;

import p6.ExceptionLogger;

import t6.ResultCallback;

import x6.ProcessResult;

/**
 * Client of the recognition web service: send() POSTs an encoded request to the device config's
 * server URL and calls back with the reply as ResultParser reads it. It blocks the calling thread
 * and calls back on it; network and HTTP errors give action 4 with a ProcessResult.
 */
public class Transport {
    /**
     * Read again on every send(), so the server URL is taken from this config at call time.
     */
    private final DeviceConfig config;

    private Transport(DeviceConfig config) {
        this.config = config;
    }

    public static class Builder {
        private final DeviceConfig config;

        public Builder(DeviceConfig config) {
            this.config = config;
        }

        public Transport build() {
            return new Transport(config);
        }
    }

    public void send(String request, ResultCallback callback) {
        String reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(config.getServerUrl()).openConnection();
            // Connecting waits up to 15 s and each read waits up to 60 s; either timeout comes out
            // as an IOException, and so as action 4.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The body must be written and the stream closed before getResponseCode(), which sends
            // the request and waits for the reply.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only 200 counts as success. A 204 or a 503 alike gives action 4 with that status,
            // for example the text "Recognition service error: HTTP 503".
            if (status != HttpURLConnection.HTTP_OK) {
                callback.onCompleted(4, null, new ProcessResult(status, "Recognition service error: HTTP " + status));
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    body.write(buffer, 0, n);
                reply = body.toString("UTF-8");
            }
        } catch (IOException e) {
            ExceptionLogger.logException(e);
            callback.onCompleted(4, null, new ProcessResult(e));
            return;
        }
        // Parsing runs outside the try, so an exception thrown by ResultParser reaches the caller
        // of send() rather than the callback.
        Map<String, Object> result = ResultParser.parseResults(reply);
        callback.onCompleted((Integer) result.get("action"), (CropResult) result.get("docReaderResults"), (ProcessResult) result.get("error"));
    }
}
