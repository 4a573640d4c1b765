package t6;

import n7.CropResult;
import x6.ProcessResult;

/**
 * Receives the outcome of a recognition: the action code, the results and an error.
 */
public interface ResultCallback {
    void onCompleted(int action, CropResult results, ProcessResult error);
}
