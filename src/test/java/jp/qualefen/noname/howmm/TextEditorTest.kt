/*
 * Checks the note editor through its intent extras, menu items, shortcut keys and dialogs under
 * Robolectric. Each test makes its own notes folder with TestSupport.notes and opens a TextEditor
 * on a path, or on null for a new note. It then asserts on the EditText, the saved bytes, the
 * stored preferences and the activity result. The last test checks at phone width that the
 * editor's and the settings screen's bar items can each be scrolled on screen and tapped.
 */
package jp.qualefen.noname.howmm

import android.app.Activity
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Rect
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ListView
import android.widget.TimePicker
import androidx.preference.PreferenceManager
import jp.qualefen.noname.howmm.TestSupport.notes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TextEditorTest {
    private val ctx = RuntimeEnvironment.getApplication()

    private fun open(path: String?, line: Int = 0): TextEditor {
        val intent = Intent(ctx, TextEditor::class.java).putExtra("TextEditorPathName", path)
        // A new note (null path) is opened with an empty title. An existing file is opened with
        // the line to place the cursor on.
        if (path == null) intent.putExtra("TextEditorTitle", "") else intent.putExtra("TextEditorLineNumber", line)
        return Robolectric.buildActivity(TextEditor::class.java, intent).setup().get()
    }

    private val TextEditor.edit get() = findViewById<EditText>(R.id.editText)
    private fun TextEditor.menu(id: Int) = shadowOf(this).clickMenuItem(id)
    /**
     * Only ACTION_DOWN is sent, which is the action the editor's key handling reacts to.
     */
    private fun TextEditor.key(code: Int) = dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
    private fun TextEditor.result() = shadowOf(this).resultCode
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * The looper is idled after the click, so work the button handler posts has run before the
     * next assertion.
     */
    private fun click(button: Int) {
        dialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensAtLineAndSavesInEncodingAndNewlineWithWordsAndTags() {
        val root = notes()
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("pref_key_encoding", "Shift_JIS")
            .putString("pref_key_newline", "CRLF").putString("pref_key_comefrom_words", "old")
            .putString("pref_key_hashtags", "#old").commit()
        val file = File(root, "a.txt")
        file.writeBytes("= 題名\r\n<<< 語\r\n本文 #タグ\r\n".toByteArray(charset("Shift_JIS")))
        assertEquals(18, open(file.path, 9).edit.selectionStart)
        val editor = open(file.path, 2)
        assertEquals(11, editor.edit.selectionStart)
        editor.edit.text.insert(11, "<<< 新 #t ")
        editor.menu(R.id.menu_editor_save_and_quit)
        val text = "= 題名\r\n<<< 語\r\n<<< 新 #t 本文 #タグ\r\n"
        assertEquals(text, String(file.readBytes(), charset("Shift_JIS")))
        val prefs = TestSupport.prefs()
        // The "<<<" words and the hashtags of the saved text are added after the stored ones, in
        // the order they appear in the file.
        assertEquals(listOf("old", "語", "新"), prefs.comeFromWords)
        assertEquals(listOf("#old", "#t", "#タグ"), prefs.hashtags)
        assertTrue(editor.isFinishing)
        assertEquals(RESULT_OK, editor.result())
    }

    @Test
    fun quitAsksOnlyAfterEdits() {
        val file = File(notes("a.txt" to "a"), "a.txt")
        val clean = open(file.path)
        // A back press with no edits finishes at once with RESULT_CANCELED and shows no dialog.
        clean.key(KeyEvent.KEYCODE_BACK)
        assertTrue(clean.isFinishing)
        assertEquals(RESULT_CANCELED, clean.result())
        assertNull(ShadowDialog.getLatestDialog())

        val edited = open(file.path)
        edited.edit.append("b")
        edited.key(KeyEvent.KEYCODE_BACK)
        assertFalse(edited.isFinishing)
        // Confirming the quit drops the edit, so the file still holds "a".
        click(BUTTON_POSITIVE)
        assertTrue(edited.isFinishing)
        assertEquals(RESULT_CANCELED, edited.result())
        assertEquals("a", file.readText())
    }

    @Test
    fun undoStepsBackOneEditByMenuAndShortcutKey() {
        val file = File(notes("a.txt" to "ab"), "a.txt")
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putInt("pref_key_shortcut_undo", KeyEvent.KEYCODE_Z).commit()
        val editor = open(file.path)
        editor.edit.requestFocus()
        editor.edit.append("1")
        editor.edit.text.delete(0, 1)
        // Z undoes only the last edit, the delete, which leaves the append in place. The menu undo
        // then reverts the append.
        editor.key(KeyEvent.KEYCODE_Z)
        assertEquals("ab1", editor.edit.text.toString())
        editor.menu(R.id.menu_editor_undo)
        assertEquals("ab", editor.edit.text.toString())
        // Unset shortcuts read as key code 0, which must not run one.
        editor.key(KeyEvent.KEYCODE_UNKNOWN)
        assertFalse(editor.isFinishing)
    }

    @Test
    fun newNoteSavesUnderYearAndMonth() {
        val root = notes()
        val editor = open(null)
        // A new note starts with a title line, and the cursor sits after its 2-character prefix,
        // so "T" becomes the title.
        assertEquals(2, editor.edit.selectionStart)
        editor.edit.text.insert(2, "T")
        editor.menu(R.id.menu_editor_save_and_quit)
        // The note is saved under root/yyyy/MM of today, with a file name made from the date and
        // the time.
        val files = File(root, SimpleDateFormat("yyyy/MM", Locale.US).format(Date())).listFiles()!!
        assertTrue(files.single().name.matches(Regex("\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.txt")))
        assertTrue(files.single().readText().startsWith("= T\n\n["))
        assertEquals(RESULT_OK, editor.result())

        // a folder that can't be made: the edits stay, and the failure is shown
        TestSupport.prefs().setRootDir(files.single().path)
        val failed = open(null)
        failed.edit.text.insert(2, "T")
        failed.menu(R.id.menu_editor_save_and_quit)
        assertFalse(failed.isFinishing)
        assertTrue(shadowOf(dialog()).message.startsWith("Could not save to " + files.single().path))
    }

    @Test
    fun dateDialogInsertsDateThenMark() {
        val editor = open(File(notes("a.txt" to "x"), "a.txt").path)
        fun pick(type: Int, time: Boolean) {
            editor.menu(R.id.menu_editor_date)
            val d = dialog()
            d.findViewById<ListView>(R.id.listViewType).performItemClick(null, type, 0)
            // DatePicker months are 0-based, so 11 is December, and the inserted date reads
            // 12/20/26.
            d.findViewById<DatePicker>(R.id.datePicker).updateDate(2026, 11, 20)
            if (time) {
                d.findViewById<android.view.View>(R.id.buttonTime).performClick()
                d.findViewById<TimePicker>(R.id.timePicker).apply { hour = 9; minute = 5 }
            }
            click(BUTTON_POSITIVE)
        }
        // List position 1 inserts the date followed by "!" and a space in front of the existing
        // text.
        pick(1, false)
        assertEquals("[12/20/26]! x", editor.edit.text.toString())
        // The cursor is moved back to 0, so the second date goes in front of the first.
        editor.edit.setSelection(0)
        pick(3, true)
        assertEquals("[12/20/26 09:05]~ [12/20/26]! x", editor.edit.text.toString())
    }

    @Test
    fun deleteItemAndEmptiedNoteAskThenDeleteFile() {
        val file = File(notes("a.txt" to "a"), "a.txt")
        val editor = open(file.path)
        editor.menu(R.id.menu_editor_remove_file)
        // The negative button keeps both the file and the editor.
        click(BUTTON_NEGATIVE)
        assertTrue(file.exists())
        assertFalse(editor.isFinishing)

        editor.edit.text.clear()
        // Saving an emptied note asks first, and the file is deleted only after the positive
        // button.
        editor.menu(R.id.menu_editor_save_and_quit)
        assertTrue(file.exists())
        click(BUTTON_POSITIVE)
        assertFalse(file.exists())
        assertEquals(RESULT_OK, editor.result())
    }

    /** At phone width each bar item can be scrolled on screen; the last is tapped. */
    private fun tapAll(activity: Activity, vararg titles: Int) {
        shadowOf(Looper.getMainLooper()).idle()
        val views = titles.map { title ->
            val found = ArrayList<View>()
            activity.window.decorView.findViewsWithText(found, activity.getString(title), View.FIND_VIEWS_WITH_TEXT)
            found.single { it.hasOnClickListeners() }.apply {
                // This scrolls the bar so the item is visible, then checks that the item lies
                // fully inside the window width.
                requestRectangleOnScreen(Rect(0, 0, width, height), true)
                val at = IntArray(2).also { getLocationOnScreen(it) }
                assertTrue(activity.getString(title), at[0] >= 0 && at[0] + width <= activity.window.decorView.width)
            }
        }
        assertTrue(views.last().performClick())
        // The last tapped item must open a dialog.
        assertTrue(dialog().isShowing)
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun everyBarItemReachableAtPhoneWidth() {
        tapAll(open(File(notes("a.txt" to "= a\n"), "a.txt").path), R.string.menu_title_save_and_quit,
            R.string.menu_title_hashtag, R.string.menu_title_date, R.string.menu_title_undo,
            R.string.menu_title_image, R.string.menu_title_remove_file)
        // The settings screen's bar is checked the same way, on its own activity.
        tapAll(Robolectric.buildActivity(SettingsActivity::class.java).setup().get(), R.string.menu_title_rescan_keywords,
            R.string.menu_title_clear_prefs, R.string.menu_title_export, R.string.menu_title_import)
    }
}
