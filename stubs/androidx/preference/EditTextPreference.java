// Stand-in for androidx.preference.EditTextPreference, written for this project (not the
// library's code). A string setting edited in a dialog with an EditText.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class EditTextPreference extends DialogPreference {
    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    String currentText() {
        return getPersistedString(defaultString());
    }

    /** The edit dialog: an EditText holding the current value; OK stores the text. */
    void showDialog() {
        EditText editText = new EditText(getContext());
        editText.setSingleLine(true);
        String text = currentText();
        if (text != null) {
            editText.setText(text);
            editText.setSelection(text.length());
        }
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> persistString(editText.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /** Shows the stored text, or "Not set" when it is empty. */
    public static final class SimpleSummaryProvider implements SummaryProvider<EditTextPreference> {
        private static SimpleSummaryProvider instance;

        private SimpleSummaryProvider() {
        }

        public static SimpleSummaryProvider getInstance() {
            if (instance == null) instance = new SimpleSummaryProvider();
            return instance;
        }

        @Override
        public CharSequence provideSummary(EditTextPreference preference) {
            String text = preference.currentText();
            return text == null || text.isEmpty() ? "Not set" : text;
        }
    }
}
