package n7;

import java.util.ArrayList;
import java.util.List;

/**
 * One text field: its type and its values from each source.
 */
public class TextField {
    public int fieldType;
    public List<TextValue> values = new ArrayList<>();
}
