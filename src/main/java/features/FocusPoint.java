package features;

/**
 * A focus point in the visible image, each coordinate from 0 to 1 (left/top to right/bottom).
 * A null coordinate means no point.
 */
public class FocusPoint {
    public final Double x;
    public final Double y;

    public FocusPoint(Double x, Double y) {
        this.x = x;
        this.y = y;
    }
}
