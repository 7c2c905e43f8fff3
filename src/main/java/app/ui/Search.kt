/*
 * Searches the target files listed by the database for title lines, reminder sections, hashtags,
 * "<<<" words, plain words and regexes, returning matching lines as GrepItem values or distinct
 * words joined with "|". Each public function runs on the IO dispatcher and reads the encoding
 * from DatabaseHolder.getDatabase(). Each one then starts one async task per target file, and an
 * unreadable file contributes nothing. The grep function can reuse a named cache, and
 * grepReminders builds on its cached section scan.
 */
package app.ui

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.nio.charset.Charset

/**
 * Group 1 is a bracketed prefix at line start, group 2 one of @ ! - + ~, group 3 optional digits,
 * so "  [x]+3" yields "  [x]", "+" and "3".
 */
val sectionRegex =
	Regex("(^\\s*\\[.+]\\s*)([@!\\-+~])(\\d*)")
/**
 * The "#" must open the line or follow whitespace or punctuation other than "/", so "a,#tag"
 * yields "#tag" while "x/#tag" yields nothing.
 */
val hashtagRegex =
	Regex("(?:^|\\s|[\\p{Punct}&&[^/]])(#[\\S&&[^#]]+)")
val comeFromRegex =
	Regex("<<<\\s*(\\S+)")
val goToRegex =
	Regex(">>>\\s*(\\S+)")

// Collects every match of the regex in all files and joins the distinct words with "|".
private fun findWords(
	regex: Regex,
	extractor: (MatchResult) -> String,
): String {
	// runBlocking holds the calling thread until every file task finishes. Results are awaited in
	// file order, so distinct keeps the first occurrence, and an empty file list gives "".
	val charset = Charset.forName(DatabaseHolder.getDatabase().encoding)
	return runBlocking {
		DatabaseHolder.getDatabase().listTargetFiles().map { file ->
			async(Dispatchers.IO) { file.grepFileLines(charset, regex, extractor) }
		}.flatMap { it.await() }.distinct().joinToString("|")
	}
}

private fun File.grepFileLines(
	charset: Charset,
	regex: Regex,
	extractor: (MatchResult) -> String,
): List<String> {
	// The whole file is read into memory. An IOException returns an empty list, so one unreadable
	// file does not abort the search.
	val lines = try {
		bufferedReader(charset).readLines()
	} catch (e: IOException) {
		return emptyList()
	}
	val words = mutableListOf<String>()
	for (line in lines) {
		words.addAll(regex.findAll(line).map(extractor))
	}
	return words
}

private fun File.grepFileEntries(
	charset: Charset,
	regex: Regex,
): List<GrepItem> {
	val lines = try {
		bufferedReader(charset).readLines()
	} catch (e: IOException) {
		return emptyList()
	}
	val result = mutableListOf<GrepItem>()
	// GrepItem gets the zero-based line index.
	for ((i, line) in lines.withIndex()) {
		if (regex.containsMatchIn(line)) {
			result += GrepItem(this, i, line)
		}
	}
	return result
}

// With a cache name, cached items are reused and only files modified since the cache was written are scanned.
private fun grep(cache: String?, regex: Regex): List<GrepItem> {
	val charset = Charset.forName(DatabaseHolder.getDatabase().encoding)
	val result = mutableListOf<GrepItem>()
	var cacheFile: File? = null
	val files = DatabaseHolder.getDatabase().listTargetFiles()
	val newFiles =
		if (cache != null) {
			cacheFile = File(DatabaseHolder.getDatabase().cacheDirectory, cache)
			// Files modified at or after the cache time are scanned again.
			val (items, time) = load(cacheFile, charset)
			// Only items of the current target files are kept, so a changed root dir or extension
			// list leaves no line of a file that is no longer searched.
			val targets = files.toSet()
			result += items.filter { it.file in targets }
			files.filter { it.lastModified() >= time }
		} else {
			files
		}
	runBlocking {
		result +=
			newFiles.map { file ->
				async(Dispatchers.IO) { file.grepFileEntries(charset, regex) }
			}.flatMap { it.await() }
	}
	// An empty result writes no cache and leaves any earlier cache file in place. cacheLimit is
	// passed on to save.
	if (cacheFile != null && result.isNotEmpty()) {
		save(
			cacheFile, charset, DatabaseHolder.getDatabase().cacheLimit, result
		)
	}
	return result
}

