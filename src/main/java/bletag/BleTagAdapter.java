package bletag;

import com.ralnevio.documentreader.api.ble.BLEWrapper;
import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import p6.ExceptionLogger;

/**
 * The chip on an external Bluetooth reader, seen as a tag. The reader first power-cycles the card;
 * connect() waits until startRead() says the card is ready for APDUs.
 */
public class BleTagAdapter implements IUniversalNfcTag {
    private final BLEWrapper wrapper;
    private final CountDownLatch cardReady = new CountDownLatch(1);
    private volatile int timeout = 15000;

    public BleTagAdapter(BLEWrapper wrapper) {
        this.wrapper = wrapper;
    }

    /** The card reported unpowered after the reset: reading may start. */
    public void startRead() {
        cardReady.countDown();
    }

    /** Waits for startRead() at most the transceive timeout; a card never ready fails its APDUs. */
    @Override
    public void connect() {
        try {
            if (!cardReady.await(timeout, TimeUnit.MILLISECONDS)) {
                ExceptionLogger.log("BLE reader: card not ready within " + timeout + " ms");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int getTransceiveTimeout() {
        return timeout;
    }

    @Override
    public void setTransceiveTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public byte[] transceive(byte[] command) throws IOException {
        return wrapper.transceive(command);
    }
}
