/*
 * Opens the results activity with a query extra and checks what its list shows: word, hashtag,
 * title and regex searches, the not-found dialog, the day and sort filters, rotation, the preview
 * popup and its keys, and the long press into the editor. open() rebuilds the activity and waits
 * until the search ends or the dialog appears, and private fields are read by reflection.
 */
package jp.qualefen.noname.howmm

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.KeyEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import app.ui.GrepItem
import app.ui.NotFoundDialog
import app.ui.ViewerPopup
import jp.qualefen.noname.howmm.TestSupport.idleUntil
import jp.qualefen.noname.howmm.TestSupport.notes
import jp.qualefen.noname.howmm.TestSupport.write
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ui.binding.ResultsBinding

@RunWith(RobolectricTestRunner::class)
class HowmmResultsTest {
    private lateinit var activity: HowmmResults
    private lateinit var b: ResultsBinding

    /**
     * When found is false, the wait ends on the not-found dialog rather than on the progress bar.
     */
    private fun open(query: String?, found: Boolean = true) {
        val intent = Intent(RuntimeEnvironment.getApplication(), HowmmResults::class.java).putExtra("query", query)
        activity = Robolectric.buildActivity(HowmmResults::class.java, intent).setup().get()
        b = field("binding") as ResultsBinding
        idleUntil { if (found) b.progressBar.visibility == View.GONE else dialog() != null }
    }

