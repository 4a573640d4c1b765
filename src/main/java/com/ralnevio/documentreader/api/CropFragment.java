/*
 * Displays the document image from the controller's shared crop result and lays a PolygonView of
 * four corner points over it, then returns those points and the bitmap through getCropPoints and
 * getBitmap. onCreateView binds the views and loads the bitmap, adding a 20%-inset quad to the
 * shared corners list when a bitmap is found and the list is empty. A task posted from
 * onViewCreated hides the progress bar and calls layoutPolygon. layoutPolygon first derives the
 * bitmap-to-view scale and only then converts the first stored quad to view pixels, because every
 * conversion divides by that scale.
 */
package com.ralnevio.documentreader.api;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.ralnevio.documentreader.api.internal.utils.DocReaderBitmap;
import com.ralnevio.documentreader.api.internal.utils.crop.PolygonView;

import java.util.HashMap;
import java.util.Map;

import n7.CornerQuad;
import n7.IntPoint;

import p6.ExceptionLogger;

public class CropFragment extends Fragment {
    /**
     * Runs on the main looper, carries the delayed layout task from onViewCreated, and is cleared
     * in onDestroyView.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    private ImageView imageView;
    private PolygonView polygonView;
    private ProgressBar progressBar;

    /**
     * Stays null when the controller has no document image; layoutPolygon then does nothing and
     * getBitmap returns null.
     */
    private Bitmap bitmap;

    /**
     * Bitmap pixels per view pixel, with scaleY doing the same vertically; stays 1 until
     * layoutPolygon measures the view, and a 2000 px wide bitmap shown 500 px wide gives 4.
     */
    private float scaleX = 1;
    private float scaleY = 1;

    private Map<Integer, PointF> createDefaultCorners(Bitmap bitmap) {
        // Points 0 to 3 are top-left, top-right, bottom-left and bottom-right, covering the whole
        // bitmap in view pixels, like pointsFromQuad.
        float width = bitmap.getWidth() / scaleX;
        float height = bitmap.getHeight() / scaleY;

        Map<Integer, PointF> corners = new HashMap<>();
        corners.put(0, new PointF(0, 0));
        corners.put(1, new PointF(width, 0));
        corners.put(2, new PointF(0, height));
        corners.put(3, new PointF(width, height));
        return corners;
    }

    private void bindViews(View rootView) {
        imageView = rootView.findViewById(ViewIds.imageViewId);
        polygonView = rootView.findViewById(ViewIds.polygonViewId);
        progressBar = rootView.findViewById(ViewIds.progressBarId);
    }

    private boolean hasFourPoints(Map<Integer, PointF> pointMap) {
        return pointMap != null && pointMap.size() == 4;
    }

    private Map<Integer, PointF> validateOrDefault(Map<Integer, PointF> pointMap) {
        // PolygonView decides validity, and any map it rejects is replaced by corners spanning the
        // whole bitmap.
        if (!polygonView.isValidShape(pointMap)) {
            pointMap = createDefaultCorners(bitmap);
        }

        return pointMap;
    }

    private void loadDocumentImage() {
        // Either the wrapper or its bitmap may be null; both cases return early, leaving the image
        // view empty and bitmap null.
        DocReaderBitmap docReaderBitmap = ReaderController.getInstance().cropResult.getImageBitmap(207, 1, 0, 6);
        if (docReaderBitmap == null) {
            return;
        }

        bitmap = docReaderBitmap.getBitmap();
        if (bitmap == null) {
            return;
        }

        // Without detected corners, start from a quad inset by 20% on each side
        if (ReaderController.getInstance().cropResult.corners.size() == 0) {
            CornerQuad quad = new CornerQuad();
            quad.leftTop = new IntPoint((int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2));
            quad.leftBottom = new IntPoint((int) (bitmap.getWidth() * 0.2), bitmap.getHeight() - (int) (bitmap.getHeight() * 0.2));
            quad.rightTop = new IntPoint(bitmap.getWidth() - (int) (bitmap.getWidth() * 0.2), (int) (bitmap.getHeight() * 0.2));
            quad.rightBottom = new IntPoint(bitmap.getWidth() - (int) (bitmap.getWidth() * 0.2), bitmap.getHeight() - (int) (bitmap.getHeight() * 0.2));

            // The quad goes into the shared list, so currentPoints later reads it back as
            // corners.get(0); for a 1000x500 bitmap it spans (200,100) to (800,400).
            ReaderController.getInstance().cropResult.corners.add(quad);
        }

        imageView.setImageBitmap(bitmap);
    }

