/*
 * An exception that carries a numeric code beside the usual message or cause, for failures handed
 * to callbacks.
 */
package x6;

/**
 * Error reported to callbacks: a numeric code and a message.
 */
public class ProcessResult extends Exception {
    private final int code;

    public ProcessResult(int code) {
        this.code = code;
    }

    public ProcessResult(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * Message-only and cause-only errors both carry code 0.
     */
    public ProcessResult(String message) {
        super(message);
        this.code = 0;
    }

    public ProcessResult(Throwable cause) {
        super(cause);
        this.code = 0;
    }

    public int getCode() {
        return code;
    }
}
