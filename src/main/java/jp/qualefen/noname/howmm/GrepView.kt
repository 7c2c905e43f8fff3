package jp.qualefen.noname.howmm

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import app.ui.GrepItem
import app.ui.MarkdownRenderer

/**
 * The list of search hits. A tap previews the row's item, and a long press opens it.
 */
class GrepView(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    interface Callback {
        fun onItemLongClick(position: Int): Boolean
        fun showItemPreview(position: Int)
    }

    fun setCallback(callback: Callback) {
        setOnItemClickListener { _, _, position, _ -> callback.showItemPreview(position) }
        setOnItemLongClickListener { _, _, position, _ -> callback.onItemLongClick(position) }
    }

    /**
     * Shows each item's line styled by MarkdownRenderer, with the pattern highlighted only when
     * highlight is on.
     */
    class Adapter(context: Context, items: List<GrepItem>) : ArrayAdapter<GrepItem>(context, 0, items) {
        private var pattern: Regex? = null
        private var highlight = false

        fun configure(pattern: Regex?, highlight: Boolean) {
            this.pattern = pattern
            this.highlight = highlight
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView as? TextView
                ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView
            val item = getItem(position)
            view.text = if (item == null) "" else MarkdownRenderer.INSTANCE.styleLine(item.text, if (highlight) pattern else null)
            return view
        }
    }
}
