package app.ui;

import android.text.style.StyleSpan;

/**
 * Bold (1) or italic (2) from Markdown emphasis. A class of its own so the goto step of
 * MarkdownRenderer can find and remove it.
 */
public final class BoldItalicSpan extends StyleSpan {
    public BoldItalicSpan(int style) {
        super(style);
    }
}
