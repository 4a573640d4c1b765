package readingstatus;

/**
 * Progress of an RFID read, in percent.
 */
public class ProgressInfo {
    private final int percent;

    public ProgressInfo(int percent) {
        this.percent = percent;
    }

    public int getPercent() {
        return percent;
    }
}
