package jp.qualefen.noname.howmm

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import ui.binding.ActivityFilechooserBinding
import java.io.File

/**
 * Lets the user walk through folders and pick one. Returns its path as "FileChooserFilePath".
 */
class FileChooser : AppCompatActivity() {
    private lateinit var binding: ActivityFilechooserBinding
    private lateinit var current: File
    private var fontSize = 0

    /** One row of the list: a folder and the name shown for it. */
    private class Entry(val dir: File, val label: String) {
        override fun toString() = label
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFilechooserBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val mode = intent?.getStringExtra("FileChooserMode")
        if (mode == MODE_DIR) {
            // Only a folder is chosen, so no file name is typed
            binding.editTextFileName.visibility = View.GONE
        }
        fontSize = intent?.getIntExtra("FileChooserFontSize", 0) ?: 0

        // A missing or unreadable start folder falls back to the filesystem root
        val start = intent?.getStringExtra("FileChooserDirName")?.let { File(it) }
        current = if (start != null && start.isDirectory && start.canRead()) start.absoluteFile else File("/")

        binding.listView.setOnItemClickListener { parent, _, position, _ ->
            val entry = parent.getItemAtPosition(position) as Entry
            showDir(entry.dir)
        }
        binding.buttonOk.setOnClickListener {
            setResult(Activity.RESULT_OK, Intent().putExtra("FileChooserFilePath", current.absolutePath))
            finish()
        }
        binding.buttonCancel.setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        showDir(current)
    }

    /** Lists ".." (when there is a parent) and the sorted subfolders of dir. */
    private fun showDir(dir: File) {
        current = dir
        binding.textViewDirName.text = dir.absolutePath
        val entries = mutableListOf<Entry>()
        dir.parentFile?.let { entries += Entry(it, "..") }
        dir.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.forEach {
            entries += Entry(it, it.name)
        }
        binding.listView.adapter = DirAdapter(this, entries, fontSize)
    }

    private class DirAdapter(context: Context, entries: List<Entry>, private val fontSize: Int) :
        ArrayAdapter<Entry>(context, android.R.layout.simple_list_item_1, entries) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = super.getView(position, convertView, parent)
            if (fontSize > 0 && view is TextView) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize.toFloat())
            }
            return view
        }
    }

    companion object {
        private const val MODE_DIR = "ModeDIR"
    }
}
