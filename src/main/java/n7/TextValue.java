package n7;

/**
 * One value of a text field, with the source it was read from.
 */
public class TextValue {
    public int source;
    public String value;
}
