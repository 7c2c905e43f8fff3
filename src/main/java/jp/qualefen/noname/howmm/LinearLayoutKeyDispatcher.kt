package jp.qualefen.noname.howmm

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout

/**
 * Root layout of the editor. Offers each key press to the callback before the focused child
 * sees it.
 */
class LinearLayoutKeyDispatcher(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface Callback {
        fun onKey(keyCode: Int): Boolean
    }

    private var callback: Callback? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key taken by the callback is used up here, so the EditText never gets it
        if (event.action == KeyEvent.ACTION_DOWN && callback?.onKey(event.keyCode) == true) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
