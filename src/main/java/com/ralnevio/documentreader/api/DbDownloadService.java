/*
 * Runs each start request as a task on one worker thread, so checks and downloads happen one at a
 * time in arrival order. download streams the body into temp/db.dat, reports progress and renames
 * the file to db.dat, while check reads the info body on success or error. Both build their URL
 * through open and answer through send. The volatile cancelled flag is set by onBind and read by
 * the download loop between chunks.
 */
package com.ralnevio.documentreader.api;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import p6.ExceptionLogger;

import x6.ProcessResult;

/**
 * Downloads the database (db.dat) for a database id into applicationPath, or only checks it
 * (checkOnly), and answers through the start intent's Messenger: arg1 1 is progress (arg2 the
 * percentage), 2 the end of a download (obj a Bundle with status, message and exception_message),
 * 3 the check result (obj a Bundle with message: {"code", "message"}, code 0 when the server has
 * the database, else the HTTP status or -1). A bind with the extra cancelDownloadTask cancels the
 * running download and those already queued.
 * The database server's base URL is the system property {@value #SERVER_URL_PROPERTY} (e.g.
 * "http://127.0.0.1:8080"), set by the host before it downloads; the file is GET
 * base/databases/id and the check GET base/databases/id/info.
 */
public class DbDownloadService extends Service {
    /**
     * Read on each open call, so the host only has to set it before a request's task runs.
     */
    public static final String SERVER_URL_PROPERTY = "documentreader.databaseServerUrl";

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean cancelled;

    /** The outcome of a download as the Messenger's handler reads it. */
    public static class DownloadResult {
        public final boolean status;
        public final String message;
        public final ProcessResult exception;

        public DownloadResult(boolean status, String message, ProcessResult exception) {
            this.status = status;
            this.message = message;
            this.exception = exception;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Messenger messenger = intent.getParcelableExtra("Messenger");
        String databaseId = intent.getStringExtra("databaseId");
        boolean checkOnly = intent.getBooleanExtra("checkOnly", false);
        // storagePath is not needed: the database lives under applicationPath only.
        String applicationPath = intent.getStringExtra("applicationPath");
        // Cleared when the request is queued, not when it runs, so a cancel sent before this start
        // does not stop it.
        cancelled = false;
        executor.execute(() -> {
            if (checkOnly)
                check(messenger, databaseId);
            else
                download(messenger, databaseId, applicationPath);
            // stopSelf with the start id stops the service only if no newer start came in since,
            // so queued tasks keep it alive.
            stopSelf(startId);
        });
        // Not sticky: a killed process does not redeliver the intent, so an interrupted download
        // is not resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent.getBooleanExtra("cancelDownloadTask", false))
            cancelled = true;
        return null;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
    }

    private static HttpURLConnection open(String databaseId, String suffix) throws IOException {
        String base = System.getProperty(SERVER_URL_PROPERTY);
        if (base == null)
            throw new IOException("Database server URL is not set (" + SERVER_URL_PROPERTY + ")");
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/databases/" + URLEncoder.encode(databaseId, "UTF-8") + suffix).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        return connection;
    }

    private void download(Messenger messenger, String databaseId, String applicationPath) {
        // Writing to a temp file first keeps an existing db.dat intact until the whole body has
        // arrived.
        File temp = new File(applicationPath, "temp/db.dat");
        DownloadResult result;
        try {
            HttpURLConnection connection = open(databaseId, "");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
                throw new ProcessResult(status, "Database " + databaseId + " download failed: HTTP " + status);
            // This is -1 when the server sends no length, and then no progress messages are sent.
            long length = connection.getContentLengthLong();
            temp.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int percent = -1;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Checked after each read, before the write, so a cancel leaves a partial temp
                    // file that the failure path deletes.
                    if (cancelled)
                        throw new ProcessResult("Database download cancelled");
                    out.write(buffer, 0, n);
                    done += n;
                    // Sends only when the whole percentage changes: for length 20000 and full
                    // 8192-byte reads, 8192, 16384 and 20000 bytes give 40, 81 and 100.
                    if (length > 0 && done * 100 / length != percent) {
                        percent = (int) (done * 100 / length);
                        send(messenger, 1, percent, null);
                    }
                }
            }
            File db = new File(applicationPath, "db.dat");
            // The old database is removed before the rename, so a failed rename leaves no db.dat
            // and the temp file is deleted too.
            db.delete();
            if (!temp.renameTo(db))
                throw new ProcessResult("Cannot move the database to " + db);
            result = new DownloadResult(true, "Database " + databaseId + " downloaded", null);
        } catch (ProcessResult e) {
            // HTTP errors, a cancel and a failed rename arrive here with their own message and are
            // not logged; IOExceptions are logged and wrapped.
            result = new DownloadResult(false, e.getMessage(), e);
        } catch (IOException e) {
            ExceptionLogger.logException(e);
            result = new DownloadResult(false, e.getMessage(), new ProcessResult(e));
        }
        if (!result.status)
            temp.delete();
        Bundle bundle = new Bundle();
        bundle.putBoolean("status", result.status);
        bundle.putString("message", result.message);
        bundle.putSerializable("exception_message", result.exception);
        send(messenger, 2, 0, bundle);
    }

    private void check(Messenger messenger, String databaseId) {
        int code;
        String text;
        try {
            HttpURLConnection connection = open(databaseId, "/info");
            int status = connection.getResponseCode();
            // Only 200 maps to code 0; any other status becomes the code, e.g. 404 gives 404.
            code = status == HttpURLConnection.HTTP_OK ? 0 : status;
            // getErrorStream can be null when there is no error body, and then the message is
            // empty.
            InputStream in = code == 0 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; )
                        body.write(buffer, 0, n);
                }
            }
            text = body.toString("UTF-8");
        } catch (IOException e) {
            ExceptionLogger.logException(e);
            code = -1;
            text = e.getMessage();
        }
        Bundle bundle = new Bundle();
        // JSONObject.quote escapes quotes and newlines in the body, and turns a null exception
        // message into an empty string.
        bundle.putString("message", "{\"code\":" + code + ",\"message\":" + JSONObject.quote(text) + "}");
        send(messenger, 3, 0, bundle);
    }

    private static void send(Messenger messenger, int arg1, int arg2, Bundle data) {
        Message message = Message.obtain();
        message.arg1 = arg1;
        message.arg2 = arg2;
        message.obj = data;
        try {
            // A RemoteException is logged and the task goes on.
            messenger.send(message);
        } catch (RemoteException e) {
            ExceptionLogger.logException(e);
        }
    }
}
