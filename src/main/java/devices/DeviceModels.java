package devices;

/**
 * Model numbers of the Bluetooth readers, as the reader reports them.
 */
public final class DeviceModels {
    /** The main reader model. */
    public static final String MAIN_MODEL = "1120";
    /** The model whose hardware revision decides what it supports. */
    public static final String VERSIONED_MODEL = "1130";

    private DeviceModels() {
    }
}
