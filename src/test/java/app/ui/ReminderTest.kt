/*
 * Tables of reminder lines dated relative to now, parsed in strict and relaxed mode, with the
 * priority each should get, or null when the line is hidden.
 */
package app.ui

import jp.qualefen.noname.howmm.TestSupport
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val date = SimpleDateFormat("[yyyy/MM/dd]", Locale.US)
    private val dateTime = SimpleDateFormat("[yyyy/MM/dd HH:mm]", Locale.US)

    /** The priority of a reminder dated [days] from now with the given mark, or null when hidden. */
    private fun p(days: Int, mark: String, strict: Boolean, fmt: SimpleDateFormat = date, hours: Int = 24 * days): Int? {
        TestSupport.prefs()
        // The date lands that many hours from now, 24 per day by default, so -1 days is exactly
        // one day past.
        val text = fmt.format(Date(System.currentTimeMillis() + hours * 3_600_000L)) + mark + " x"
        return Reminder.parse(GrepItem(File("r.txt"), 0, text), date, dateTime, strict)?.priority
    }

    private fun check(strict: Boolean, vararg cases: Pair<String, Int?>) = cases.forEach { (c, want) ->
        val (days, mark) = c.split(' ')
        assertEquals("$c strict=$strict", want, p(days.toInt(), mark, strict))
    }

    /**
     * Strict mode hides "-" and "~" before their date and "!" two days ahead; "-" three days past
     * gives 3, and "~" gives 10 both forty and fifty days past.
     */
    @Test
    fun strict() = check(true,
        "3 @" to 3, "-1 @" to null, "-1 @2" to 0,
        "2 !" to null, "1 !" to 1, "-2 !" to -2, "5 !7" to 5,
        "1 -" to null, "0 -" to 0, "-3 -" to 3,
        "1 ~" to null, "-40 ~" to 10, "-50 ~" to 10)

    /**
     * Relaxed mode shows these early: "!" ten days ahead gives 4, "-" two days ahead gives 2 and
     * "~" forty days ahead gives 10.
     */
    @Test
    fun relaxed() = check(false,
        "3 @" to 3, "-1 @" to null,
        "10 !" to 4, "0 !" to 0, "-2 !" to -2,
        "2 -" to 2, "0 -" to 0, "-3 -" to 3,
        "40 ~" to 10, "-50 ~" to 10)

    @Test
    fun timesAndRejectedLines() {
        assertEquals(1, p(0, "!2", true, dateTime, 36))
        // An unrecognized mark is rejected.
        assertEquals(null, p(0, "+", true))
        // A date without the bracketed pattern is not a reminder.
        assertEquals(null, Reminder.parse(GrepItem(File("r.txt"), 0, "12/20/26@ x"), date, dateTime, false))
        // A date over two centuries past gives 65534.
        assertEquals(65534, Reminder.parse(GrepItem(File("r.txt"), 0, "[1800/01/01]- x"), date, dateTime, false)?.priority)
    }
}
