package orientation;

/**
 * The capture screen's orientation index: 0 portrait, 1 landscape, 2 reverse landscape.
 */
public class OrientationUtils {
    /**
     * The device rotation in degrees for an orientation index: 0 gives 0, 1 gives 90 and 2 gives
     * 270, the readings that map back to the same index.
     */
    public static int toDegrees(int orientation) {
        switch (orientation) {
            case 1:
                return 90;
            case 2:
                return 270;
            default:
                return 0;
        }
    }
}
