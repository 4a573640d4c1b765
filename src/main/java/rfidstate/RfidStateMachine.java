package rfidstate;

import errors.RetryInfo;
import p6.ExceptionLogger;
import readingstatus.ProgressInfo;

/**
 * State of the RFID session on the reading screen: idle until a chip is presented, then reading,
 * and retrying after a failed attempt until the next chip arrives. Progress comes off the main
 * thread, so the fields are volatile.
 */
public class RfidStateMachine {
    public enum State { IDLE, READING, RETRYING }

    private volatile State state = State.IDLE;
    private volatile int attempts;
    private volatile int percent;
    private volatile int lastErrorCode;

    /** A chip was presented: a new attempt starts. */
    public void start() {
        attempts++;
        percent = 0;
        moveTo(State.READING);
    }

    public void onProgress(ProgressInfo progress) {
        if (progress != null) percent = progress.getPercent();
    }

    /** The attempt failed with a retryable code; the screen waits for the next chip. */
    public void retry(RetryInfo info) {
        lastErrorCode = info.getErrorCode();
        moveTo(State.RETRYING);
    }

    private void moveTo(State next) {
        ExceptionLogger.log("RFID state " + state + " -> " + next + " (attempt " + attempts + ", " + percent
                + "%, last error " + lastErrorCode + ")");
        state = next;
    }
}
