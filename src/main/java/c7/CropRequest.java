package c7;

import n7.CropResult;

import java.util.List;

/**
 * Describes one image or camera frame for the core: its size and format (254: a bitmap), how it
 * was taken (light, exposure, rotation) and the device it came from.
 */
public class CropRequest {
    public int width;
    public int height;
    public int format;
    public int rotation;
    public int bitmapMode;
    public int light;
    public int type;
    public int iso;
    public int angle;
    public double exposureTime;
    public boolean torchConnected;
    public boolean chameleonDevice;
    public boolean regularDevice;
    /** The result containers of the earlier frames, passed back to the core. */
    public List<CropResult.Container> containerData;
    /** The document frame shown on screen, in frame pixels; null when none is shown. */
    public android.graphics.Rect documentArea;

    public CropRequest(int width, int height, int format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }
}
