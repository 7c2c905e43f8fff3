package jp.qualefen.noname.howmm

import android.content.Context
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ui.DatabaseHolder
import app.ui.MarkdownRenderer
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * Scrolling view of one rendered note, used by ViewerPopup.
 */
class TextFileViewer(context: Context, attrs: AttributeSet?) : ScrollView(context, attrs) {
    private val textView = TextView(context)
    private var lines: List<String> = emptyList()

    /** The words to highlight, or null for none. */
    var regex: Regex? = null

    init {
        addView(textView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
    }

    fun loadFile(file: File) {
        val prefs = DatabaseHolder.getDatabase()
        lines = try {
            file.readLines(Charset.forName(prefs.encoding))
        } catch (e: IOException) {
            emptyList()
        }
        textView.text = MarkdownRenderer.INSTANCE.render(lines, regex, context)
        // Links (FileLinkSpan) need this to be clickable
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.textSize = prefs.fontSize.toFloat()
    }

    /**
     * Scrolls so that 0-based line `line` of the file is at the top.
     */
    fun scrollToOffset(line: Int) {
        // The renderer drops ``` fence lines and keeps one '\n' per other line, so the target is
        // the start of rendered line (line - fence lines before it).
        val fences = lines.take(maxOf(line, 0)).count { it.startsWith("```") }
        val target = line - fences
        val text = textView.text
        var charOffset = 0
        var count = 0
        while (count < target) {
            val next = text.indexOf('\n', charOffset)
            if (next < 0) break
            charOffset = next + 1
            count++
        }
        charOffset = minOf(charOffset, text.length)
        if (isLaidOut && !isLayoutRequested && textView.layout != null) {
            scrollToChar(charOffset)
        } else {
            // Not laid out yet: wait for the layout pass
            post { scrollToChar(charOffset) }
        }
    }

    private fun scrollToChar(charOffset: Int) {
        val layout = textView.layout ?: return
        scrollTo(0, layout.getLineTop(layout.getLineForOffset(charOffset)))
    }
}
