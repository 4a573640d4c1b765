/*
 * Draws a filled round bullet, in the span's own color, in the leading margin of the line where
 * the span starts, and reserves margin room for it on every line.
 */
package com.ralnevio.documentreader.api;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

class RoundBulletSpan implements LeadingMarginSpan {
    private Path circlePath = null;
    private final int gap;
    private final int radius;
    private final boolean applyColor;
    private final int bulletColor;

    public RoundBulletSpan(int radius, int gap, int color) {
        this.gap = gap;
        this.radius = radius;
        this.applyColor = true;
        this.bulletColor = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // For example, radius 4 and gap 10 reserve 18 pixels.
        return 2 * radius + gap;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {
        // Only the span's first line gets the bullet; wrapped lines keep the indent without one.
        if (((Spanned) text).getSpanStart(this) == start) {
            // The shared paint's style and color are saved here and restored after drawing, so
            // later text is unaffected.
            Paint.Style style = paint.getStyle();
            int oldcolor = 0;
            if (applyColor) {
                oldcolor = paint.getColor();
                paint.setColor(bulletColor);
            }
            paint.setStyle(Paint.Style.FILL);
            if (canvas.isHardwareAccelerated()) {
                // circlePath is built once per span, with its own radius, the first time it is drawn
                // with hardware acceleration.
                if (circlePath == null) {
                    circlePath = new Path();
                    circlePath.addCircle(0.0f, 0.0f, radius * 1.2f, Path.Direction.CW);
                }
                canvas.save();
                // The hardware path draws a circle 1.2 times the radius, centred that far plus one
                // pixel from x along dir; radius 4 gives 4.8 at x + 5.8 × dir, halfway between top
                // and bottom.
                canvas.translate(x + dir * (radius * 1.2f + 1), (top + bottom) / 2.0f);
                canvas.drawPath(circlePath, paint);
                canvas.restore();
            } else {
                // The software path uses the plain radius; radius 4 gives a circle centred at x +
                // 5 × dir.
                canvas.drawCircle(x + dir * (radius + 1), (top + bottom) / 2.0f, radius, paint);
            }
            if (applyColor) {
                paint.setColor(oldcolor);
            }
            paint.setStyle(style);
        }
    }
}
