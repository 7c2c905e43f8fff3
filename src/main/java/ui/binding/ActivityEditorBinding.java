/*
 * Inflates or wraps the editor layout and exposes its root and the editText child as typed fields.
 * Both inflate overloads inflate without attaching, add the root to parent only when
 * attachToParent is true, then hand it to bind.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewbinding.ViewBindings;

import jp.qualefen.noname.howmm.LinearLayoutKeyDispatcher;
import jp.qualefen.noname.howmm.R;

public final class ActivityEditorBinding {
    private final LinearLayoutKeyDispatcher rootView;

    public final LinearLayoutKeyDispatcher dispatcher;

    public final EditText editText;

    private ActivityEditorBinding(LinearLayoutKeyDispatcher rootView, LinearLayoutKeyDispatcher dispatcher, EditText editText) {
        this.rootView = rootView;
        this.dispatcher = dispatcher;
        this.editText = editText;
    }

    public LinearLayoutKeyDispatcher getRoot() {
        return rootView;
    }

    public static ActivityEditorBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityEditorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attach false, the inflater returns the inflated root rather than parent, which is
        // the view bind needs.
        View root = inflater.inflate(R.layout.activity_editor, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityEditorBinding bind(View rootView) {
        // The root itself serves as the dispatcher; a root of any other type throws
        // ClassCastException here.
        LinearLayoutKeyDispatcher dispatcher = (LinearLayoutKeyDispatcher) rootView;
        int id = R.id.editText;
        EditText editText = ViewBindings.findChildViewById(rootView, id);
        if (editText == null) {
            // Thrown when no child with R.id.editText exists; getResourceName puts the readable ID
            // name in the message.
            throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
        }

        return new ActivityEditorBinding((LinearLayoutKeyDispatcher) rootView, dispatcher, editText);
    }
}
