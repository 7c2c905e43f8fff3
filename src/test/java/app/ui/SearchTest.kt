/*
 * Runs the note searches over note folders made by TestSupport.notes: titles and their cache,
 * word, regex and hashtag greps, keyword discovery, and reminders. Results are compared as sorted
 * text wherever file order is not fixed.
 */
package app.ui

import jp.qualefen.noname.howmm.TestSupport.notes
import jp.qualefen.noname.howmm.TestSupport.write
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private fun texts(items: List<GrepItem>) = items.map { it.text }.sorted()
    private fun titles() = texts(runBlocking { grepTitles() })

    @Test
    fun titleCacheFollowsEditsDeletesAndRootChanges() {
        // " = A2" with a leading space still counts as a title, while c.doc yields none.
        val root = notes("a.txt" to "= A\nx\n = A2", "s/b.md" to "= B", "c.doc" to "= C")
        assertEquals(listOf(" = A2", "= A", "= B"), titles())
        write(File(root, "a.txt"), "= A3\n", System.currentTimeMillis())
        File(root, "s/b.md").delete()
        // Both the rewritten a.txt and the deleted s/b.md are picked up, and the repeat call must
        // give the same.
        assertEquals(listOf("= A3"), titles())
        assertEquals(listOf("= A3"), titles())
        // A fresh notes() call switches the root, so only its titles remain.
        notes("n.txt" to "= N")
        assertEquals(listOf("= N"), titles())

        val cache = File(RuntimeEnvironment.getApplication().cacheDir, "title.cache")
        val item = GrepItem(File(root, "a.txt"), 0, "= A3")
        save(cache, Charsets.UTF_8, 10, listOf(item))
        // Saving the item with 10 and loading it back gives an empty list and 0, not the saved
        // item.
        assertEquals(Pair(emptyList<GrepItem>(), 0L), load(cache, Charsets.UTF_8))
    }

    @Test
    fun wordsRegexAndHashtags() = runBlocking {
        val root = notes("a.txt" to "Apple pie\nbanana\nboth apple banana", "b.txt" to "apple only",
            "t.txt" to "#t top\n= T1\nx #t\n= T2 #t\n= T3\n#t")
        // Files must hold every word, while a line needs only one; the flag decides whether
        // "Apple" matches "apple", and b.txt lacks banana.
        assertEquals(listOf("Apple pie", "banana", "both apple banana"), texts(grepMultipleWords(listOf("apple", "banana"), true)))
        assertEquals(listOf("banana", "both apple banana"), texts(grepMultipleWords(listOf("apple", "banana"), false)))
        assertEquals(listOf("Apple pie", "apple only"), texts(grepRegex(Regex("p{2}le [op]"))))
        assertEquals(listOf(0, 1, 1, 4), grepHashtags("#t").map { it.lineNumber })
        assertEquals(File(root, "t.txt"), grepHashtags("#t")[0].file)

        write(File(root, "c.txt"), "<<< foo\n<<<bar <<< foo\na #x b,#y\nurl/#no #x")
        write(File(root, "d.txt"), "<<< baz #y")
        // Words follow <<< with or without a space, several per line, each listed once; "url/#no"
        // is no tag, while "#y" after a comma is.
        assertEquals(listOf("bar", "baz", "foo"), findComeFromWords().split("|").sorted())
        assertEquals(listOf("#t", "#x", "#y"), findHashTags().split("|").sorted())
    }

    @Test
    fun remindersByPriority() = runBlocking {
        fun d(k: Int) = SimpleDateFormat("M/d/yy", Locale.US).format(Date(System.currentTimeMillis() + k * 86_400_000L))
        notes("r.txt" to "[${d(3)}]@ later\n[${d(0)}]! due\nplain\n[${d(-5)}]@ gone\n[${d(1)}]- note")
        val items = grepReminders(RuntimeEnvironment.getApplication())
        // Sorted by priority: "!" today gives 0, "-" one day ahead gives 1 (hidden in
        // ReminderTest's strict table), and "@" three days ahead gives 3; the past "@" line and
        // the plain line are dropped.
        assertEquals(listOf("due", "note", "later"), items.map { it.text.substringAfter(' ') })
        assertEquals(listOf(0, 1, 3), items.map { it.reminder!!.priority })
    }
}
