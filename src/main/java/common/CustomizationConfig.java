package common;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's text overrides for the library's screens, keyed by string resource name.
 */
public class CustomizationConfig {
    private final Map<String, String> strings = new HashMap<>();

    public void setString(String name, String value) {
        strings.put(name, value);
    }

    /** The override for this string resource, or null to use the resource. */
    public String getString(String name) {
        return strings.get(name);
    }
}
