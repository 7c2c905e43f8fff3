/*
 * Draws a filled circle bullet in a text span's leading margin and reserves room for it. Only the
 * span's first line gets the circle. The paint's style is switched to FILL for drawing and then
 * restored. Hardware-accelerated canvases draw a Path that is built once and kept in the instance.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public final class CircleBulletSpan implements LeadingMarginSpan {
    private final float gap;
    private final float radius;
    private Path path;

    public CircleBulletSpan(float gap, float radius) {
        this.gap = gap;
        this.radius = radius;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean isFirst, Layout l) {
        // Called for every line the span covers; this test keeps the bullet to the line where the
        // span starts.
        if (((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Style oldStyle = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        float x2 = x + this.radius + this.gap;
        float y = (top + bottom) / 2f;
        if (c.isHardwareAccelerated()) {
            // Cache the circle path so it is built only once per span
            Path path = this.path;
            if (path == null) {
                path = new Path();
                path.addCircle(0.0f, 0.0f, this.radius, Path.Direction.CW);
                this.path = path;
            }
            c.save();
            c.translate(x2, y);
            c.drawPath(path, p);
            c.restore();
        } else {
            c.drawCircle(x2, y, this.radius, p);
        }
        p.setStyle(oldStyle);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // For example, gap 8 and radius 4 give 8 + 16 = 24.
        return (int) (this.gap + (this.radius * 4));
    }
}
