/*
 * Shows the input dialog fragment twice in a plain FragmentActivity, types into its text box and
 * presses OK, then Cancel, recording what the listener receives.
 */
package app.ui

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import jp.qualefen.noname.howmm.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputDialogFragmentTest {
    @Test
    fun okGivesTextAndCancelCancels() {
        TestSupport.prefs()
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val got = mutableListOf<String>()
        // Each call builds a fresh fragment with the prompt, makes it single-line, attaches a
        // listener that appends to got, shows it and presses the given button.
        fun show(button: Int, typed: String) {
            val c: InputDialogFragment.Companion = InputDialogFragment.Companion
            val f = c.newInstance("Name?")
            f.setSingleLine(true)
            f.setListener(object : InputDialogFragment.Listener {
                override fun onConfirmed(input: String) { got += input }
                override fun onCancelled() { got += "cancelled" }
            })
            f.show(activity.supportFragmentManager, "input")
            val dialog = f.dialog as android.app.AlertDialog
            assertEquals("Name?", dialog.findViewById<TextView>(android.R.id.message).text.toString())
            // The dialog's whole custom view is the EditText itself.
            val edit = shadowOf(dialog).view as EditText
            assertEquals(true, edit.isSingleLine)
            edit.setText(typed)
            dialog.getButton(button).performClick()
            // Runs queued main-looper work so the click's dismissal finishes before isShowing is
            // checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(false, dialog.isShowing)
        }
        show(DialogInterface.BUTTON_POSITIVE, "hello")
        // Cancel reports only "cancelled"; the typed text is never delivered.
        show(DialogInterface.BUTTON_NEGATIVE, "ignored")
        assertEquals(listOf("hello", "cancelled"), got)
    }
}
