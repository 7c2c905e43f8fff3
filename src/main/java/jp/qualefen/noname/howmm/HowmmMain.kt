/*
 * Runs the start screen. A coroutine searches the notes for reminder lines and title lines and
 * shows them in two GrepView lists, and a progress bar stays on each list until its result
 * arrives. reload runs when the activity is created and again whenever the editor, started through
 * launcher, returns RESULT_OK, so the lists follow new edits. The reminders are also broadcast to
 * the home screen widget. Row taps go through ListCallback, which previews the file in the shared
 * ViewerPopup or opens it in TextEditor at the hit's line, and onDestroy cancels the scope.
 */
package jp.qualefen.noname.howmm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import app.ui.GrepItem
import app.ui.ViewerPopup
import app.ui.grepReminders
import app.ui.grepTitles
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import ui.binding.ActivityMainBinding

/** The app's start: the reminders and the recent notes, with search and settings in the menu. */
class HowmmMain : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var mViewerPopup: ViewerPopup
    /**
     * Main-thread scope: the grep functions switch to Dispatchers.IO themselves, so the view
     * updates after them run back on the main thread.
     */
    private val scope = MainScope()

    /**
     * A field initializer, because result launchers must be registered before the activity is
     * started.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            reload()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        mViewerPopup = ViewerPopup(this, null)
        binding.grepViewReminders.setCallback(ListCallback(binding.grepViewReminders))
        binding.grepViewRecent.setCallback(ListCallback(binding.grepViewRecent))
        binding.textViewShowAll.setOnClickListener {
            startActivity(Intent(this, HowmmResults::class.java))
        }
        binding.floatingActionButton.setOnClickListener {
            val intent = Intent(this, TextEditor::class.java)
            intent.putExtra("TextEditorPathName", null as String?)
            intent.putExtra("TextEditorTitle", "")
            // Started through launcher so that a RESULT_OK return from the editor reloads both
            // lists.
            launcher.launch(intent)
        }
        reload()
    }

    private fun reload() {
        // Reminders are searched, shown and sent to the widget before the title search starts, so
        // the reminder list fills first.
        scope.launch {
            binding.progressBarReminders.visibility = View.VISIBLE
            binding.progressBarRecent.visibility = View.VISIBLE
            val reminders = grepReminders(applicationContext)
            showList(binding.grepViewReminders, binding.progressBarReminders, binding.textViewRemindersNotFound, reminders)
            sendToWidget(reminders)
            // Keeps the ten title hits whose files changed most recently; a file with several
            // title lines can fill several of these places.
            val recent = grepTitles().sortedByDescending { it.file.lastModified() }.take(RECENT_COUNT)
            showList(binding.grepViewRecent, binding.progressBarRecent, binding.textViewRecentNotFound, recent)
        }
    }

    /**
     * A new adapter replaces the old items wholesale; the not-found text shows only when the list
     * is empty.
     */
    private fun showList(view: GrepView, progress: ProgressBar, notFound: TextView, items: List<GrepItem>) {
        view.adapter = GrepView.Adapter(this, items)
        progress.visibility = View.GONE
        notFound.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
    }

    /** Each entry is "text,TYPE,priority"; the widget drops an entry whose text holds a comma. */
    private fun sendToWidget(reminders: List<GrepItem>) {
        // Commas in the text become spaces, so the text cannot add fields to the three the entry
        // carries. Items without a reminder are skipped.
        val entries = reminders.mapNotNull { item ->
            item.reminder?.let { "${item.text.replace(',', ' ')},${it.type.name},${it.priority}" }
        }
        val intent = Intent(this, HowmmReminderAppWidget::class.java)
        intent.action = "jp.qualefen.noname.howmm.HowmmAppWidget.ACTION_HOWMM_WIDGET_SENDDATA"
        // An explicit broadcast to HowmmReminderAppWidget, with all entries in one String array
        // extra.
        intent.putExtra("jp.qualefen.noname.howmm.HowmmAppWidget.EXTRA_HOWMM_WIDGET_SENDDATA", entries.toTypedArray())
        sendBroadcast(intent)
    }

    /** A tap previews the hit, a long press opens it in the editor at its line. */
    private inner class ListCallback(private val list: GrepView) : GrepView.Callback {
        override fun showItemPreview(position: Int) {
            // position indexes the adapter of the list this callback was built for, so each list
            // reads its own items.
            val item = list.adapter.getItem(position) as GrepItem
            mViewerPopup.showAtParent(binding.contentLayout)
            mViewerPopup.loadFile(null, item.file, item.lineNumber)
        }

        override fun onItemLongClick(position: Int): Boolean {
            val item = list.adapter.getItem(position) as GrepItem
            // An open preview is closed before the editor takes over.
            if (mViewerPopup.isShowing) {
                mViewerPopup.dismiss()
            }
            val intent = Intent(this@HowmmMain, TextEditor::class.java)
            intent.putExtra("TextEditorPathName", item.file.absolutePath)
            intent.putExtra("TextEditorLineNumber", item.lineNumber)
            launcher.launch(intent)
            return true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val sv = menu.findItem(R.id.menu_main_search).actionView as SearchView
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // The trimmed query goes to HowmmResults as a SEARCH intent, with the text under
            // "query".
            override fun onQueryTextSubmit(text: String): Boolean {
                val intent = Intent(this@HowmmMain, HowmmResults::class.java)
                intent.setAction("android.intent.action.SEARCH")
                intent.putExtra("query", text.trim())
                startActivity(intent)
                return true
            }

            // Returning false leaves typing to the SearchView; nothing is searched until the query
            // is submitted.
            override fun onQueryTextChange(text: String): Boolean = false
        })
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_main_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The popup is closed first, and the scope is cancelled so a reload still running does not
     * touch the views of a destroyed activity.
     */
    override fun onDestroy() {
        if (mViewerPopup.isShowing) {
            mViewerPopup.dismiss()
        }
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        /** How many recent titles the main screen lists. */
        const val RECENT_COUNT = 10
    }
}
