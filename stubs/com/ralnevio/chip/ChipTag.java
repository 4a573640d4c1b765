// Stand-in for an electronic document's contactless chip: an IUniversalNfcTag that answers ISO 7816
// APDUs from the command bytes. SELECT answers 9000; READ BINARY returns bytes computed from the
// selected file id and the offset, plus 9000 (6282 when Le asks past the end of the file); GET
// CHALLENGE returns 8 bytes; other instructions answer 6D00. A removed chip fails every exchange.
package com.ralnevio.chip;

import com.ralnevio.documentreader.api.nfc.IUniversalNfcTag;

import java.io.IOException;
import java.util.Arrays;

public class ChipTag implements IUniversalNfcTag {
    /** Size of every elementary file on the chip. */
    public static final int FILE_SIZE = 64;
    /** Set to simulate the chip taken away from the antenna. */
    public volatile boolean removed;
    /** Number of APDUs answered. */
    public volatile int exchanges;
    public volatile boolean connected;
    private int selectedFile;

    @Override
    public void connect() {
        connected = true;
    }

    /** The chip answers at once: it keeps no timeout. */
    @Override
    public int getTransceiveTimeout() {
        return 0;
    }

    @Override
    public void setTransceiveTimeout(int timeout) {}

    @Override
    public byte[] transceive(byte[] apdu) throws IOException {
        if (removed || !connected) throw new IOException("Tag was lost");
        if (apdu == null || apdu.length < 4) return sw(0x6700);
        exchanges++;
        int ins = apdu[1] & 0xFF;
        int p1p2 = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
        switch (ins) {
            case 0xA4: { // SELECT: remembers the last two bytes of the data as the file id
                int lc = apdu.length > 4 ? apdu[4] & 0xFF : 0;
                if (lc >= 2 && apdu.length >= 5 + lc) {
                    selectedFile = ((apdu[3 + lc] & 0xFF) << 8) | (apdu[4 + lc] & 0xFF);
                }
                return sw(0x9000);
            }
            case 0xB0: { // READ BINARY at offset P1P2, Le bytes (0: all that are left)
                int offset = p1p2 & 0x7FFF;
                if (offset >= FILE_SIZE) return sw(0x6B00);
                int le = apdu.length > 4 ? apdu[apdu.length - 1] & 0xFF : 0;
                if (le == 0) le = FILE_SIZE - offset;
                int n = Math.min(le, FILE_SIZE - offset);
                byte[] out = new byte[n + 2];
                for (int i = 0; i < n; i++) out[i] = (byte) (selectedFile + offset + i);
                int status = n < le ? 0x6282 : 0x9000;
                out[n] = (byte) (status >> 8);
                out[n + 1] = (byte) status;
                return out;
            }
            case 0x84: { // GET CHALLENGE: 8 bytes, the last one counting the exchanges
                byte[] out = Arrays.copyOf(new byte[]{1, 2, 3, 4, 5, 6, 7, (byte) exchanges}, 10);
                out[8] = (byte) 0x90;
                return out;
            }
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] sw(int status) {
        return new byte[]{(byte) (status >> 8), (byte) status};
    }
}
