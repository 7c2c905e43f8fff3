/*
 * Drives the settings screen: its list of preference rows, edits through dialogs, the folder
 * chooser for the root, the key-capture dialog, the keyword rescan, and zip export and import.
 * Rows are found by walking the content view to the preference list and matching title text, and
 * results from other activities are handed back with receiveResult.
 */
package jp.qualefen.noname.howmm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import jp.qualefen.noname.howmm.TestSupport.idleUntil
import jp.qualefen.noname.howmm.TestSupport.notes
import jp.qualefen.noname.howmm.TestSupport.write
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * One controller per test; start() creates and shows it, and the later helpers read the same
     * activity.
     */
    private val a = Robolectric.buildActivity(SettingsActivity::class.java)
    private fun start() = a.setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun rows(): List<ViewGroup> {
        // The preference list is the first child of the content view's first child; in each row,
        // the first child holds the title at index 0 and the summary at 1.
        val list = (a.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        return (0 until list.childCount).map { list.getChildAt(it) as ViewGroup }
    }
    private fun text(row: ViewGroup, i: Int) = ((row.getChildAt(0) as ViewGroup).getChildAt(i) as TextView).text.toString()
    private fun row(title: Int) = rows().first { text(it, 0) == a.get().getString(title) }
    private fun summary(title: Int) = text(row(title), 1)

    @Test
    fun listsEverySettingAndStoresAChange() {
        val prefs = TestSupport.prefs()
        start()
        val titles = listOf(R.string.pref_title_root_dir, R.string.pref_title_target_extensions, R.string.pref_title_use_regex,
            R.string.pref_title_ignore_case, R.string.pref_title_highlight, R.string.pref_title_date_format,
            R.string.pref_title_default_ext, R.string.pref_title_encoding, R.string.pref_title_newline,
            R.string.pref_title_reminder_compat, R.string.pref_title_font_size2, R.string.pref_title_shortcut_date,
            R.string.pref_title_shortcut_curdatetime, R.string.pref_title_shortcut_undo, R.string.pref_title_shortcut_done)
        // All fifteen settings appear in this order, with no extra rows.
        assertEquals(titles.map { a.get().getString(it) }, rows().map { text(it, 0) })

        // Clicking the row toggles the checkbox and stores it.
        row(R.string.pref_title_ignore_case).performClick()
        assertEquals(true, prefs.ignoreCase)
        row(R.string.pref_title_default_ext).performClick()
        val d = dialog()
        (shadowOf(d).view as EditText).setText("md")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("md", prefs.defaultExt)
        // The row's summary follows the new value.
        assertEquals("md", summary(R.string.pref_title_default_ext))
    }

    @Test
    fun rootDirPickedInFileChooser() {
        val root = notes()
        File(root, "sub/deeper").mkdirs()
        start()
        assertEquals(root.absolutePath, summary(R.string.pref_title_root_dir))

        // Opens the chooser the row requested, clicks the named entries in turn, presses OK or
        // Cancel, hands the result back to settings and returns the folder the chooser showed.
        fun choose(ok: Boolean, walk: List<String>): String {
            row(R.string.pref_title_root_dir).performClick()
            val asked = shadowOf(a.get()).nextStartedActivityForResult.intent
            val chooser = Robolectric.buildActivity(FileChooser::class.java, asked).setup().get()
            val list = chooser.findViewById<ListView>(R.id.listView)
            for (name in walk) {
                val i = (0 until list.count).first { list.adapter.getItem(it).toString() == name }
                list.performItemClick(null, i, 0)
            }
            chooser.findViewById<TextView>(if (ok) R.id.buttonOK else R.id.buttonCancel).performClick()
            val s = shadowOf(chooser)
            shadowOf(a.get()).receiveResult(asked, s.resultCode, s.resultIntent)
            return chooser.findViewById<TextView>(R.id.textViewDirName).text.toString()
        }

        val sub = File(root, "sub").absolutePath
        // sub, then deeper, then .. ends in sub.
        assertEquals(sub, choose(true, listOf("sub", "deeper", "..")))
        assertEquals(sub, TestSupport.prefs().rootDir)
        assertEquals(sub, summary(R.string.pref_title_root_dir))
        // Cancel leaves the stored root and the summary alone.
        choose(false, listOf(".."))
        assertEquals(sub, TestSupport.prefs().rootDir)
        assertEquals(sub, summary(R.string.pref_title_root_dir))
    }

    @Test
    fun setKeyDialogStoresThePressedKey() {
        val prefs = TestSupport.prefs()
        start()
        row(R.string.pref_title_shortcut_undo).performClick()
        val d = dialog()
        val key = a.get().getString(R.string.pref_key_shortcut_undo)
        // A Back press and a key-up are both ignored, so nothing is stored.
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F6))
        assertEquals(0, prefs.getIntPref(key))
        // A key-down is stored, shown by its keyCodeToString name, and closes the dialog.
        d.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F5))
        idle()
        assertEquals(KeyEvent.KEYCODE_F5, prefs.getIntPref(key))
        assertEquals(KeyEvent.keyCodeToString(KeyEvent.KEYCODE_F5), summary(R.string.pref_title_shortcut_undo))
        assertFalse(d.isShowing)
    }

    /**
     * Clicks rescan, waits until a new dialog replaces the previous latest one and returns its
     * message.
     */
    private fun rescan(): String {
        val before = ShadowDialog.getLatestDialog()
        shadowOf(a.get()).clickMenuItem(R.id.menu_settings_rescan_keywords)
        idleUntil { ShadowDialog.getLatestDialog() != before }
        return dialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    @Test
    fun rescanStoresWordsAndTagsOfTheNotes() {
        val root = notes("a.txt" to "<<< alpha\n<<< beta #one\n", "s/b.md" to "#two <<< alpha\n")
        val prefs = TestSupport.prefs()
        start()
        // alpha appears in both files but counts once.
        assertEquals("2 come-from words, 2 hashtags", rescan())
        assertEquals(listOf("alpha", "beta"), prefs.comeFromWords)
        assertEquals(listOf("#one", "#two"), prefs.hashtags.sorted())

        root.deleteRecursively()
        // With the notes gone, the stored word list is replaced by an empty one rather than
        // appended to.
        assertEquals("0 come-from words, 0 hashtags", rescan())
        assertEquals(emptyList<String>(), prefs.comeFromWords)
        val old = a.get()
        a.recreate()
        // Recreating the activity cancels the old instance's scope.
        assertFalse(TestSupport.scopeActive(old))
    }

    /**
     * Clicks the menu item, confirms the dialog, then answers the file request it started with
     * RESULT_OK and the zip's file URI.
     */
    private fun pick(menuId: Int, zip: File) {
        shadowOf(a.get()).clickMenuItem(menuId)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        val asked = shadowOf(a.get()).nextStartedActivityForResult.intent
        shadowOf(a.get()).receiveResult(asked, Activity.RESULT_OK, Intent().setData(Uri.fromFile(zip)))
    }

    @Test
    fun exportThenImportBringsBackFilesAndTimes() {
        val root = notes()
        write(File(root, "a.txt"), "x", 1_600_000_000_000)
        write(File(root, "sub/b.md"), "y", 1_600_000_002_000)
        val zip = File.createTempFile("notes", ".zip")
        start()
        pick(R.id.menu_settings_export, zip)
        root.listFiles()!!.forEach { it.deleteRecursively() }
        write(File(root, "c.txt"), "z")
        // Import replaces the notes folder, so c.txt is gone afterwards.
        pick(R.id.menu_settings_import, zip)
        fun files() = root.walk().filter { it.isFile }.map { it.relativeTo(root).path to it.readText() }.toList().sortedBy { it.first }
        assertEquals(listOf("a.txt" to "x", "sub/b.md" to "y"), files())
        assertEquals(1_600_000_000_000, File(root, "a.txt").lastModified())
        // Modification times come back from the archive.
        assertEquals(1_600_000_002_000, File(root, "sub/b.md").lastModified())

        ZipOutputStream(zip.outputStream()).use { z ->
            for (name in listOf("../x", "../${root.name}2/y", "ok.txt")) {
                z.putNextEntry(ZipEntry(name)); z.write(1); z.closeEntry()
            }
        }
        pick(R.id.menu_settings_import, zip)
        // Only ok.txt is written, and nothing appears beside the root.
        assertEquals(listOf("ok.txt"), files().map { it.first })
        assertFalse(File(root.parentFile, "x").exists())
        assertFalse(File(root.parentFile, "${root.name}2").exists())

        // A missing file and a non-zip file each give a message with the URI and leave the notes
        // unchanged.
        pick(R.id.menu_settings_import, File("/no/such.zip"))
        assertEquals("Could not import from file:///no/such.zip", dialog().findViewById<TextView>(android.R.id.message).text.toString())
        val text = File.createTempFile("notes", ".txt").apply { writeText("not a zip") }
        pick(R.id.menu_settings_import, text)
        assertEquals("Could not import from ${Uri.fromFile(text)}", dialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(listOf("ok.txt"), files().map { it.first })
    }
}
