/*
 * Follows RFID chip reading from ReaderController.readTag and the RfidActivity screen down to a
 * ChipTag that answers APDUs, checking completions, action codes and when the screen finishes.
 * setUp grants the NFC permission and feature, runs passGate so the core and its transceiver
 * exist, shows the close button and turns multi-light off. openScreen starts the screen through
 * startRfidActivity and builds the activity from the intent that was started. The screen therefore
 * sees exactly what the public call passed it.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.ViewModelProvider;

import com.ralnevio.chip.ChipTag;
import com.ralnevio.common.http.RequestResponseData;
import com.ralnevio.documentreader.api.internal.utils.NfcUtils;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import n7.CropResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;

import viewmodel.RfidViewModel;
import viewmodel.RfidViewModelFactory;
import x6.ProcessResult;

/** RFID chip reading, from the public calls through the core stand-in and the transceiver to the chip. */
@RunWith(RobolectricTestRunner.class)
public class RfidJobTest {
    private final ReaderController reader = ReaderController.getInstance();
    private final TestSupport.Calls completions = new TestSupport.Calls();
    /**
     * One chip per test: its exchanges counter and removed flag let a test watch and break the
     * APDU traffic.
     */
    private final ChipTag chip = new ChipTag();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.NFC);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // The licence task installs the core's sender (the transceiver) before its request.
        TestSupport.passGate(reader);
        reader.getScanSettings().closeButtonShown = true;
        reader.getScanSettings().multiLightEnabled = false;
    }

    /** startRfidActivity opens the screen; the intent it started builds it, on a phone with or without NFC. */
    private ActivityController<RfidActivity> openScreen(boolean nfc) {
        // Set before create, since the screen checks for an adapter while being created, as the
        // missing-NFC test shows without start or resume.
        ShadowNfcAdapter.setNfcHardwareExists(nfc);
        reader.startRfidActivity(app, completions, null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(RfidActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(RfidActivity.class, started).create();
    }

    @Test
    public void readTagExchangesApdusThroughTransceiverAndCompletes() throws Exception {
        List<RequestResponseData> exchanged = new CopyOnWriteArrayList<>();
        // The third argument receives each request and response pair, so its count must equal the
        // chip's own exchange count.
        reader.readTag(chip, completions, exchanged::add);
        Object[] done = completions.await(1);

        assertTrue(chip.exchanges > 0);
        assertEquals(chip.exchanges, exchanged.size());
        byte[] reply = (byte[]) exchanged.get(0).getResponseData();
        // The byte before last of the first reply is 0x90, so the core's first command succeeded
        // on the chip.
        assertEquals((byte) 0x90, reply[reply.length - 2]);
        assertEquals(0, done[0]);
        assertEquals(1, ((CropResult) done[1]).code);

        // A chip taken away mid-read leaves the core without replies: a retryable error.
        chip.removed = true;
        reader.readTag(chip, completions, null);
        // await(2) also checks that the failed read gave exactly one more completion.
        assertTrue(NfcUtils.isRetryable(((ProcessResult) completions.await(2)[2]).getCode()));
    }

    @Test
    public void screenReadsPresentedChipAndFinishesWithResult() throws Exception {
        ActivityController<RfidActivity> screen = openScreen(true).start().resume();
        RfidViewModel model = new ViewModelProvider(screen.get(), new RfidViewModelFactory(app)).get(RfidViewModel.class);
        // The model comes from the screen's own ViewModelProvider, so the chip set here is the one
        // the screen reads.
        model.setTagAdapter(chip);
        // A new intent to the resumed screen is what starts reading the chip set on the model.
        screen.newIntent(new Intent(app, RfidActivity.class));

        Object[] done = completions.await(1);
        assertTrue(chip.exchanges > 0);
        assertEquals(0, done[0]);
        assertEquals(1, ((CropResult) done[1]).code);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void skipAndBackFinishWithActionThree() throws Exception {
        ActivityController<RfidActivity> screen = openScreen(true).start().resume();
        // More than 20 white pixels means the skip button's image carries drawn text; reading them
        // needs native graphics, hence the annotation.
        assertTrue(TestSupport.textPixels(((ImageView) screen.get().findViewById(ViewIds.skipButton)).getDrawable()) > 20);
        screen.get().findViewById(ViewIds.skipButton).performClick();

        assertEquals(3, completions.await(1)[0]);
        assertTrue(screen.get().isFinishing());

        // Back ends the reading too, and the next start opens the screen again.
        screen = openScreen(true).start().resume();
        screen.get().onBackPressed();
        assertEquals(3, completions.await(2)[0]);
        assertTrue(screen.get().isFinishing());
        // Opening again after back must start the activity anew, which openScreen's check of the
        // started intent confirms.
        openScreen(true);
        reader.reset();
    }

    @Test
    public void screenRefusedWithoutInitializationCarriesNoEarlierResult() throws Exception {
        // A successful read first leaves a result behind, so the refused screen can show it does
        // not pass that result on.
        reader.readTag(chip, completions, null);
        assertNotNull(completions.await(1)[1]);
        // A fresh LicenseStatus has no licence parsed, so the screen refuses with action 4, code
        // 500 and null results.
        reader.documentState = new LicenseStatus();
        RfidActivity screen = openScreen(true).get();

        Object[] done = completions.await(2);
        assertEquals(4, done[0]);
        assertNull(done[1]);
        assertEquals(500, ((ProcessResult) done[2]).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void missingNfcAdapterFinishesWithActionFourAndCode600() throws Exception {
        // Without NFC hardware the screen answers action 4 with code 600 as soon as it is created,
        // before start or resume.
        RfidActivity screen = openScreen(false).get();

        Object[] done = completions.await(1);
        assertEquals(4, done[0]);
        assertEquals(600, ((ProcessResult) done[2]).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void retryableCodeKeepsScreenOpenOthersFinish() throws Exception {
        // Hiding the close button is what disallows skipping, which is checked after the retry
        // below.
        reader.getScanSettings().closeButtonShown = false;
        RfidActivity screen = openScreen(true).start().resume().get();
        CropResult lost = new CropResult();
        lost.code = NfcUtils.ERROR_TAG_LOST;
        // ERROR_TAG_LOST is retryable, so even after five seconds of looper time the screen stays
        // open and sends no completion.
        screen.onResultReceived(lost);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(screen.isFinishing());
        assertTrue(completions.isEmpty());
        // Skipping is not allowed, so the retry does not bring the skip button back.
        assertEquals(View.GONE, screen.findViewById(ViewIds.skipButton).getVisibility());

        CropResult failed = new CropResult();
        // A code that is not retryable, 7 here, ends the reading with action 4 and an error.
        failed.code = 7;
        screen.onResultReceived(failed);
        Object[] done = completions.await(1);
        assertEquals(4, done[0]);
        assertNotNull(done[2]);
        assertTrue(screen.isFinishing());
    }
}
