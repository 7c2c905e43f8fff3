/*
 * Shows a message from the fragment arguments with a single OK button and tells a listener when
 * the dialog closes. newInstance puts the message into a Bundle, onCreateDialog reads it back, and
 * onDismiss passes each close to the listener set with setListener.
 */
package app.ui

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * Shows a message with OK, and tells the listener when it goes away.
 */
class NotFoundDialog : DialogFragment() {

    interface DialogListener {
        fun onDismissed()
    }

    private var listener: DialogListener? = null

    fun setListener(listener: DialogListener) {
        this.listener = listener
    }

    /**
     * OK has no handler of its own; it just closes the dialog, and the listener hears of that
     * close through onDismiss.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireContext())
            .setMessage(arguments?.getString(KEY_MESSAGE) ?: "")
            .setPositiveButton(android.R.string.ok, null)
            .create()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        listener?.onDismissed()
    }

    companion object {
        private const val KEY_MESSAGE = "message"

        /**
         * The message goes into the arguments Bundle rather than a field, so it is kept when the
         * framework recreates the fragment.
         */
        fun newInstance(message: String): NotFoundDialog {
            val dialog = NotFoundDialog()
            dialog.arguments = Bundle().apply { putString(KEY_MESSAGE, message) }
            return dialog
        }
    }
}
