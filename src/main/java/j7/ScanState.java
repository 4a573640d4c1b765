package j7;

import k7.ReprocessState;

/**
 * State of the RFID scan: the reprocessing settings, if any.
 */
public class ScanState {
    private ReprocessState reprocessState;

    public ReprocessState getReprocessState() {
        return reprocessState;
    }

    public void setReprocessState(ReprocessState reprocessState) {
        this.reprocessState = reprocessState;
    }
}
