/*
 * Runs a text search over notes and shows the hits as a list that the user can filter by age and
 * reorder. onCreate reads the query and calls reloadSearch. startSearch chooses a grep routine
 * from the query's shape and the database settings, then stores the hits in results along with the
 * regexes used for display and ranking. displayResults reads those fields, plus cutoffTime and
 * sortMode from the toolbar spinners, and rebuilds the adapter, so each spinner change only
 * re-filters the stored hits. Hits can be previewed in a ViewerPopup or opened in TextEditor, and
 * a successful return from the editor runs the search again.
 */
package jp.qualefen.noname.howmm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Space
import android.widget.Spinner
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.window.layout.WindowMetricsCalculator
import app.ui.CacheFile
import app.ui.DatabaseHolder
import app.ui.GrepItem
import app.ui.NotFoundDialog
import app.ui.ViewerPopup
import app.ui.grepHashtags
import app.ui.grepMultipleWords
import app.ui.grepRegex
import app.ui.grepTitles
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.regex.PatternSyntaxException
import ui.binding.ResultsBinding

class HowmmResults : AppCompatActivity(), GrepView.Callback {

    private lateinit var binding: ResultsBinding
    private lateinit var mViewerPopup: ViewerPopup
    private var searchView: SearchView? = null
    /**
     * Null while no search has produced hits; displayResults does nothing until it is set.
     */
    private var results: List<GrepItem>? = null
    /**
     * Handed to the adapter and the preview popup. It stays null for the title listing and hashtag
     * searches.
     */
    private var pattern: Regex? = null
    /**
     * Set only in plain-word mode. When it is null, displayResults sorts without the match-first
     * step.
     */
    private var highlightPattern: Regex? = null
    /**
     * Epoch milliseconds; hits whose file was modified earlier are hidden. The value 0 keeps every
     * hit.
     */
    private var cutoffTime: Long = 0
    /**
     * Codes read by displayResults: 0 newest file first, 1 oldest first, 2 line text descending, 3
     * line text ascending, 4 random.
     */
    private var sortMode: Int = 0
    /**
     * Assigned in onCreate before the first reloadSearch, which reads it.
     */
    private lateinit var mQueryStr: String

