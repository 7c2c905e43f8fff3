// Stand-in for androidx.preference.SeekBarPreference, written for this project (not the
// library's code). An int setting between android:min and android:max; a tap on its row opens
// a dialog with a number field.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class SeekBarPreference extends Preference {
    private final int min;
    private final int max;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // sorted ascending: max < min
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.max, android.R.attr.min});
        max = a.getInt(0, 100);
        min = a.getInt(1, 0);
        a.recycle();
    }

    int currentValue() {
        return getPersistedInt(defaultValue instanceof Integer ? (Integer) defaultValue : min);
    }

    /** Without a summary the row shows the value. */
    @Override
    CharSequence rowSummary() {
        CharSequence summary = getSummary();
        return summary != null ? summary : String.valueOf(currentValue());
    }

    /** A number field holding the value; OK stores it, kept between min and max. */
    @Override
    void onClick() {
        EditText editText = new EditText(getContext());
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
        editText.setSingleLine(true);
        String text = String.valueOf(currentValue());
        editText.setText(text);
        editText.setSelection(text.length());
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setMessage(min + " - " + max)
                .setView(editText)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    try {
                        int value = Integer.parseInt(editText.getText().toString().trim());
                        persistInt(Math.max(min, Math.min(max, value)));
                    } catch (NumberFormatException e) {
                        // not a number: the value stays as it was
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }
}
