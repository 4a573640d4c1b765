package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Rect;

import c7.CropRequest;

import capture.CameraFragment;

import orientation.OrientationUtils;

/**
 * Builds the core's description of a camera frame.
 */
public class FrameParams {
    /**
     * A request for a width x height frame of the given format. light is the lighting of the
     * frame (6 daylight, with bit 26 when the camera torch is on, 24 infrared); the rotation is
     * the device orientation (0, 1 or 2) in degrees; iso and exposure time come from the camera.
     */
    public static CropRequest create(CameraFragment camera, int width, int height, int format, int orientation, int light) {
        CropRequest request = new CropRequest(width, height, format);
        request.light = light;
        request.rotation = OrientationUtils.toDegrees(orientation);
        Integer iso = camera.getIso();
        Float exposure = camera.getExposureTime();
        request.iso = iso == null ? 0 : iso;
        request.exposureTime = exposure == null ? 0 : exposure;
        return request;
    }

    /**
     * Sets the document area of the request: area is in the pixels of a viewWidth x viewHeight
     * preview view and is scaled to the previewWidth x previewHeight frame (whose longer side lies
     * along the view's longer side).
     */
    public static void applyDocumentArea(CropRequest request, Rect area, int previewWidth, int previewHeight, int viewWidth, int viewHeight) {
        if (area == null || viewWidth <= 0 || viewHeight <= 0)
            return;
        boolean sameAxes = (previewWidth >= previewHeight) == (viewWidth >= viewHeight);
        float sx = (sameAxes ? previewWidth : previewHeight) / (float) viewWidth;
        float sy = (sameAxes ? previewHeight : previewWidth) / (float) viewHeight;
        request.documentArea = new Rect(Math.round(area.left * sx), Math.round(area.top * sy),
                Math.round(area.right * sx), Math.round(area.bottom * sy));
    }
}
