// Stand-in for androidx.preference.ListPreference, written for this project (not the library's
// code). A choice among android:entries, storing the matching android:entryValues string.
package androidx.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

public class ListPreference extends DialogPreference {
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // sorted ascending: entries < entryValues
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.entries, android.R.attr.entryValues});
        CharSequence[] e = a.getTextArray(0);
        CharSequence[] v = a.getTextArray(1);
        a.recycle();
        entries = e != null ? e : new CharSequence[0];
        entryValues = v != null ? v : new CharSequence[0];
    }

    /** Index of the stored (or default) value among the entry values, or -1. */
    int currentIndex() {
        String value = getPersistedString(defaultString());
        for (int i = 0; value != null && i < entryValues.length; i++) {
            if (value.contentEquals(entryValues[i])) return i;
        }
        return -1;
    }

    /** The choice dialog: a tap on an entry stores its value. */
    void showDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setItems(entries, (dialog, which) -> {
                    if (which < entryValues.length) persistString(entryValues[which].toString());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /** Shows the entry of the stored value, or "Not set". */
    public static final class SimpleSummaryProvider implements SummaryProvider<ListPreference> {
        private static SimpleSummaryProvider instance;

        private SimpleSummaryProvider() {
        }

        public static SimpleSummaryProvider getInstance() {
            if (instance == null) instance = new SimpleSummaryProvider();
            return instance;
        }

        @Override
        public CharSequence provideSummary(ListPreference preference) {
            int index = preference.currentIndex();
            return index >= 0 && index < preference.entries.length ? preference.entries[index] : "Not set";
        }
    }
}
