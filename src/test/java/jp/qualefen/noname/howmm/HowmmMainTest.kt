/*
 * Starts the main activity over two notes and checks its reminder and recent-title lists, the
 * reminder data broadcast to the widget, and where the show-all link and menu items lead. The
 * private binding is read by reflection, and the test waits for the recent list's progress bar to
 * hide before reading any list.
 */
package jp.qualefen.noname.howmm

import android.view.View
import androidx.appcompat.widget.SearchView
import app.ui.GrepItem
import jp.qualefen.noname.howmm.TestSupport.idleUntil
import jp.qualefen.noname.howmm.TestSupport.notes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class HowmmMainTest {
    private fun day(offset: Int) = SimpleDateFormat("M/d/yy", Locale.US).format(Date(System.currentTimeMillis() + offset * 86_400_000L))

    @Test
    fun listsRemindersByPriorityAndRecentTitlesNewestFirst() {
        val now = System.currentTimeMillis()
        val root = notes()
        // a.txt is forty seconds older than b.txt, which fixes the recent order.
        TestSupport.write(root.resolve("a.txt"), "= Old\n[${day(5)}]@ later\n", now - 50_000)
        TestSupport.write(root.resolve("b.txt"), "= New\n[${day(1)}]@ soon\nplain\n", now - 10_000)
        val activity = Robolectric.buildActivity(HowmmMain::class.java).setup().get()
        val binding = activity.javaClass.getDeclaredField("binding").apply { isAccessible = true }.get(activity) as ui.binding.ActivityMainBinding
        // The lists fill only after loading ends, not during setup.
        idleUntil { binding.progressBarRecent.visibility == View.GONE }

        fun texts(view: GrepView) = (0 until view.adapter.count).map { (view.adapter.getItem(it) as GrepItem).text }
        // Reminders follow priority, one day ahead before five, not file age.
        assertEquals(listOf("[${day(1)}]@ soon", "[${day(5)}]@ later"), texts(binding.grepViewReminders))
        // Titles come newest file first.
        assertEquals(listOf("= New", "= Old"), texts(binding.grepViewRecent))
        assertEquals(View.GONE, binding.textViewRemindersNotFound.visibility)
        // The widget gets the reminders as "text,TYPE,priority".
        val sent = shadowOf(activity.application).broadcastIntents.single { it.component?.className == HowmmReminderAppWidget::class.java.name }
        // The "@" mark is sent as APPT with its day count as priority.
        assertEquals(listOf("[${day(1)}]@ soon,APPT,1", "[${day(5)}]@ later,APPT,5"),
            sent.getStringArrayExtra("jp.qualefen.noname.howmm.HowmmAppWidget.EXTRA_HOWMM_WIDGET_SENDDATA")!!.toList())

        binding.textViewShowAll.performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(HowmmResults::class.java.name, started.component?.className)
        // Show all opens the results with no query at all.
        assertEquals(null, started.getStringExtra("query"))

        // The menu's search box opens the results with the query; its other item the settings.
        val menu = shadowOf(activity).optionsMenu
        (menu.findItem(R.id.menu_main_search).actionView as SearchView).setQuery(" pear ", true)
        // The typed query arrives trimmed.
        assertEquals("pear", shadowOf(activity).nextStartedActivity.getStringExtra("query"))
        activity.onOptionsItemSelected(menu.findItem(R.id.menu_main_settings))
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }
}
