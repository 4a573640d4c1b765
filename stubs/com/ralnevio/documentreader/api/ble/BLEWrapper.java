// Stand-in for the optional external Bluetooth device module (RFID reader and UV/IR torch): a plain
// in-memory device. Tests and the example plug a reader in by setting the public fields; the chip
// in the reader is any IUniversalNfcTag.
package com.ralnevio.documentreader.api.ble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import blecallback.BleCallback;

public class BLEWrapper {
    public boolean connected;
    public String modelNumber = "1120";
    public String hardwareRevision = "10";
    public int batteryValue = 80;
    /** The chip lying on the reader, or null. */
    public IUniversalNfcTag card;

    /** Length of each UV phase, in milliseconds. */
    private static final long FLASH_MS = 300;
    private static final byte[] ATR = {0x3B, (byte) 0x80, (byte) 0x80, 0x01, 0x01};
    private final List<BleCallback> callbacks = new CopyOnWriteArrayList<>();
    private int mtu = 23;
    private boolean flashing;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BLEWrapper(Context context) {}

    public void addCallback(BleCallback callback) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(BleCallback callback) {
        callbacks.remove(callback);
    }

    public boolean isConnected() {
        return connected;
    }

    /** 0 disconnected, 2 connected and ready. */
    public int getConnectionState() {
        return connected ? 2 : 0;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getHardwareRevision() {
        return hardwareRevision;
    }

    public int getBatteryValue() {
        return connected ? batteryValue : -1;
    }

    public void readBatteryLevel() {
        for (BleCallback c : callbacks) c.onBatteryValueReceived(getBatteryValue());
    }

    public boolean isMtuValueMax() {
        return mtu >= 512;
    }

    public void requestMaxMtu() {
        mtu = 512;
        for (BleCallback c : callbacks) c.onMtuChanged(mtu);
    }

    /** A card on the reader answers to reset, then the reader reports its parameters. */
    public void startPolling() {
        if (card != null) {
            for (BleCallback c : callbacks) c.onReceivedATRResponse(ATR);
            for (BleCallback c : callbacks) c.onParametersResponse(new byte[]{(byte) mtu});
        }
    }

    public void stopPolling() {}

    public void powerOn() {
        for (BleCallback c : callbacks) c.onCardStatusChanged(ATR, true);
    }

    public void powerOff() {
        for (BleCallback c : callbacks) c.onCardStatusChanged(null, false);
    }

    /** One APDU to the card on the reader. */
    public byte[] transceive(byte[] command) throws IOException {
        if (!connected || card == null) throw new IOException("No card on the reader");
        return card.transceive(command);
    }

    public boolean isFlashing() {
        return flashing;
    }

    public boolean isCommandWriting() {
        return false;
    }

    /**
     * A flash cycle whose light changes arrive one after another on the main thread, as a device's
     * would: start, UV after FLASH_MS / 3, UV again after FLASH_MS, then white after 2 * FLASH_MS.
     */
    public void requestFlashing() {
        flashing = true;
        for (BleCallback c : callbacks) c.onStartFlashing();
        handler.postDelayed(() -> {
            for (BleCallback c : callbacks) c.onStartFlashingWithDelay();
        }, FLASH_MS / 3);
        handler.postDelayed(() -> {
            for (BleCallback c : callbacks) c.onStopBeforeFinishFlashing();
        }, FLASH_MS);
        handler.postDelayed(() -> {
            flashing = false;
            for (BleCallback c : callbacks) c.onStopFlashingWithDelay();
        }, 2 * FLASH_MS);
    }

    public void requestFlashingFullIR() {
        requestFlashing();
    }

    public void requestFlashingLeftIR() {
        requestFlashing();
    }

    public void requestFlashingRightIR() {
        requestFlashing();
    }

    /** Ends a running cycle without its remaining light changes. */
    public void requestTurnOffAll() {
        handler.removeCallbacksAndMessages(null);
        flashing = false;
    }
}
