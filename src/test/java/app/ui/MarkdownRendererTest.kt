/*
 * Renders sample lines through the markdown renderer and checks the resulting Spanned: which text
 * stays, and exactly which ranges each span type covers. The covered() helper turns the spans of
 * one class into their substrings, so every assertion compares plain strings.
 */
package app.ui

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.QuoteSpan
import android.text.style.TypefaceSpan
import jp.qualefen.noname.howmm.TestSupport
import kotlin.reflect.KClass
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MarkdownRendererTest {
    private fun render(lines: List<String>, highlight: Regex? = null) =
        MarkdownRenderer.INSTANCE.render(lines, highlight, RuntimeEnvironment.getApplication())

    /** The text each span of the class covers, in text order. */
    private fun Spanned.covered(c: KClass<*>) =
        getSpans(0, length, c.java).sortedBy { getSpanStart(it) }.map { substring(getSpanStart(it), getSpanEnd(it)) }

    @Test
    fun blocksAndInlineMarkup() {
        TestSupport.prefs()
        val s = render(listOf("= Head", "- item", "  2. second", "> quote *q*", "```", "code *c*", "```", "plain *em*, **bold** and `x` y"))
        // The markers "- ", "  2. " and "> " and both fence lines are removed, the heading keeps
        // its "= ", and inline markers stay in the text.
        assertEquals("= Head\nitem\nsecond\nquote *q*\ncode *c*\nplain *em*, **bold** and `x` y\n", s.toString())
        assertEquals(listOf("= Head"), s.covered(ForegroundColorSpan::class))
        // Block spans end after the line's newline.
        assertEquals(listOf("item\n"), s.covered(CircleBulletSpan::class))
        assertEquals(listOf("second\n"), s.covered(NumberedSpan::class))
        assertEquals(listOf("quote *q*\n"), s.covered(QuoteSpan::class))
        assertEquals(listOf("code *c*\n", "x"), s.covered(TypefaceSpan::class))
        // Emphasis is styled only on the plain line, not inside the quote or the code block.
        assertEquals(listOf("em", "bold"), s.covered(BoldItalicSpan::class))
        assertEquals(listOf(Typeface.ITALIC, Typeface.BOLD), s.getSpans(0, s.length, BoldItalicSpan::class.java).sortedBy { s.getSpanStart(it) }.map { it.style })
        // Inline markers remain as characters but are hidden by NoDisplaySpan pairs.
        assertEquals(listOf("*", "*", "**", "**", "`", "`"), s.covered(NoDisplaySpan::class))
    }

    @Test
    fun linksKeywordsAndHighlight() {
        TestSupport.prefs().setComeFromWords(listOf("a.b"))
        // axb checks that the dot in the come-from word is matched literally.
        val line = "see a.b and axb #tag1 >>> my_file_x.txt"
        val s = render(listOf(line), Regex("and"))
        assertEquals("$line\n", s.toString())
        // Links cover the come-from word, the hashtag with its leading space, and the >>> marker
        // through the file name.
        assertEquals(listOf("a.b", " #tag1", ">>> my_file_x.txt"), s.covered(MarkdownRenderer.FileLinkSpan::class))
        // Underscores in the file name produce no emphasis or hidden markers.
        assertEquals(listOf<String>(), s.covered(NoDisplaySpan::class) + s.covered(BoldItalicSpan::class))
        assertEquals(listOf("and"), s.covered(BackgroundColorSpan::class))
    }
}
