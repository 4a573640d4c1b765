package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralnevio.core.NativeWrapper;
import com.ralnevio.documentreader.api.params.rfid.PKDCertificate;

import j7.LicenseSetup;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import k7.TccParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import x6.ProcessResult;

/** Jobs 1, 9, 10, 11: initialization with a licence, TCC params, PKD certificates, session control. */
@RunWith(RobolectricTestRunner.class)
public class InitJobTest {
    private final ReaderController rc = ReaderController.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Before
    public void notInitialized() {
        rc.documentState = new LicenseStatus();
        rc.initListener = null;
    }

    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, calls.size());
    }

    private void init(LicenseSetup setup) {
        rc.initializeReader(context, setup, (ok, error) -> calls.add(new Object[]{ok, error}));
    }

    /** A valid licence state set by the test itself: the stand-in core refuses every licence. */
    private void passGate() throws Exception {
        CoreWrapper.initInstance();
        LicenseStatus valid = new LicenseStatus();
        valid.parseLicense(new JSONObject("{\"license\":{\"status\":true}}"));
        rc.documentState = valid;
    }

    @Test
    public void licenceIsRefusedAndInitCanRunAgain() throws Exception {
        init(new LicenseSetup(new byte[]{1, 2, 3}));
        await(1);
        assertEquals(false, calls.get(0)[0]);
        ProcessResult error = (ProcessResult) calls.get(0)[1];
        assertEquals(rc.documentState.getErrorCode(), error.getCode());
        assertEquals(1, error.getCode());
        assertEquals(rc.documentState.getLicenseMessage(), error.getMessage());
        assertFalse(rc.isInitialized());
        assertTrue(rc.resultList.stream().anyMatch(s -> s.name.equals("FullAuth")));
        init(new LicenseSetup(new byte[]{1, 2, 3}));
        await(2);
        assertEquals(false, calls.get(1)[0]);
    }

    @Test
    public void missingArgumentsGive400AndDoNotBlockTheNextInit() throws Exception {
        rc.initializeReader(null, new LicenseSetup(new byte[1]), (ok, error) -> calls.add(new Object[]{ok, error}));
        rc.initializeReader(context, null, (ok, error) -> calls.add(new Object[]{ok, error}));
        init(new LicenseSetup(null));
        await(3);
        for (Object[] call : calls)
            assertEquals(400, ((ProcessResult) call[1]).getCode());
        init(new LicenseSetup(new byte[1]));
        await(4);
        assertEquals(1, ((ProcessResult) calls.get(3)[1]).getCode());
    }

    @Test
    public void sessionTccAndCertificatesReachTheCore() throws Exception {
        passGate();
        assertTrue(rc.isInitialized());
        rc.getSessionInfo().saveLogs = true;
        rc.startNewSession();
        File log = new File(rc.getSessionInfo().sessionLogFolder, "android_log.txt");
        assertTrue(log.exists());
        rc.reset();
        rc.getSessionInfo().saveLogs = null;
        rc.startNewPage();
        assertTrue(NativeWrapper.commands.containsAll(Arrays.asList(12105, 12106)));

        TccParams tcc = new TccParams();
        rc.processTccParams(tcc, (ok, error) -> calls.add(new Object[]{ok, error}));
        await(1);
        assertEquals(400, ((ProcessResult) calls.get(0)[1]).getCode());
        tcc.serviceUrl = "http://127.0.0.1/tcc";
        rc.processTccParams(tcc, (ok, error) -> calls.add(new Object[]{ok, error}));
        await(2);
        assertEquals(true, calls.get(1)[0]);
        assertNull(calls.get(1)[1]);

        rc.setCertificates(Arrays.asList(new PKDCertificate(new byte[]{7}, 1, null), new PKDCertificate(new byte[]{8}, 2, null)));
        assertEquals(2, NativeWrapper.certificates.size());
        assertEquals(8, NativeWrapper.certificates.get(1).binaryData[0]);
        rc.disposeCore();
        assertTrue(NativeWrapper.certificates.isEmpty());

        rc.setDebugMode(true);
        assertTrue(NativeWrapper.logsEnabled);
        rc.setDebugMode(null);
        rc.initialize(context);
        File db = new File(rc.filesDir, "db.dat");
        db.delete();
        assertFalse(rc.initialize(context));
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());
        assertTrue(rc.initialize(context));
        assertTrue(db.exists());

        rc.resetAll();
        assertFalse(db.exists());
        assertTrue(NativeWrapper.commands.contains(12107));
        assertFalse(rc.isInitialized());
    }
}
