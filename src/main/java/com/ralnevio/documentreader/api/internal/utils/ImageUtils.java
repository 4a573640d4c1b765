package com.ralnevio.documentreader.api.internal.utils;

import android.graphics.Rect;
import android.view.View;

/**
 * Geometry helpers of the capture screen.
 */
public class ImageUtils {
    /**
     * Moves a rectangle from the coordinates of one view into those of another (by their positions
     * on screen). With a sensor mounted at 270 degrees the image is upside down against the view,
     * so the rectangle is also turned by 180 degrees inside the target view.
     */
    public static Rect mapRect(Rect rect, View from, View to, boolean sensor270) {
        int[] fromOnScreen = new int[2];
        int[] toOnScreen = new int[2];
        from.getLocationOnScreen(fromOnScreen);
        to.getLocationOnScreen(toOnScreen);
        Rect mapped = new Rect(rect);
        mapped.offset(fromOnScreen[0] - toOnScreen[0], fromOnScreen[1] - toOnScreen[1]);
        if (sensor270) {
            mapped.set(to.getWidth() - mapped.right, to.getHeight() - mapped.bottom,
                    to.getWidth() - mapped.left, to.getHeight() - mapped.top);
        }
        return mapped;
    }
}
