package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap conversions for the core.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** The bitmap encoded as PNG (lossless), as the core reads image files. */
    public static byte[] toBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
