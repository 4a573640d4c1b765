package light;

/**
 * The core's light codes.
 */
public final class LightModes {
    private LightModes() {
    }

    /** "white" 6, "infrared" 24; -1 for any other name. */
    public static int fromName(String name) {
        switch (name) {
            case "white":
                return 6;
            case "infrared":
                return 24;
            default:
                return -1;
        }
    }
}
