/*
 * Inflates or wraps the results screen layout, R.layout.activity_results, and exposes its action
 * button, GrepView, progress bar, two spinners, toolbar and toolbar shadow as typed fields.
 * inflate adds the root to parent only when attachToParent is true. bind then looks up the
 * children in a fixed order and throws NullPointerException naming the first one missing. The root
 * LinearLayout is kept both as the root and as contentLayout.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import jp.qualefen.noname.howmm.GrepView;
import jp.qualefen.noname.howmm.R;

public final class ResultsBinding {
    private final LinearLayout rootView;

    public final FloatingActionButton floatingActionButton;

    public final GrepView grepView;

    /**
     * The root view itself, not a separate child.
     */
    public final LinearLayout contentLayout;

    public final ProgressBar progressBar;

    public final Spinner spinnerDays;

    public final Spinner spinnerSort;

    public final Toolbar toolbarTools;

    /**
     * Typed as plain View, so bind accepts any view type under that ID.
     */
    public final View toolbarToolsShadow;

    private ResultsBinding(LinearLayout rootView, FloatingActionButton floatingActionButton, GrepView grepView, LinearLayout contentLayout, ProgressBar progressBar, Spinner spinnerDays, Spinner spinnerSort, Toolbar toolbarTools, View toolbarToolsShadow) {
        this.rootView = rootView;
        this.floatingActionButton = floatingActionButton;
        this.grepView = grepView;
        this.contentLayout = contentLayout;
        this.progressBar = progressBar;
        this.spinnerDays = spinnerDays;
        this.spinnerSort = spinnerSort;
        this.toolbarTools = toolbarTools;
        this.toolbarToolsShadow = toolbarToolsShadow;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static ResultsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ResultsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attach is false, so the inflater returns the new root, which bind needs, rather than
        // parent.
        View root = inflater.inflate(R.layout.activity_results, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ResultsBinding bind(View rootView) {
        // id holds the first missing view when the chain of lookups stops
        int id;
        // Lookups are nested so each runs only after the previous success; for example, a missing
        // spinnerSort leaves id at R.id.spinnerSort and skips the toolbar lookups.
        id = R.id.floatingActionButton;
        FloatingActionButton floatingActionButton = ViewBindings.findChildViewById(rootView, id);
        if (floatingActionButton != null) {
            id = R.id.grepView;
            GrepView grepView = ViewBindings.findChildViewById(rootView, id);
            if (grepView != null) {
                // No lookup and no id change here; a root that is not a LinearLayout fails with
                // ClassCastException rather than the missing-view message.
                LinearLayout contentLayout = (LinearLayout) rootView;
                id = R.id.progressBar;
                ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
                if (progressBar != null) {
                    id = R.id.spinnerDays;
                    Spinner spinnerDays = ViewBindings.findChildViewById(rootView, id);
                    if (spinnerDays != null) {
                        id = R.id.spinnerSort;
                        Spinner spinnerSort = ViewBindings.findChildViewById(rootView, id);
                        if (spinnerSort != null) {
                            id = R.id.toolbarTools;
                            Toolbar toolbarTools = ViewBindings.findChildViewById(rootView, id);
                            if (toolbarTools != null) {
                                id = R.id.toolbarToolsShadow;
                                View toolbarToolsShadow = ViewBindings.findChildViewById(rootView, id);
                                if (toolbarToolsShadow != null) {
                                    // contentLayout is passed for both the rootView and
                                    // contentLayout parameters.
                                    return new ResultsBinding(contentLayout, floatingActionButton, grepView, contentLayout, progressBar, spinnerDays, spinnerSort, toolbarTools, toolbarToolsShadow);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Only reached after a null lookup; the message carries the resource name of id.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
