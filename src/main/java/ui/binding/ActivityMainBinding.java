/*
 * Inflates or wraps the main screen layout and exposes typed references to its action button, two
 * GrepViews with their progress bars and not-found labels, and a show-all label. inflate adds the
 * inflated root to parent only when attachToParent is true. bind then looks up each child in a
 * fixed order and throws NullPointerException naming the first one missing. The root LinearLayout
 * is stored both as the root and as contentLayout.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import jp.qualefen.noname.howmm.GrepView;
import jp.qualefen.noname.howmm.R;

public final class ActivityMainBinding {
    private final LinearLayout rootView;

    public final FloatingActionButton floatingActionButton;

    public final GrepView grepViewRecent;

    public final GrepView grepViewReminders;

    /**
     * Same object as the root; bind takes it from the root rather than searching for a child.
     */
    public final LinearLayout contentLayout;

    public final ProgressBar progressBarRecent;

    public final ProgressBar progressBarReminders;

    public final TextView textViewRecentNotFound;

    public final TextView textViewRemindersNotFound;

    public final TextView textViewShowAll;

    private ActivityMainBinding(LinearLayout rootView, FloatingActionButton floatingActionButton, GrepView grepViewRecent, GrepView grepViewReminders, LinearLayout contentLayout, ProgressBar progressBarRecent, ProgressBar progressBarReminders, TextView textViewRecentNotFound, TextView textViewRemindersNotFound, TextView textViewShowAll) {
        this.rootView = rootView;
        this.floatingActionButton = floatingActionButton;
        this.grepViewRecent = grepViewRecent;
        this.grepViewReminders = grepViewReminders;
        this.contentLayout = contentLayout;
        this.progressBarRecent = progressBarRecent;
        this.progressBarReminders = progressBarReminders;
        this.textViewRecentNotFound = textViewRecentNotFound;
        this.textViewRemindersNotFound = textViewRemindersNotFound;
        this.textViewShowAll = textViewShowAll;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is false, so the inflater returns the new root, not parent; adding to parent
        // happens separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Needs a root that contains every child listed below; the order of the checks decides which
     * ID the exception reports when several are missing.
     */
    public static ActivityMainBinding bind(View rootView) {
        // id holds the first missing view when the chain of lookups stops
        int id;
        id = R.id.floatingActionButton;
        // Each lookup is nested inside the previous success; for example, if grepViewReminders is
        // absent, id stays R.id.grepViewReminders and the later lookups never run.
        FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
        if (floatingActionButton != null) {
            id = R.id.grepViewRecent;
            GrepView grepViewRecent = ViewBindings.findChildViewById(rootView, id);
            if (grepViewRecent != null) {
                id = R.id.grepViewReminders;
                GrepView grepViewReminders = ViewBindings.findChildViewById(rootView, id);
                if (grepViewReminders != null) {
                    // No lookup here, so id is unchanged; a root that is not a LinearLayout throws
                    // ClassCastException instead of the missing-view error.
                    LinearLayout contentLayout = (LinearLayout) rootView;
                    id = R.id.progressBarRecent;
                    ProgressBar progressBarRecent = ViewBindings.findChildViewById(rootView, id);
                    if (progressBarRecent != null) {
                        id = R.id.progressBarReminders;
                        ProgressBar progressBarReminders = ViewBindings.findChildViewById(rootView, id);
                        if (progressBarReminders != null) {
                            id = R.id.textViewRecentNotfound;
                            TextView textViewRecentNotFound = ViewBindings.findChildViewById(rootView, id);
                            if (textViewRecentNotFound != null) {
                                id = R.id.textViewRemindersNotfound;
                                TextView textViewRemindersNotFound = ViewBindings.findChildViewById(rootView, id);
                                if (textViewRemindersNotFound != null) {
                                    id = R.id.textViewShowAll;
                                    TextView textViewShowAll = ViewBindings.findChildViewById(rootView, id);
                                    if (textViewShowAll != null) {
                                        // contentLayout fills both the rootView and contentLayout
                                        // parameters.
                                        return new ActivityMainBinding(contentLayout, floatingActionButton, grepViewRecent, grepViewReminders, contentLayout, progressBarRecent, progressBarReminders, textViewRecentNotFound, textViewRemindersNotFound, textViewShowAll);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only after a null lookup; getResourceName turns id into the resource name for
        // the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