    private fun field(name: String) = HowmmResults::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)
    private fun dialog() = activity.supportFragmentManager.findFragmentByTag("dialog") as NotFoundDialog?
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Entries that are not GrepItems are skipped, leaving only hit texts.
     */
    private fun rows() = (0 until b.grepView.count).mapNotNull { (b.grepView.getItemAtPosition(it) as? GrepItem)?.text }

    @Test
    fun wordsHashtagTitlesAndRegex() {
        val root = notes("a.txt" to "= A\nv1.2 apple pear\n= A2\n#tag here\n", "b.txt" to "= B\nv1.2 only\nfoo12\n",
            "c.txt" to "= C\nv1x2 pear\n", "d.txt" to "= D\nv1.2 x\n<<< pear\n")
        // Modification times rise d, a, b, c, so c is newest.
        for ((n, f) in listOf("d", "a", "b", "c").withIndex()) File(root, "$f.txt").setLastModified(1_000_000L * (n + 1))
        // only files holding both words, come-from lines of a word first
        open("v1.2 pear")
        // Only a.txt and d.txt hold both words; c.txt's v1x2 does not match v1.2, so the dot is
        // literal.
        assertEquals(listOf("<<< pear", "v1.2 apple pear", "v1.2 x"), rows())
        val row = (b.grepView.adapter.getView(1, null, b.grepView) as TextView).text as Spanned
        // Both query words are highlighted in one row.
        assertEquals(listOf("v1.2", "pear"), row.getSpans(0, row.length, BackgroundColorSpan::class.java).map { row.substring(row.getSpanStart(it), row.getSpanEnd(it)) })
        open("#tag")
        // The tag hit is reported as the title above it.
        assertEquals(listOf("= A2"), rows())
        open(null)
        // No query lists titles newest file first, with a file's titles in text order.
        assertEquals(listOf("= C", "= B", "= A", "= A2", "= D"), rows())
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean(activity.getString(R.string.pref_key_use_regex), true).commit()
        open("fo+\\d")
        assertEquals(listOf("foo12"), rows())
        // An invalid pattern leads to the dialog, whose message holds the query.
        open("fo(", found = false)
        assertTrue(shadowOf(dialog()!!.dialog as AlertDialog).message.contains("fo("))
    }

    @Test
    fun nothingFoundShowsDialogAndClosingItFinishes() {
        notes("a.txt" to "= A\n")
        open("zzz", found = false)
        // The dialog stays open until OK is pressed, which finishes the activity.
        assertEquals("Not found", shadowOf(dialog()!!.dialog as AlertDialog).message)
        assertFalse(activity.isFinishing)
        (dialog()!!.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun daysSpinnerDropsOldNotesAndSortSpinnerOrders() {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        val root = notes()
        // B is one day old, A two, C three and Old forty.
        for ((n, t) in listOf("B", "A", "C").withIndex()) write(File(root, "$t.txt"), "= $t\n", now - (n + 1) * day)
        write(File(root, "old.txt"), "= Old\n", now - 40 * day)
        open(null)
        assertEquals(listOf("= B", "= A", "= C", "= Old"), rows())
        shadowOf(activity).clickMenuItem(R.id.menu_open_tools)
        // Robolectric's spinner selection passes no view, as the platform does before layout
        assertEquals(View.VISIBLE, b.toolbarTools.visibility)
        fun pick(s: Spinner, p: Int, vararg titles: String) {
            s.setSelection(p)
            idle()
            assertEquals(titles.map { "= $it" }, rows())
        }
        // Day filter position 1 drops the forty-day-old note.
        pick(b.spinnerDays, 1, "B", "A", "C")
        // With B newest, then A, then C: position 1 gives reversed name order, 2 oldest first, and
        // 3 name order.
        pick(b.spinnerSort, 1, "C", "B", "A")
        pick(b.spinnerSort, 2, "C", "A", "B")
        pick(b.spinnerSort, 3, "A", "B", "C")
    }

    @Test
    fun rotationCancelsTheRunningSearch() {
        notes("a.txt" to "= A\n")
        val c = Robolectric.buildActivity(HowmmResults::class.java).setup()
        val old = c.get()
        c.recreate()
        // Recreating the activity must cancel the old instance's coroutine scope.
        assertFalse(TestSupport.scopeActive(old))
    }

    @Test
    fun tapPreviewsWithPagingKeysAndBackLongPressEdits() {
        val file = File(notes("a.txt" to (0 until 300).joinToString("\n") {
            // 300 lines with fences at 10 and 20 and the needle at 100.
            when (it) { 100 -> "needle"; 10, 20 -> "```"; else -> "line $it" } }), "a.txt")
        open("needle")
        // A tap opens the preview popup, titled with the file's path.
        b.grepView.performItemClick(null, 0, 0)
        idle()
        val popup = field("mViewerPopup") as ViewerPopup
        assertTrue(popup.isShowing)
        assertEquals(file.absolutePath, popup.contentView.findViewById<TextView>(R.id.textViewFileName).text.toString())
        val viewer = popup.contentView.findViewById<TextFileViewer>(R.id.textFileViewer)
        // line 100 at the top: the two fence lines above it are not shown
        val top = (viewer.getChildAt(0) as TextView).layout.getLineTop(98)
        assertEquals(top, viewer.scrollY)
        // Sends a key-up event through the activity and returns the viewer's scroll offset.
        fun key(code: Int, meta: Int = 0): Int {
            activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta))
            idle()
            return viewer.scrollY
        }
        val y = key(KeyEvent.KEYCODE_PAGE_DOWN)
        assertTrue(y > top)
        assertTrue(key(KeyEvent.KEYCODE_SPACE) > y)
        // Shift+Space scrolls back as far as Space went forward.
        assertEquals(y, key(KeyEvent.KEYCODE_SPACE, KeyEvent.META_SHIFT_ON))
        activity.onBackPressed()
        // The first back press closes only the popup.
        assertFalse(popup.isShowing || activity.isFinishing)

        b.grepView.onItemLongClickListener.onItemLongClick(b.grepView, null, 0, 0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(TextEditor::class.java.name, started.component?.className)
        assertEquals(file.absolutePath, started.getStringExtra("TextEditorPathName"))
        // A long press opens the editor at the hit's file and line.
        assertEquals(100, started.getIntExtra("TextEditorLineNumber", -1))
        activity.onBackPressed()
        // With no popup showing, back finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
