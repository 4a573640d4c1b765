/*
 * Runs a camera2 device on a background HandlerThread that exists between onResume and onPause.
 * openCamera reads the characteristics, makes a YUV frame reader and a JPEG picture reader, opens
 * the device, and then builds a session through CameraController. Each capture result goes through
 * onResult, which records exposure, focus and crop state and finishes a pending tap focus. Frames
 * are copied to NV21 and handed to the listener on the main thread. The control methods edit the
 * controller's preview request builder and call updatePreview; they read controller and
 * focusFeature through local copies because closeCamera can clear both on the camera thread.
 */
package capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.camera.focus.CameraLimits;
import app.camera.focus.FocusPointFeature;
import camera.CameraController;
import camerainfo.CameraInfoSource;
import features.FocusPoint;
import geometry.ImageGeometry;

/**
 * The camera preview on camera2. The camera runs on a background thread; frames (YUV converted to
 * NV21) and all callbacks are posted to the main thread. The session is made as soon as the camera
 * opens and made again with the TextureView's surface once that exists.
 */
public class Camera2Fragment extends CameraFragment implements TextureView.SurfaceTextureListener {
    /**
     * Listener and callback calls that start on the camera thread are posted through this handler
     * so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the crop region set by setZoom and the one the camera last reported; the focus feature
     * gets this same instance.
     */
    private final CameraInfoSource cameraInfo = new CameraInfoSource();
    /**
     * Both are made in onResume and dropped in onPause; a null handler tells
     * onSurfaceTextureAvailable and switchCamera that no camera thread is running.
     */
    private HandlerThread thread;
    Handler handler;
    /**
     * Written on the camera thread when the device opens or closes; readers copy it to a local
     * first so a close in between cannot make it null mid-method.
     */
    volatile CameraController controller;
    private volatile FocusPointFeature focusFeature;
    private ImageReader frameReader;
    private ImageReader pictureReader;
    /**
     * The sensor's active array from the characteristics; zoom crops and focus boundaries are
     * sized from it, and zoom and tap focus are refused while it is null.
     */
    private Rect activeArray;
    /**
     * Stays 1 when the camera reports no maximum, which makes isZoomSupported false.
     */
    private float maxZoom = 1f;
    private float zoom = 1f;
    private boolean flashAvailable;
    /**
     * Whether a successful open was already reported for the current open; closeCamera and any
     * failure reset it.
     */
    private boolean openReported;
    /**
     * Written by onResult for each completed capture and read by the getters; null until the first
     * result, or when the camera leaves the key out.
     */
    private volatile Integer aeState;
    private volatile Integer iso;
    private volatile Long exposureNanos;
    /**
     * The tap-focus callback waiting for a locked auto-focus state in onResult; null when no focus
     * run is pending.
     */
    private volatile FocusCallback pendingFocus;

