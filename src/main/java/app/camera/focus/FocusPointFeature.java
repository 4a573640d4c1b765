/*
 * Builds the autofocus region for camera capture requests from a chosen focus point. setFocusPoint
 * and setCameraBoundaries each store their input and then recompute a cached MeteringRectangle
 * from the sensor size, the point and the current or last-known crop region. applyToRequest later
 * writes that cached rectangle, or null, into CONTROL_AF_REGIONS. Sensor boundaries must be set
 * before any focus point, or the recompute throws.
 */
package app.camera.focus;

import camerainfo.CameraInfoSource;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import geometry.ImageGeometry;

import camera.CameraController;
import camera.MeteringRegions;

import features.BaseFeature;
import features.FocusPoint;

public class FocusPointFeature extends BaseFeature<FocusPoint> {
    private FocusPoint focusPoint;
    private final CameraInfoSource cameraInfo;
    private MeteringRectangle meteringRectangle;
    private Size cameraBoundaries;


    public FocusPointFeature(CameraController controller, CameraInfoSource cameraInfoSource) {
        super(controller);
        cameraInfo = cameraInfoSource;
    }

    /**
     * Does nothing when no AF region is supported; a null cached rectangle sets the AF regions key
     * to null.
     */
    @Override public void applyToRequest(CaptureRequest.Builder builder) {
        if (!isFocusSupported())
            return;
        builder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangle == null ? null : new MeteringRectangle[] { meteringRectangle });
    }

    public boolean isFocusSupported() {
        Integer af = CameraLimits.getMaxFocusRegions();
        return af !=null && af > 0;
    }

    public void setFocusPoint(FocusPoint point) {
        // A point missing either coordinate counts as no point, which clears the metering
        // rectangle.
        focusPoint = point == null || point.x == null || point.y == null ? null : point;
        updateMeteringRectangle();
    }

    public void setCameraBoundaries(Size sensorBoundaries) {
        cameraBoundaries = sensorBoundaries;
        updateMeteringRectangle();
    }

    private void updateMeteringRectangle() {
        // Both setters recompute, so setCameraBoundaries must be called first, and passing it null
        // also throws here.
        if (cameraBoundaries == null)
            throw new AssertionError("The cameraBoundaries should be set (using `FocusPointFeature.setCameraBoundaries(Size)`) before updating the focus point.");

        if (focusPoint == null) {
            meteringRectangle = null;
            return;
        }

        // without a set crop region the last known one is used
        ImageGeometry.CropRegion digitalZoomCrop = cameraInfo.getCropRegion();
        if (digitalZoomCrop == null)
            digitalZoomCrop = cameraInfo.getRegionProvider().getLastCropRegion();

        meteringRectangle = MeteringRegions.toMeteringRectangle(
                cameraBoundaries,
                focusPoint.x, focusPoint.y,
                digitalZoomCrop
        );
    }
}
