package ui

/**
 * The offset where 0-based line `line` of text starts, or text.length past its last line.
 */
fun getPosFromLine(text: String, line: Int): Int {
    var pos = 0
    for (i in 0 until line) {
        val next = text.indexOf('\n', pos)
        if (next < 0) return text.length
        pos = next + 1
    }
    return pos
}