suspend fun findComeFromWords() = withContext(Dispatchers.IO) {
	findWords(comeFromRegex) { it.groupValues[1] }
}
suspend fun findHashTags() = withContext(Dispatchers.IO) {
	findWords(hashtagRegex) { it.groupValues.last() }
}
suspend fun grepTitles() = withContext(Dispatchers.IO) {
	grep("title.cache", Regex("^\\s*=.*"))
}

suspend fun grepHashtags(tag: String) = withContext(Dispatchers.IO) {
	val charset = Charset.forName(DatabaseHolder.getDatabase().encoding)
	// A title is any line whose first non-space character is "=".
	val regex = Regex("^\\s*=.*")
	val promises =
		DatabaseHolder.getDatabase().listTargetFiles().map { file ->
			async { file.grepHashtagsInFile(charset, tag, regex) }
		}
	mutableListOf<GrepItem>().apply { for (promise in promises) addAll(promise.await()) }
}

// Each line containing the tag is reported as the nearest preceding title line.
private fun File.grepHashtagsInFile(charset: Charset, tag: String, regex: Regex): List<GrepItem> {
	val lines = try {
		bufferedReader(charset).readLines()
	} catch (e: IOException) {
		return emptyList()
	}
	if (lines.isEmpty()) return emptyList()
	var prev = GrepItem(this, 0, lines[0])
	val result = mutableListOf<GrepItem>()
	for ((i, line) in lines.withIndex()) {
		if (line.indexOf(tag) != -1) {
			result += prev
		} else if (regex.containsMatchIn(line)) {
			prev = GrepItem(this, i, line)
		}
	}
	return result
}

suspend fun grepMultipleWords(words: List<String>, ignoreCase: Boolean) = withContext(Dispatchers.IO) {
	val charset = Charset.forName(DatabaseHolder.getDatabase().encoding)
	val promises =
		DatabaseHolder.getDatabase().listTargetFiles().map { file ->
			async {
				file.grepMultipleWordsInFile(
					words,
					charset,
					ignoreCase
				)
			}
		}
	mutableListOf<GrepItem>().apply { for (promise in promises) addAll(promise.await()) }
}

// A file only yields results when every word occurs somewhere in it.
private fun File.grepMultipleWordsInFile(
	words: List<String>,
	charset: Charset,
	ignoreCase: Boolean,
): List<GrepItem> {
	val found = MutableList(words.size) { false }
	val lines = try {
		bufferedReader(charset).readLines()
	} catch (e: IOException) {
		return emptyList()
	}
	val result = mutableListOf<GrepItem>()
	for ((i, line) in lines.withIndex()) {
		for ((j, word) in words.withIndex()) {
			if (line.indexOf(word, ignoreCase = ignoreCase) != -1) {
				found[j] = true
				result += GrepItem(this, i, line)
			}
		}
	}
	return if (found.all { it }) result.distinct() else emptyList()
}

/**
 * A null cache name makes grep scan every file and save nothing.
 */
suspend fun grepRegex(regex: Regex) = withContext(Dispatchers.IO) {
	grep(null, regex)
}

suspend fun grepReminders(context: Context) = withContext(Dispatchers.IO) {
	// Only items whose reminder is still null after formatDate are dropped. Sorting is by
	// priority, with a null priority first, then by text.
	val reminders = grep("reminder.cache", sectionRegex)
	val dateFormat = DatabaseHolder.getDatabase().getDateFormat(context, false)
	val dateTimeFormat = DatabaseHolder.getDatabase().getDateFormat(context, true)
	val isRelativeDate = DatabaseHolder.getDatabase().reminderCompat
	for (item in reminders) {
		item.formatDate(dateFormat, dateTimeFormat, isRelativeDate)
	}
	reminders
		.filter { it.reminder != null }
		.sortedWith(compareBy({ it.reminder?.priority }, { it.text }))
}