    /**
     * Handed to the controller when it is made and passed with the focus capture, so those results
     * reach onResult.
     */
    private final CameraCaptureSession.CaptureCallback resultCallback = new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            onResult(result);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A TextureView is used so the session can be rebuilt with its surface once
        // onSurfaceTextureAvailable fires.
        TextureView view = new TextureView(inflater.getContext());
        view.setSurfaceTextureListener(this);
        previewView = view;
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is made on each resume, since onPause quits the previous one.
        thread = new HandlerThread("camera2");
        thread.start();
        handler = new Handler(thread.getLooper());
        // Opening runs on the camera thread, so readers, device callbacks and sessions all use
        // this handler.
        handler.post(this::openCamera);
    }

    @Override
    public void onPause() {
        // The close is posted before quitSafely, which still delivers messages already due, so it
        // runs before the thread ends. Clearing handler makes later surface and switch calls skip
        // posting.
        handler.post(this::closeCamera);
        thread.quitSafely();
        handler = null;
        super.onPause();
    }

    /**
     * cameraId is an index into the id list, not an id string. With -1, the loop runs from the end
     * and keeps overwriting, so the lowest back-facing index wins: for back cameras at 0 and 2 it
     * ends on 0, and with none it stays 0. Any access or runtime error is reported as a failed
     * open.
     */
    private void openCamera() {
        try {
            CameraManager manager = (CameraManager) requireContext().getSystemService(Context.CAMERA_SERVICE);
            String[] ids = manager.getCameraIdList();
            if (cameraId < 0) {
                cameraId = 0;
                for (int i = ids.length - 1; i >= 0; i--) {
                    Integer facing = manager.getCameraCharacteristics(ids[i]).get(CameraCharacteristics.LENS_FACING);
                    if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)
                        cameraId = i;
                }
            }
            // Characteristics are read before opening because onDeviceOpened needs the readers and
            // sizes this produces.
            CameraCharacteristics chars = manager.getCameraCharacteristics(ids[cameraId]);
            readCharacteristics(chars);
            manager.openCamera(ids[cameraId], new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice device) {
                    onDeviceOpened(device);
                }

                // A disconnect closes everything without reporting; only an error reports a failed
                // open.
                @Override
                public void onDisconnected(CameraDevice device) {
                    device.close();
                    closeCamera();
                }

                @Override
                public void onError(CameraDevice device, int error) {
                    device.close();
                    closeCamera();
                    reportOpened(false);
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            reportOpened(false);
        }
    }

    /**
     * A missing orientation counts as 0, and a missing flash flag counts as no flash.
     */
    private void readCharacteristics(CameraCharacteristics chars) {
        CameraLimits.update(chars);
        Integer orientation = chars.get(CameraCharacteristics.SENSOR_ORIENTATION);
        sensorOrientation = orientation == null ? 0 : orientation;
        activeArray = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        Float max = chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        maxZoom = max == null ? 1f : max;
        Boolean flash = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        flashAvailable = flash != null && flash;
        StreamConfigurationMap map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A camera that lists no sizes gets 640x480 frames.
        Size preview = chooseSize(map == null ? new ArrayList<>() : Arrays.asList(map.getOutputSizes(ImageFormat.YUV_420_888)), requestedWidth, requestedHeight);
        // Asking for a width of Integer.MAX_VALUE / 2 and a height of 2 makes the wanted area
        // 2147483646, so the closest JPEG size is the largest one below that area.
        Size picture = chooseSize(map == null ? new ArrayList<>() : Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), Integer.MAX_VALUE / 2, 2);
        preview = preview == null ? new Size(640, 480) : preview;
        previewWidth = preview.getWidth();
        previewHeight = preview.getHeight();
        // With no JPEG sizes, the picture reader takes the preview size.
        picture = picture == null ? preview : picture;
        // Three frame buffers let acquireLatestImage skip stale frames, and the frame listener
        // runs on the camera thread. The picture reader holds one image at a time.
        frameReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 3);
        frameReader.setOnImageAvailableListener(this::onFrameAvailable, handler);
        pictureReader = ImageReader.newInstance(picture.getWidth(), picture.getHeight(), ImageFormat.JPEG, 1);
    }

    /**
     * Runs on the camera thread. If the controller cannot be made, the device is closed and a
     * failure is reported. Otherwise the preview request gets the frame surface,
     * continuous-picture focus and the torch state stored by setTorch before the first session is
     * made.
     */
    private void onDeviceOpened(CameraDevice device) {
        try {
            controller = new CameraController(device, resultCallback, handler);
        } catch (CameraAccessException e) {
            device.close();
            reportOpened(false);
            return;
        }
        // A new focus feature is made for each controller; it shares cameraInfo with this class.
        focusFeature = new FocusPointFeature(controller, cameraInfo);
        CaptureRequest.Builder builder = controller.getPreviewRequest();
        builder.addTarget(frameReader.getSurface());
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        builder.set(CaptureRequest.FLASH_MODE, torchOn ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        // cameraOpened turns true here, before the session is configured; previewStarted follows
        // only when onConfigured runs.
        cameraOpened = true;
        startSession();
    }

    /** Makes the capture session on the frame and picture readers and, once it exists, the preview surface. */
    private void startSession() {
        // Returns at once when no device is open, as when the texture arrives first;
        // onDeviceOpened calls this again later.
        CameraController c = controller;
        if (c == null)
            return;
        // The picture reader is always part of the session, because takePicture's still request
        // targets its surface.
        List<Surface> surfaces = new ArrayList<>(Arrays.asList(frameReader.getSurface(), pictureReader.getSurface()));
        SurfaceTexture texture = ((TextureView) previewView).getSurfaceTexture();
        // The texture is null until the view's surface exists; the call posted from
        // onSurfaceTextureAvailable adds it then.
        if (texture != null) {
            // Sizing the texture buffers to the preview size keeps the shown stream at the frames'
            // size.
            texture.setDefaultBufferSize(previewWidth, previewHeight);
            Surface surface = new Surface(texture);
            surfaces.add(surface);
            c.getPreviewRequest().addTarget(surface);
        }
        try {
            // A new session on the same device replaces the previous one; onConfigured hands it to
            // the controller and starts the repeating preview.
            c.getDevice().createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    c.setSession(session);
                    previewStarted = c.updatePreview();
                    reportOpened(previewStarted);
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                    reportOpened(false);
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException e) {
            reportOpened(false);
        }
    }

    /**
     * Repeated successes are reported once per open: the first success posts true and sets
     * openReported, and a later success, such as the second session built for the texture, returns
     * here. A failure is always posted and clears the flag, so a later success is reported again.
     * The listener is checked when the post runs.
     */
    private void reportOpened(boolean success) {
        if (success && openReported)
            return;
        openReported = success;
        mainHandler.post(() -> {
            if (listener != null)
                listener.onCameraOpened(success);
        });
    }

    private void closeCamera() {
        // Runs on the camera thread, either from a post or from a device callback. The flags are
        // cleared first so the next open starts unreported. The readers are closed and nulled, and
        // the next open makes new ones.
        cameraOpened = false;
        previewStarted = false;
        openReported = false;
        if (controller != null)
            controller.close();
        controller = null;
        focusFeature = null;
        if (frameReader != null)
            frameReader.close();
        if (pictureReader != null)
            pictureReader.close();
        frameReader = null;
        pictureReader = null;
    }

    private void onFrameAvailable(ImageReader reader) {
        // acquireLatestImage drops older queued frames; null means nothing new.
        Image image = reader.acquireLatestImage();
        if (image == null)
            return;
        byte[] data = toNv21(image);
        // The image is closed right after the copy so its buffer goes back to the reader; only the
        // copy is posted.
        image.close();
        mainHandler.post(() -> {
            if (listener != null)
                listener.onFrame(data);
        });
    }

    /** Copies a YUV_420_888 image into NV21 (Y plane, then interleaved V and U). */
    static byte[] toNv21(Image image) {
        // For 640x480 the output is 640*480*3/2 = 460800 bytes: 307200 for Y and 153600 for the
        // chroma pairs.
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] out = new byte[w * h * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer y = planes[0].getBuffer();
        // Each byte is read by row stride and pixel stride, so row padding and pixel spacing
        // inside the plane are skipped.
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++)
                out[row * w + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
        }
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();
        int pos = w * h;
        // Chroma has half the resolution on both axes; for 640x480 this is 240 rows of 320 V,U
        // pairs, with V first as NV21 needs.
        for (int row = 0; row < h / 2; row++) {
            for (int col = 0; col < w / 2; col++) {
                out[pos++] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                out[pos++] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
            }
        }
        return out;
    }

    private void onResult(CaptureResult result) {
        // A null crop region in a result is ignored by the provider, which keeps the previous one.
        cameraInfo.getRegionProvider().onCropRegionReported(result.get(CaptureResult.SCALER_CROP_REGION));
        aeState = result.get(CaptureResult.CONTROL_AE_STATE);
        iso = result.get(CaptureResult.SENSOR_SENSITIVITY);
        exposureNanos = result.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Integer af = result.get(CaptureResult.CONTROL_AF_STATE);
        // Focusing means an active or passive scan is running; a missing state counts as not
        // focusing.
        focusing = af != null && (af == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN);
        FocusCallback callback = pendingFocus;
        // The first result in a locked state, focused or not, completes the pending tap focus.
        // Clearing pendingFocus before posting makes the callback run once, with true only for
        // FOCUSED_LOCKED.
        if (callback != null && af != null && (af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
            pendingFocus = null;
            boolean focused = af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
            mainHandler.post(() -> callback.onFocus(focused));
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // Runs on the main thread and posts the rebuild to the camera thread. When paused there is
        // no handler, and the next open picks the texture up in startSession.
        Handler h = handler;
        if (h != null)
            h.post(this::startSession);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // Returning true lets the view release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    @Override
    public void switchCamera(int id) {
        // While paused, the id is only stored for the next onResume; otherwise the close and the
        // reopen run in order on the camera thread.
        Handler h = handler;
        if (h == null) {
            cameraId = id;
            return;
        }
        h.post(() -> {
            closeCamera();
            cameraId = id;
            openCamera();
        });
    }

    @Override
    public boolean isFocusSupported() {
        // False until a device is open, and again after it closes.
        FocusPointFeature feature = focusFeature;
        return feature != null && feature.isFocusSupported();
    }

    /**
     * The focus region is set on the sensor's active array, then one request starts auto focus
     * there; the callback gets whether the lens locked in focus.
     */
    @Override
    public void focusAt(Point point, FocusCallback callback) {
        CameraController c = controller;
        FocusPointFeature feature = focusFeature;
        // Without a device, focus feature or active array, the callback gets false at once on the
        // caller's thread.
        if (c == null || feature == null || activeArray == null) {
            callback.onFocus(false);
            return;
        }
        // toRelative gives 0..1 on both axes; the feature gets the active array size as its
        // boundaries and the point in those relative terms.
        double[] p = toRelative(point);
        feature.setCameraBoundaries(new Size(activeArray.width(), activeArray.height()));
        feature.setFocusPoint(new FocusPoint(p[0], p[1]));
        CaptureRequest.Builder builder = c.getPreviewRequest();
        feature.applyToRequest(builder);
        // A single captured request switches to auto mode and starts the trigger.
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
        // pendingFocus is set before the capture so a fast result cannot arrive before it exists.
        pendingFocus = callback;
        boolean sent = c.capture(builder.build(), resultCallback);
        // The builder is the preview request's own, so the trigger goes back to idle before
        // updatePreview. Auto mode stays, which keeps the lens where the run leaves it.
        builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
        // If the capture or the preview update fails, the pending callback is dropped and gets
        // false directly; the update is skipped when the capture was not sent.
        if (!sent || !c.updatePreview()) {
            pendingFocus = null;
            callback.onFocus(false);
        }
    }

    @Override
    public void setFocusLock(boolean lock) {
        CameraController c = controller;
        if (c == null)
            return;
        // Locking switches to auto mode without a trigger, so the lens stays put; unlocking
        // returns to continuous-picture focus.
        c.getPreviewRequest().set(CaptureRequest.CONTROL_AF_MODE, lock ? CaptureRequest.CONTROL_AF_MODE_AUTO : CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        c.updatePreview();
    }

    @Override
    public void setSettingsLocked(boolean exposureLock, boolean whiteBalanceLock) {
        CameraController c = controller;
        if (c == null)
            return;
        // Both lock flags go on the repeating preview request, so they hold until changed.
        c.getPreviewRequest().set(CaptureRequest.CONTROL_AE_LOCK, exposureLock);
        c.getPreviewRequest().set(CaptureRequest.CONTROL_AWB_LOCK, whiteBalanceLock);
        c.updatePreview();
    }

    @Override
    public void resetCamera() {
        CameraController c = controller;
        FocusPointFeature feature = focusFeature;
        // Does nothing until a device, a focus feature and an active array exist.
        if (c == null || feature == null || activeArray == null)
            return;
        CaptureRequest.Builder builder = c.getPreviewRequest();
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        // Boundaries are set here as in focusAt, since a reset may come before any tap.
        feature.setCameraBoundaries(new Size(activeArray.width(), activeArray.height()));
        feature.setFocusPoint(null);
        feature.applyToRequest(builder);
        c.updatePreview();
    }

    @Override
    public boolean hasTorch() {
        // Read from the characteristics, so false until the first open.
        return flashAvailable;
    }

    /** Before the camera is open, the state is kept and applied when it opens. */
    @Override
    public void setTorch(boolean on) {
        torchOn = on;
        CameraController c = controller;
        // A camera without a flash never gets a torch request.
        if (c == null || !flashAvailable)
            return;
        c.getPreviewRequest().set(CaptureRequest.FLASH_MODE, on ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
        c.updatePreview();
    }

    @Override
    public void takePicture(Runnable onStarted, PictureCallback callback) {
        CameraController c = controller;
        ImageReader reader = pictureReader;
        // Without a device or picture reader, the callback gets null at once on the caller's
        // thread, as in the other failure paths; a taken picture comes through the main thread.
        if (c == null || reader == null) {
            callback.onPicture(null);
            return;
        }
        // onStarted runs on the caller's thread before the request is sent.
        onStarted.run();
        try {
            // The listener is set again for each picture and runs on the camera thread. The JPEG
            // bytes are copied from the only plane, the image is closed, and the bytes are then
            // decoded; a missing image or undecodable data gives null.
            reader.setOnImageAvailableListener(r -> {
                Image image = r.acquireLatestImage();
                Bitmap bitmap = null;
                if (image != null) {
                    ByteBuffer buffer = image.getPlanes()[0].getBuffer();
                    byte[] jpeg = new byte[buffer.remaining()];
                    buffer.get(jpeg);
                    image.close();
                    bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
                }
                Bitmap picture = bitmap;
                mainHandler.post(() -> callback.onPicture(picture));
            }, handler);
            CaptureRequest.Builder builder = c.getDevice().createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            // Flash mode and crop region are copied from the preview request, so torch and zoom
            // carry into the still.
            builder.set(CaptureRequest.FLASH_MODE, c.getPreviewRequest().get(CaptureRequest.FLASH_MODE));
            builder.set(CaptureRequest.SCALER_CROP_REGION, c.getPreviewRequest().get(CaptureRequest.SCALER_CROP_REGION));
            if (!c.capture(builder.build(), null))
                callback.onPicture(null);
        } catch (CameraAccessException | RuntimeException e) {
            callback.onPicture(null);
        }
    }

    @Override
    public boolean isZoomSupported() {
        // Needs a maximum above 1 and a known active array, so it is false before the first open.
        return maxZoom > 1f && activeArray != null;
    }

    /** Digital zoom: the centered crop of the active array for the factor. */
    @Override
    public void setZoom(float value) {
        CameraController c = controller;
        if (c == null || !isZoomSupported())
            return;
        // The factor is clamped: with a maximum of 4, a value of 6 gives 4 and 0.5 gives 1. The
        // crop is kept in cameraInfo as well as set on the preview request.
        zoom = Math.max(1f, Math.min(maxZoom, value));
        ImageGeometry.CropRegion crop = ImageGeometry.cropForZoom(activeArray, zoom);
        cameraInfo.setCropRegion(crop);
        c.getPreviewRequest().set(CaptureRequest.SCALER_CROP_REGION, crop.getRect());
        c.updatePreview();
    }

    @Override
    public float getZoom() {
        // The last applied factor; it stays 1 until setZoom runs with an open camera that supports
        // zoom.
        return zoom;
    }

    @Override
    public boolean isExposureStable() {
        Integer state = aeState;
        // Converged or locked exposure counts as settled; with no result yet, the answer is false.
        return state != null && (state == CaptureResult.CONTROL_AE_STATE_CONVERGED || state == CaptureResult.CONTROL_AE_STATE_LOCKED);
    }

    @Override
    public Integer getIso() {
        return iso;
    }

    @Override
    public Float getExposureTime() {
        Long nanos = exposureNanos;
        // Converts nanoseconds to seconds: 33333333 ns gives about 0.0333.
        return nanos == null ? null : nanos / 1e9f;
    }
}
