package j7;

/**
 * Initialization through a connected Bluetooth reader, which holds the licence.
 */
public class BluetoothSetup extends ReaderSetup {
    private final String device;

    /** @param device the reader's device name */
    public BluetoothSetup(String device) {
        this.device = device;
    }

    public String getDevice() {
        return device;
    }
}
