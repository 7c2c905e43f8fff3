/*
 * A PopupWindow that shows one text file in a TextFileViewer, with the file's path above it, sized
 * from its parent view. showAtParent records the parent's size, which the maximize button later
 * reuses. In landscape the popup sits bottom-right at two-thirds of the width. In portrait it sits
 * bottom-centre at half the height, and the anchor view's minimum height is raised to match. The
 * maximize button switches between a near-full size and the size set by showAtParent.
 */
package app.ui

import android.content.Context
import android.content.res.Configuration
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import java.io.File
import jp.qualefen.noname.howmm.R
import jp.qualefen.noname.howmm.TextFileViewer

class ViewerPopup(context: Context, private val anchorView: View?): PopupWindow(context) {
    private val fileViewer: TextFileViewer
    private val fileNameView: TextView
    private val arrowView: ImageView
    private var isMaximized = false
    private var parentWidth = 0
    private var parentHeight = 0
    /**
     * Read once in init, so a later orientation change is not seen by this instance.
     */
    private var orientation = Configuration.ORIENTATION_PORTRAIT

    init {
        orientation = context.resources.configuration.orientation
        val view: View = LayoutInflater.from(context).inflate(R.layout.textviewer, null);
        fileViewer = view.findViewById(R.id.textFileViewer)
        fileNameView = view.findViewById(R.id.textViewFileName)
        view.findViewById<ImageView>(R.id.buttonClose).setOnClickListener { onCloseClicked(it) }
        arrowView = view.findViewById(R.id.buttonMaximize)
        arrowView.setOnClickListener {onMaximizeClicked(it)}

        val shape = ResourcesCompat.getDrawable(context.resources, R.drawable.popup_background, null)
        setBackgroundDrawable(shape)

        contentView = view
    }

    private fun onCloseClicked(view: View) {
        // Undoes the minimum height that showAtParent sets in portrait. Only the close button
        // takes this path.
        anchorView?.minimumHeight = 0
        dismiss()
    }

    /**
     * isMaximized is false after showAtParent. The first click calls shrink(), which fills the
     * parent less 8 pixels, and the next click calls expand(), which restores the size
     * showAtParent used.
     */
    private fun onMaximizeClicked(view: View) {
        if(isMaximized) {
            expand()
        }else {
            shrink()
        }
        isMaximized = !isMaximized
    }

    private fun shrink() {
        arrowView.setImageResource(if (orientation == Configuration.ORIENTATION_LANDSCAPE) R.drawable.ic_right_arrow_24dp else R.drawable.ic_down_arrow_24dp)
        // parentWidth and parentHeight stay 0 until showAtParent has run.
        update(parentWidth - 8, parentHeight - 8)
    }

    private fun expand() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            update(parentWidth * 2 / 3, parentHeight - 8)
            arrowView.setImageResource(R.drawable.ic_left_arrow_24dp)
        } else {
            update(parentWidth - 8, parentHeight / 2)
            arrowView.setImageResource(R.drawable.ic_up_arrow_24dp)
        }
    }

    fun loadFile(regex: Regex?, file: File, offset: Int) {
        fileNameView.text = file.absolutePath
        fileViewer.regex = regex
        fileViewer.loadFile(file)
        fileViewer.scrollToOffset(offset)
    }

    fun scrollPageDown() {
        fileViewer.pageScroll(View.FOCUS_DOWN)
    }

    fun scrollPageUp() {
        fileViewer.pageScroll(View.FOCUS_UP)
    }

    fun showAtParent(parent: View) {
        // Calling again while showing does nothing, so the parent size is not read again.
        if(isShowing) return
        parentWidth = parent.width
        parentHeight = parent.height
        val gravity: Int
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gravity = Gravity.BOTTOM or Gravity.RIGHT
            width = parentWidth * 2 / 3
            height = parentHeight - 8
            arrowView.setImageResource(R.drawable.ic_left_arrow_24dp)
            animationStyle = R.style.animation_popup_horizontal
        } else {
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            width = parentWidth - 8
            height = parentHeight / 2
            arrowView.setImageResource(R.drawable.ic_up_arrow_24dp)
            animationStyle = R.style.animation_popup_vertical
            anchorView?.minimumHeight = parentHeight / 2
        }
        // Reset so that the next maximize click starts from the size just set.
        isMaximized = false
        showAtLocation(parent, gravity, 0, 0)
    }
}
