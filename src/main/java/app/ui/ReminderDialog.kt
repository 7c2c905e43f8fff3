/*
 * Asks a question and passes the answer to a listener. newInstance stores the message in the
 * arguments Bundle; onCreateDialog reads it back and wires each of the two buttons to one listener
 * method.
 */
package app.ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Asks a question: OK calls onConfirm, Cancel calls onCancel.
 */
class ReminderDialog : DialogFragment() {

    interface Listener {
        fun onConfirm()
        fun onCancel()
    }

    /**
     * Stays null until setListener is called; while it is null, either button only closes the
     * dialog.
     */
    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Closing the dialog any other way, such as with back, calls neither listener method.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(arguments?.getString(KEY_MESSAGE) ?: "")
            .setPositiveButton(android.R.string.ok) { _, _ -> listener?.onConfirm() }
            .setNegativeButton(android.R.string.cancel) { _, _ -> listener?.onCancel() }
            .create()
    }

    companion object {
        private const val KEY_MESSAGE = "message"

        fun newInstance(message: String): ReminderDialog {
            val dialog = ReminderDialog()
            dialog.arguments = Bundle().apply { putString(KEY_MESSAGE, message) }
            return dialog
        }
    }
}
