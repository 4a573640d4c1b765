package capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Size;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.nio.ByteBuffer;

/**
 * The camera preview of the capture screen. It opens the camera given by the "cameraID" argument
 * (-1: the first back camera) when resumed and closes it when paused, and reports to the host
 * activity, which must be a CameraListener: onCameraOpened after each open, then onFrame with
 * each NV21 preview frame, on the main thread. The setters only store values until a camera is
 * open.
 */
public abstract class CameraFragment extends Fragment {
    /** Receives the still picture, or null when taking it failed. */
    public interface PictureCallback {
        void onPicture(Bitmap bitmap);
    }

    /** Receives whether the focus run ended in focus. */
    public interface FocusCallback {
        void onFocus(boolean focused);
    }

    protected CameraListener listener;
    protected View previewView;
    protected int cameraId = -1;
    protected int requestedWidth;
    protected int requestedHeight;
    protected float cameraMode;
    protected boolean externalTorch;
    protected volatile boolean cameraOpened;
    protected volatile boolean previewStarted;
    protected volatile boolean focusing;
    protected volatile boolean torchOn;
    protected int sensorOrientation;
    protected int previewWidth;
    protected int previewHeight;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraListener)
            listener = (CameraListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            cameraId = getArguments().getInt("cameraID", -1);
    }

    /** Closes the open camera and opens the one with the given id. */
    public abstract void switchCamera(int id);

    public abstract boolean isFocusSupported();

    /**
     * Focuses on a point of the preview in sensor orientation (x along the longer side of the
     * preview view, y along the shorter one).
     */
    public abstract void focusAt(Point point, FocusCallback callback);

    /** Locks focus where it is, or returns to continuous focus. */
    public abstract void setFocusLock(boolean lock);

    /** Locks or unlocks auto exposure and auto white balance. */
    public abstract void setSettingsLocked(boolean exposureLock, boolean whiteBalanceLock);

    /** Unlocks exposure, white balance and focus and drops a tapped focus point. */
    public abstract void resetCamera();

    public abstract boolean hasTorch();

    public abstract void setTorch(boolean on);

    /** Runs onStarted, then hands the still picture (or null) to callback on the main thread. */
    public abstract void takePicture(Runnable onStarted, PictureCallback callback);

    public abstract boolean isZoomSupported();

    /** Sets the zoom factor, kept between 1 and the camera's maximum. */
    public abstract void setZoom(float zoom);

    public abstract float getZoom();

    /** Whether auto exposure has settled. */
    public abstract boolean isExposureStable();

    /** The sensor sensitivity of the last frame, or null when the camera does not report it. */
    public abstract Integer getIso();

    /** The exposure time of the last frame in seconds, or null when the camera does not report it. */
    public abstract Float getExposureTime();

    /** The preview size wanted when a camera opens; the closest size the camera has is used. */
    public void setCameraResolution(int width, int height) {
        requestedWidth = width;
        requestedHeight = height;
    }

    public void setCameraMode(float mode) {
        cameraMode = mode;
    }

    /** Whether the document is lit by an external torch rather than the camera's own. */
    public void setExternalTorch(boolean external) {
        externalTorch = external;
    }

    public int getCameraId() {
        return cameraId;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public int getSurfaceWidth() {
        return previewView == null ? 0 : previewView.getWidth();
    }

    public int getSurfaceHeight() {
        return previewView == null ? 0 : previewView.getHeight();
    }

    public Size getPreviewSize() {
        return new Size(previewWidth, previewHeight);
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getFrameWidth() {
        return previewWidth;
    }

    public int getFrameHeight() {
        return previewHeight;
    }

    /** Frames are NV21, never encoded bitmaps. */
    public boolean isBitmapPreview() {
        return false;
    }

    public int getImageFormat() {
        return ImageFormat.NV21;
    }

    /** Wraps a frame in an array-backed buffer. */
    public ByteBuffer toBuffer(byte[] data) {
        return ByteBuffer.wrap(data);
    }

    public boolean isCameraOpened() {
        return cameraOpened;
    }

    public boolean isPreviewStarted() {
        return previewStarted;
    }

    public boolean isFocusing() {
        return focusing;
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /**
     * Maps a point of the preview view in sensor orientation to 0..1 on both axes, clamped.
     */
    protected double[] toRelative(Point point) {
        int w = Math.max(1, Math.max(getSurfaceWidth(), getSurfaceHeight()));
        int h = Math.max(1, Math.min(getSurfaceWidth(), getSurfaceHeight()));
        return new double[] {Math.max(0, Math.min(1, point.x / (double) w)), Math.max(0, Math.min(1, point.y / (double) h))};
    }

    /** The size with the area closest to the requested one (1920x1080 when none was given). */
    protected static Size chooseSize(Iterable<Size> sizes, int width, int height) {
        long wanted = width > 0 && height > 0 ? (long) width * height : 1920L * 1080L;
        Size best = null;
        for (Size s : sizes) {
            if (best == null || Math.abs((long) s.getWidth() * s.getHeight() - wanted) < Math.abs((long) best.getWidth() * best.getHeight() - wanted))
                best = s;
        }
        return best;
    }
}
