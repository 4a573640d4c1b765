/*
 * Adapts Android's IsoDep to IUniversalNfcTag, so the RFID reading code can use the phone's NFC
 * chip through the same calls it uses for an external reader.
 */
package com.ralnevio.documentreader.api.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import p6.ExceptionLogger;

/**
 * The phone's NFC chip connection, over android.nfc.tech.IsoDep.
 */
public class IsoDepTag implements IUniversalNfcTag {
    private final IsoDep isoDep;

    public IsoDepTag(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @Override
    public void connect() {
        try {
            // A connect failure is logged and swallowed, so the error only appears when a later
            // transceive fails.
            if (!isoDep.isConnected()) {
                isoDep.connect();
            }
        } catch (IOException | SecurityException e) {
            ExceptionLogger.logException(e);
        }
    }

    @Override
    public int getTransceiveTimeout() {
        // IsoDep reports the timeout in milliseconds.
        return isoDep.getTimeout();
    }

    @Override
    public void setTransceiveTimeout(int timeout) {
        isoDep.setTimeout(timeout);
    }

    @Override
    public byte[] transceive(byte[] command) throws IOException {
        return isoDep.transceive(command);
    }
}
