package jp.qualefen.noname.howmm

import android.os.Looper
import app.ui.AppPrefs
import app.ui.DatabaseHolder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf

/** Test helpers: fresh settings for each test, a notes folder, waiting for background searches. */
object TestSupport {
    /**
     * Robolectric makes a new HowmmApplication for each test but keeps static state, so the lazy
     * AppPrefs of DatabaseHolder is pointed at this test's one.
     */
    fun prefs(): AppPrefs {
        val lazy = DatabaseHolder::class.java.getDeclaredField("lazyDatabase").apply { isAccessible = true }.get(null)
        lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }.set(lazy, HowmmApplication.prefs)
        return DatabaseHolder.getDatabase()
    }

    /** A new notes folder made the root dir, holding the given files (relative path to text). */
    fun notes(vararg files: Pair<String, String>): File {
        val root = Files.createTempDirectory("notes").toFile()
        prefs().setRootDir(root.absolutePath)
        for ((name, text) in files) write(File(root, name), text)
        return root
    }

    /** Whether the activity's coroutine scope still runs. */
    fun scopeActive(activity: Any) =
        (activity.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(activity) as CoroutineScope).isActive

    fun write(file: File, text: String, modified: Long = 0L) {
        file.parentFile?.mkdirs()
        file.writeText(text)
        if (modified != 0L) file.setLastModified(modified)
    }

    /** Runs the main looper until the condition holds, letting work on other threads finish. */
    fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }
}
