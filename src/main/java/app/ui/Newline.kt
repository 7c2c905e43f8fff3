package app.ui

/** The line endings the newline setting can name; the setting stores the enum name. */
enum class Newline(val value: String) {
    LF("\n"),
    CRLF("\r\n"),
    CR("\r"),
}
