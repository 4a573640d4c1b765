package a7;

import com.ralnevio.documentreader.api.ReaderController;

import t6.InitCompletion;

import x6.ProcessResult;

/**
 * Reports the end of an initialization to its completion.
 */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    /**
     * Success when the reader is now initialized (core present, licence valid); otherwise the
     * licence's code and message as the error. A null completion is skipped.
     */
    public static void reportInitResult(int code, String message, InitCompletion completion) {
        if (completion == null)
            return;
        boolean ok = ReaderController.getInstance().isInitialized();
        completion.onInitCompleted(ok, ok ? null : new ProcessResult(code, message));
    }
}
