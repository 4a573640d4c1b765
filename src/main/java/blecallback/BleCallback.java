package blecallback;

import android.bluetooth.BluetoothDevice;

/**
 * Events of the external Bluetooth device: the RFID reader and the UV/IR torch. Events may arrive off
 * the main thread.
 */
public interface BleCallback {
    void onDeviceConnecting(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onLinkLossOccurred(BluetoothDevice device);

    void onDeviceReady();

    void onDeviceSearching();

    void onDeviceStopSearching();

    void onError(BluetoothDevice device, String message, int errorCode);

    void onBatteryValueReceived(int batteryValue);

    void onMtuChanged(int mtu);

    void onParametersResponse(byte[] parameters);

    /** The card in the reader was powered on or off. */
    void onCardStatusChanged(byte[] data, boolean poweredOn);

    /** A card answered to reset: a chip is present in the reader. */
    void onReceivedATRResponse(byte[] atr);

    void onStartFlashing();

    void onStartFlashingWithDelay();

    void onStopBeforeFinishFlashing();

    void onStopFlashingWithDelay();
}
