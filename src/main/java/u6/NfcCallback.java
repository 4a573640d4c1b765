package u6;

import t6.ResultCallback;

/**
 * Receives the outcome of an RFID chip reading.
 */
public interface NfcCallback extends ResultCallback {
}
