package com.ralnevio.documentreader.api.internal.utils;

import android.content.Context;
import android.graphics.ImageFormat;

import java.nio.ByteBuffer;

import params.FrameInfo;

/**
 * Measures the brightness and sharpness of the middle of a camera frame from its luminance
 * plane (NV21 and other YUV formats); frames of other formats are not analyzed.
 */
public class FrameAnalyzer {
    public FrameAnalyzer(Context context) {
    }

    /**
     * One FrameInfo (region 0 is the only one) for the central half of the frame (in pixels after turning it by rotation
     * quarter turns), or null when the frame cannot be read.
     */
    public FrameInfo[] analyze(ByteBuffer frame, int width, int height, int format, int rotation, int region) {
        if (frame == null || !frame.hasArray() || width <= 0 || height <= 0 || frame.array().length < width * height
                || (format != ImageFormat.NV21 && format != ImageFormat.YV12 && format != ImageFormat.YUV_420_888))
            return null;
        byte[] y = frame.array();
        int x0 = width / 4, y0 = height / 4, x1 = width - x0, y1 = height - y0;
        long sum = 0, gradient = 0;
        for (int row = y0; row < y1; row++) {
            for (int col = x0; col < x1; col++) {
                int v = y[row * width + col] & 0xFF;
                sum += v;
                if (col > x0)
                    gradient += Math.abs(v - (y[row * width + col - 1] & 0xFF));
            }
        }
        int count = Math.max(1, (x1 - x0) * (y1 - y0));
        FrameInfo info = new FrameInfo();
        boolean turned = rotation % 2 == 1;
        info.left = turned ? y0 : x0;
        info.top = turned ? x0 : y0;
        info.width = turned ? y1 - y0 : x1 - x0;
        info.height = turned ? x1 - x0 : y1 - y0;
        info.brightness = sum / (double) count;
        info.sharpness = gradient / (double) count;
        return new FrameInfo[]{info};
    }

    /** Nothing is held between frames, so pausing and releasing have nothing to free. */
    public void pause() {
    }

    public void release() {
    }
}
