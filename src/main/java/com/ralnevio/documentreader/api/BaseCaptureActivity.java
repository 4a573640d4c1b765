package com.ralnevio.documentreader.api;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

import blecallback.BleCallback;

import capture.CameraFragment;

import helpers.DeviceUtils;

import recording.FrameVideoRecorder;

/**
 * Base of the camera capture screen: the camera fragment, the recording of the session's frames
 * and the external torch (a Bluetooth device, used when isTorchModeEnabled() says so).
 */
abstract class BaseCaptureActivity extends BaseScanActivity {
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** The external torch; null when torch mode is off or the device has its own torch. */
    protected BLEWrapper bleWrapper;
    /** A dialog shown over the camera, or null. */
    protected DialogFragment secondaryFragment;
    protected CameraFragment cameraFragment;
    protected FrameVideoRecorder videoRecorder;
    /** The orientation (0, 1 or 2) the recording is made in; -1 until it is known. */
    protected int recordingOrientation = -1;
    protected boolean recordingStarted;
    /** 1 after the close button, 2 after the back button, else 0. */
    protected int closeState;
    private boolean searching;

    /** The listener of the external torch's events. */
    protected abstract BleCallback getBleCallback();

    /** Whether the external torch takes part in the capture. */
    protected boolean isTorchModeEnabled() {
        return false;
    }

    /** The torch is looked for from the first resume on, while it is not connected. */
    @Override
    protected void onResume() {
        super.onResume();
        if (!initFailed && bleWrapper == null && isTorchModeEnabled() && !DeviceUtils.isChameleon()) {
            bleWrapper = new BLEWrapper(this);
            bleWrapper.addCallback(getBleCallback());
            searching = !bleWrapper.isConnected();
        }
    }

    protected boolean isSearchingDevice() {
        return searching && bleWrapper != null && !bleWrapper.isConnected();
    }

    /** The torch search ended (found, lost or given up). */
    protected void stopDeviceSearch() {
        searching = false;
    }

    /** Stops using the external torch; subclasses switch their lights off first. */
    protected void turnOffLights() {
        if (bleWrapper != null)
            bleWrapper.removeCallback(getBleCallback());
    }

    /** Starts the recorder made by the subclass, in recordingOrientation. */
    protected void startRecording() {
        if (videoRecorder != null)
            videoRecorder.start(recordingOrientation);
    }

    protected void recordFrame(byte[] data) {
        if (recordingStarted && videoRecorder != null)
            videoRecorder.recordFrame(data);
    }

    protected void finishRecording() {
        if (videoRecorder != null)
            videoRecorder.finish();
    }

    /** Back closes the capture like the close button: action 3 with the results so far. */
    @Override
    public void onBackPressed() {
        closeState = 2;
        finishRecording();
        ReaderController.getInstance().finishWithLastResults(this, 3, null);
    }
}
