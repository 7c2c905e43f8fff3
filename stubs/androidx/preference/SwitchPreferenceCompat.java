// Stand-in for androidx.preference.SwitchPreferenceCompat, written for this project (not the
// library's code). A boolean setting; a tap on its row toggles and stores it.
package androidx.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class SwitchPreferenceCompat extends Preference {
    private Switch widget;

    public SwitchPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    boolean currentValue() {
        return getPersistedBoolean(defaultValue instanceof Boolean && (Boolean) defaultValue);
    }

    @Override
    View createWidget() {
        widget = new Switch(getContext());
        // the row takes the taps
        widget.setClickable(false);
        widget.setFocusable(false);
        return widget;
    }

    @Override
    void onClick() {
        persistBoolean(!currentValue());
    }

    @Override
    void refresh() {
        super.refresh();
        if (widget != null) widget.setChecked(currentValue());
    }
}
