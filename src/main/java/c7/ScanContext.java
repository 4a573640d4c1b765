package c7;

/**
 * The primary and secondary tags of the current recognition or scan, as the caller's input gave
 * them; the request encoder passes them to the core.
 */
public final class ScanContext {
    public static String primary;
    public static String secondary;

    private ScanContext() {
    }
}
