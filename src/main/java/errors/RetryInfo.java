package errors;

/**
 * Why an RFID read is retried: the result code of the failed attempt.
 */
public class RetryInfo {
    private final int errorCode;

    public RetryInfo(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
