package j7;

/**
 * Initialization with a licence file's bytes.
 */
public class LicenseSetup extends ReaderSetup {
    private final byte[] license;

    public LicenseSetup(byte[] license) {
        this.license = license;
    }

    public byte[] getLicense() {
        return license;
    }
}
