package camerainfo;

import android.graphics.Rect;

import geometry.ImageGeometry;

/**
 * What the open camera2 device currently shows: the crop region the app set for digital zoom,
 * and the one the camera last reported in a capture result.
 */
public class CameraInfoSource {
    /** Keeps the crop region last reported by the camera. */
    public static class RegionProvider {
        private volatile ImageGeometry.CropRegion lastCropRegion;

        public ImageGeometry.CropRegion getLastCropRegion() {
            return lastCropRegion;
        }

        /** Called with a capture result's SCALER_CROP_REGION; null is ignored. */
        public void onCropRegionReported(Rect region) {
            if (region != null)
                lastCropRegion = new ImageGeometry.CropRegion(region);
        }
    }

    private final RegionProvider regionProvider = new RegionProvider();
    private volatile ImageGeometry.CropRegion cropRegion;

    /** The crop region set for the next requests, or null when none was set. */
    public ImageGeometry.CropRegion getCropRegion() {
        return cropRegion;
    }

    public void setCropRegion(ImageGeometry.CropRegion region) {
        cropRegion = region;
    }

    public RegionProvider getRegionProvider() {
        return regionProvider;
    }
}
