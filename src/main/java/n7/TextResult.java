package n7;

import java.util.ArrayList;
import java.util.List;

/**
 * The text fields of a result.
 */
public class TextResult {
    public List<TextField> fields = new ArrayList<>();
}
