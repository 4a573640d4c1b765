/*
 * Robolectric tests, run with native graphics so bitmaps hold real pixels, that drive the shared
 * reader controller through recognition with manual crop on. They catch the crop activity intent
 * the controller starts, build that activity by hand, and then read its polygon and image views
 * and press its buttons. Every controller callback is recorded in one TestSupport.Calls object as
 * an argument array, and the tests index into it. setUp and tearDown switch manual crop on and off
 * around each test, because the controller is one instance for the whole process. The last test
 * opens the permission dialog in a plain FragmentActivity and checks which buttons it shows as the
 * Bluetooth, scan permission and location states change.
 */
package com.ralnevio.documentreader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ralnevio.core.NativeWrapper;
import com.ralnevio.documentreader.api.internal.utils.crop.PolygonView;
import com.ralnevio.stubs.LocalReaderServer;

import common.CustomizationConfig;

import config.DeviceConfig;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import n7.CornerQuad;
import n7.CropResult;
import n7.IntPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import v6.RecognitionInput;

/** The manual crop screen and the permission dialog. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropAndPermissionTest {
    /**
     * Singleton, so the session flags, cached config and customization set here survive into the
     * next test unless they are cleared again.
     */
    private final ReaderController reader = ReaderController.getInstance();
    /**
     * Collects the arguments of each callback in arrival order; the tests use await(n) to wait for
     * and get the n-th call.
     */
    private final TestSupport.Calls calls = new TestSupport.Calls();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestSupport.passGate(reader);
        // With manual crop on, processRecognitionInput opens the crop screen instead of calling
        // back, which the helper checks with calls.isEmpty().
        reader.getSessionInfo().manualCrop = true;
    }

    @After
    public void tearDown() {
        // Both resets undo state the tests put on the shared controller, so later tests start
        // without a server config or a manual crop flag.
        ReaderSettings.setCachedConfig(null);
        reader.getSessionInfo().manualCrop = null;
    }

    /** Recognizes a 400x300 image with manual crop on; the result starts the crop screen, which is built (not yet laid out). */
    private ActivityController<CropImageActivity> recognizeAndOpenCrop() throws InterruptedException {
        // The 400x300 size and blue fill are what the tests later find again in the shown bitmap
        // and in the right-hand polygon corners at x = 400.
        Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        reader.processRecognitionInput(app, new RecognitionInput.Builder("s1").setBitmap(image).build(), calls);
        // Polled with await instead of read once, so the test does not depend on the start already
        // being recorded when processRecognitionInput returns.
        Intent started = TestSupport.await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
        // Nothing may be reported before the user crops or closes the screen.
        assertTrue(calls.isEmpty());
        return Robolectric.buildActivity(CropImageActivity.class, started).setup();
    }

    private static PolygonView polygon(CropImageActivity activity) {
        // Advances the main looper by 400 ms of virtual time so the posted layout and corner
        // placement run before the points are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return activity.findViewById(ViewIds.polygonViewId);
    }

    private static void assertPoint(float x, float y, PointF p) {
        // A 1-pixel tolerance absorbs float rounding when corners are converted between coordinate
        // spaces.
        assertEquals(x, p.x, 1f);
        assertEquals(y, p.y, 1f);
    }

    @Test
    public void manualCropShowsResultImageAndCropGoesThroughCoreToCallback() throws Exception {
        CropImageActivity activity = recognizeAndOpenCrop().get();
        PolygonView polygon = polygon(activity);
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(ViewIds.imageViewId)).getDrawable()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(Color.BLUE, shown.getPixel(10, 10));
        assertEquals(View.VISIBLE, polygon.getVisibility());
        // The core's corners (the whole page), back in bitmap pixels.
        Map<Integer, PointF> points = polygon.getPoints();
        assertEquals(4, points.size());
        // Keys follow the quad helper order (0 left top, 1 right top, 2 left bottom, 3 right
        // bottom), so the whole page gives key 1 at (400, 0) and key 3 at (400, 300).
        assertPoint(400, 0, points.get(1));
        assertPoint(400, 300, points.get(3));

        // The user drags the corners in to a 200x200 square (points given in bitmap pixels).
        polygon.setScale(1, 1);
        polygon.setPoints(quad(100, 50, 300, 50, 100, 250, 300, 250));
        // Cleared first, so finding 12104 afterwards shows that the crop click itself sent that
        // command to the core.
        NativeWrapper.commands.clear();
        activity.findViewById(R.id.cropButton).performClick();
        Object[] done = calls.await(1);
        assertEquals(0, done[0]);
        assertEquals(1, ((CropResult) done[1]).processingStatus.getPageInfo().getProcessedPages());
        assertEquals("200x200", ((CropResult) done[1]).getStringField(1));
        assertTrue(NativeWrapper.commands.contains(12104));
        // The crop quad in the session is cleared once the crop has been handed on.
        assertNull(reader.getSessionInfo().cropQuad);
        assertTrue(activity.isFinishing());
        // Exactly one callback in total: the crop completion, with nothing reported earlier.
        assertEquals(1, calls.size());
    }

    @Test
    public void closeGivesActionThree() throws Exception {
        CropImageActivity activity = recognizeAndOpenCrop().get();
        int[] cancelled = {0};
        // Counts listener calls, so the test can check that closing fires the cancel listener once
        // and also reports one callback whose first argument is 3.
        reader.setCancelButtonListener(v -> cancelled[0]++);
        activity.onCloseButtonClicked(null);
        assertEquals(1, cancelled[0]);
        assertEquals(1, calls.size());
        assertEquals(3, calls.get(0)[0]);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void invalidCornersFallBackToWholeImage() throws Exception {
        CropImageActivity activity = recognizeAndOpenCrop().get();
        CornerQuad flat = new CornerQuad();
        // All four corners on one point make a zero-area quad, which the polygon must refuse, and
        // it then uses the full image corners (0, 0) to (400, 300).
        flat.leftTop = flat.rightTop = flat.leftBottom = flat.rightBottom = new IntPoint(5, 5);
        // Replaced after the activity is built but before polygon() lets layout run, so the flat
        // quad is the one the view picks up.
        reader.cropResult.corners.set(0, flat);
        Map<Integer, PointF> points = polygon(activity).getPoints();
        // The view is not 400 px wide, so this holds only when view and bitmap pixels are not mixed.
        assertPoint(0, 0, points.get(0));
        assertPoint(400, 300, points.get(3));
    }

    @Test
    public void cropWithServerConfigWaitsPastActionSeven() throws Exception {
        CropImageActivity activity = recognizeAndOpenCrop().get();
        // Called only to let layout finish before the click; the returned view is not needed.
        polygon(activity);
        try (LocalReaderServer server = new LocalReaderServer(0)) {
            // The cached config sends the crop through the local server; try-with-resources closes
            // the server once the completion has been checked.
            ReaderSettings.setCachedConfig(new DeviceConfig(server.recognitionUrl()));
            activity.findViewById(R.id.cropButton).performClick();
            Object[] done = calls.await(1);
            assertEquals(0, done[0]);
            assertNotNull(done[1]);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void manualCropAfterServerResultShowsAndCropsTheServerImage() throws Exception {
        // A first recognition of a 400x300 image fills the controller's result, so the crop screen
        // must later show the second, 200-wide image rather than this one.
        reader.recognize(new RecognitionInput.Builder("s1").setBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)).build(), calls);
        calls.await(1);
        try (LocalReaderServer server = new LocalReaderServer(0)) {
            reader.processRecognitionInput(app, new RecognitionInput.Builder("s2").setBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888))
                    .setConfig(new DeviceConfig(server.recognitionUrl())).build(), calls);
            // The second recorded call carries 7 before the crop screen is opened.
            assertEquals(7, calls.await(2)[0]);
            Intent started = TestSupport.await(() -> shadowOf(app).getNextStartedActivity());
            CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, started).setup().get();
            polygon(activity);
            Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(ViewIds.imageViewId)).getDrawable()).getBitmap();
            assertEquals(200, shown.getWidth());

            activity.findViewById(R.id.cropButton).performClick();
            Object[] done = calls.await(3);
            assertEquals(0, done[0]);
            // The corners were not dragged, so the crop covers the whole 200x100 server image.
            assertEquals("200x100", ((CropResult) done[1]).getStringField(1));
        }
    }

    @Test
    public void polygonShapeMustBeConvexInCornerOrder() {
        // Built directly with null attributes; isValidShape needs no activity or layout.
        PolygonView view = new PolygonView(app, null);
        assertFalse(view.isValidShape(null));
        // A 10x8 rectangle given in the order left top, right top, left bottom, right bottom is
        // convex and accepted.
        assertTrue(view.isValidShape(quad(0, 0, 10, 0, 0, 8, 10, 8)));
        assertFalse(view.isValidShape(quad(10, 0, 0, 0, 0, 8, 10, 8)));   // top corners swapped: crossed
        assertFalse(view.isValidShape(quad(0, 0, 5, 0, 0, 0, 10, 8)));    // two corners on one point
        Map<Integer, PointF> three = quad(0, 0, 10, 0, 0, 8, 10, 8);
        // With key 2 removed only three corners are left, which is refused.
        three.remove(2);
        assertFalse(view.isValidShape(three));
    }

    /**
     * Takes eight floats as x, y pairs for keys 0 to 3; fewer than eight values throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<Integer, PointF> quad(float... xy) {
        Map<Integer, PointF> m = new HashMap<>();
        for (int i = 0; i < 4; i++) m.put(i, new PointF(xy[2 * i], xy[2 * i + 1]));
        return m;
    }

    @Test
    public void permissionDialogHidesSatisfiedItemsAndCloses() {
        // Scan permission granted and Bluetooth on, but location off, so the location button
        // should be the only one of the three still visible.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(false);
        CustomizationConfig custom = new CustomizationConfig();
        custom.setString("popup_title", "Custom title");
        reader.setCustomization(custom);

        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PermissionDialogFragment dialog = new PermissionDialogFragment();
        dialog.show(host.getSupportFragmentManager(), "permissions");
        // Idling runs the pending fragment transaction so that getView() returns the inflated
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.getView();

        assertEquals(View.GONE, view.findViewById(ViewIds.settings_button).getVisibility());
        assertEquals(View.GONE, view.findViewById(ViewIds.scan_permission_button).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(ViewIds.location_button).getVisibility());
        assertEquals("Custom title", ((TextView) view.findViewById(ViewIds.popup_title)).getText().toString());
        assertTrue(TestSupport.textPixels(((ImageView) view.findViewById(ViewIds.close_button)).getDrawable()) > 20);
        TextView bullet = view.findViewById(ViewIds.bullet_first);
        assertEquals(app.getString(StringIds.bullet_first), bullet.getText().toString());
        // The bullet text must carry exactly one RoundBulletSpan starting at its first character.
        assertEquals(1, ((Spanned) bullet.getText()).getSpans(0, 1, RoundBulletSpan.class).length);

        // The states are flipped and updateButtonVisibility is called explicitly, so the dialog
        // re-evaluates them against the same view.
        shadowOf(location).setLocationEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        dialog.updateButtonVisibility();
        assertEquals(View.GONE, view.findViewById(ViewIds.location_button).getVisibility());
        // With Bluetooth now off the settings button shows, and the location button hides because
        // location is on.
        assertEquals(View.VISIBLE, view.findViewById(ViewIds.settings_button).getVisibility());

        view.findViewById(ViewIds.close_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("permissions"));
        // Cleared because the customization is set on the shared controller.
        reader.setCustomization(null);
    }
}
