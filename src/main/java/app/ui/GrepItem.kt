package app.ui

import java.io.File
import java.text.SimpleDateFormat

/**
 * One hit: the file, the 0-based line index and the line's text. Equality covers only these three,
 * so distinct() drops repeated hits.
 */
data class GrepItem(val file: File, val lineNumber: Int, val text: String) {
    /** Null until formatDate finds a reminder in the line. */
    var reminder: Reminder? = null

    fun formatDate(dateFormat: SimpleDateFormat, dateTimeFormat: SimpleDateFormat, strict: Boolean) {
        reminder = Reminder.parse(this, dateFormat, dateTimeFormat, strict)
    }
}
