package geometry;

import android.graphics.Rect;

/**
 * Geometry of the image the sensor delivers.
 */
public final class ImageGeometry {
    private ImageGeometry() {
    }

    /**
     * The digital-zoom crop (SCALER_CROP_REGION): the part of the sensor's active array that is
     * visible, in active-array pixels.
     */
    public static class CropRegion {
        private final Rect rect;

        public CropRegion(Rect rect) {
            this.rect = new Rect(rect);
        }

        public Rect getRect() {
            return new Rect(rect);
        }
    }

    /**
     * The centered crop of the active array for a zoom factor (1 or more). For example, a
     * 4000x3000 array at zoom 2 gives 1000, 750, 3000, 2250.
     */
    public static CropRegion cropForZoom(Rect activeArray, float zoom) {
        int w = Math.round(activeArray.width() / zoom);
        int h = Math.round(activeArray.height() / zoom);
        int left = activeArray.left + (activeArray.width() - w) / 2;
        int top = activeArray.top + (activeArray.height() - h) / 2;
        return new CropRegion(new Rect(left, top, left + w, top + h));
    }
}