    private void showCropError() {
        // Needs an attached activity as the dialog context; the single button only dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setPositiveButton(StringIds.positiveButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setTitle(StringIds.errorTitle);
        builder.setMessage("Can't crop the image, change the points");
        builder.show();
    }

    private void layoutPolygon() {
        // The posted task can run after the fragment detaches, and getResources below needs an
        // attached context.
        if (getContext() == null) {
            return;
        }

        if (bitmap == null) {
            return;
        }

        // Divides bitmap size by measured view size; a 1200x1600 bitmap in a 300x400 view gives 4
        // for both scales.
        scaleX = (float) bitmap.getWidth() / imageView.getWidth();
        scaleY = (float) bitmap.getHeight() / imageView.getHeight();

        // Must come after the scale assignments, since pointsFromQuad and createDefaultCorners
        // divide by scaleX and scaleY.
        Map<Integer, PointF> initialPoints = currentPoints();

        polygonView.setScale(scaleX, scaleY);
        polygonView.setPoints(initialPoints);
        polygonView.setVisibility(View.VISIBLE);

        int padding = (int) getResources().getDimension(DimenResIds.dimenId);

        // The polygon view is the image size plus the padding on every side and is centred, which
        // relies on its parent being a FrameLayout.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imageView.getWidth() + padding * 2, imageView.getHeight() + padding * 2);
        layoutParams.gravity = Gravity.CENTER;
        polygonView.setLayoutParams(layoutParams);
    }

    /**
     * Divides each bitmap-pixel corner by the scale; with scale 4, a leftTop of (800,400) becomes
     * (200,100) under key 0.
     */
    private Map<Integer, PointF> pointsFromQuad(CornerQuad quad) {
        float x1 = quad.leftTop.x / scaleX;
        float x2 = quad.rightTop.x / scaleX;
        float x3 = quad.leftBottom.x / scaleX;
        float x4 = quad.rightBottom.x / scaleX;

        float y1 = quad.leftTop.y / scaleY;
        float y2 = quad.rightTop.y / scaleY;
        float y3 = quad.leftBottom.y / scaleY;
        float y4 = quad.rightBottom.y / scaleY;

        Map<Integer, PointF> points = new HashMap<>();
        points.put(0, new PointF(x1, y1));
        points.put(1, new PointF(x2, y2));
        points.put(2, new PointF(x3, y3));
        points.put(3, new PointF(x4, y4));
        return points;
    }

    /**
     * Uses only the first stored quad; a NullPointerException while reading it is logged and
     * handled like having no quad, and the result still goes through validateOrDefault.
     */
    private Map<Integer, PointF> currentPoints() {
        Map<Integer, PointF> allEdgePoints;

        try {
            allEdgePoints = null;

            if (ReaderController.getInstance().cropResult.corners.size() > 0) {
                allEdgePoints = pointsFromQuad(ReaderController.getInstance().cropResult.corners.get(0));
            }
        } catch (NullPointerException nullPointerException) {
            ExceptionLogger.logWarning(nullPointerException);
            allEdgePoints = null;
        }
        allEdgePoints = validateOrDefault(allEdgePoints);

        return allEdgePoints;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // layoutPolygon reads the image view's measured size, so it runs 300 ms after the view is
        // created rather than at once.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.GONE);
                layoutPolygon();
            }
        }, 300);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(CropLayoutIds.cropLayout, null);
        bindViews(view);

        loadDocumentImage();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops the pending layout task so it cannot touch views after they are destroyed.
        handler.removeCallbacksAndMessages(null);
        handler = null;
    }

    public Map<Integer, PointF> getCropPoints() {
        // Returns the polygon's own map when it has four points; otherwise it shows the error
        // dialog and returns null, which callers must handle.
        Map<Integer, PointF> points = polygonView.getPoints();
        if (hasFourPoints(points)) {
            return points;
        }

        showCropError();
        return null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
