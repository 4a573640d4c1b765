package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import n7.CropResult;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import x6.ProcessResult;

/** What the tests share: waiting on the main looper, the valid licence state a test sets itself, collected completions. */
final class TestSupport {
    private TestSupport() {
    }

    /** Idles the main looper (moving its clock on) until value gives something other than null or false. */
    static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v))
                return v;
            Thread.sleep(10);
        }
        fail("timed out");
        return null;
    }

    /** The white pixels of an image (needs native graphics): the word on a button's image, none on a plain shape. */
    static int textPixels(Drawable image) {
        Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                if (bitmap.getPixel(x, y) == Color.WHITE)
                    n++;
        return n;
    }

    /**
     * Runs the licence init, which the core stand-in refuses (it still sets up the core and its sender), then
     * sets a valid licence state and the stand-in's licenceAccepted: behind the licence gate only the test's own
     * code passes it.
     */
    static void passGate(ReaderController reader) throws Exception {
        reader.documentState = new LicenseStatus();
        Calls init = new Calls();
        reader.initializeReader(RuntimeEnvironment.getApplication(), new j7.LicenseSetup(new byte[]{1}), init);
        init.await(1);
        LicenseStatus licence = new LicenseStatus();
        licence.parseLicense(new JSONObject("{\"license\":{\"status\":true},\"initialized\":{\"rfid\":true}}"));
        reader.documentState = licence;
        com.ralnevio.core.NativeWrapper.licenceAccepted = true;
    }

    /** Completions in order: {action, results, error} or {success, error}. */
    static final class Calls extends CopyOnWriteArrayList<Object[]> implements u6.NfcCallback, t6.InitCompletion, u6.TccCallback {
        @Override
        public void onCompleted(int action, CropResult results, ProcessResult error) {
            add(new Object[]{action, results, error});
        }

        @Override
        public void onInitCompleted(boolean success, ProcessResult error) {
            add(new Object[]{success, error});
        }

        @Override
        public void onResult(boolean success, ProcessResult error) {
            add(new Object[]{success, error});
        }

        /** Waits for the n-th completion (from 1) and checks that no other came with it. */
        Object[] await(int n) throws InterruptedException {
            Object[] call = TestSupport.await(() -> size() >= n ? get(n - 1) : null);
            assertEquals(n, size());
            return call;
        }
    }
}
