/*
 * Inflates or wraps the reminder dialog layout and exposes its time button, date and time pickers
 * and type list as typed fields. inflate adds the root to parent only when attachToParent is true
 * and passes it to bind. bind finds the four children in order and throws NullPointerException
 * naming the first absent one.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.viewbinding.ViewBindings;

import jp.qualefen.noname.howmm.R;

public final class FragmentDialogReminderBinding {
    private final LinearLayout rootView;

    public final Button buttonTime;

    public final DatePicker datePicker;

    public final ListView listViewType;

    public final TimePicker timePicker;

    private FragmentDialogReminderBinding(LinearLayout rootView, Button buttonTime, DatePicker datePicker, ListView listViewType, TimePicker timePicker) {
        this.rootView = rootView;
        this.buttonTime = buttonTime;
        this.datePicker = datePicker;
        this.listViewType = listViewType;
        this.timePicker = timePicker;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static FragmentDialogReminderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentDialogReminderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is false, so the call returns the inflated root rather than parent.
        View root = inflater.inflate(R.layout.fragment_dialog_reminder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentDialogReminderBinding bind(View rootView) {
        // id holds the first missing view when the chain of lookups stops
        int id;
        // Each later lookup runs only if the chain has succeeded so far; for example, a missing
        // datePicker leaves id at R.id.datePicker and skips listViewType and timePicker.
        id = R.id.buttonTime;
        Button buttonTime = ViewBindings.findChildViewById(rootView, id);
        if (buttonTime != null) {
            id = R.id.datePicker;
            DatePicker datePicker = ViewBindings.findChildViewById(rootView, id);
            if (datePicker != null) {
                id = R.id.listViewType;
                ListView listViewType = ViewBindings.findChildViewById(rootView, id);
                if (listViewType != null) {
                    id = R.id.timePicker;
                    TimePicker timePicker = ViewBindings.findChildViewById(rootView, id);
                    if (timePicker != null) {
                        // The root is cast to LinearLayout only after all four children are found.
                        return new FragmentDialogReminderBinding((LinearLayout) rootView, buttonTime, datePicker, listViewType, timePicker);
                    }
                }
            }
        }
        // Only reached through a null lookup, with id naming that view.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
