/*
 * Checks how the preferences object parses raw strings written into the default shared
 * preferences: pipe-separated lists, the newline choice and the date pattern. Each test writes
 * with store() and reads through the same object, so that object must reflect later writes.
 */
package app.ui

import androidx.preference.PreferenceManager
import jp.qualefen.noname.howmm.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppPrefsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private fun store(key: String, value: String) =
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(key, value).commit()

    @Test
    fun targetExtensionsAndListTargetFiles() {
        // Only a.txt, s/t/b.MD and s/d.md should match: extension case is ignored, subfolders are
        // walked, and c.mdx and atxt fail because the extension must follow a dot and match whole.
        val root = TestSupport.notes("a.txt" to "", "s/t/b.MD" to "", "c.mdx" to "", "atxt" to "", "s/d.md" to "")
        val prefs = TestSupport.prefs()
        // Empty parts between pipes are dropped, giving two extensions.
        store("pref_key_target_extensions", "txt|md||")
        assertEquals(listOf("txt", "md"), prefs.targetExtensions)
        assertEquals(setOf("a.txt", "s/t/b.MD", "s/d.md"), prefs.listTargetFiles().map { it.relativeTo(root).path }.toSet())
        // With every part empty the list is a single empty string, not an empty list.
        store("pref_key_target_extensions", "||")
        assertEquals(listOf(""), prefs.targetExtensions)
    }

    @Test
    fun wordListsAppendWithoutRepeats() {
        val prefs = TestSupport.prefs()
        // Repeats inside one call and across calls are dropped, and later calls append after the
        // earlier words.
        prefs.setComeFromWords(listOf("a", "b", "a"))
        prefs.setComeFromWords(listOf("b", "c"))
        assertEquals(listOf("a", "b", "c"), prefs.comeFromWords)
        store("pref_key_hashtags", "#x|#y||")
        assertEquals(listOf("#x", "#y"), prefs.hashtags)
        store("pref_key_hashtags", "||")
        assertEquals(listOf(""), prefs.hashtags)
    }

    @Test
    fun newlineAndDateFormat() {
        val prefs = TestSupport.prefs()
        val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
        store("pref_key_newline", "CRLF")
        assertEquals("\r\n", prefs.newline)
        // An unknown value reads as a plain line feed and the key is removed from storage.
        store("pref_key_newline", "BOGUS")
        assertEquals("\n", prefs.newline)
        assertEquals(false, sp.contains("pref_key_newline"))

        // With nothing stored the pattern is M/d/yy in brackets, and asking for time adds " kk:mm"
        // inside them.
        assertEquals("[M/d/yy]", prefs.getDateFormat(ctx, false).toPattern())
        store("pref_key_date_format", "yyyy-MM-dd")
        assertEquals("[yyyy-MM-dd]", prefs.getDateFormat(ctx, false).toPattern())
        assertEquals("[yyyy-MM-dd kk:mm]", prefs.getDateFormat(ctx, true).toPattern())
        // A pattern SimpleDateFormat rejects falls back to the default.
        store("pref_key_date_format", "bad q")
        assertEquals("[M/d/yy kk:mm]", prefs.getDateFormat(ctx, true).toPattern())
    }
}
