/*
 * Shows a crop screen built around CropFragment, where the user places four corner points, then
 * sends the bitmap with those corners to ReaderController for processing. On crop, the corners are
 * written into the shared process params as a CornerQuad before processing starts. They are
 * cleared once a final result arrives, and the activity then finishes with that result. Back and
 * close both report action 3 to the controller with no result.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import common.BaseActivity;
import t6.ResultCallback;
import c7.CropRequest;
import c7.CropRequestHolder;

import java.util.Map;

import x6.ProcessResult;
import n7.CornerQuad;
import n7.CropResult;
import n7.IntPoint;

public class CropImageActivity extends BaseActivity {

    /**
     * Found by tag or created in onCreate; it supplies the corner points and the bitmap.
     */
    private CropFragment cropFragment;
    /**
     * Shown while processing runs, and hidden again only when a final result arrives.
     */
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CropLayoutIds.cropActivity);

        loadingView = findViewById(ViewIds.loadingView);
        final ProgressBar progressBar = findViewById(ViewIds.progressBar);
        // The spinner is tinted with the theme's progress colour. Its size changes only when the
        // theme gives a positive pixel value; otherwise the layout's size stays.
        progressBar.getIndeterminateDrawable().setColorFilter(ThemeUtils.getProgressColor(this), PorterDuff.Mode.SRC_ATOP);
        int progressBarPx = ThemeUtils.getProgressSize(this);
        if (progressBarPx > 0) {
            RelativeLayout.LayoutParams progressBarParams = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
            progressBarParams.width = progressBarPx;
            progressBarParams.height = progressBarPx;
            progressBar.setLayoutParams(progressBarParams);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuses a fragment the fragment manager has restored, for example after a configuration
        // change, so recreation does not add a second CropFragment.
        cropFragment = (CropFragment) fragmentManager.findFragmentByTag("cropFragmentTag");
        if (cropFragment == null) {
            cropFragment = new CropFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(ViewIds.fragmentContainer, cropFragment, "cropFragmentTag");
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and then the controller is told with action 3 and
        // no result.
        super.onBackPressed();
        ReaderController.getInstance().notifyWithLastResults(3, null);
    }

    public void onCloseButtonClicked(View view) {
        // The host's listener from setCancelButtonListener hears the close first.
        if (ReaderController.getInstance().cancelButtonListener != null)
            ReaderController.getInstance().cancelButtonListener.onClick(view);
        // Runs whether or not a listener is set, always reporting action 3 with no result.
        ReaderController.getInstance().finishWithLastResults(this, 3, null);
    }

    public void onCropButtonClicked(@SuppressWarnings("unused") View view) {
        final Map<Integer, PointF> cropPoints = cropFragment.getCropPoints();
        // Nothing happens until the fragment has both corner points and a bitmap.
        if (cropPoints != null && cropFragment.getBitmap() != null) {
            loadingView.setVisibility(View.VISIBLE);

            // The crop request takes the current bitmap size. The corners are stored in the shared
            // process params before processBitmap receives those same params inside the
            // CropRequestHolder.
            final CropRequest cropRequest = buildCropRequest();
            ReaderController.getInstance().prepareProcessing();
            applyCropCorners(cropPoints);
            // Processing gets a new bitmap with the same config and mutability, so it does not
            // share the fragment's bitmap.
            final Bitmap bitmap = cropFragment.getBitmap().copy(cropFragment.getBitmap().getConfig(), cropFragment.getBitmap().isMutable());
            ReaderController.getInstance().processBitmap(
                    bitmap,
                    new CropRequestHolder(cropRequest, ReaderController.getInstance().getProcessParams()),
                    new ResultCallback() {
                        @Override
                        public void onCompleted(final int action, final CropResult cropResult, final ProcessResult processResult) {
                            if (action == 7) return; // the server path answers 7 first; the result follows
                            // Any action other than 7 is final: the spinner hides, the quad is
                            // removed from the shared params, and the activity finishes with the
                            // result.
                            loadingView.setVisibility(View.GONE);
                            ReaderController.getInstance().getProcessParams().cropQuad = null;
                            ReaderController.getInstance().finishWithResult(CropImageActivity.this, action, cropResult, processResult);
                        }
                    }
            );
        }
    }

    private CropRequest buildCropRequest() {
        final Bitmap b = cropFragment.getBitmap();
        // The request covers the full bitmap size, with 254 passed as given and rotation fixed at
        // 0.
        final CropRequest ret = new CropRequest(b.getWidth(), b.getHeight(), 254);
        ret.rotation = 0;
        return ret;
    }

    private void applyCropCorners(final Map<Integer, PointF> cropPoints) {
        // The map must hold keys 0 to 3, read as left-top, right-top, left-bottom and
        // right-bottom. Each float coordinate is truncated toward zero, so 12.8 becomes 12.
        final CornerQuad quad = new CornerQuad();
        quad.leftTop = new IntPoint();
        quad.leftBottom = new IntPoint();
        quad.rightTop = new IntPoint();
        quad.rightBottom = new IntPoint();

        quad.leftTop.x = (int) cropPoints.get(0).x;
        quad.leftTop.y = (int) cropPoints.get(0).y;

        quad.rightTop.x = (int) cropPoints.get(1).x;
        quad.rightTop.y = (int) cropPoints.get(1).y;

        quad.leftBottom.x = (int) cropPoints.get(2).x;
        quad.leftBottom.y = (int) cropPoints.get(2).y;

        quad.rightBottom.x = (int) cropPoints.get(3).x;
        quad.rightBottom.y = (int) cropPoints.get(3).y;

        // The quad stays on the shared process params until the result callback sets it back to
        // null.
        ReaderController.getInstance().getProcessParams().cropQuad = quad;
    }
}
