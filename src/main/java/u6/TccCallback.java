package u6;

import x6.ProcessResult;

/**
 * Receives the outcome of setting the TCC params.
 */
public interface TccCallback {
    void onResult(boolean success, ProcessResult error);
}
