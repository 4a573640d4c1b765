package com.ralnevio.documentreader.api.nfc;

import java.io.IOException;

/**
 * A contactless chip that exchanges ISO 7816 APDUs: the phone's NFC (IsoDepTag) or an external
 * Bluetooth reader (BleTagAdapter).
 */
public interface IUniversalNfcTag {
    /** Opens the connection; a failure shows up as a failing transceive. */
    void connect();

    int getTransceiveTimeout();

    void setTransceiveTimeout(int timeout);

    /** Sends one command APDU and returns the response APDU (data plus status word). */
    byte[] transceive(byte[] command) throws IOException;
}
