package jp.qualefen.noname.howmm

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.preference.DialogPreference

/**
 * A shortcut key setting. SettingsFragment shows SetKeyDialog for it; the summary names the key.
 */
class SetKeyPreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    init {
        showKey()
    }

    fun showKey() {
        val prefKey = key ?: return
        summary = KeyEvent.keyCodeToString(sharedPreferences.getInt(prefKey, 0))
    }
}
