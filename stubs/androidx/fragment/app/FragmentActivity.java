// Stand-in for androidx.fragment.app.FragmentActivity, written for this project (not the
// library's code). A platform Activity that hosts the stand-in fragments.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private FragmentManager fragmentManager;

    /** The manager of this activity's fragments (reached as AppCompatActivity.supportFragmentManager). */
    public FragmentManager getSupportFragmentManager() {
        if (fragmentManager == null) fragmentManager = new FragmentManager(this);
        return fragmentManager;
    }
}
