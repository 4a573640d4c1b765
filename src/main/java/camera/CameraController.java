package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

/**
 * Owns an open camera2 device, its capture session and the repeating preview request.
 */
public class CameraController {
    private final CameraDevice device;
    private final CaptureRequest.Builder previewRequest;
    private final CameraCaptureSession.CaptureCallback resultCallback;
    private final Handler handler;
    private CameraCaptureSession session;

    /**
     * The preview request is built from TEMPLATE_PREVIEW; resultCallback receives the results of
     * every request sent through this controller.
     */
    public CameraController(CameraDevice device, CameraCaptureSession.CaptureCallback resultCallback, Handler handler) throws CameraAccessException {
        this.device = device;
        this.resultCallback = resultCallback;
        this.handler = handler;
        previewRequest = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
    }

    public CameraDevice getDevice() {
        return device;
    }

    public CaptureRequest.Builder getPreviewRequest() {
        return previewRequest;
    }

    public void setSession(CameraCaptureSession session) {
        this.session = session;
    }

    /** Sends the preview request again as the repeating request; false without a session. */
    public synchronized boolean updatePreview() {
        if (session == null)
            return false;
        try {
            session.setRepeatingRequest(previewRequest.build(), resultCallback, handler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            return false;
        }
    }

    /** Sends one request; false without a session or when the camera refuses it. */
    public synchronized boolean capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback) {
        if (session == null)
            return false;
        try {
            session.capture(request, callback, handler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            return false;
        }
    }

    public synchronized void close() {
        if (session != null)
            session.close();
        session = null;
        device.close();
    }
}
