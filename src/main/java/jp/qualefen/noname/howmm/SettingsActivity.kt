/*
 * Settings screen for the notes store: it hosts the preference list, writes the notes root
 * directory out as a zip document, replaces that directory's contents from a chosen zip, and
 * rescans keywords into shared preferences. Export, import and clearing preferences each go
 * through a ReminderDialog, whose confirm callback starts the matching step. Export and import
 * then hand a document Uri to exportNotes or importNotes, which call zipDirectory or unzipNotes.
 * The rescan runs in a coroutine on the activity's scope and toggles a progress item that exists
 * only after the options menu has been created.
 */
package jp.qualefen.noname.howmm

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.activity.result.contract.ActivityResultContracts.CreateDocument
import androidx.activity.result.contract.ActivityResultContracts.OpenDocument
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.ui.DatabaseHolder
import app.ui.NotFoundDialog
import app.ui.ReminderDialog
import app.ui.SetKeyDialog
import app.ui.findComeFromWords
import app.ui.findHashTags
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class SettingsActivity : AppCompatActivity() {
    /**
     * Main-thread scope for the rescan job. It is cancelled in onDestroy, so a rescan never
     * outlives this activity instance.
     */
    private val scope = MainScope()

    /**
     * Assigned in onCreateOptionsMenu. The rescan coroutine shows this item while it works and
     * hides it when done.
     */
    private lateinit var mProgressBar: MenuItem

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the result API requires. A null Uri means the user cancelled the picker.
     */
    private val exportLauncher = registerForActivityResult(CreateDocument()) {
        exportNotes(it)
    }

    private val importLauncher = registerForActivityResult(OpenDocument()) {
        importNotes(it)
    }

    /**
     * Writes the whole root directory into the chosen document. If the resolver returns no stream,
     * nothing happens and no dialog appears. Any exception while zipping shows an error dialog
     * naming the Uri.
     */
    private fun exportNotes(uri: Uri?) {
        if (uri == null) return
        try {
            contentResolver.openOutputStream(uri)?.use {
                zipDirectory(File(DatabaseHolder.getDatabase().rootDir), it)
            }
        } catch (e: Exception) {
            val msg = getString(R.string.error_export, uri)
            NotFoundDialog.newInstance(msg).show(supportFragmentManager, "dialog")
        }
    }

    private fun importNotes(uri: Uri?) {
        if (uri == null) return
        try {
            contentResolver.openInputStream(uri)?.use {
                // Only the contents of the root are deleted, not the root itself, and only once
                // the document has opened and holds a zip entry. A failure partway leaves just the
                // entries extracted so far.
                val s = BufferedInputStream(it, BUFFER_SIZE)
                // The probe below reads the first entry header through this mark, so reset works
                // only if that read stayed within BUFFER_SIZE bytes. Otherwise reset throws, and
                // the catch shows the import error before anything is deleted.
                s.mark(BUFFER_SIZE)
                if (ZipInputStream(s).nextEntry == null) throw ZipException("not a zip archive")
                s.reset()
                File(DatabaseHolder.getDatabase().rootDir).listFiles()?.forEach {
                    it.deleteRecursively()
                }
                // The buffered stream is passed on so unzipNotes reuses it and reads from the
                // reset position rather than wrapping it again.
                unzipNotes(s, DatabaseHolder.getDatabase().rootDir)
            }
        } catch (e: Exception) {
            val msg = getString(R.string.error_import, uri)
            NotFoundDialog.newInstance(msg).show(supportFragmentManager, "dialog")
        }
    }

    /**
     * Extracts every entry under dir and gives each file or directory the entry's timestamp. Files
     * are overwritten in place, and missing parent directories are created, because entries may
     * arrive without their directory entry first.
     */
    private fun unzipNotes(ins: InputStream, dir: String) {
        val s = if (ins is BufferedInputStream) ins else BufferedInputStream(ins, BUFFER_SIZE)
        val rootPath = File(dir).canonicalPath
        ZipInputStream(s).use { zipin ->
            while (true) {
                val zentry = zipin.nextEntry ?: break
                // Leading slashes are removed so absolute names become relative to dir. A name
                // such as "../x" still resolves above dir and fails the check below.
                val name = zentry.name.trimStart('/')
                val outfile = File(dir, name)
                // skip entries that would land outside the target directory
                val outPath = outfile.canonicalPath
                if (outPath != rootPath && !outPath.startsWith(rootPath + File.separator)) continue
                if (zentry.isDirectory) {
                    outfile.mkdirs()
                } else {
                    outfile.parentFile?.let { directory ->
                        if (!directory.exists()) {
                            directory.mkdirs()
                        }
                    }
                    val dest = BufferedOutputStream(
                        FileOutputStream(outfile), BUFFER_SIZE)
                    dest.use {
                        // Copies only the current entry's bytes, because ZipInputStream reports
                        // end of stream at each entry boundary.
                        zipin.copyTo(it, BUFFER_SIZE)
                    }
                }
                outfile.setLastModified(zentry.time)
            }
        }
    }

    /**
     * Walks one directory level and recurses into subdirectories, writing each directory entry
     * before its contents. Entry names drop the first offset characters of the path. For example,
     * with the root "/sdcard/notes" (13 characters), "/sdcard/notes/x/a.txt" becomes "/x/a.txt",
     * and then "x/a.txt" once the slash is trimmed.
     */
    private fun zipFilesRecursive(zipout: ZipOutputStream, file: File, offset: Int) {
        file.listFiles()?.forEach {
            val name = it.path.substring(offset).trimStart('/')
            if (it.isDirectory) {
                // The trailing slash marks a directory entry. unzipNotes relies on it through
                // isDirectory, and it lets empty directories survive a round trip.
                val zentry = ZipEntry("$name/")
                zentry.time = it.lastModified()
                zipout.putNextEntry(zentry)
                zipout.closeEntry()
                zipFilesRecursive(zipout, it, offset)
            } else {
                val zentry = ZipEntry(name)
                zentry.time = it.lastModified()
                // The file is opened before the entry is started, so a file that cannot be read
                // throws before an empty entry is written.
                BufferedInputStream(FileInputStream(it.path), BUFFER_SIZE).use { fin ->
                    zipout.putNextEntry(zentry)
                    fin.copyTo(zipout, BUFFER_SIZE)
                    zipout.closeEntry()
                }
            }
        }
    }

    /**
     * If file is not a directory, the document is left with no zip data. Closing the zip stream
     * also writes the central directory, without which the archive would not be readable.
     */
    private fun zipDirectory(file: File, ous: OutputStream) {
        if (!file.isDirectory) return
        val s = if (ous is BufferedOutputStream) ous else BufferedOutputStream(ous, BUFFER_SIZE)
        ZipOutputStream(s).use { zipout ->
            zipFilesRecursive(zipout, file, file.path.length)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.activity_title_preferences)
        // The fragment fills the content view directly, so the activity needs no layout of its
        // own.
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, SettingsFragment())
            .commit()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_settings, menu)
        mProgressBar = menu.findItem(R.id.menu_settings_progressbar)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            // The two results are "|"-separated strings, and the counts shown skip empty pieces.
            // For example, "a||b" counts 2, and an empty string counts 0.
            R.id.menu_settings_rescan_keywords -> {
                scope.launch(Dispatchers.Main) {
                    mProgressBar.isVisible = true
                    val wordSet = findComeFromWords()
                    val tagSet = findHashTags()
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                        .putString(resources.getString(R.string.pref_key_comefrom_words), wordSet)
                        .putString(resources.getString(R.string.pref_key_hashtags), tagSet)
                        .apply()
                    mProgressBar.isVisible = false
                    val msg = getString(
                        R.string.message_rescan_keywords,
                        wordSet.split("|").count { it.isNotEmpty() },
                        tagSet.split("|").count { it.isNotEmpty() }
                    )
                    NotFoundDialog.newInstance(msg).show(supportFragmentManager, "dialog")
                }
            }

            // After clearing, the fragment is replaced so every summary is rebuilt from the
            // now-empty preferences.
            R.id.menu_settings_clear_prefs -> {
                val dialog = ReminderDialog.newInstance(getString(R.string.message_confirm_clear_prefs))
                dialog.setListener(object : ReminderDialog.Listener {
                    override fun onConfirm() {
                        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                            .clear().apply()
                        supportFragmentManager.beginTransaction()
                            .replace(android.R.id.content, SettingsFragment())
                            .commit()
                    }
                    override fun onCancel() {}
                })
                dialog.show(supportFragmentManager, "dialog")
            }

            R.id.menu_settings_export -> {
                val dialog = ReminderDialog.newInstance(getString(R.string.message_confirm_export))
                dialog.setListener(object : ReminderDialog.Listener {
                    override fun onConfirm() {
                        // Suggested file name for the export, built from the current time. The
                        // pattern letter kk gives hours 1 to 24, so the midnight hour shows as 24.
                        val fmt = SimpleDateFormat("'howmm-'yyyy-MM-dd-kkmmss'.zip'", Locale.US)
                        exportLauncher.launch(fmt.format(Date()))
                    }
                    override fun onCancel() {}
                })
                dialog.show(supportFragmentManager, "dialog")
            }

            R.id.menu_settings_import -> {
                val dialog = ReminderDialog.newInstance(getString(R.string.message_confirm_import))
                dialog.setListener(object : ReminderDialog.Listener {
                    override fun onConfirm() {
                        // Any MIME type can be picked, because importNotes itself checks that the
                        // document is a zip.
                        importLauncher.launch(arrayOf("*/*"))
                    }
                    override fun onCancel() {}
                })
                dialog.show(supportFragmentManager, "dialog")
            }

        }
        // Every branch falls through here, so the result always comes from the superclass.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The scope is cancelled here only when the activity is really finishing, so a running
        // rescan survives ordinary pauses.
        if (isFinishing) {
            scope.cancel()
        }
        super.onPause()
    }

    override fun onDestroy() {
        // A rotation destroys the activity without finishing it, so its rescan stops here.
        scope.cancel()
        super.onDestroy()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        /**
         * Called when FileChooser returns. On success, its chosen path becomes the database root,
         * and the root-directory summary is updated to match.
         */
        private val fileChooserLauncher = registerForActivityResult(StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK) {
                it.data?.getStringExtra("FileChooserFilePath")?.also { path ->
                    DatabaseHolder.getDatabase().setRootDir(path)
                    findPreference<Preference>(getString(R.string.pref_key_root_dir))?.summary = path
                }
            }
        }

        /**
         * The root-directory summary is set once here from the database, while the other summaries
         * track their stored values through the summary providers.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.prefs)
            findPreference<Preference>(getString(R.string.pref_key_root_dir))?.summary = DatabaseHolder.getDatabase().rootDir
            findPreference<EditTextPreference>(getString(R.string.pref_key_date_format))?.summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            findPreference<EditTextPreference>(getString(R.string.pref_key_default_ext))?.summaryProvider = EditTextPreference.SimpleSummaryProvider.getInstance()
            findPreference<ListPreference>(getString(R.string.pref_key_encoding))?.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
            findPreference<ListPreference>(getString(R.string.pref_key_newline))?.summaryProvider = ListPreference.SimpleSummaryProvider.getInstance()
        }

        /**
         * SetKeyPreference has no built-in dialog, so it gets a SetKeyDialog targeted at this
         * fragment. Every other preference type uses the default dialog.
         */
        override fun onDisplayPreferenceDialog(preference: Preference) {
            if (preference is SetKeyPreference) {
                val dialog = SetKeyDialog.newInstance(preference.key)
                dialog.setTargetFragment(this, 0)
                dialog.show(parentFragmentManager, "dialog")
            } else {
                super.onDisplayPreferenceDialog(preference)
            }
        }

        /**
         * A click on the root-directory preference opens FileChooser in directory mode at the
         * current root, with the database font size. Returning true marks the click as handled.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            if (preference.key == getString(R.string.pref_key_root_dir)) {
                val intent = Intent(requireContext(), FileChooser::class.java)
                intent.putExtra("FileChooserMode", "ModeDIR")
                intent.putExtra("FileChooserDirName", DatabaseHolder.getDatabase().rootDir)
                intent.putExtra("FileChooserFontSize", DatabaseHolder.getDatabase().fontSize)
                fileChooserLauncher.launch(intent)
                return true
            }
            return super.onPreferenceTreeClick(preference)
        }
    }

    companion object {
        /**
         * Size used for every stream buffer and copy chunk, and as the mark limit for the import
         * probe.
         */
        private const val BUFFER_SIZE = 2048
    }
}
