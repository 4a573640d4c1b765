package k7;

/**
 * Settings for reprocessing the chip's data on a server after reading.
 */
public class ReprocessState {
    /** The reprocessing service's URL. */
    public String serviceUrl;
    /** Whether reading fails when the service cannot be reached. */
    public boolean failIfNoService;
}
