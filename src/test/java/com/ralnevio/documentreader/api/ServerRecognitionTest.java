/*
 * Sends recognition to a local HTTP server by giving the input a DeviceConfig that points at it,
 * and checks the completions that follow. Each test gets its own server and closes it afterwards,
 * also clearing the cached config so none carries into later tests. The recognize helper expects
 * action 7 as the first completion and then waits for exactly one more, the server's answer or the
 * failure.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.ralnevio.stubs.LocalReaderServer;

import config.DeviceConfig;

import n7.CropResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import v6.RecognitionInput;

/** Recognize with a device config goes to the recognition web service (the stand-in server) through Transport. */
@RunWith(RobolectricTestRunner.class)
public class ServerRecognitionTest {
    private LocalReaderServer server;
    private final TestSupport.Calls calls = new TestSupport.Calls();

    @Before
    public void startServer() throws Exception {
        server = new LocalReaderServer(0);
    }

    @After
    public void stopServer() {
        server.close();
        ReaderSettings.setCachedConfig(null);
    }

    private void recognize(DeviceConfig config) throws InterruptedException {
        Bitmap image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        ReaderController.getInstance().recognize(new RecognitionInput.Builder("s1").setBitmap(image).setConfig(config).build(), calls);
        // Action 7 is already there when recognize returns, before the server has answered;
        // await(2) then waits for the final completion.
        assertEquals(7, calls.get(0)[0]);
        calls.await(2);
    }

    @Test
    public void serverResultFollowsActionSeven() throws Exception {
        DeviceConfig config = new DeviceConfig(server.recognitionUrl());
        config.getSessionInfo().setScenario("FullProcess");
        recognize(config);
        assertEquals(0, calls.get(1)[0]);
        assertNull(calls.get(1)[2]);
        CropResult results = (CropResult) calls.get(1)[1];
        // The server reports one page, the scenario set on the config and the 64x48 size of the
        // sent bitmap.
        assertEquals(1, results.processingStatus.getPageInfo().getProcessedPages());
        assertEquals("FullProcess", results.getStringField(0));
        assertEquals("64x48", results.getStringField(1));
    }

    @Test
    public void unreachableServiceGivesActionFour() throws Exception {
        String url = server.recognitionUrl();
        // Closing first leaves the url pointing at nothing, so the request fails and the second
        // completion is action 4 with an error.
        server.close();
        recognize(new DeviceConfig(url));
        assertEquals(4, calls.get(1)[0]);
        assertNotNull(calls.get(1)[2]);
    }
}
