// Stand-in for androidx.preference.DialogPreference, written for this project (not the
// library's code). A tap on its row asks the fragment to show its dialog.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;

public class DialogPreference extends Preference {
    public DialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    void onClick() {
        if (fragment != null) fragment.onDisplayPreferenceDialog(this);
    }
}
