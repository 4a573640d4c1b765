/*
 * Robolectric tests of the scan screen's two camera fragments and of how a focus point becomes an
 * autofocus region. Host holds a single container that start fills with the fragment under test,
 * so the fragment's open result and preview frames land in Host's lists. The camera2 test
 * registers a back camera with a 4000x3000 active array and checks the regions that focusAt and
 * FocusPointFeature write into the preview request under zoom, a reported crop region, a partial
 * point and a camera without AF regions. The legacy test drives the old Camera API through
 * ShadowCamera.
 */
package capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.Bundle;
import android.os.Looper;
import android.util.Size;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.ArrayList;
import java.util.List;

import app.camera.focus.CameraLimits;
import app.camera.focus.FocusPointFeature;
import camerainfo.CameraInfoSource;
import features.FocusPoint;

/** Focus point and the camera fragments of the scan screen. */
@RunWith(RobolectricTestRunner.class)
public class FocusAndCameraTest {
    /** A host activity that records what the camera fragment reports. */
    public static class Host extends FragmentActivity implements CameraListener {
        /**
         * Frames from onFrame in arrival order; the legacy test compares the stored array by
         * identity.
         */
        final List<byte[]> frames = new ArrayList<>();
        final List<Boolean> opened = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout root = new FrameLayout(this);
            // The container id that start adds the fragment into; both places must use the same
            // value.
            root.setId(0x7f0a0001);
            setContentView(root);
        }

        @Override
        public void onFrame(byte[] data) {
            frames.add(data);
        }

        @Override
        public void onCameraOpened(boolean success) {
            opened.add(success);
        }
    }

    private static Host start(CameraFragment fragment) {
        // setup runs the host through create, start and resume, so the container exists before the
        // fragment is added.
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Bundle args = new Bundle();
        // -1 is the value ScanInput also uses for the default camera.
        args.putInt("cameraID", -1);
        fragment.setArguments(args);
        // commitNow attaches the fragment synchronously, so it is in place when start returns.
        controller.get().getSupportFragmentManager().beginTransaction().add(0x7f0a0001, fragment, "cameraFragmentTag").commitNow();
        return controller.get();
    }

    private static CameraCharacteristics characteristics(int maxAfRegions) {
        CameraCharacteristics chars = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(chars);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        // The number of autofocus regions the camera reports; 0 turns focus support off, as the
        // end of the camera2 test checks.
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, maxAfRegions);
        return chars;
    }

    @Test
    public void camera2FocusAtMapsThePointIntoTheRequestThroughFocusPointFeature() {
        CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics chars = characteristics(1);
        shadowOf(chars).set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f);
        shadowOf(manager).addCamera("0", chars);
        Camera2Fragment fragment = new Camera2Fragment();
        Host host = start(fragment);
        // Opening passes between the fragment's own handler thread and the main thread, so both
        // loopers are drained a few times before the checks.
        for (int i = 0; i < 3; i++) {
            shadowOf(fragment.handler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true), host.opened);
        assertTrue(fragment.isFocusSupported());

        // The top-left corner: a square of 10% of the shorter side at the array's corner.
        fragment.focusAt(new Point(0, 0), ok -> { });
        // The later steps reuse this builder, so each assertion sees what the step before it left
        // in the request.
        CaptureRequest.Builder request = fragment.controller.getPreviewRequest();
        // 10% of 3000 is 300; a square centred on the corner would start at -150, and the expected
        // one starts at 0, 0 inside the array instead.
        assertArrayEquals(new MeteringRectangle[] {new MeteringRectangle(0, 0, 300, 300, 1000)}, request.get(CaptureRequest.CONTROL_AF_REGIONS));
        assertEquals(CaptureRequest.CONTROL_AF_MODE_AUTO, (int) request.get(CaptureRequest.CONTROL_AF_MODE));
        // At zoom 2 the point 0, 0 is the corner of the crop region 1000, 750, 3000, 2250.
        fragment.setZoom(2f);
        fragment.focusAt(new Point(0, 0), ok -> { });
        // The crop is 2000x1500, so the square is 10% of 1500, that is 150, centred on the crop
        // corner 1000, 750, which puts its start at 925, 675.
        assertEquals(new MeteringRectangle(925, 675, 150, 150, 1000), request.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);

        // Without a set crop region the last reported one is used.
        CameraInfoSource info = new CameraInfoSource();
        info.getRegionProvider().onCropRegionReported(new Rect(2000, 1500, 4000, 3000));
        FocusPointFeature feature = new FocusPointFeature(fragment.controller, info);
        feature.setCameraBoundaries(new Size(4000, 3000));
        feature.setFocusPoint(new FocusPoint(0.5, 0.5));
        feature.applyToRequest(request);
        // The reported 2000x1500 region puts 0.5, 0.5 at 3000, 2250; a 150 square centred there
        // starts at 2925, 2175.
        assertEquals(new MeteringRectangle(2925, 2175, 150, 150, 1000), request.get(CaptureRequest.CONTROL_AF_REGIONS)[0]);
        // A point missing a coordinate removes the region.
        feature.setFocusPoint(new FocusPoint(0.5, null));
        feature.applyToRequest(request);
        assertNull(request.get(CaptureRequest.CONTROL_AF_REGIONS));
        // Without AF regions the request is left as it is.
        CameraLimits.update(characteristics(0));
        // update replaces the limits the fragment reads as well, so its focus support turns off
        // too.
        assertFalse(fragment.isFocusSupported());
        feature.setFocusPoint(new FocusPoint(0.5, 0.5));
        feature.applyToRequest(request);
        // The region was already removed by the step before, so null here shows that nothing was
        // written back.
        assertNull(request.get(CaptureRequest.CONTROL_AF_REGIONS));
    }

    @Test
    public void legacyFragmentDeliversPreviewFramesToItsListener() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        LegacyCameraFragment fragment = new LegacyCameraFragment();
        Host host = start(fragment);
        assertEquals(List.of(true), host.opened);
        assertTrue(fragment.isPreviewStarted());
        assertEquals(90, fragment.getSensorOrientation());

        // Sized as a YUV 4:2:0 frame: width times height luma bytes plus half as many chroma
        // bytes.
        byte[] frame = new byte[fragment.getPreviewWidth() * fragment.getPreviewHeight() * 3 / 2];
        shadowOf(fragment.camera).invokePreviewCallback(frame);
        assertEquals(1, host.frames.size());
        // The listener gets the very array the camera delivered, not a copy.
        assertTrue(host.frames.get(0) == frame);

        // A picture that cannot be decoded is reported as null after the start callback.
        List<Object> picture = new ArrayList<>();
        fragment.takePicture(() -> picture.add("started"), picture::add);
        // Two entries: the start marker, then the picture result.
        assertEquals(2, picture.size());
        assertNull(picture.get(1));
        // Taking a picture leaves the preview running.
        assertTrue(fragment.isPreviewStarted());
    }
}