    /**
     * Shared by the long-click and new-note paths. Only RESULT_OK re-runs the search, so a
     * cancelled edit keeps the current list.
     */
    private val launcher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) {
            reloadSearch()
        }
    }

    private val scope = MainScope()

    /**
     * Clearing results first makes displayResults a no-op while the new search runs. searchView is
     * null until the options menu exists, so the first call from onCreate skips setQuery.
     */
    private fun reloadSearch() {
        results = null
        startSearch(mQueryStr)
        searchView?.setQuery(mQueryStr, false)
    }

    /**
     * Prefixes each regex metacharacter with a backslash so the text matches literally, e.g.
     * "a.b(1)" becomes "a\.b\(1\)". Other characters pass through unchanged.
     */
    private fun escapeRegex(input: String): String {
        val escapable = ".^\$[]{}*+?|()\\"
        return buildString {
            for (c in input) {
                if (c in escapable) append('\\')
                append(c)
            }
        }
    }

    /**
     * Shows the progress bar and hides the list, then resets both regexes so no earlier query's
     * patterns survive into a mode that doesn't set them. An empty query lists titles, a query
     * containing "#" searches hashtags, and any other query is a word or regex search depending on
     * the database flags.
     */
    private fun startSearch(query: String) {
        scope.launch(Dispatchers.Main) {
            binding.progressBar.visibility = View.VISIBLE
            binding.grepView.visibility = View.INVISIBLE
            pattern = null
            highlightPattern = null
            val items: List<GrepItem> = if (query.isEmpty()) {
                grepTitles()
            } else if (query.contains("#")) {
                grepHashtags(query)
            } else {
                val ignoreCase = DatabaseHolder.getDatabase().ignoreCase
                if (!DatabaseHolder.getDatabase().useRegex) {
                    var escaped = escapeRegex(query)
                    // The split runs on the already escaped text, so each part is a literal
                    // fragment. "a\.b c" gives ["a\.b", "c"], which are joined into the
                    // alternation "a\.b|c". The file search matches plain text, so it gets the
                    // words of the raw query.
                    val blanks = Regex("[ \u3000\\t]+")
                    val parts = escaped.split(blanks)
                    if (parts.size > 1) escaped = parts.joinToString("|")
                    // Matches any of the words only when it follows "<<<" and optional blanks, and
                    // ends at a word boundary, in the search's case setting. It is used only to
                    // rank results, not to find them.
                    highlightPattern = Regex("<<<[ \u3000\\t]*($escaped)\\b", if (ignoreCase) setOf(RegexOption.IGNORE_CASE) else emptySet())
                    // pattern uses the same alternation as the ranking regex but without the "<<<"
                    // anchor, so it marks every occurrence of any word.
                    pattern = if (ignoreCase) Regex(escaped, RegexOption.IGNORE_CASE) else Regex(escaped)
                    grepMultipleWords(query.split(blanks), ignoreCase)
                } else {
                    // Regex mode compiles the raw query. Invalid syntax is shown in the dialog
                    // of a search that found nothing.
                    val regex = try {
                        if (ignoreCase) Regex(query, RegexOption.IGNORE_CASE) else Regex(query)
                    } catch (e: PatternSyntaxException) {
                        showNotFoundDialog(e.message ?: query)
                        // Leaves the launch before results is touched, so the progress bar stays
                        // visible until the dialog's listener finishes the activity.
                        return@launch
                    }
                    val result = grepRegex(regex)
                    pattern = regex
                    result
                }
            }
            // An empty hit list leaves results null and ends in the not-found dialog.
            if (items.isNotEmpty()) {
                results = items
                displayResults()
                binding.progressBar.visibility = View.GONE
                binding.grepView.visibility = View.VISIBLE
            } else {
                showNotFoundDialog()
            }
        }
    }

    // Items whose text matches the pattern come first
    private class ByRegexMatch(private val pat: Regex) : Comparator<GrepItem> {
        /**
         * Boolean comparison orders false before true, so comparing bMatch with aMatch puts
         * matches first. If only a matches, true.compareTo(false) gives 1, the return value is -1,
         * and a sorts ahead.
         */
        override fun compare(a: GrepItem, b: GrepItem): Int {
            val aMatch = pat.containsMatchIn(a.text)
            val bMatch = pat.containsMatchIn(b.text)
            return bMatch.compareTo(aMatch)
        }
    }

    /**
     * Newer files first: b's time is compared against a's. Equal times return 0, so a wrapper can
     * break the tie.
     */
    private class ByModifiedTimeDesc : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            return b.file.lastModified().compareTo(a.file.lastModified())
        }
    }

    private class ByModifiedTimeAsc : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            return a.file.lastModified().compareTo(b.file.lastModified())
        }
    }

    private class ByLineTextDesc : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            return b.text.compareTo(a.text)
        }
    }

    private class ByLineTextAsc : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            return a.text.compareTo(b.text)
        }
    }

    /**
     * Each Then* class defers to its base comparator and only breaks a tie.
     * ThenByLineNumber(ThenByModifiedTimeAsc(byMatch)) therefore orders by match, then by file
     * time, then by line number.
     */
    private class ThenByModifiedTimeAsc(private val base: Comparator<GrepItem>) : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            val result = base.compare(a, b)
            if (result != 0) return result
            return a.file.lastModified().compareTo(b.file.lastModified())
        }
    }

    private class ThenByModifiedTimeDesc(private val base: Comparator<GrepItem>) : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            val result = base.compare(a, b)
            if (result != 0) return result
            return b.file.lastModified().compareTo(a.file.lastModified())
        }
    }

    /**
     * The innermost key in the time-based chains, so hits from one file stay in line order.
     */
    private class ThenByLineNumber(private val base: Comparator<GrepItem>) : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            val result = base.compare(a, b)
            if (result != 0) return result
            return a.lineNumber.compareTo(b.lineNumber)
        }
    }

    private class ThenByLineTextDesc(private val base: Comparator<GrepItem>) : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            val result = base.compare(a, b)
            if (result != 0) return result
            return b.text.compareTo(a.text)
        }
    }

    private class ThenByLineTextAsc(private val base: Comparator<GrepItem>) : Comparator<GrepItem> {
        override fun compare(a: GrepItem, b: GrepItem): Int {
            val result = base.compare(a, b)
            if (result != 0) return result
            return a.text.compareTo(b.text)
        }
    }

    /**
     * Any open preview is closed because the list positions it was opened from are about to
     * change. A new adapter is built on each call from the stored results, so the filter and sort
     * always start from the full hit list.
     */
    private fun displayResults() {
        val items = results ?: return
        if (items.isEmpty()) return

        if (mViewerPopup.isShowing) {
            mViewerPopup.dismiss()
        }

        // Example: with the 30-day cutoff taken at time T, a file modified at T minus 40 days
        // fails the check and its hits are dropped. Its hits return if the cutoff is set back to
        // 0.
        val filtered = items.filter { it.file.lastModified() >= cutoffTime }.toMutableList()

        if (sortMode == 4) {
            // Shuffling on each call gives a new order whenever either spinner fires.
            filtered.shuffle()
        } else {
            val highlight = highlightPattern
            // The same sort modes as below, with the "<<<" ranking match placed ahead of every
            // other key.
            val comparator: Comparator<GrepItem>? = if (highlight != null) {
                val byMatch = ByRegexMatch(highlight)
                when (sortMode) {
                    1 -> ThenByLineNumber(ThenByModifiedTimeAsc(byMatch))
                    3 -> ThenByModifiedTimeAsc(ThenByLineTextAsc(byMatch))
                    2 -> ThenByModifiedTimeAsc(ThenByLineTextDesc(byMatch))
                    else -> ThenByLineNumber(ThenByModifiedTimeDesc(byMatch))
                }
            } else {
                null
            }

            // Used when no ranking regex exists, i.e. outside plain-word mode.
            val sorted = comparator ?: when (sortMode) {
                1 -> ThenByLineNumber(ByModifiedTimeAsc())
                3 -> ThenByModifiedTimeAsc(ByLineTextAsc())
                2 -> ThenByModifiedTimeAsc(ByLineTextDesc())
                else -> ThenByLineNumber(ByModifiedTimeDesc())
            }

            // sortWith is stable, so hits that tie on every key keep the order the grep returned.
            filtered.sortWith(sorted)
        }

        val adapter = GrepView.Adapter(applicationContext, filtered)
        // Passes the regex used for marking matches; the database flag decides whether marking is
        // applied.
        adapter.configure(pattern, DatabaseHolder.getDatabase().isHighlightEnabled)
        binding.grepView.adapter = adapter
    }

    /**
     * Serves both the no-hits case and a bad regex, whose syntax message replaces the default
     * text. Dismissing the dialog always finishes the activity.
     */
    private fun showNotFoundDialog(message: String = getString(R.string.label_not_found)) {
        val dialog = NotFoundDialog.newInstance(message)
        dialog.setListener(object : NotFoundDialog.DialogListener {
            override fun onDismissed() {
                finish()
            }
        })
        dialog.show(supportFragmentManager, "dialog")
    }

    /**
     * Acts only on key-up while the preview is showing; key-down events and every other state fall
     * through to the default handling. Space pages down, and Shift+Space or Alt+Space pages up.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        if (event.action != KeyEvent.ACTION_UP) {
            return super.dispatchKeyEvent(event)
        }
        if (!mViewerPopup.isShowing) {
            return super.dispatchKeyEvent(event)
        }

        when (keyCode) {
            KeyEvent.KEYCODE_PAGE_DOWN -> {
                mViewerPopup.scrollPageDown()
                return true
            }
            KeyEvent.KEYCODE_PAGE_UP -> {
                mViewerPopup.scrollPageUp()
                return true
            }
            KeyEvent.KEYCODE_SPACE -> {
                if (event.isShiftPressed || event.isAltPressed) {
                    mViewerPopup.scrollPageUp()
                } else {
                    mViewerPopup.scrollPageDown()
                }
                return true
            }
            else -> return super.dispatchKeyEvent(event)
        }
    }

    /**
     * Opens the hit's file in the editor at its line. The preview is closed first so it doesn't
     * stay over the list when the activity returns.
     */
    override fun onItemLongClick(position: Int): Boolean {
        val item = binding.grepView.adapter.getItem(position) as GrepItem
        if (mViewerPopup.isShowing) {
            mViewerPopup.dismiss()
        }
        val intent = Intent(this, TextEditor::class.java)
        intent.putExtra("TextEditorPathName", item.file.absolutePath)
        intent.putExtra("TextEditorLineNumber", item.lineNumber)
        launcher.launch(intent)
        return true
    }

    /**
     * The popup is shown before the file is loaded into it, and the search pattern is passed along
     * for marking.
     */
    override fun showItemPreview(position: Int) {
        mViewerPopup.showAtParent(binding.contentLayout)
        val item = binding.grepView.adapter.getItem(position) as GrepItem
        mViewerPopup.loadFile(pattern, item.file, item.lineNumber)
    }

    /**
     * Back first closes an open preview; only a second press leaves the activity.
     */
    override fun onBackPressed() {
        if (mViewerPopup.isShowing) {
            mViewerPopup.dismiss()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = ResultsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Made before the search starts: its results may arrive before the window is attached.
        mViewerPopup = ViewerPopup(this, null)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""

        // A missing query becomes the empty string, which runs the title listing in startSearch.
        mQueryStr = intent?.extras?.getString("query") ?: ""

        val daysSpinner = binding.toolbarTools.findViewById<Spinner>(R.id.spinnerDays)
        val daysAdapter = ArrayAdapter.createFromResource(this, R.array.label_days, android.R.layout.simple_spinner_dropdown_item)
        daysSpinner.adapter = daysAdapter
        daysSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                val now = System.currentTimeMillis()
                // Each offset is days times 86,400,000 ms, e.g. 30 × 86,400,000 = 2,592,000,000.
                // The cutoff is taken at selection time and stays fixed until the next selection.
                cutoffTime = when (position) {
                    0 -> 0L
                    1 -> now - 2_592_000_000L  // 30 days
                    2 -> now - 15_724_800_000L  // 182 days
                    3 -> now - 31_536_000_000L  // 365 days
                    else -> cutoffTime
                }
                displayResults()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        val sortSpinner = binding.toolbarTools.findViewById<Spinner>(R.id.spinnerSort)
        val sortAdapter = ArrayAdapter.createFromResource(this, R.array.label_sort_types, android.R.layout.simple_spinner_dropdown_item)
        sortSpinner.adapter = sortAdapter
        sortSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Spinner positions map to sortMode codes: positions 1 and 2 give modes 2 and 1,
                // and the other positions keep their number.
                sortMode = when (position) {
                    0 -> 0
                    1 -> 2
                    2 -> 1
                    3 -> 3
                    4 -> 4
                    else -> sortMode
                }
                displayResults()
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Routes long clicks and preview requests from the list back to this activity.
        binding.grepView.setCallback(this)
        binding.grepView.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                showItemPreview(position)
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // A zero-height footer that cannot be selected, since the last argument to addFooterView
        // is false.
        val spaceView = Space(this)
        spaceView.minimumHeight = 0
        binding.grepView.addFooterView(spaceView, null, false)

        val fab = binding.floatingActionButton
        // Opens the editor with no path and an empty title; a RESULT_OK return re-runs the search
        // like an edit does.
        fab.setOnClickListener {
            if (mViewerPopup.isShowing) {
                mViewerPopup.dismiss()
            }
            val intent = Intent(this, TextEditor::class.java)
            intent.putExtra("TextEditorPathName", null as String?)
            intent.putExtra("TextEditorTitle", "")
            launcher.launch(intent)
        }

        // Runs last, after the popup, spinners and list listeners are in place.
        reloadSearch()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_results, menu)
        val searchItem = menu.findItem(R.id.menu_search)
        val sv = searchItem.actionView as SearchView
        searchView = sv
        // Expands the search box without taking focus, so no keyboard appears when the screen
        // opens.
        sv.isIconified = false
        sv.clearFocus()

        val displayWidth = WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(this).bounds.width()
        // Caps the box at half the current window width, e.g. 540 px on a 1080 px wide window.
        sv.maxWidth = (displayWidth * 0.5).toInt()

        if (mQueryStr.isNotEmpty()) {
            sv.setQuery(mQueryStr, false)
        }

        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Each submit starts this activity again with the trimmed text in the "query" extra
            // that onCreate reads, using FLAG_ACTIVITY_CLEAR_TOP.
            override fun onQueryTextSubmit(text: String): Boolean {
                if (mViewerPopup.isShowing) {
                    mViewerPopup.dismiss()
                }
                val intent = Intent(this@HowmmResults, HowmmResults::class.java)
                intent.setAction("android.intent.action.SEARCH")
                intent.putExtra("query", text.trim())
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(intent)
                return true
            }

            // Returning false leaves typing to SearchView's default handling; the search only runs
            // on submit.
            override fun onQueryTextChange(text: String): Boolean = false
        })

        // Focusing the search box closes the preview so it doesn't cover the input.
        sv.setOnQueryTextFocusChangeListener { _, hasFocus ->
            if (hasFocus && mViewerPopup.isShowing) {
                mViewerPopup.dismiss()
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDetachedFromWindow() {
        if (mViewerPopup.isShowing) {
            mViewerPopup.dismiss()
        }
        super.onDetachedFromWindow()
    }

    /**
     * The tools toggle shows or hides the toolbar together with its shadow and swaps the menu icon
     * to match.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> onBackPressed()
            R.id.menu_open_tools -> {
                var iconRes: Int
                if (binding.toolbarTools.visibility == View.GONE) {
                    binding.toolbarTools.visibility = View.VISIBLE
                    binding.toolbarToolsShadow.visibility = View.VISIBLE
                    iconRes = R.drawable.ic_cancel_24dp
                } else {
                    binding.toolbarTools.visibility = View.GONE
                    binding.toolbarToolsShadow.visibility = View.GONE
                    iconRes = R.drawable.ic_arrow_drop_down_circle_24dp
                }
                item.setIcon(iconRes)
            }
            R.id.menu_results_reload -> {
                // Only the title listing (empty query) clears "title.cache" before reloading.
                if (mQueryStr.isEmpty()) {
                    CacheFile.clear("title.cache")
                }
                reloadSearch()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPause() {
        // The scope is cancelled here only when the activity is finishing. A plain pause lets a
        // running search complete.
        if (isFinishing) {
            scope.cancel()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // A rotation destroys the activity without finishing it, so its search stops here.
        scope.cancel()
        super.onDestroy()
    }
}
