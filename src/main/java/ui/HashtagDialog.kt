/*
 * Shows a titled list of tags and reports the chosen one to a listener. newInstance puts the title
 * and tag array into the arguments Bundle, and onCreateDialog reads them back and maps the tapped
 * row index to its tag.
 */
package ui

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A list of hashtags to pick one from.
 */
class HashtagDialog : DialogFragment() {

    interface Listener {
        fun onSelected(result: String)
    }

    private var listener: Listener? = null

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * Tapping a row closes the dialog and passes tags[which] to the listener; closing without a
     * choice reports nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val title = arguments?.getString(KEY_TITLE) ?: ""
        // Missing tags give an empty list.
        val tags: Array<String> = arguments?.getStringArray(KEY_TAGS) ?: arrayOf()
        return AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(tags) { _, which -> listener?.onSelected(tags[which]) }
            .create()
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_TAGS = "tags"

        fun newInstance(title: String, tags: Array<String>): HashtagDialog {
            val dialog = HashtagDialog()
            dialog.arguments = Bundle().apply {
                putString(KEY_TITLE, title)
                putStringArray(KEY_TAGS, tags)
            }
            return dialog
        }
    }
}
