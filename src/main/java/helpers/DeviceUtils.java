package helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Device facts and small image helpers used by the capture and RFID screens.
 */
public class DeviceUtils {
    /**
     * Phones older than Android 8 (no Bluetooth 5 APIs) pair with the earlier reader model, so the
     * RFID screen names that model in its hint.
     */
    public static boolean isLegacyDeviceCheck() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
    }

    /** Chameleon scanning devices, which carry their own UV/IR torch on the aux camera. */
    public static boolean isChameleon() {
        return Build.MODEL != null && Build.MODEL.toLowerCase(Locale.ROOT).contains("chameleon");
    }

    /** Devices whose aux camera sees infrared (the IR model of the same family). */
    public static boolean hasIrCamera() {
        return isChameleon() && Build.MODEL.toLowerCase(Locale.ROOT).contains("ir");
    }

    /**
     * Decodes an encoded (JPEG/PNG) frame, or else raw ARGB_8888 pixels of width x height; null
     * when it is neither.
     */
    public static Bitmap decodeBitmap(byte[] data, int width, int height) {
        if (data == null) return null;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null && width > 0 && height > 0 && data.length >= width * height * 4) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, width * height * 4));
        }
        return bitmap;
    }

    /**
     * An IR frame (NV21) carries only brightness: its chroma plane is set neutral so that no color
     * cast reaches the recognizer. Returns a copy.
     */
    public static byte[] convertIrImage(byte[] data, int width, int height) {
        byte[] out = data.clone();
        for (int i = Math.min(width * height, out.length); i < out.length; i++) {
            out[i] = (byte) 128;
        }
        return out;
    }

    /**
     * Turns a point of a width x height view by the sensor orientation (clockwise degrees) into the
     * sensor's frame.
     */
    public static Point rotatePoint(Point point, int sensorOrientation, int height, int width) {
        switch (sensorOrientation) {
            case 90:
                return new Point(point.y, width - point.x);
            case 180:
                return new Point(width - point.x, height - point.y);
            case 270:
                return new Point(height - point.y, point.x);
            default:
                return new Point(point.x, point.y);
        }
    }

    /** Nanoseconds with thousands separators, e.g. 10000000 gives "10,000,000 ns". */
    public static String formatNanos(long nanos) {
        return String.format(Locale.US, "%,d ns", nanos);
    }
}
