/*
 * Drives android.hardware.Camera from the main thread. onResume opens the chosen camera and sets
 * display orientation, preview size, NV21 format, continuous focus and the stored torch state; it
 * then starts the preview and reports the result, and onPause releases the camera. onPreviewFrame
 * passes each frame straight to the listener. The control methods read the camera's Parameters,
 * change them and write them back, acting only while camera is set.
 */
package capture;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The camera preview on android.hardware.Camera. The camera is opened on the main thread, so its
 * preview frames and callbacks arrive there. The preview is started right after the open and shown
 * once the SurfaceView's surface exists.
 */
public class LegacyCameraFragment extends CameraFragment implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /**
     * Null whenever no camera is open; the methods check it before use.
     */
    Camera camera;
    /**
     * The surface holder while the SurfaceView's surface exists, so an open after surface creation
     * can attach it.
     */
    private SurfaceHolder holder;
    /**
     * The last lock state given to applyFocusLock; it starts false, matching the continuous focus
     * set on open.
     */
    private boolean focusLocked;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SurfaceView view = new SurfaceView(inflater.getContext());
        view.getHolder().addCallback(this);
        previewView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens synchronously, so onCameraOpened is called before onResume returns.
        openCamera();
    }

    @Override
    public void onPause() {
        // Each pause releases the camera; the next resume opens it again from cameraId.
        closeCamera();
        super.onPause();
    }

    private void openCamera() {
        try {
            // With -1, the loop runs downwards and keeps overwriting, so the lowest back-facing
            // index wins, or 0 when there is none.
            if (cameraId < 0) {
                cameraId = 0;
                Camera.CameraInfo info = new Camera.CameraInfo();
                for (int i = Camera.getNumberOfCameras() - 1; i >= 0; i--) {
                    Camera.getCameraInfo(i, info);
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
                        cameraId = i;
                }
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(cameraId, info);
            // Camera.open and the parameter calls throw RuntimeException on failure, which the
            // catch below handles.
            camera = Camera.open(cameraId);
            sensorOrientation = info.orientation;
            camera.setDisplayOrientation(displayOrientation(info));

            Camera.Parameters params = camera.getParameters();
            List<Size> sizes = new ArrayList<>();
            for (Camera.Size s : params.getSupportedPreviewSizes())
                sizes.add(new Size(s.width, s.height));
            // chooseSize returns null when the camera lists no sizes; the next call then throws,
            // and the open fails like any other error.
            Size size = chooseSize(sizes, requestedWidth, requestedHeight);
            params.setPreviewSize(size.getWidth(), size.getHeight());
            params.setPreviewFormat(getImageFormat());
            // A mode is set only when the camera lists it; the torch is set only when setTorch
            // asked for it before the open.
            if (hasMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            if (torchOn && hasMode(params.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH))
                params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(params);
            previewWidth = size.getWidth();
            previewHeight = size.getHeight();

            // The move callback keeps focusing in step with continuous focus.
            camera.setAutoFocusMoveCallback((start, cam) -> focusing = start);
            camera.setPreviewCallback(this);
            // When the surface already exists it is attached now; otherwise surfaceCreated
            // attaches it later. The preview starts either way, so frames flow before anything is
            // shown.
            if (holder != null)
                camera.setPreviewDisplay(holder);
            camera.startPreview();
            previewStarted = true;
            cameraOpened = true;
        } catch (IOException | RuntimeException e) {
            // A failure releases whatever was opened, so cameraOpened is false when reported.
            closeCamera();
        }
        // Called after every attempt with its result.
        if (listener != null)
            listener.onCameraOpened(cameraOpened);
    }

    private void closeCamera() {
        cameraOpened = false;
        previewStarted = false;
        focusing = false;
        // The preview callback is removed before the preview stops and the camera is released; the
        // flags are cleared even when no camera was open.
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Converts the screen rotation to degrees and combines it with the sensor orientation. For a
     * back camera with orientation 90 and the screen at ROTATION_90: (90 - 90 + 360) % 360 = 0.
     * For a front camera with orientation 270 and the screen at ROTATION_0: (360 - 270) % 360 =
     * 90; the front image is mirrored, hence the subtraction from 360.
     */
    private int displayOrientation(Camera.CameraInfo info) {
        int rotation = getActivity() == null ? Surface.ROTATION_0 : getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = rotation * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            return (360 - (info.orientation + degrees) % 360) % 360;
        return (info.orientation - degrees + 360) % 360;
    }

    private static boolean hasMode(List<String> modes, String mode) {
        // A null list counts as not having the mode.
        return modes != null && modes.contains(mode);
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Null frames are skipped.
        if (listener != null && data != null)
            listener.onFrame(data);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The holder is kept even when no camera is open, for the next openCamera.
        holder = surfaceHolder;
        try {
            if (camera != null)
                camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            // The preview keeps running without a display; frames still arrive.
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Cleared so a later open does not attach a destroyed surface.
        holder = null;
    }

    @Override
    public void switchCamera(int id) {
        // Runs synchronously; the listener hears onCameraOpened for the new camera.
        closeCamera();
        cameraId = id;
        openCamera();
    }

    @Override
    public boolean isFocusSupported() {
        // Reads the parameters on every call; false while closed.
        return camera != null && camera.getParameters().getMaxNumFocusAreas() > 0;
    }

    /** The focus area is 10% of the field of view, centered on the point and kept inside it. */
    @Override
    public void focusAt(Point point, FocusCallback callback) {
        if (camera == null) {
            callback.onFocus(false);
            return;
        }
        double[] p = toRelative(point);
        // The relative point is mapped to the camera's -1000..1000 range and shifted by 100 to the
        // corner of a 200-wide box. At 0.5 this gives 1000 - 1000 - 100 = -100, so the box spans
        // -100..100; at 0 it gives -1100, which is clamped to -1000.
        int x = Math.max(-1000, Math.min(900, (int) Math.round(p[0] * 2000) - 1000 - 100));
        int y = Math.max(-1000, Math.min(900, (int) Math.round(p[1] * 2000) - 1000 - 100));
        try {
            Camera.Parameters params = camera.getParameters();
            params.setFocusAreas(Collections.singletonList(new Camera.Area(new Rect(x, y, x + 200, y + 200), 1000)));
            // Auto mode is set only where the camera lists it.
            if (hasMode(params.getSupportedFocusModes(), Camera.Parameters.FOCUS_MODE_AUTO))
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.setParameters(params);
            // Any running focus is cancelled before the new run starts. focusing stays true until
            // the callback, which passes on the camera's success flag.
            camera.cancelAutoFocus();
            focusing = true;
            camera.autoFocus((success, cam) -> {
                focusing = false;
                callback.onFocus(success);
            });
        } catch (RuntimeException e) {
            // Any failure clears focusing and reports false on the caller's thread.
            focusing = false;
            callback.onFocus(false);
        }
    }

    /** Focus is applied only when the lock changes. */
    @Override
    public void setFocusLock(boolean lock) {
        // resetCamera calls applyFocusLock directly to skip this check.
        if (camera != null && lock != focusLocked)
            applyFocusLock(lock);
    }

    /** Locked focus stays where it is (auto mode); unlocked focus is continuous and has no areas. */
    private void applyFocusLock(boolean lock) {
        // focusLocked is updated even when the mode is missing and nothing else changes. Unlocking
        // also clears the focus areas a tap set.
        focusLocked = lock;
        Camera.Parameters params = camera.getParameters();
        String mode = lock ? Camera.Parameters.FOCUS_MODE_AUTO : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if (!hasMode(params.getSupportedFocusModes(), mode))
            return;
        if (!lock)
            params.setFocusAreas(null);
        params.setFocusMode(mode);
        camera.setParameters(params);
    }

    @Override
    public void setSettingsLocked(boolean exposureLock, boolean whiteBalanceLock) {
        if (camera == null)
            return;
        Camera.Parameters params = camera.getParameters();
        // Each lock is set only where supported, and the parameters are written back either way.
        if (params.isAutoExposureLockSupported())
            params.setAutoExposureLock(exposureLock);
        if (params.isAutoWhiteBalanceLockSupported())
            params.setAutoWhiteBalanceLock(whiteBalanceLock);
        camera.setParameters(params);
    }

    @Override
    public void resetCamera() {
        setSettingsLocked(false, false);
        // applyFocusLock is called directly so continuous focus and cleared areas return even when
        // focusLocked is already false.
        if (camera != null)
            applyFocusLock(false);
    }

    @Override
    public boolean hasTorch() {
        // False while closed, so a setTorch before the open only stores the state.
        return camera != null && hasMode(camera.getParameters().getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH);
    }

    /** Before the camera is open, the state is kept and applied when it opens. */
    @Override
    public void setTorch(boolean on) {
        torchOn = on;
        if (camera == null || !hasTorch())
            return;
        Camera.Parameters params = camera.getParameters();
        params.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(params);
    }

    /** The preview stops while the picture is taken and restarts afterwards. */
    @Override
    public void takePicture(Runnable onStarted, PictureCallback callback) {
        if (camera == null) {
            callback.onPicture(null);
            return;
        }
        onStarted.run();
        try {
            // previewStarted is false until the JPEG arrives, since the camera stops its preview
            // while taking a picture.
            previewStarted = false;
            // Only the JPEG callback is given. It decodes the data, or gives null for missing or
            // empty data, and restarts the preview with the frame callback if the camera is still
            // open. It then hands the bitmap over.
            camera.takePicture(null, null, (data, cam) -> {
                Bitmap bitmap = data == null || data.length == 0 ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
                if (camera != null) {
                    camera.setPreviewCallback(this);
                    camera.startPreview();
                    previewStarted = true;
                }
                callback.onPicture(bitmap);
            });
        } catch (RuntimeException e) {
            // On a throw, the preview counts as running again while the camera exists, and the
            // callback gets null.
            previewStarted = camera != null;
            callback.onPicture(null);
        }
    }

    @Override
    public boolean isZoomSupported() {
        return camera != null && camera.getParameters().isZoomSupported();
    }

    /** Picks the camera's zoom step whose ratio is closest to zoom. */
    @Override
    public void setZoom(float zoom) {
        if (!isZoomSupported())
            return;
        Camera.Parameters params = camera.getParameters();
        // Ratios are in hundredths. For a zoom of 2.0 and ratios 100, 150, 200, 300, the distances
        // are 100, 50, 0, 100, so index 2 is set. On a tie the lower index stays, since only a
        // strictly smaller distance replaces it.
        List<Integer> ratios = params.getZoomRatios();
        int best = 0;
        for (int i = 0; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - zoom * 100) < Math.abs(ratios.get(best) - zoom * 100))
                best = i;
        }
        params.setZoom(best);
        camera.setParameters(params);
    }

    @Override
    public float getZoom() {
        // Returns 1 while closed or without zoom; otherwise it returns the current step's ratio,
        // so 250 gives 2.5.
        if (!isZoomSupported())
            return 1f;
        Camera.Parameters params = camera.getParameters();
        return params.getZoomRatios().get(params.getZoom()) / 100f;
    }

    /** The old API reports no exposure state: a running preview counts as settled. */
    @Override
    public boolean isExposureStable() {
        return previewStarted;
    }

    @Override
    public Integer getIso() {
        // Always null here, which callers read as not reported; getExposureTime below does the
        // same.
        return null;
    }

    @Override
    public Float getExposureTime() {
        return null;
    }
}
