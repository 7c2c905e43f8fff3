/*
 * Provides a plain-text note editor screen: it opens an existing note, or prepares a new one from
 * intent extras, and keeps a history of edits so they can be undone one at a time. Menu items,
 * hardware keys and user-set shortcut keys all lead into handleMenuAction, which saves, quits,
 * inserts dates or undoes. A save writes the text in the configured encoding and newline style,
 * then passes the note's come-from words and hashtags to the database. The activity result is
 * RESULT_OK after a save or a confirmed delete, and RESULT_CANCELED otherwise. A nested dialog
 * fragment builds a date or date-time stamp with a type prefix and inserts it at the cursor.
 */
package jp.qualefen.noname.howmm

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.util.SparseIntArray
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import ui.binding.ActivityEditorBinding
import ui.binding.FragmentDialogReminderBinding
import ui.HashtagDialog
import app.ui.DatabaseHolder
import app.ui.NotFoundDialog
import app.ui.ReminderDialog
import app.ui.comeFromRegex
import app.ui.hashtagRegex
import ui.getPosFromLine
import java.io.File
import java.io.IOException
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class TextEditor : AppCompatActivity() {
    private lateinit var binding: ActivityEditorBinding
    private lateinit var editText: EditText
    private lateinit var file: File
    /**
     * Registered in a field initializer so the launcher exists before the activity starts, as the
     * result API requires; the picked URI, or null on cancel, goes to handleImageUri.
     */
    private val imagePicker = registerForActivityResult(ActivityResultContracts.GetContent()) {
        handleImageUri(it)
    }
    /**
     * Set by the text watcher on every change made after loading, undo included; it decides
     * whether quitting asks for confirmation and whether saving writes at all.
     */
    private var modified = false

    /**
     * Undo stack, newest entry last. Each entry stores where a change started, how long the
     * inserted text is, and the text it replaced.
     */
    private val editHistory = ArrayList<EditHistoryItem>()
    /**
     * True only while undo applies its own replacement, so that replacement is not pushed back
     * onto the stack.
     */
    private var suppressHistory = false

    /**
     * Example: replacing "x" at offset 5 with "ab" records (5, 2, "x"); undo then replaces offsets
     * 5 to 7 with "x".
     */
    private data class EditHistoryItem(val mStart: Int, val mCount: Int, val mBeforeText: CharSequence)

    /**
     * Maps a key code to a MENU_ID_ value; filled in setupShortcuts.
     */
    private val shortcutKeys = SparseIntArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEditorBinding.inflate(layoutInflater)
        setContentView(binding.root)
        editText = binding.editText

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = ""

        /**
         * Runs before the watcher is attached, so the loaded text neither marks the note modified
         * nor enters the undo history.
         */
        loadFile()

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                if (suppressHistory) return
                // Stores after, the length of the incoming text, because that is the span undo
                // must cut out later.
                editHistory.add(EditHistoryItem(start, after, s.subSequence(start, start + count)))
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                modified = true
            }
        })
        editText.setTextSize(DatabaseHolder.getDatabase().fontSize.toFloat())
        setupShortcuts()
    }

    private fun showHashtagDialog() {
        val hashtags = DatabaseHolder.getDatabase().hashtags
        // Offers the hashtags stored in the database; the chosen one is inserted at the cursor.
        val hashtagDialog = HashtagDialog.newInstance(getString(R.string.label_hashtag), hashtags.toTypedArray())
        hashtagDialog.setListener(object : HashtagDialog.Listener {
            override fun onSelected(result: String) {
                insertAtCursor(result)
            }
        })
        hashtagDialog.show(supportFragmentManager, "dialog")
    }

    private fun handleImageUri(uri: Uri?) {
        uri?.run {
            // Keeps read access to the image after a restart, so the inserted link stays usable.
            // A picker that grants no lasting access still gets its link.
            try {
                contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            } catch (e: SecurityException) {
            }
            // Uses the last segment of the URI path as the link label, or an empty label when the
            // URI has no path; the spaces on both sides keep the link apart from neighbouring
            // words.
            val filename = uri.path?.substringAfterLast('/') ?: ""
            insertAtCursor(" ![$filename]($uri) ")
        }
    }

    private fun insertAtCursor(s: CharSequence) {
        // Inserts at the start of any selection without replacing the selected text.
        editText.text.insert(editText.selectionStart, s)
    }

    private fun handleMenuAction(id: Int) {
        when (id) {
            MENU_ID_SAVEANDQUIT -> saveAndQuit()
            MENU_ID_QUIT -> {
                // Unchanged text closes at once; otherwise the user must confirm, and the edits
                // are then dropped without saving.
                if (!modified) {
                    setResult(Activity.RESULT_CANCELED)
                    finish()
                } else {
                    val str = getString(R.string.message_confirm_exit)
                    val dialog = ReminderDialog.newInstance(str)
                    dialog.setListener(object : ReminderDialog.Listener {
                        override fun onCancel() {}

                        override fun onConfirm() {
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                        }
                    })
                    dialog.show(supportFragmentManager, "dialog")
                }
            }
            MENU_ID_DATE -> {
                DatePickerDialogFragment().show(supportFragmentManager, "datePicker")
            }
            MENU_ID_CURDATETIME -> {
                val curDateTime = DatabaseHolder.getDatabase().getDateFormat(applicationContext, true).format(Date())
                insertAtCursor(curDateTime)
            }
            MENU_ID_UNDO -> undo()
            MENU_ID_REMOVE_FILE -> confirmRemoveFile()
        }
    }

    private fun loadFile() {
        intent?.run {
            val pathname = getStringExtra("TextEditorPathName")
            val dateFormat = DatabaseHolder.getDatabase().getDateFormat(applicationContext, true)
            if (pathname == null) {
                // new text
                val rootDir = DatabaseHolder.getDatabase().rootDir
                val ext = DatabaseHolder.getDatabase().defaultExt
                // Gives a year/month directory path and a file name of date and
                // hour-minute-second, with kk counting hours 1 to 24; the quotes make the
                // extension literal text.
                val fileFormat = SimpleDateFormat("yyyy/MM/yyyy-MM-dd-kkmmss.'$ext'", Locale.US)
                file = File(rootDir + '/' + fileFormat.format(Date()))
                val noteTitle = getStringExtra("TextEditorTitle") ?: ""
                editText.setText("= $noteTitle\n\n${dateFormat.format(Date())}")
                // Offset 2 sits just after "= ", so typing goes straight into the title line.
                editText.setSelection(2)
                return
            }
            file = File(pathname)
            if (!file.exists()) { // new text (full path)
                editText.setText("= $title\n\n${dateFormat.format(Date())}")
                editText.setSelection(2)
                return
            }
            if (file.isFile && file.canRead()) {
                val encoding = DatabaseHolder.getDatabase().encoding
                val text = try {
                    // Line endings become "\n" here, as saveToFile() expects, or a CRLF note
                    // would gain a '\r' on each save.
                    file.bufferedReader(Charset.forName(encoding)).use { it.readText() }.replace(Regex("\r\n?"), "\n")
                } catch (e: IOException) {
                    // On a read error the editor closes, so no save can overwrite the note.
                    Log.e("Howmm", "prepareText(): File IO error ${file.absolutePath}")
                    return@run
                }
                editText.setText(text)
                // Puts the cursor at the offset getPosFromLine returns for the requested line
                // number, which defaults to 0 when the extra is absent.
                val line = getIntExtra("TextEditorLineNumber", 0)
                editText.setSelection(getPosFromLine(text, line))
                return
            }
        }
        // Reached when there is no intent, or the path exists but is not a readable file, or
        // reading it failed.
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    private fun saveAndQuit() {
        // An empty note is offered for deletion instead of being written as an empty file.
        if (editText.text.isEmpty()) {
            confirmRemoveFile()
            return
        }
        if (modified) {
            // A failed write keeps the editor open with the edits, and says so.
            if (!saveToFile()) {
                NotFoundDialog.newInstance(getString(R.string.error_save, file.toString())).show(supportFragmentManager, "dialog")
                return
            }
            // update comefrom words and hashtags
            // Group 1 of the come-from regex is the word. distinct() keeps the first occurrence's
            // order.
            val comefroms = comeFromRegex.findAll(editText.text).map { it.groupValues[1] }
            val comeFromList = comefroms.distinct().toList()
            // Takes the last group of each hashtag match as the tag text. Both lists reach the
            // database only after a successful write.
            val hashtags = hashtagRegex.findAll(editText.text).map { it.groupValues[it.groupValues.size - 1] }
            val hashtagList = hashtags.distinct().toList()
            DatabaseHolder.getDatabase().setComeFromWords(comeFromList)
            DatabaseHolder.getDatabase().setHashtags(hashtagList)
            setResult(Activity.RESULT_OK)
        } else {
            // Nothing was edited, so the file is not touched.
            setResult(Activity.RESULT_CANCELED)
        }
        finish()
    }

    private fun confirmRemoveFile() {
        val str = getString(R.string.message_confirm_remove_file, file.toString())
        val dialog = ReminderDialog.newInstance(str)
        dialog.setListener(object : ReminderDialog.Listener {
            override fun onCancel() {}

            override fun onConfirm() {
                // Runs only after the user confirms; cancelling leaves the file and the editor as
                // they were.
                file.delete()
                setResult(Activity.RESULT_OK)
                finish()
            }
        })
        dialog.show(supportFragmentManager, "dialog")
    }

    private fun saveToFile(): Boolean {
        if (!file.exists()) {
            // Creates the year/month directories that a new note's path needs.
            file.parentFile?.mkdirs()
        }
        val encoding = DatabaseHolder.getDatabase().encoding
        val newline = DatabaseHolder.getDatabase().newline
        return try {
            // Turns each "\n" back into the newline sequence from preferences, e.g. "\r\n", and
            // rewrites the whole file. Any exception here, including an unknown encoding name,
            // makes the method return false.
            file.bufferedWriter(Charset.forName(encoding)).use { it.write(editText.text.toString().replace("\n", newline)) }
            true
        } catch (e: Exception) {
            Log.e("Howmm", "saveToFile(): File IO error")
            false
        }
    }

    private fun setupShortcuts() {
        // Each preference holds a key code. When two share a code, the later put wins, so done
        // overrides undo, which overrides current date-time and date.
        shortcutKeys.put(DatabaseHolder.getDatabase().getIntPref(getString(R.string.pref_key_shortcut_date)), MENU_ID_DATE)
        shortcutKeys.put(DatabaseHolder.getDatabase().getIntPref(getString(R.string.pref_key_shortcut_curdatetime)), MENU_ID_CURDATETIME)
        shortcutKeys.put(DatabaseHolder.getDatabase().getIntPref(getString(R.string.pref_key_shortcut_undo)), MENU_ID_UNDO)
        shortcutKeys.put(DatabaseHolder.getDatabase().getIntPref(getString(R.string.pref_key_shortcut_done)), MENU_ID_SAVEANDQUIT)
        // An unset shortcut reads as key code 0 (KEYCODE_UNKNOWN), which must run nothing.
        shortcutKeys.delete(0)

        binding.dispatcher.setCallback(object : LinearLayoutKeyDispatcher.Callback {
            override fun onKey(keyCode: Int): Boolean {
                // SparseIntArray returns 0 for absent keys, and no MENU_ID_ is 0, so 0 means the
                // key is no shortcut and false is returned.
                val id = shortcutKeys[keyCode]
                if (id == 0) return false
                handleMenuAction(id)
                return true
            }
        })
    }

    private fun undo() {
        // With nothing recorded, undo does nothing.
        if (editHistory.isEmpty()) return

        val history = editHistory.last()
        suppressHistory = true
        // Cuts out the inserted text and restores the replaced text; afterTextChanged still fires,
        // so the note stays marked modified.
        editText.text.replace(history.mStart, history.mStart + history.mCount, history.mBeforeText)
        suppressHistory = false
        editHistory.removeAt(editHistory.size - 1)
    }

    class DatePickerDialogFragment : DialogFragment() {
        /**
         * Index of the tapped type in the list; stays 0, TYPE_APPT, if OK is pressed before a type
         * is picked.
         */
        private var selectedType = 0
        @SuppressLint("InflateParams")
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val layoutInflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val fragmentDialogReminderBinding = FragmentDialogReminderBinding.inflate(layoutInflater)
            val listViewType = fragmentDialogReminderBinding.listViewType
            val datePicker = fragmentDialogReminderBinding.datePicker
            val timePicker = fragmentDialogReminderBinding.timePicker
            val buttonTime = fragmentDialogReminderBinding.buttonTime
            val context = requireContext()

            val dateFormat = DatabaseHolder.getDatabase().getDateFormat(context, false)
            val dateTimeFormat = DatabaseHolder.getDatabase().getDateFormat(context, true)

            // First step: picking a type hides the list and shows the date picker, plus a button
            // for adding a time.
            listViewType.setOnItemClickListener { _, _, i, _ ->
                selectedType = i
                listViewType.visibility = View.GONE
                datePicker.visibility = View.VISIBLE
                buttonTime.visibility = View.VISIBLE
            }

            timePicker.setIs24HourView(true)

            // Optional second step: swaps the date picker for the time picker; the chosen date is
            // still read when OK is pressed.
            buttonTime.setOnClickListener {
                datePicker.visibility = View.GONE
                buttonTime.visibility = View.GONE
                timePicker.visibility = View.VISIBLE
            }

            return AlertDialog.Builder(requireContext())
                .setView(fragmentDialogReminderBinding.root)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val prefix = when (selectedType) {
                        TYPE_APPT -> "@ "
                        TYPE_DEADLINE -> "! "
                        TYPE_NOTE -> "- "
                        TYPE_SOMEDAY -> "~ "
                        else -> ""
                    }
                    // The cast expects the fragment to be hosted by TextEditor, as it is when
                    // shown from handleMenuAction.
                    val activity = activity as TextEditor

                    // isShown tells whether the time step was reached, which picks the date-time
                    // format over the date-only one.
                    val date = if (timePicker.isShown) {
                        // TimePicker gained hour and minute in API 23; older releases only have
                        // currentHour and currentMinute.
                        val gcal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // DatePicker months count from 0 like GregorianCalendar months, so
                            // they pass through unchanged.
                            GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth,
                                    timePicker.hour, timePicker.minute)
                        } else {
                            GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth,
                                    timePicker.currentHour, timePicker.currentMinute)
                        }
                        dateTimeFormat.format(gcal.time)
                    } else {
                        val gcal = GregorianCalendar(datePicker.year, datePicker.month, datePicker.dayOfMonth)
                        dateFormat.format(gcal.time)
                    }

                    // The prefix follows the date, e.g. the date then "@ " for TYPE_APPT.
                    activity.insertAtCursor("$date$prefix")
                    dismiss()
                }
                .setNegativeButton(android.R.string.cancel) { _, _ -> dismiss() }
                .create()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                // Repeats from a held Enter key are consumed, so holding Enter adds only the first
                // newline.
                KeyEvent.KEYCODE_ENTER -> if (event.repeatCount > 0) return true
                KeyEvent.KEYCODE_BACK -> {
                    // Back goes through the same quit flow as the home button, so unsaved edits
                    // ask for confirmation.
                    handleMenuAction(MENU_ID_QUIT)
                    return true
                }
                KeyEvent.KEYCODE_SEARCH -> {
                    // id 3 has no branch in handleMenuAction, so the key is only consumed
                    handleMenuAction(3)
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_editor_save_and_quit -> handleMenuAction(MENU_ID_SAVEANDQUIT)
            R.id.menu_editor_hashtag -> showHashtagDialog()
            R.id.menu_editor_date -> handleMenuAction(MENU_ID_DATE)
            R.id.menu_editor_undo -> handleMenuAction(MENU_ID_UNDO)
            R.id.menu_editor_image -> imagePicker.launch("image/*")
            R.id.menu_editor_remove_file -> handleMenuAction(MENU_ID_REMOVE_FILE)
            android.R.id.home -> handleMenuAction(MENU_ID_QUIT)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun finish() {
        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(editText.windowToken, 0)
        super.finish()
    }

    companion object {
        /**
         * Positions in the type list, matched against selectedType.
         */
        const val TYPE_APPT = 0
        const val TYPE_DEADLINE = 1
        const val TYPE_NOTE = 2
        const val TYPE_SOMEDAY = 3

        /**
         * All nonzero, because 0 marks a missing entry in shortcutKeys; the value 3 is not
         * assigned.
         */
        const val MENU_ID_SAVEANDQUIT = 2
        const val MENU_ID_QUIT = 1
        const val MENU_ID_DATE = 4
        const val MENU_ID_CURDATETIME = 5
        const val MENU_ID_UNDO = 6
        const val MENU_ID_REMOVE_FILE = 7
    }
}
