package t6;

/**
 * Receives the outcome of a camera scan.
 */
public interface ScanCallback extends ResultCallback {
}
