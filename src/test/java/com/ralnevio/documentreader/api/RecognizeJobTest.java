package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;

import com.ralnevio.documentreader.api.params.ImageInputData;

import config.DeviceConfig;

import d7.ResultParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import n7.CropResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import t6.ResultCallback;

import v6.RecognitionInput;
import v6.ScanInput;

import x6.ProcessResult;

import z6.DataValidator;
import z6.InputValidator;

/** Job 2: local recognition through the core stand-in, the deprecated entry points, and the parser and validators. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeJobTest {
    private final ReaderController rc = ReaderController.getInstance();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final ResultCallback callback = (action, results, error) -> calls.add(new Object[]{action, results, error});

    @Before
    public void localCore() {
        CoreWrapper.initInstance();
        ReaderSettings.setCachedConfig(null);
        rc.getSessionInfo().manualCrop = null;
        rc.getSessionInfo().setScenario("Mrz");
    }

    private Bitmap bitmap(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    }

    /** A PNG header of the given size: the stand-in reads the size from it. */
    private static byte[] png(int w, int h) {
        return ByteBuffer.allocate(33).put(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13})
                .put("IHDR".getBytes(StandardCharsets.US_ASCII)).putInt(w).putInt(h).array();
    }

    /** Waits for the next result and returns the page sizes the stand-in read ("WxH" per page). */
    private String sizes() throws InterruptedException {
        int count = calls.size() + 1;
        for (int i = 0; i < 500 && calls.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Object[] call = calls.get(count - 1);
        assertEquals(0, call[0]);
        assertNull(call[2]);
        CropResult results = (CropResult) call[1];
        assertEquals("Mrz", results.getStringField(0));
        StringBuilder pages = new StringBuilder();
        results.textResult.fields.get(1).values.forEach(v -> pages.append(v.value).append(' '));
        assertEquals(results.processingStatus.getPageInfo().getProcessedPages(), results.textResult.fields.get(1).values.size());
        return pages.toString().trim();
    }

    @Test
    public void eachInputFormReachesTheCallback() throws Exception {
        rc.recognize(new RecognitionInput.Builder("s").setBitmap(bitmap(64, 48)).build(), callback);
        assertEquals("64x48", sizes());
        rc.recognize(new RecognitionInput.Builder("s").setImageBytes(png(30, 20)).build(), callback);
        assertEquals("30x20", sizes());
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
        rc.recognizeWithDocumentType(app, 3, callback);
        assertEquals("40x30", sizes());
    }

    @Test
    public void noImageGivesAction4With400() {
        rc.recognize(new RecognitionInput.Builder("s").build(), callback);
        rc.processRecognitionInput(app, null, callback);
        rc.recognize(new RecognitionInput.Builder("s").setBitmaps(new Bitmap[]{null}).build(), callback);
        assertEquals(3, calls.size());
        for (Object[] call : calls) {
            assertEquals(4, call[0]);
            assertEquals(400, ((ProcessResult) call[2]).getCode());
        }
    }

    @Test
    public void resultZeroOpensManualCropWhenTheSessionAsks() throws Exception {
        rc.getSessionInfo().manualCrop = true;
        rc.processRecognitionInput(app, new RecognitionInput.Builder("s").setBitmap(bitmap(9, 9)).build(), callback);
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(CropImageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        rc.reset();
    }

    @Test
    public void parserBranches() {
        assertEquals(500, ((ProcessResult) ResultParser.parseResults(null).get("error")).getCode());
        assertEquals(4, ResultParser.parseResults(null).get("action"));
        assertEquals(4, ResultParser.parseResults("not json").get("action"));
        assertEquals(4, ResultParser.parseTccResults("{}").get("action"));
        Map<String, Object> error = ResultParser.parseResults("{\"action\":4,\"error\":{\"code\":600,\"message\":\"m\"}}");
        assertEquals("m", ((ProcessResult) error.get("error")).getMessage());
        assertFalse(error.containsKey("docReaderResults"));
        Map<String, Object> ok = ResultParser.parseResults("{\"action\":1,\"results\":{\"processedPages\":2,"
                + "\"corners\":[{\"rightBottom\":{\"x\":5,\"y\":6}}],\"images\":[{\"fieldType\":207,\"value\":\"AA==\"}]}}");
        CropResult results = (CropResult) ok.get("docReaderResults");
        assertEquals(1, ok.get("action"));
        assertEquals(2, results.processingStatus.getPageInfo().getProcessedPages());
        assertEquals(6, results.corners.get(0).rightBottom.y);
        assertEquals(207, results.images.get(0).fieldType);
        assertEquals(0, ResultParser.parseTccResults("{\"action\":0}").get("action"));
    }

    @Test
    public void validatorBranchesAndSecondCameraLaunch() {
        assertFalse(InputValidator.validateRecognitionInput(null, null));
        assertFalse(InputValidator.validateRfidInput(app, (a, r, e) -> calls.add(null), true));
        assertFalse(InputValidator.validateCameraConfig(app, callback, false, new DeviceConfig("")));
        assertFalse(DataValidator.validateCoreImages(callback, new Object[0], null));
        assertFalse(DataValidator.validateCropRequest(null, callback, false));
        assertEquals(3, calls.size());
        calls.clear();
        rc.startCameraScan(app, new ScanInput(), callback);
        rc.startCameraScan(app, new ScanInput(), callback);
        assertEquals(500, ((ProcessResult) calls.get(0)[2]).getCode());
        rc.reset();
        rc.startCameraScan(app, new ScanInput(), callback);
        assertEquals(1, calls.size());
        assertTrue(rc.cameraLaunched);
        rc.reset();
    }
}
