package chameleon;

import android.os.Handler;
import android.os.Looper;

import blecallback.BleCallback;

/**
 * The built-in UV torch of Chameleon devices. Its driver is not part of the library, so this
 * plays the flash cycle by its timing alone: UV for FLASH_MS, a short break, UV again, then white
 * light, reporting each phase through the same callbacks as the Bluetooth torch.
 */
public class ChameleonTorch {
    /** Length of each UV phase, in milliseconds. */
    static final long FLASH_MS = 300;
    /** True while the UV light is on. */
    public static volatile boolean flashing;
    /** True from a flash request until the cycle ends. */
    public static volatile boolean flashRequested;
    private static Handler handler;

    /** Prepares the torch; called when the aux camera opens. */
    public static void init() {
        if (handler == null)
            handler = new Handler(Looper.getMainLooper());
    }

    /** Starts one flash cycle. */
    public static void startFlashing(BleCallback callback) {
        init();
        flashRequested = true;
        flashing = true;
        callback.onStartFlashing();
        handler.postDelayed(callback::onStartFlashingWithDelay, FLASH_MS / 3);
        handler.postDelayed(callback::onStopBeforeFinishFlashing, FLASH_MS);
        handler.postDelayed(() -> {
            flashing = false;
            flashRequested = false;
            callback.onStopFlashingWithDelay();
        }, 2 * FLASH_MS);
    }

    /** Ends a running cycle without its remaining callbacks. */
    public static void turnOff() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
        flashing = false;
        flashRequested = false;
    }

    public static void release() {
        turnOff();
        handler = null;
    }
}
