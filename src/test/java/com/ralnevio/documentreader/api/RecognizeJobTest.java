/*
 * Drives local recognition through ReaderController with each input form, the older single-purpose
 * entry points, the error paths, the result parser and the input validators. Before each test
 * passGate sets a valid licence state, the cached config is cleared, manual crop is unset and the
 * scenario is Mrz. The sizes helper waits for the next completion on the shared Calls list and
 * reads back the page sizes the core reported. Each input form is therefore checked by the
 * dimensions that reached the core.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;

import com.ralnevio.documentreader.api.params.ImageInputData;

import config.DeviceConfig;

import d7.ResultParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import n7.CropResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import v6.RecognitionInput;
import v6.ScanInput;

import x6.ProcessResult;

import z6.DataValidator;
import z6.InputValidator;

/** Local recognition through the core stand-in, the deprecated entry points, and the parser and validators. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeJobTest {
    /**
     * The controller is a singleton shared by every test, so tests that open a camera or crop
     * screen call reset themselves.
     */
    private final ReaderController rc = ReaderController.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final TestSupport.Calls callback = new TestSupport.Calls();

    @Before
    public void localCore() throws Exception {
        TestSupport.passGate(rc);
        // Clears any config an earlier test cached, so each test starts from the same settings.
        ReaderSettings.setCachedConfig(null);
        rc.getSessionInfo().manualCrop = null;
        rc.getSessionInfo().setScenario("Mrz");
    }

    private Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** A PNG header of the given size: the stand-in reads the size from it. */
    private static byte[] png(int w, int h) {
        // Writes the 8-byte PNG signature, the IHDR chunk length 13 and its type, then width and
        // height as big-endian ints, where a PNG reader finds the size. The other 9 of the 33
        // bytes stay zero.
        return ByteBuffer.allocate(33).put(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13})
                .put("IHDR".getBytes(StandardCharsets.US_ASCII)).putInt(w).putInt(h).array();
    }

    /** Waits for the next result and returns the page sizes the stand-in read ("WxH" per page). */
    private String sizes() throws InterruptedException {
        // Waits for exactly one more completion than already collected, so a second answer to the
        // same request fails the size check in Calls.await.
        Object[] call = callback.await(callback.size() + 1);
        assertEquals(0, call[0]);
        assertNull(call[2]);
        CropResult results = (CropResult) call[1];
        // The core echoes the scenario in string field 0 and one "WxH" value per page in field 1.
        assertEquals("Mrz", results.getStringField(0));
        StringBuilder pages = new StringBuilder();
        results.textResult.fields.get(1).values.forEach(v -> pages.append(v.value).append(' '));
        // Field 1 must hold one value per processed page, so a page lost between input and result
        // is caught.
        assertEquals(results.processingStatus.getPageInfo().getProcessedPages(), results.textResult.fields.get(1).values.size());
        return pages.toString().trim();
    }

    @Test
    public void eachInputFormReachesTheCallback() throws Exception {
        rc.recognize(new RecognitionInput.Builder("s").setBitmap(bitmap(64, 48)).build(), callback);
        assertEquals("64x48", sizes());
        rc.recognize(new RecognitionInput.Builder("s").setImageBytes(png(30, 20)).build(), callback);
        assertEquals("30x20", sizes());
        // Only the page markers matter: the three "/Type /Page" entries give three pages, so
        // "/Pages" is not counted, and with no image size known each page is 0x0.
        String pdf = "%PDF-1.4 /Type /Pages /Type /Page /Type /Page /Type /Page";
        rc.recognize(new RecognitionInput.Builder("s").setImageBytes(pdf.getBytes(StandardCharsets.ISO_8859_1)).build(), callback);
        assertEquals("0x0 0x0 0x0", sizes());
        rc.recognize(new RecognitionInput.Builder("s").setBitmaps(new Bitmap[]{bitmap(10, 5), bitmap(12, 6)}).build(), callback);
        assertEquals("10x5 12x6", sizes());
        rc.recognize(new RecognitionInput.Builder("s").setImageInputs(new ImageInputData[]{
                new ImageInputData(new byte[10], 8, 4, 0, 6, 0)}).build(), callback);
        assertEquals("8x4", sizes());
    }

    @Test
    public void deprecatedFormsReachTheCallback() throws Exception {
        rc.recognizeBitmapDeprecated(bitmap(3, 2), callback);
        assertEquals("3x2", sizes());
        rc.recognizeBitmapsDeprecated(new Bitmap[]{bitmap(1, 1)}, callback);
        assertEquals("1x1", sizes());
        rc.recognizeImageDataDeprecated(new ImageInputData[]{new ImageInputData(new byte[4], 2, 2, 0, 6, 1)}, callback);
        assertEquals("2x2", sizes());
        rc.recognizeBytesDeprecated(png(40, 30), callback);
        assertEquals("40x30", sizes());
        // Sends no new image and reports the same 40x30 size as the last image sent.
        rc.recognizeWithDocumentType(app, 3, callback);
        assertEquals("40x30", sizes());
    }

    @Test
    public void noImageGivesAction4With400() {
        // Three ways to send no image are an empty builder, a null input and an array holding only
        // null; each answers action 4 with error code 400.
        rc.recognize(new RecognitionInput.Builder("s").build(), callback);
        rc.processRecognitionInput(app, null, callback);
        rc.recognize(new RecognitionInput.Builder("s").setBitmaps(new Bitmap[]{null}).build(), callback);
        // All three answers are there with no looper idling, so these paths report before the call
        // returns.
        assertEquals(3, callback.size());
        for (Object[] call : callback) {
            assertEquals(4, call[0]);
            assertEquals(400, ((ProcessResult) call[2]).getCode());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bitmapThatCannotBeEncodedGivesOnlyItsError() throws Exception {
        // A recycled bitmap gives action 4, and in the array case the valid second bitmap brings
        // no further answer.
        Bitmap recycled = bitmap(4, 4);
        recycled.recycle();
        rc.recognize(new RecognitionInput.Builder("s").setBitmap(recycled).build(), callback);
        rc.recognize(new RecognitionInput.Builder("s").setBitmaps(new Bitmap[]{recycled, bitmap(4, 4)}).build(), callback);
        // The processor runs requests in order, so a second answer to either would come before this one's.
        rc.recognize(new RecognitionInput.Builder("s").setBitmap(bitmap(5, 5)).build(), callback);
        // Also checks that exactly three answers came, so neither failing request answered twice.
        callback.await(3);
        assertEquals(4, callback.get(0)[0]);
        assertEquals(4, callback.get(1)[0]);
        assertEquals(0, callback.get(2)[0]);
    }

    @Test
    public void resultZeroOpensManualCropWhenTheSessionAsks() throws Exception {
        // With manualCrop set, a result of action 0 opens CropImageActivity, found as the next
        // started activity once the looper runs.
        rc.getSessionInfo().manualCrop = true;
        rc.processRecognitionInput(app, new RecognitionInput.Builder("s").setBitmap(bitmap(9, 9)).build(), callback);
        assertEquals(CropImageActivity.class.getName(), TestSupport.await(() -> shadowOf(app).getNextStartedActivity()).getComponent().getClassName());
        rc.reset();
    }

    @Test
    public void parserBranches() {
        // A null reply gives action 4 with a 500 error; unparsable text and an empty object give
        // action 4 as well.
        assertEquals(500, ((ProcessResult) ResultParser.parseResults(null).get("error")).getCode());
        assertEquals(4, ResultParser.parseResults(null).get("action"));
        assertEquals(4, ResultParser.parseResults("not json").get("action"));
        assertEquals(4, ResultParser.parseTccResults("{}").get("action"));
        // The results part of a reply is read on every recognition path; the error branches are not.
        Map<String, Object> error = ResultParser.parseResults("{\"action\":4,\"error\":{\"code\":600,\"message\":\"m\"}}");
        assertEquals("m", ((ProcessResult) error.get("error")).getMessage());
        // An error reply carries the message but no results key.
        assertFalse(error.containsKey("docReaderResults"));
    }

    @Test
    public void validatorBranchesAndSecondCameraLaunch() {
        // Every validator here returns false. The first has no callback, and of the four that take
        // one only three add a completion, as the count shows.
        assertFalse(InputValidator.validateRecognitionInput(null, null));
        assertFalse(InputValidator.validateRfidInput(app, callback, true));
        assertFalse(InputValidator.validateCameraConfig(app, callback, false, new DeviceConfig("")));
        assertFalse(DataValidator.validateCoreImages(callback, new Object[0], null));
        assertFalse(DataValidator.validateCropRequest(null, callback, false));
        assertEquals(3, callback.size());
        callback.clear();
        // The first start adds no completion and sets cameraLaunched; the second, while it is
        // still set, fails with 500. After reset a start succeeds again without adding a
        // completion, leaving the count at 1.
        rc.startCameraScan(app, new ScanInput(), callback);
        rc.startCameraScan(app, new ScanInput(), callback);
        assertEquals(500, ((ProcessResult) callback.get(0)[2]).getCode());
        rc.reset();
        rc.startCameraScan(app, new ScanInput(), callback);
        assertEquals(1, callback.size());
        assertTrue(rc.cameraLaunched);
        rc.reset();
    }
}
