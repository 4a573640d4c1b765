package t6;

import n7.ErrorCode;

/**
 * Receives the outcome of a database check; null when the check could not run.
 */
public interface DbCheckCallback {
    void onResult(ErrorCode result);
}
