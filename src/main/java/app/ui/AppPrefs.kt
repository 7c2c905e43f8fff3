/*
 * Reads and writes the app's settings in the default shared preferences. Each key name comes from
 * a string resource, and a missing value falls back to a resource default or a fixed value.
 * Settings that hold several words are stored as one string joined by '|' and split again on read,
 * with trailing separators dropped. Date formats are built from a stored pattern, or else from the
 * system date pattern, and are wrapped in square brackets. listTargetFiles combines rootDir and
 * targetExtensions to walk the root directory and collect readable files whose extension matches.
 */
package app.ui

import android.content.Context
import android.text.format.DateFormat
import android.util.Log
import androidx.preference.PreferenceManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import jp.qualefen.noname.howmm.R

class AppPrefs(context: Context) {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    private val resources = context.resources
    /**
     * getExternalFilesDir can return null, and then the fallback root is an empty string.
     */
    private val defaultRootDir: String = context.getExternalFilesDir(null)?.absolutePath ?: ""

    /**
     * Read from the preferences on every access, so a value written by setRootDir is seen on the
     * next read.
     */
    val rootDir get() = prefs.getString(resources.getString(R.string.pref_key_root_dir),null) ?: defaultRootDir
    val targetExtensions: List<String>
        get() {
            val s = prefs.getString(resources.getString(R.string.pref_key_target_extensions),null) ?: resources.getString(R.string.pref_value_target_extensions_default)
            // Trailing '|' characters are skipped before splitting, so "txt|md||" gives [txt, md].
            // An empty or separator-only string gives a list holding one empty string, which
            // listTargetFiles turns into the extension ".".
            var last = s.length - 1
            while(last > -1) {
                if(s[last] != '|') break
                --last
            }
            return (if(last > -1) s.substring(0..last) else "").split("|")
        }
    val useRegex get() = prefs.getBoolean(resources.getString(R.string.pref_key_use_regex), false)
    val ignoreCase get() = prefs.getBoolean(resources.getString(R.string.pref_key_ignore_case), false)
    val isHighlightEnabled get() = prefs.getBoolean(resources.getString(R.string.pref_key_highlight), true)
    val comeFromWords get() = resources.getString(R.string.pref_key_comefrom_words).readWordList()
    val hashtags get() = resources.getString(R.string.pref_key_hashtags).readWordList()
    val defaultExt get() = prefs.getString(resources.getString(R.string.pref_key_default_ext),null) ?: resources.getString(R.string.pref_value_default_ext_default)
    val newline: String
        get() {
            val key = resources.getString(R.string.pref_key_newline)
            val default = resources.getString(R.string.pref_value_newline_default)
            val stored = prefs.getString(key, null) ?: default
            // an unknown stored value is dropped and the default's line ending is returned
            var ret: String = Newline.valueOf(default).value
            try {
                // The stored value is the name of a Newline constant, not the line ending itself.
                ret = Newline.valueOf(stored).value
            } catch (e: IllegalArgumentException) {
                prefs.edit().remove(key).apply()
            }
            return ret
        }
    val reminderCompat get() = prefs.getBoolean(resources.getString(R.string.pref_key_reminder_compat), false)
    val encoding get() = prefs.getString(resources.getString(R.string.pref_key_encoding), null) ?: resources.getString(R.string.pref_value_encoding_default)
    val cacheDirectory: File = context.cacheDir
    /** The largest cache, in bytes, that grep() writes. */
    val cacheLimit = 4 * 1024 * 1024
    val fontSize get() = prefs.getInt(resources.getString(R.string.pref_key_font_size2), resources.getInteger(R.integer.pref_value_font_size2_default))

    /**
     * The receiver is the preference key. A missing or empty value gives an empty list, unlike
     * targetExtensions, which gives one empty entry.
     */
    private fun String.readWordList(): List<String> {
        val s = prefs.getString(this, "") ?: ""
        if (s.isEmpty()) return emptyList()
        // trailing separators are dropped; a string of separators only gives an empty word
        var lastchar = -1
        for (i in s.lastIndex downTo 0) {
            if (s[i] != '|') {
                lastchar = i
                break
            }
        }
        return s.substring(0..lastchar).split("|")
    }

    private fun String.appendUniqueToPref(list: List<String>) {
        // Empty words are dropped, so appending [a, b] to nothing stores "a|b". Existing order is
        // kept, and a word repeated in the list is added once.
        val words = prefs.getString(this, "")?.split("|")?.filter { it.isNotEmpty() }?.toMutableList() ?: mutableListOf()
        list.forEach {
            if (!words.contains(it)) {
                words.add(it)
            }
        }
        // The whole merged list is written back as one string. apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        prefs.edit().putString(this, words.joinToString("|")).apply()
    }

    /**
     * The pattern is wrapped in brackets, and " kk:mm" (hours 1 to 24) is added when withTime is
     * set, so "yyyy/MM/dd" becomes "[yyyy/MM/dd kk:mm]". A pattern that SimpleDateFormat rejects
     * gives null instead of an exception.
     */
    private fun String.makeDateFormat(withTime: Boolean): SimpleDateFormat? {
        try {
            return if (withTime) {
                SimpleDateFormat("[$this kk:mm]", Locale.US)
            } else {
                SimpleDateFormat("[$this]", Locale.US)
            }
        } catch (e: IllegalArgumentException) {}
        return null
    }

    fun setRootDir(value: String) {
        prefs.edit().putString(resources.getString(R.string.pref_key_root_dir), value).apply()
    }
    fun setTargetExtensions(value: List<String>) {
        // Replaces the stored list as given, without removing duplicates or empty entries.
        prefs.edit().putString(resources.getString(R.string.pref_key_target_extensions), value.joinToString("|")).apply()
    }
    fun setComeFromWords(words: List<String>) {
        // Merges the words into the stored list rather than replacing it.
        resources.getString(R.string.pref_key_comefrom_words).appendUniqueToPref(words)
    }
    fun setHashtags(tags: List<String>) {
        resources.getString(R.string.pref_key_hashtags).appendUniqueToPref(tags)
    }
    fun getIntPref(key: String): Int {
        // Takes a raw preference key rather than a resource id, and returns 0 when the key is
        // unset.
        return prefs.getInt(key, 0)
    }
    /**
     * Tries the stored pattern first, then the system pattern, both in brackets. If the system
     * pattern also fails to bracket, the error is logged and the plain system format is returned.
     */
    fun getDateFormat(context: Context, withTime: Boolean): SimpleDateFormat {
        val key = resources.getString(R.string.pref_key_date_format)
        prefs.getString(key, "")?.let {
            if (it.isNotEmpty()) {
                it.makeDateFormat(withTime)?.let { fmt -> return fmt }
            }
        }
        (DateFormat.getDateFormat(context) as SimpleDateFormat).apply {
            val pattern = toPattern()
            pattern.makeDateFormat(withTime)?.let { fmt -> return fmt }
            Log.e("Howmm", "Prefs#getDateFormat() bad system date format: $pattern")
            return DateFormat.getDateFormat(context) as SimpleDateFormat
        }
    }

    fun listTargetFiles(): List<File> {
        // The extensions ["txt", "md"] become [".txt", ".md"]. Matching ignores case, so NOTE.TXT
        // is listed. walk() descends into every subdirectory below rootDir.
        val targets = this.targetExtensions.map { ".$it" }

        return File(rootDir).walk()
            .filter {
                it.isFile && it.canRead() && targets.any { ext -> it.name.endsWith(ext, ignoreCase = true) }
            }.toList()
    }
}
