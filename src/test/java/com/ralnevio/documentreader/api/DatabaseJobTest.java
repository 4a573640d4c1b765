/*
 * Robolectric tests for database download, check and cancel, which the reader controller hands to
 * DbDownloadService. A system property points the service at a local server that the tests open on
 * a free port. Robolectric only records started services, so startedService takes the recorded
 * intent and drives the service lifecycle by hand. Progress and the final outcome land in
 * thread-safe fields that the test polls with await. Each test initializes the controller before
 * starting any job, because initialization sets the paths the service writes into.
 */
package com.ralnevio.documentreader.api;

import static com.ralnevio.documentreader.api.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.ralnevio.stubs.LocalReaderServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import n7.ErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import t6.DownloadCallback;

import x6.ProcessResult;

/** downloadDatabase, checkDatabase, cancelDatabaseDownload through DbDownloadService and the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseJobTest {
    private LocalReaderServer server;
    private Application app;
    private final ReaderController reader = ReaderController.getInstance();
    /**
     * Thread-safe list and volatile fields, because callbacks may arrive on a different thread
     * from the one where the test reads them.
     */
    private final List<Integer> progress = new CopyOnWriteArrayList<>();
    /**
     * Stays null until onResult runs, which is the condition every test waits on.
     */
    private volatile Boolean status;
    private volatile ProcessResult error;
    private final DownloadCallback callback = new DownloadCallback() {
        @Override
        public void onProgress(int percent) {
            progress.add(percent);
        }

        @Override
        public void onResult(boolean success, ProcessResult result) {
            // error is written before the volatile status, so a test that sees status non-null
            // also sees the matching error.
            error = result;
            status = success;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which the test reads back through server.url().
        server = new LocalReaderServer(0);
        // Set before any service is created, so the service reads this URL.
        System.setProperty(DbDownloadService.SERVER_URL_PROPERTY, server.url());
        app = RuntimeEnvironment.getApplication();
        // The host initializes first: that sets the paths the service downloads into.
        reader.initialize(app);
    }

    @After
    public void stopServer() {
        // Cleared so that no later test points at a closed server.
        System.clearProperty(DbDownloadService.SERVER_URL_PROPERTY);
        server.close();
    }

    /** Starts the service for the intent the controller sent, as Android would. */
    private ServiceController<DbDownloadService> startedService() throws InterruptedException {
        Intent intent = await(() -> shadowOf(app).getNextStartedService());
        // Starts the service with flags 0 and start id 1, the way the system delivers a first
        // start.
        return Robolectric.buildService(DbDownloadService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadReportsProgressThenWritesDb() throws Exception {
        reader.downloadDatabase(app, LocalReaderServer.DATABASE_ID, callback);
        // The service writes db.dat under the applicationPath extra, so the checks on the file use
        // this path.
        String path = startedService().getIntent().getStringExtra("applicationPath");
        await(() -> status != null);
        assertTrue(status);
        assertNull(error);
        assertFalse(progress.isEmpty());
        assertEquals(100, (int) progress.get(progress.size() - 1));
        assertEquals(LocalReaderServer.DATABASE_SIZE, new File(path, "db.dat").length());
        // The temp copy no longer exists once the download succeeds.
        assertFalse(new File(path, "temp/db.dat").exists());
    }

    @Test
    public void unknownDatabaseFails() throws Exception {
        reader.downloadDatabase(app, "NoSuchDb", callback);
        startedService();
        await(() -> status != null);
        assertFalse(status);
        // The server's 404 is passed through as the error code.
        assertEquals(404, error.getCode());
    }

    @Test
    public void serviceThatCannotStartFailsTheDownloadAndTheCheck() throws Exception {
        // A context whose startService throws, so both calls below fail before any service exists.
        Context background = new ContextWrapper(app) {
            @Override
            public ComponentName startService(Intent service) {
                throw new IllegalStateException("Not allowed to start service");
            }
        };
        // Removes any db.dat left over from earlier tests before the check runs.
        new File(reader.filesDir, "db.dat").delete();
        reader.downloadDatabase(background, LocalReaderServer.DATABASE_ID, callback);
        await(() -> status != null);
        assertFalse(status);
        // The exception from startService is kept as the cause of the reported error.
        assertTrue(error.getCause() instanceof IllegalStateException);
        List<ErrorCode> checks = new CopyOnWriteArrayList<>();
        reader.checkDatabase(background, LocalReaderServer.DATABASE_ID, checks::add);
        await(() -> checks.size() == 1);
        // A check whose service cannot start reports null instead of an error code.
        assertNull(checks.get(0));
    }

    @Test
    public void nullArgumentsAreRefused() {
        reader.downloadDatabase(null, LocalReaderServer.DATABASE_ID, callback);
        // Checked without await, so the refusal for a null context is reported synchronously with
        // code 400.
        assertFalse(status);
        assertEquals(400, error.getCode());
        reader.downloadDatabase(app, null, callback);
        // A null database id is refused with code 7.
        assertEquals(7, error.getCode());
        // Calls with a null callback or a null argument must neither call back nor start a
        // service.
        reader.downloadDatabase(app, LocalReaderServer.DATABASE_ID, null);
        reader.checkDatabase(app, LocalReaderServer.DATABASE_ID, null);
        reader.checkDatabase(app, null, result -> fail("called back"));
        reader.checkDatabase(null, LocalReaderServer.DATABASE_ID, result -> fail("called back"));
        // Idling runs anything the calls posted, so a late callback or service start would fail
        // the test.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void checkReachesCallback() throws Exception {
        List<ErrorCode> results = new CopyOnWriteArrayList<>();
        reader.checkDatabase(app, LocalReaderServer.DATABASE_ID, results::add);
        startedService();
        await(() -> results.size() == 1);
        reader.checkDatabase(app, "NoSuchDb", results::add);
        startedService();
        await(() -> results.size() == 2);
        // A known database checks out with code 0; an unknown one gives 404.
        assertEquals(0, results.get(0).code);
        assertEquals(404, results.get(1).code);
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        reader.downloadDatabase(app, LocalReaderServer.DATABASE_ID, callback);
        ServiceController<DbDownloadService> service = startedService();
        String path = service.getIntent().getStringExtra("applicationPath");
        // Deleted so that its absence after the cancel shows this run wrote no final file.
        new File(path, "db.dat").delete();
        // Waits until the download is under way, so the cancel interrupts a running transfer.
        await(() -> !progress.isEmpty());
        assertTrue(reader.cancelDatabaseDownload(app));
        // Android hands the controller's bind intent to onBind.
        service.withIntent(new Intent(app, DbDownloadService.class).putExtra("cancelDownloadTask", true)).bind();
        await(() -> status != null);
        assertFalse(status);
        assertNotNull(error);
        // The last progress value stays below 100, so the transfer stopped early.
        assertTrue(progress.get(progress.size() - 1) < 100);
        assertFalse(new File(path, "db.dat").exists());
        assertFalse(new File(path, "temp/db.dat").exists());
    }
}
