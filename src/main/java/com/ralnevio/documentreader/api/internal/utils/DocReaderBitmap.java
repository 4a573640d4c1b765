package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Bitmap;

/**
 * An image taken from the results, as CropResult.getImageBitmap returns it.
 */
public class DocReaderBitmap {
    private final Bitmap bitmap;

    public DocReaderBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
