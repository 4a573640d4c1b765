package camera;

import android.graphics.Rect;
import android.hardware.camera2.params.MeteringRectangle;
import android.util.Size;

import geometry.ImageGeometry;

/**
 * Maps points of the visible image to camera2 metering regions.
 */
public final class MeteringRegions {
    /** Side of the region as a share of the visible area's shorter side. */
    static final double REGION_SIZE = 0.1;

    private MeteringRegions() {
    }

    /**
     * Maps x, y (0 to 1 across the visible image, clamped to that range) into the sensor
     * boundaries. With a crop region the visible image is that region, otherwise the whole
     * sensor. The square region is centered on the point and shifted to stay inside the
     * boundaries. For example, boundaries 4000x3000 with no crop and the point 0.5, 0.5 give a
     * 300x300 region at 1850, 1350.
     */
    public static MeteringRectangle toMeteringRectangle(Size boundaries, double x, double y, ImageGeometry.CropRegion crop) {
        Rect visible = crop == null
                ? new Rect(0, 0, boundaries.getWidth(), boundaries.getHeight())
                : crop.getRect();
        x = Math.max(0, Math.min(1, x));
        y = Math.max(0, Math.min(1, y));
        int cx = visible.left + (int) Math.round(x * visible.width());
        int cy = visible.top + (int) Math.round(y * visible.height());
        int side = Math.max(1, (int) Math.round(Math.min(visible.width(), visible.height()) * REGION_SIZE));
        side = Math.min(side, Math.min(boundaries.getWidth(), boundaries.getHeight()));
        int left = Math.max(0, Math.min(cx - side / 2, boundaries.getWidth() - side));
        int top = Math.max(0, Math.min(cy - side / 2, boundaries.getHeight() - side));
        return new MeteringRectangle(left, top, side, side, MeteringRectangle.METERING_WEIGHT_MAX);
    }
}
