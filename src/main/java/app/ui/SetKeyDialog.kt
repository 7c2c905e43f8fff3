package app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import jp.qualefen.noname.howmm.R
import jp.qualefen.noname.howmm.SetKeyPreference

/**
 * Waits for a key press and stores its key code as an int under the preference key.
 */
class SetKeyDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val key = arguments?.getString(KEY_KEY) ?: ""
        val dialog = AlertDialog.Builder(requireContext())
            .setMessage(requireContext().getString(R.string.message_set_key))
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnKeyListener { _, keyCode, event ->
            // Back keeps its usual meaning: close without storing
            if (event.action != KeyEvent.ACTION_DOWN || keyCode == KeyEvent.KEYCODE_BACK) {
                return@setOnKeyListener false
            }
            PreferenceManager.getDefaultSharedPreferences(requireContext()).edit()
                .putInt(key, keyCode)
                .apply()
            // Shows the new key on the preference screen that opened this dialog
            (targetFragment as? PreferenceFragmentCompat)?.findPreference<SetKeyPreference>(key)?.showKey()
            dismiss()
            true
        }
        return dialog
    }

    companion object {
        private const val KEY_KEY = "key"

        fun newInstance(key: String): SetKeyDialog {
            val dialog = SetKeyDialog()
            dialog.arguments = Bundle().apply { putString(KEY_KEY, key) }
            return dialog
        }
    }
}
