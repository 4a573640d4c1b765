package t6;

import x6.ProcessResult;

/**
 * Receives the progress (percent) and the outcome of a database download.
 */
public interface DownloadCallback {
    void onProgress(int progress);

    void onResult(boolean success, ProcessResult error);
}
