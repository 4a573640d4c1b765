package com.ralnevio.documentreader.api.internal.utils.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ralnevio.documentreader.api.DimenResIds;

import java.util.HashMap;
import java.util.Map;

/**
 * Four draggable corner handles joined into a polygon, drawn over the crop image. Keys 0 to 3 are
 * top-left, top-right, bottom-left and bottom-right. The view extends past the image by the
 * handle radius on every side, so points are drawn offset by that radius.
 */
public class PolygonView extends View {
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private Map<Integer, PointF> points = new HashMap<>();
    private float scaleX = 1;
    private float scaleY = 1;
    private int dragged = -1;

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(DimenResIds.dimenId);
        linePaint.setColor(Color.WHITE);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(Math.max(2, radius / 4));
        handlePaint.setColor(Color.WHITE);
        handlePaint.setAlpha(160);
    }

    /** Bitmap pixels per view pixel, used by getPoints. */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /** Takes a copy of the points, in view pixels of the image. */
    public void setPoints(Map<Integer, PointF> pointMap) {
        points = new HashMap<>();
        for (Map.Entry<Integer, PointF> e : pointMap.entrySet()) {
            points.put(e.getKey(), new PointF(e.getValue().x, e.getValue().y));
        }
        invalidate();
    }

    /** The current points in bitmap pixels. */
    public Map<Integer, PointF> getPoints() {
        Map<Integer, PointF> ret = new HashMap<>();
        for (Map.Entry<Integer, PointF> e : points.entrySet()) {
            ret.put(e.getKey(), new PointF(e.getValue().x * scaleX, e.getValue().y * scaleY));
        }
        return ret;
    }

    /**
     * True when keys 0 to 3 are all present and, taken round as top-left, top-right, bottom-right,
     * bottom-left, they make a convex quadrilateral with no zero-length or crossed edges.
     */
    public boolean isValidShape(Map<Integer, PointF> pointMap) {
        if (pointMap == null || pointMap.size() != 4) return false;
        PointF[] p = {pointMap.get(0), pointMap.get(1), pointMap.get(3), pointMap.get(2)};
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            if (p[i] == null) return false;
        }
        for (int i = 0; i < 4; i++) {
            PointF a = p[i], b = p[(i + 1) % 4], c = p[(i + 2) % 4];
            float cross = (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x);
            int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
            if (s == 0 || (sign != 0 && s != sign)) return false;
            sign = s;
        }
        return sign > 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (points.size() != 4) return;
        int[] order = {0, 1, 3, 2};
        for (int i = 0; i < 4; i++) {
            PointF a = points.get(order[i]), b = points.get(order[(i + 1) % 4]);
            canvas.drawLine(a.x + radius, a.y + radius, b.x + radius, b.y + radius, linePaint);
        }
        for (PointF p : points.values()) {
            canvas.drawCircle(p.x + radius, p.y + radius, radius, handlePaint);
        }
    }

    /** A touch within three radii of a handle drags it; the handle stays within the image. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX() - radius;
        float y = event.getY() - radius;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragged = -1;
                float best = 3 * radius;
                for (Map.Entry<Integer, PointF> e : points.entrySet()) {
                    float d = (float) Math.hypot(e.getValue().x - x, e.getValue().y - y);
                    if (d <= best) {
                        best = d;
                        dragged = e.getKey();
                    }
                }
                return dragged >= 0;
            case MotionEvent.ACTION_MOVE:
                if (dragged < 0) return false;
                PointF p = points.get(dragged);
                p.x = Math.max(0, Math.min(x, getWidth() - 2 * radius));
                p.y = Math.max(0, Math.min(y, getHeight() - 2 * radius));
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragged = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
