/*
 * Runs HowmmMain under Robolectric until its screen settles, then prints what the screen shows.
 * start() sets the notes root before the activity is built. It then pumps the main looper until no
 * shown ProgressBar remains or a minute has passed, and walks the view tree with printScreen.
 */
package jp.qualefen.noname.howmm

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ProgressBar
import android.widget.TextView
import app.ui.DatabaseHolder
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start here, with Robolectric as the host (not a test: the README's start command runs
 * it): HowmmMain on the notes folder given as -Dnotes=DIR, then what its screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val notes = System.getProperty("notes") ?: error("give the notes folder: -Dnotes=DIR")
        DatabaseHolder.getDatabase().setRootDir(File(notes).absolutePath)
        val activity = Robolectric.buildActivity(HowmmMain::class.java).setup().get()
        val root = activity.window.decorView
        val deadline = System.currentTimeMillis() + 60_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // idle() runs only work already queued on the main thread, and the sleep gives work on
            // other threads time to post its results back.
            Thread.sleep(20)
        } while (anyLoading(root) && System.currentTimeMillis() < deadline)
        printScreen(root)
    }

    private fun anyLoading(view: View): Boolean = when {
        // A hidden view counts as not loading, and so does everything under it.
        !view.isShown -> false
        view is ProgressBar -> true
        view is ViewGroup -> (0 until view.childCount).any { anyLoading(view.getChildAt(it)) }
        else -> false
    }

    private fun printScreen(view: View) {
        if (!view.isShown) return
        when (view) {
            is AdapterView<*> -> {
                val adapter = view.adapter ?: return
                for (i in 0 until adapter.count) {
                    // The rows come from the adapter itself, so rows the list has not laid out are
                    // printed too. A row that is not a TextView prints its item's toString.
                    val row = adapter.getView(i, null, view)
                    println("  row: " + ((row as? TextView)?.text ?: adapter.getItem(i)))
                }
            }
            is TextView -> if (view.text.isNotEmpty()) println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printScreen(view.getChildAt(i))
        }
    }
}
