/*
 * Implements every BleCallback event with an empty body, so a listener can extend it and override
 * only the events it cares about. Any event that is not overridden is silently dropped.
 */
package bleadapter;

import android.bluetooth.BluetoothDevice;

import blecallback.BleCallback;

/**
 * BleCallback whose methods do nothing, so that listeners override only the events they need.
 */
public class BleCallbackAdapter implements BleCallback {
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {}

    @Override
    public void onDeviceConnected(BluetoothDevice device) {}

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {}

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {}

    @Override
    public void onDeviceReady() {}

    @Override
    public void onDeviceSearching() {}

    @Override
    public void onDeviceStopSearching() {}

    /**
     * Errors are ignored too, so a subclass that does not override onError gets no sign of a
     * device failure.
     */
    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {}

    @Override
    public void onBatteryValueReceived(int batteryValue) {}

    @Override
    public void onMtuChanged(int mtu) {}

    @Override
    public void onParametersResponse(byte[] parameters) {}

    @Override
    public void onCardStatusChanged(byte[] data, boolean poweredOn) {}

    @Override
    public void onReceivedATRResponse(byte[] atr) {}

    @Override
    public void onStartFlashing() {}

    @Override
    public void onStartFlashingWithDelay() {}

    @Override
    public void onStopBeforeFinishFlashing() {}

    @Override
    public void onStopFlashingWithDelay() {}
}
