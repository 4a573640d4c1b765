package t6;

import x6.ProcessResult;

/**
 * Receives the outcome of the reader's initialization.
 */
public interface InitCompletion {
    void onInitCompleted(boolean success, ProcessResult error);
}
