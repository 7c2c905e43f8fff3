package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/** A leading margin that draws a numbered list item's label, such as "3.". */
public final class NumberedSpan implements LeadingMarginSpan {
    private final String label;
    private final float gap;
    private final float width;

    public NumberedSpan(String label, float gap, float width) {
        this.label = label;
        this.gap = gap;
        this.width = width;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean isFirst, Layout l) {
        // Only the first line of the span draws the label; later lines keep the margin.
        if (((Spanned) text).getSpanStart(this) != start) {
            return;
        }
        Paint.Style oldStyle = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        c.drawText(this.label, x + this.gap, baseline, p);
        // The paint is shared with the text drawing, so its style is restored.
        p.setStyle(oldStyle);
    }

    @Override
    public int getLeadingMargin(boolean first) {
        // width is a sixth of the font size, so four widths hold about one digit.
        return (int) (this.gap + this.width * (this.label.length() * 4 + 2));
    }
}
