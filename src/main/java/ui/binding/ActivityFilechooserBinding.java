/*
 * Inflates or wraps the file chooser layout and exposes its two buttons, file name field, list and
 * directory label as typed fields. inflate never lets the inflater attach; it adds the root to
 * parent itself when attachToParent is true and passes the root to bind, which finds every child
 * or throws.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import jp.qualefen.noname.howmm.R;

public final class ActivityFilechooserBinding {
    private final LinearLayout rootView;

    public final Button buttonCancel;

    public final Button buttonOk;

    public final EditText editTextFileName;

    public final ListView listView;

    public final TextView textViewDirName;

    private ActivityFilechooserBinding(LinearLayout rootView, Button buttonCancel, Button buttonOk, EditText editTextFileName, ListView listView, TextView textViewDirName) {
        this.rootView = rootView;
        this.buttonCancel = buttonCancel;
        this.buttonOk = buttonOk;
        this.editTextFileName = editTextFileName;
        this.listView = listView;
        this.textViewDirName = textViewDirName;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityFilechooserBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityFilechooserBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attach false, the inflater returns the new root rather than parent, so bind
        // receives the layout root it casts to LinearLayout.
        View root = inflater.inflate(R.layout.activity_filechooser, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityFilechooserBinding bind(View rootView) {
        // id holds the first missing view when the chain of lookups stops
        int id;
        // Lookups are nested so each runs only after the previous one succeeded; for example, if
        // listView is absent, id stays R.id.listView and textViewDirName is never searched.
        id = R.id.buttonCancel;
        Button buttonCancel = ViewBindings.findChildViewById(rootView, id);
        if (buttonCancel != null) {
            id = R.id.buttonOK;
            Button buttonOk = ViewBindings.findChildViewById(rootView, id);
            if (buttonOk != null) {
                id = R.id.editTextFileName;
                EditText editTextFileName = ViewBindings.findChildViewById(rootView, id);
                if (editTextFileName != null) {
                    id = R.id.listView;
                    ListView listView = ViewBindings.findChildViewById(rootView, id);
                    if (listView != null) {
                        id = R.id.textViewDirName;
                        TextView textViewDirName = ViewBindings.findChildViewById(rootView, id);
                        if (textViewDirName != null) {
                            // The LinearLayout cast happens only once all five children are found.
                            return new ActivityFilechooserBinding((LinearLayout) rootView, buttonCancel, buttonOk, editTextFileName, listView, textViewDirName);
                        }
                    }
                }
            }
        }
        // Reached only through a null lookup, so id names that view's resource.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
