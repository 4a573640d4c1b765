package com.ralnevio.documentreader.api.params;

import android.graphics.Bitmap;

/**
 * One image to recognize, with the light it was taken under and its page: either a bitmap or
 * raw image bytes with their size and type.
 */
public class ImageInputData {
    private Bitmap bitmap;
    private byte[] imgBytes;
    private int width;
    private int height;
    private int type;
    private final int light;
    private final int pageIndex;

    public ImageInputData(Bitmap bitmap, int light, int pageIndex) {
        this.bitmap = bitmap;
        this.light = light;
        this.pageIndex = pageIndex;
    }

    public ImageInputData(byte[] imgBytes, int width, int height, int type, int light, int pageIndex) {
        this.imgBytes = imgBytes;
        this.width = width;
        this.height = height;
        this.type = type;
        this.light = light;
        this.pageIndex = pageIndex;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public byte[] getImgBytes() {
        return imgBytes;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getType() {
        return type;
    }

    public int getLight() {
        return light;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
