/*
 * Tests of the reader controller's initialization, TCC parameters, PKD certificates and session
 * control, checked through NativeWrapper's static fields (licenceAccepted, certificates, commands,
 * logsEnabled) to see what reached the core. Before each test the licence state and init listener
 * are reset, so every initializeReader call starts from an uninitialized controller. Callbacks are
 * recorded in TestSupport.Calls; for init and TCC calls the first argument is the success flag and
 * the second a ProcessResult or null.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.ralnevio.core.NativeWrapper;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import j7.LicenseSetup;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import k7.TccParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import p6.ExceptionLogger;

import v6.RecognitionInput;

import x6.ProcessResult;

/** Initialization with a licence, TCC params, PKD certificates, session control. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {
    private final ReaderController rc = ReaderController.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final TestSupport.Calls calls = new TestSupport.Calls();

    @Before
    public void notInitialized() {
        // A fresh LicenseStatus, no listener and licenceAccepted false make the core refuse the
        // licences given in these tests.
        rc.documentState = new LicenseStatus();
        rc.initListener = null;
        NativeWrapper.licenceAccepted = false;
    }

    @Test
    public void licenceIsRefusedAndInitCanRunAgain() throws Exception {
        rc.initializeReader(context, new LicenseSetup(new byte[]{1, 2, 3}), calls);
        assertEquals(false, calls.await(1)[0]);
        ProcessResult error = (ProcessResult) calls.get(0)[1];
        assertEquals(rc.documentState.getErrorCode(), error.getCode());
        // A refused licence reports code 1, and the code and message both match the controller's
        // licence state.
        assertEquals(1, error.getCode());
        assertEquals(rc.documentState.getLicenseMessage(), error.getMessage());
        assertFalse(rc.isInitialized());
        // The FullAuth entry is in resultList even after the licence is refused.
        assertTrue(rc.resultList.stream().anyMatch(s -> s.name.equals("FullAuth")));
        // A second init after a refusal still calls back, so a failed init blocks no later one.
        rc.initializeReader(context, new LicenseSetup(new byte[]{1, 2, 3}), calls);
        assertEquals(false, calls.await(2)[0]);
    }

    @Test
    public void refusedLicenceStopsLocalRecognition() throws Exception {
        rc.initializeReader(context, new LicenseSetup(new byte[]{1, 2, 3}), calls);
        calls.await(1);
        // No cached config, so recognition stays local, where the missing licence stops it.
        ReaderSettings.setCachedConfig(null);
        rc.recognize(new RecognitionInput.Builder("s").setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build(), calls);
        Object[] refused = calls.await(2);
        // A refused recognition calls back with 4, no result and an error mentioning the licence.
        assertEquals(4, refused[0]);
        assertNull(refused[1]);
        assertTrue(((ProcessResult) refused[2]).getMessage().contains("No valid licence"));
    }

    @Test
    public void missingArgumentsGive400AndDoNotBlockTheNextInit() throws Exception {
        // Null context, null setup and a setup with null bytes are each refused with 400.
        rc.initializeReader(null, new LicenseSetup(new byte[1]), calls);
        rc.initializeReader(context, null, calls);
        rc.initializeReader(context, new LicenseSetup(null), calls);
        calls.await(3);
        for (Object[] call : calls)
            assertEquals(400, ((ProcessResult) call[1]).getCode());
        rc.initializeReader(context, new LicenseSetup(new byte[1]), calls);
        // A one-byte licence gets past the argument checks and fails in the core with code 1, so
        // the three earlier refusals left nothing pending.
        assertEquals(1, ((ProcessResult) calls.await(4)[1]).getCode());
    }

    @Test
    public void tccParamsReachTheCore() throws Exception {
        TestSupport.passGate(rc);
        TccParams tcc = new TccParams();
        rc.processTccParams(tcc, calls);
        // Parameters without a service URL are refused with 400.
        assertEquals(400, ((ProcessResult) calls.await(1)[1]).getCode());
        tcc.serviceUrl = "http://127.0.0.1/tcc";
        rc.processTccParams(tcc, calls);
        assertEquals(true, calls.await(2)[0]);
        // Success carries true and a null error.
        assertNull(calls.get(1)[1]);
    }

    @Test
    public void certificatesReachTheCoreAndDisposeClearsThem() throws Exception {
        TestSupport.passGate(rc);
        rc.setCertificates(Arrays.asList(new PKDCertificate(new byte[]{7}, 1, null), new PKDCertificate(new byte[]{8}, 2, null)));
        assertEquals(2, NativeWrapper.certificates.size());
        // Certificates arrive in list order: the second one's first byte is 8.
        assertEquals(8, NativeWrapper.certificates.get(1).binaryData[0]);
        rc.disposeCore();
        assertTrue(NativeWrapper.certificates.isEmpty());
    }

    @Test
    public void sessionLogsToItsFileAndResetAllDropsTheDatabase() throws Exception {
        TestSupport.passGate(rc);
        assertTrue(rc.isInitialized());
        // Set before startNewSession so the new session gets a log folder and file.
        rc.getSessionInfo().saveLogs = true;
        rc.startNewSession();
        File log = new File(rc.getSessionInfo().sessionLogFolder, "android_log.txt");
        ExceptionLogger.log("in session");
        // After reset, logging no longer goes to the session file, so only "in session" is found
        // in it.
        rc.reset();
        ExceptionLogger.log("after reset");
        String logged = new String(Files.readAllBytes(log.toPath()));
        assertTrue(logged.contains("in session"));
        assertFalse(logged.contains("after reset"));
        rc.getSessionInfo().saveLogs = null;
        rc.startNewPage();
        // By this point the core has received both 12105 and 12106.
        assertTrue(NativeWrapper.commands.containsAll(Arrays.asList(12105, 12106)));

        rc.setDebugMode(true);
        assertTrue(NativeWrapper.logsEnabled);
        // setDebugMode(null) is called after true was shown to reach the core.
        rc.setDebugMode(null);
        rc.initialize(context);
        File db = new File(rc.filesDir, "db.dat");
        db.delete();
        // initialize returns false without db.dat and true once the file exists, even when it is
        // empty.
        assertFalse(rc.initialize(context));
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());
        assertTrue(rc.initialize(context));
        assertTrue(db.exists());

        // resetAll deletes the database, sends 12107 to the core and leaves the controller
        // uninitialized.
        rc.resetAll();
        assertFalse(db.exists());
        assertTrue(NativeWrapper.commands.contains(12107));
        assertFalse(rc.isInitialized());
    }
}
