package app.ui

import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * The search caches in AppPrefs.cacheDirectory. A cache file holds the time its items were
 * scanned on its first line, then one item a line: path, line index and text, separated by tabs.
 */
object CacheFile {
    fun clear(name: String) {
        File(DatabaseHolder.getDatabase().cacheDirectory, name).delete()
    }
}

/**
 * Gives the cached items and the time they were scanned. Only items of files that still exist and
 * were not modified since then are given back, since grep() scans the other files again. A missing
 * or unreadable cache gives no items and time 0.
 */
fun load(file: File, charset: Charset): Pair<List<GrepItem>, Long> {
    val lines = try {
        file.readLines(charset)
    } catch (e: IOException) {
        return Pair(emptyList(), 0L)
    }
    val time = lines.firstOrNull()?.toLongOrNull() ?: return Pair(emptyList(), 0L)
    val items = lines.drop(1).mapNotNull { line ->
        val fields = line.split('\t', limit = 3)
        val lineNumber = fields.getOrNull(1)?.toIntOrNull()
        if (fields.size != 3 || lineNumber == null) return Pair(emptyList(), 0L)
        GrepItem(File(fields[0]), lineNumber, fields[2])
    }
    val unchanged = items.map { it.file }.distinct().filter { it.isFile && it.lastModified() < time }.toSet()
    return Pair(items.filter { it.file in unchanged }, time)
}

/**
 * Writes the items with the current time. A cache larger than limit bytes is not written and an old
 * one is removed, so no item is ever dropped from a listing.
 */
fun save(file: File, charset: Charset, limit: Int, items: List<GrepItem>) {
    val time = System.currentTimeMillis()
    val text = buildString {
        append(time).append('\n')
        for (item in items) {
            append(item.file.path).append('\t').append(item.lineNumber).append('\t').append(item.text).append('\n')
        }
    }
    val bytes = text.toByteArray(charset)
    try {
        if (bytes.size > limit) {
            file.delete()
        } else {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
    } catch (e: IOException) {
        file.delete()
    }
}
