/*
 * Drives the reminder home-screen widget through Robolectric's widget manager: one test lets it
 * load reminders from notes, and the other feeds it a broadcast of encoded entries. rows() reads
 * the text of each row view in the widget's layout.
 */
package jp.qualefen.noname.howmm

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import jp.qualefen.noname.howmm.TestSupport.idleUntil
import jp.qualefen.noname.howmm.TestSupport.notes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HowmmReminderAppWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    private fun rows(id: Int) = (shadowOf(manager).getViewFor(id) as ViewGroup).let { v ->
        (0 until v.childCount).map { (v.getChildAt(it) as TextView).text.toString() }
    }

    @Test
    fun updateListsRemindersAndEndsInMoreRow() {
        val day = SimpleDateFormat("M/d/yy", Locale.US)
        // Six notes, each with an "@" reminder 1 to 6 days ahead.
        val files = (1..6).map { "n$it.txt" to "[${day.format(Date(System.currentTimeMillis() + it * 86_400_000L))}]@ r$it\n" }
        notes(*files.toTypedArray())
        val id = shadowOf(manager).createWidget(HowmmReminderAppWidget::class.java, R.layout.appwidget_reminders)
        // Rows appear only after queued work runs, so wait for them.
        idleUntil { rows(id).isNotEmpty() }
        // No height option gives four rows: three reminders, then the count of the hidden ones.
        assertEquals(4, rows(id).size)
        assertEquals(listOf("r1", "r2", "r3"), rows(id).take(3).map { it.substringAfter(" ") })
        // The last row counts the three reminders that did not fit, 6 minus 3.
        assertEquals(context.getString(R.string.label_widget_more, 3), rows(id)[3])
    }

    @Test
    fun broadcastSkipsBrokenEntries() {
        TestSupport.prefs()
        val id = shadowOf(manager).createWidget(HowmmReminderAppWidget::class.java, R.layout.appwidget_reminders)
        val intent = Intent("jp.qualefen.noname.howmm.HowmmAppWidget.ACTION_HOWMM_WIDGET_SENDDATA")
        // Entries split on commas into text, type and priority; a missing field, an extra comma,
        // an unknown type and a non-numeric priority are each skipped, while a negative priority
        // is kept.
        intent.putExtra("jp.qualefen.noname.howmm.HowmmAppWidget.EXTRA_HOWMM_WIDGET_SENDDATA",
            arrayOf("a,APPT,1", "bad", "b,c,NOTE,1", "x,NOPE,1", "y,NOTE,z", "d,DEADLINE,-2"))
        HowmmReminderAppWidget().onReceive(context, intent)
        // Rows with no entry stay blank.
        assertEquals(listOf("a", "d", "", ""), rows(id))
    }
}
