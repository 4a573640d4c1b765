// Stand-in for the native recognition core's image holder (com.ralnevio.core.ImageResult): the
// library copies CoreImageData's public fields onto it by name.
package com.ralnevio.core;

public class ImageResult {
    public byte[] imgBytes;
    public int pageIndex;
    public double exposureTime;
    public int iso, height, width, type, light, exposure;

    public ImageResult() {
    }
}
