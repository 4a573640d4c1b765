package com.ralnevio.documentreader.api;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import com.ralnevio.documentreader.api.ble.BLEWrapper;

import bleadapter.BleCallbackAdapter;
import blecallback.BleCallback;
import helpers.PermissionUtils;
import p6.ExceptionLogger;

/**
 * Base of the RFID screen with the optional external Bluetooth reader. The reader is used only in
 * Bluetooth mode (isBluetoothOnly) and when its module is present; otherwise bleWrapper stays null.
 * The subclass's BleCallback is (re)attached on every resume.
 */
abstract class BaseReaderActivity extends BaseScanActivity implements DialogInterface.OnDismissListener {
    protected BLEWrapper bleWrapper;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /** The dialog shown while something blocks the device search, or null. */
    protected DialogFragment activeFragment;
    /** The device reported ready since it last connected. */
    protected boolean bleReady;

    private final BleCallback readyCallback = new BleCallbackAdapter() {
        @Override
        public void onDeviceReady() {
            bleReady = true;
        }

        @Override
        public void onDeviceDisconnected(android.bluetooth.BluetoothDevice device) {
            bleReady = false;
        }
    };

    protected abstract BleCallback getBleCallback();

    /** Shows the screen for the current device state. */
    protected void refreshUi() {}

    /** Whether the external Bluetooth reader is used instead of the phone's NFC. */
    protected boolean isBluetoothOnly() {
        return false;
    }

    /** A connected reader must poll for cards. */
    protected boolean isPollingRequired() {
        return bleWrapper != null && bleWrapper.isConnected();
    }

    /** The device search ended or the device went away: back to the not-connected screen. */
    protected void setBusyStateReset() {
        bleReady = false;
        handler.post(this::refreshUi);
    }

    /** Releases the reader before the screen goes away. */
    protected void completeUsingBleDevice() {
        if (bleWrapper != null) {
            bleWrapper.removeCallback(getBleCallback());
            bleWrapper.removeCallback(readyCallback);
        }
    }

    /** Shows a battery level of 0..100 on the icon (as its drawable level); hides it otherwise. */
    protected void updateBatteryIcon(int level, ImageView icon) {
        if (icon == null) return;
        icon.setVisibility(level >= 0 && level <= 100 ? View.VISIBLE : View.GONE);
        icon.setImageLevel(Math.max(level, 0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (initFailed || !isBluetoothOnly()) return;
        try {
            bleWrapper = new BLEWrapper(getApplicationContext());
        } catch (NoClassDefFoundError e) {
            ExceptionLogger.log("BTDevice API is absent");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (initFailed) return;
        if (bleWrapper != null) {
            bleWrapper.addCallback(readyCallback);
            bleWrapper.addCallback(getBleCallback());
            showSearchBlocker();
        }
        refreshUi();
    }

    @Override
    protected void onDestroy() {
        completeUsingBleDevice();
        super.onDestroy();
    }

    /** Back ends the reading like the skip button: action 3 with the results so far. */
    @Override
    public void onBackPressed() {
        completeUsingBleDevice();
        ReaderController.getInstance().finishWithLastResults(this, 3, null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activeFragment = null;
        refreshUi();
    }

    /** Without the scan permission no reader can be found: the permission dialog explains it. */
    private void showSearchBlocker() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        if (bleWrapper.isConnected() || activeFragment != null || PermissionUtils.hasPermission(this, permission))
            return;
        activeFragment = new PermissionDialogFragment();
        activeFragment.show(getSupportFragmentManager(), "permissionDialog");
    }
}
