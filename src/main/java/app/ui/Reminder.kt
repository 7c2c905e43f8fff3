/*
 * Turns a grep hit into a Reminder. It parses a date from the item's text, then uses sectionRegex
 * to find a type mark and an optional day count, and ranks the item by how its date lies relative
 * to now. parse tries the date-only format before the date-time format. It then passes the type,
 * the day count and a Calendar to the strict or the relaxed priority function, chosen by the
 * strict flag. Both functions return 65535 for an item to hide, and they change the Calendar they
 * receive. parse returns null in that case, and also when the date, the regex match or the mark
 * fails.
 */
package app.ui

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class Reminder private constructor(private val time: Date?, val priority: Int, val type: ReminderType) {
    @Suppress("unused")
    companion object ReminderParser {
        fun parse(item: GrepItem, dateFmt: SimpleDateFormat, dateTimeFmt: SimpleDateFormat, strict: Boolean): Reminder? {
            val str = item.text
            DebugLog.sink.print("text: $str")
            var time: Date?
            var hasTime = false
            // SimpleDateFormat.parse(String) needs only the start of the text to match. With the
            // bracketed formats from AppPrefs.getDateFormat, the date-only pattern expects ']'
            // right after the date, so text that carries a time fails here and is tried with the
            // date-time format.
            try {
                time = dateFmt.parse(str)
            }catch(e: ParseException) {
                try {
                    time = dateTimeFmt.parse(str)
                    hasTime = true
                }catch(e: ParseException) {
                    Log.e("Howmm", "ReminderItem: bad date format: $str")
                    return null
                }
            }
            var type: ReminderType
            // Group 2 of the match is taken as the mark and group 3 as the day count. A count that
            // is not a number becomes -1.
            val match = sectionRegex.find(str) ?: return null
            val mark = match.groupValues[2]
            val days = try {
                match.groupValues[3].toInt()
            }catch(e: NumberFormatException) {
                -1
            }
            when (mark) {
                "@" -> type = ReminderType.APPT
                "!" -> type = ReminderType.DEADLINE
                "-" -> type = ReminderType.NOTE
                "~" -> type = ReminderType.SOMEDAY
                else -> return null
            }
            // -1 means no day count was given
            val day = if (days != -1) days else if (mark == "!" && strict) 1 else type.days
            val calendar = Calendar.getInstance()
            calendar.time = time
            DebugLog.sink.print("cal: ${dateTimeFmt.format(calendar.time)}")
            val priority = if(strict)
                computeStrictPriority(type, day, calendar, hasTime)
                else computeRelaxedPriority(type, day, calendar, hasTime)
            // 65535 marks an item that is not to be shown
            if(priority == 65535) return null
            if(!hasTime) calendar.add(Calendar.DAY_OF_MONTH, 1)
            return Reminder(time, priority, type)
        }

        /**
         * Each branch measures whole days between now and the item's date, shifted by days, using
         * 86,400,000 milliseconds per day.
         */
        private fun computeStrictPriority(type: ReminderType, days: Int, calTime: Calendar, hasTime: Boolean): Int {
            val now = Calendar.getInstance()
            val calBase = calTime.clone() as Calendar
            val priority: Int
            when(type) {
                ReminderType.DEADLINE -> {
                    calBase.add(Calendar.DAY_OF_MONTH, -days)
                    if(now.before(calBase)) {
                        priority = 65535
                    } else {
                        // A date without a time counts as lasting until the following midnight.
                        // For a date-only deadline D and now at noon two days before D, the
                        // difference is 2.5 days, giving 2.
                        if(!hasTime) calTime.add(Calendar.DAY_OF_MONTH, 1)
                        val diff = calTime.timeInMillis - now.timeInMillis
                        // Integer division truncates toward zero, so one is subtracted for overdue
                        // items. Half a day late then gives -1 rather than 0.
                        priority = (diff / (24 * 60 * 60 * 1000)).toInt().let { if (diff < 0) it - 1 else it }
                    }
                }
                ReminderType.NOTE -> {
                    // Hidden before its date, 0 for days days after it, and then one more per day,
                    // capped at 65534 so it never equals the hide marker. With days = 1 and now
                    // 1.5 days after the date, the result is 0 + 1 = 1.
                    priority = if(now.before(calBase)) 65535
                    else {
                        calTime.add(Calendar.DAY_OF_MONTH, days)
                        if(now.before(calTime)) 0
                        else {
                            val diff = ((now.timeInMillis - calTime.timeInMillis) / (24 * 60 * 60 * 1000)).toInt() + 1
                            if(diff > 65534) 65534 else diff
                        }
                    }
                }
                ReminderType.SOMEDAY -> {
                    calBase.set(Calendar.HOUR_OF_DAY, 0)
                    calBase.set(Calendar.MINUTE, 0)
                    calBase.set(Calendar.SECOND, 0)
                    // Days since midnight of the date are taken modulo days and folded so the
                    // value rises and then falls. With 30 days, day 10 gives 10, day 20 gives 30 -
                    // 20 = 10, and day 29 gives 1.
                    priority = if(now.before(calBase)) 65535
                    else ((((now.timeInMillis - calBase.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()) % days).let {
                        if (it > days / 2) days - it else it
                    }
                }
                ReminderType.APPT -> {
                    calTime.set(Calendar.HOUR_OF_DAY, 0)
                    calTime.set(Calendar.MINUTE, 0)
                    calTime.set(Calendar.SECOND, 0)
                    calTime.add(Calendar.DAY_OF_MONTH, days)
                    // Hidden once now passes midnight of the date plus days. With days = 1, it
                    // stays shown through the whole appointment day.
                    if(now.after(calTime)) return 65535
                    calBase.set(Calendar.HOUR_OF_DAY, 0)
                    calBase.set(Calendar.MINUTE, 0)
                    calBase.set(Calendar.SECOND, 0)
                    calBase.add(Calendar.DAY_OF_MONTH, 1)
                    // Whole days from now to the midnight after the date. For a date three days
                    // ahead and now at noon, that is 3.5 days, giving 3, and never below 0.
                    priority = (((calBase.timeInMillis - now.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()).let {
                        if(it < 0)  0 else it
                    }
                }
                else -> return 65535
            }
            DebugLog.sink.print("priority: $priority")
            return priority
        }

        /**
         * Unlike the strict ranking, items before their date are ranked by days to go rather than
         * hidden. The APPT branch is the same as the strict one.
         */
        private fun computeRelaxedPriority(type: ReminderType, days: Int, calTime: Calendar, hasTime: Boolean): Int {
            val now = Calendar.getInstance()
            val calBase = calTime.clone() as Calendar
            val priority: Int
            when(type) {
                ReminderType.DEADLINE -> {
                    if(!hasTime) {
                        calTime.add(Calendar.DAY_OF_MONTH, 1)
                        calBase.add(Calendar.DAY_OF_MONTH, 1)
                    }
                    // The warning window opens days before the end of the deadline. Before it
                    // opens, the result is days until it opens plus 1. Inside it, the result is 0.
                    // After the end, it is the negative whole days past minus 1, so 1.5 days late
                    // gives -2.
                    calTime.add(Calendar.DAY_OF_MONTH, -days)
                    priority = if(now.before(calTime)) {
                        (((calTime.timeInMillis - now.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()+1)
                    }else if(now.before(calBase)) {
                        0
                    }else {
                        (((calBase.timeInMillis - now.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()-1)
                    }
                }
                ReminderType.NOTE -> {
                    // Before the date, the result is days to go plus 1. Within days after the
                    // date, it is 0. After that, it is days past plus 1, capped at 65534.
                    calBase.add(Calendar.DAY_OF_MONTH, days)
                    priority = if(now.before(calTime)) {
                        (((calTime.timeInMillis - now.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()+1)
                    }else if(now.before(calBase)) {
                        0
                    }else {
                        (((now.timeInMillis - calBase.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()+1).let { if(it > 65534) 65534 else it }
                    }
                }
                ReminderType.SOMEDAY -> {
                    calTime.set(Calendar.HOUR_OF_DAY, 0)
                    calTime.set(Calendar.MINUTE, 0)
                    calTime.set(Calendar.SECOND, 0)
                    // Counts days to the date, plus one, when the date is ahead, and days since it
                    // otherwise. Both are taken modulo days and folded as in the strict ranking.
                    priority = (if (now.before(calTime)) {
                        (((calTime.timeInMillis - now.timeInMillis) / (24 * 60 * 60 * 1000)).toInt() + 1) % days
                    }else {
                        (((now.timeInMillis - calTime.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()) % days
                    }).let { if (it > days / 2) days - it else it }
                }
                ReminderType.APPT -> {
                    calTime.set(Calendar.HOUR_OF_DAY, 0)
                    calTime.set(Calendar.MINUTE, 0)
                    calTime.set(Calendar.SECOND, 0)
                    calTime.add(Calendar.DAY_OF_MONTH, days)
                    if(now.after(calTime)) return 65535
                    calBase.set(Calendar.HOUR_OF_DAY, 0)
                    calBase.set(Calendar.MINUTE, 0)
                    calBase.set(Calendar.SECOND, 0)
                    calBase.add(Calendar.DAY_OF_MONTH, 1)
                    priority = (((calBase.timeInMillis - now.timeInMillis) / (24 * 60 * 60 * 1000)).toInt()).let {
                        if(it < 0)  0 else it
                    }
                }
                else -> return 65535
            }
            DebugLog.sink.print("priority: $priority")
            return priority
        }

    }

    /**
     * days is the count used when the text gives none. No mark in parse maps to DONE.
     */
    enum class ReminderType(val days: Int) {
        APPT(1),
        DEADLINE(7),
        NOTE(1),
        SOMEDAY(30),
        DONE(1),
    }
}
