package n7;

/**
 * The four corners of a document in the image, with its tilt angle (degrees) and the share of
 * the frame it covers (percent).
 */
public class CornerQuad {
    public IntPoint leftTop;
    public IntPoint rightTop;
    public IntPoint leftBottom;
    public IntPoint rightBottom;
    public double angle;
    public double area;
}
