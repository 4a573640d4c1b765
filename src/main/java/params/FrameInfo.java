package params;

/**
 * Analysis of a camera frame sent with the process params: the mean brightness (0..255) and
 * sharpness of one region of the frame, in frame pixels after rotation.
 */
public class FrameInfo {
    public int left;
    public int top;
    public int width;
    public int height;
    public double brightness;
    public double sharpness;
}
