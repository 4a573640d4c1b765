/*
 * Checks two model rules: how CropResult picks one image field by type, source, page and light and
 * how clear empties it, and how ErrorCode reads a JSON status message. The image helper builds
 * fields with source 1 and a blank bitmap whose width marks which field came back.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;

import com.ralnevio.documentreader.api.internal.utils.DocReaderBitmap;
import com.ralnevio.documentreader.api.internal.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import n7.CropResult;
import n7.ErrorCode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the shared model and utility classes that the library rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Width differs per field so the returned bitmap's width tells which field was chosen; height
     * is fixed at 10.
     */
    private static CropResult.ImageField image(int fieldType, int light, int width) {
        Bitmap bitmap = Bitmap.createBitmap(width, 10, Bitmap.Config.ARGB_8888);
        CropResult.ImageField field = new CropResult.ImageField();
        field.fieldType = fieldType;
        field.source = 1;
        field.light = light;
        field.value = FileUtils.encodeBitmap(bitmap, null);
        return field;
    }

    @Test
    public void imageBitmapIsChosenByTypeSourcePageAndLightAndClearEmptiesTheResult() {
        CropResult result = new CropResult();
        // A result whose images list was never set gives null instead of throwing.
        assertNull(result.getImageBitmap(207, 1, 0, 6));
        result.images = new ArrayList<>();
        result.images.add(image(207, 128, 30));
        result.images.add(image(201, 6, 40));
        result.images.add(image(207, 6, 50));
        // Only the 50-wide field matches type 207 with light 6; the 30-wide one has the type but
        // light 128, and the 40-wide one has light 6 but type 201.
        DocReaderBitmap found = result.getImageBitmap(207, 1, 0, 6);
        assertEquals(50, found.getBitmap().getWidth());
        // No field matches page 1, so null comes back.
        assertNull(result.getImageBitmap(207, 1, 1, 6));

        result.corners.add(new n7.CornerQuad());
        result.clear();
        assertNull(result.getImageBitmap(207, 1, 0, 6));
        assertTrue(result.corners.isEmpty());
    }

    @Test
    public void databaseCheckMessageIsParsed() {
        assertNull(ErrorCode.fromMessage(null));
        ErrorCode code = ErrorCode.fromMessage("{\"code\":2,\"message\":\"outdated\"}");
        assertEquals(2, code.code);
        assertEquals("outdated", code.message);
        // Text that is not JSON still gives an ErrorCode, with code -1.
        assertEquals(-1, ErrorCode.fromMessage("Network error").code);
    }
}
