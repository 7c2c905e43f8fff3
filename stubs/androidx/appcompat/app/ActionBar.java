// Stand-in for androidx.appcompat.app.ActionBar, written for this project (not the library's
// code). The handle to AppCompatActivity's own bar.
package androidx.appcompat.app;

public abstract class ActionBar {
    /** Shows or hides the up affordance; a tap on it selects the android.R.id.home item. */
    public abstract void setDisplayHomeAsUpEnabled(boolean showHomeAsUp);
}
