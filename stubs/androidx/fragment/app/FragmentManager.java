// Stand-in for androidx.fragment.app.FragmentManager, written for this project (not the
// library's code). Keeps the fragments of one activity; transactions run at once.
package androidx.fragment.app;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FragmentManager {
    private final FragmentActivity host;
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    FragmentManager(FragmentActivity host) {
        this.host = host;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentByTag(String tag) {
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment f = fragments.get(i);
            if (tag != null && tag.equals(f.tag)) return f;
        }
        return null;
    }

    /** Adds a fragment without a view of its own (such as a dialog fragment). */
    void add(Fragment fragment, String tag) {
        attach(fragment, tag, View.NO_ID);
        fragment.onCreate(null);
    }

    /** Puts the fragment's view into the container, in place of the fragment shown there. */
    void replace(int containerId, Fragment fragment) {
        ViewGroup container = host.findViewById(containerId);
        for (Fragment old : new ArrayList<>(fragments)) {
            if (old.containerId != containerId) continue;
            if (container != null && old.view != null) container.removeView(old.view);
            fragments.remove(old);
        }
        attach(fragment, null, containerId);
        fragment.onCreate(null);
        fragment.view = fragment.onCreateView(host.getLayoutInflater(), container, null);
        if (container != null && fragment.view != null) container.addView(fragment.view);
    }

    void remove(Fragment fragment) {
        fragments.remove(fragment);
    }

    private void attach(Fragment fragment, String tag, int containerId) {
        fragment.host = host;
        fragment.manager = this;
        fragment.tag = tag;
        fragment.containerId = containerId;
        fragments.add(fragment);
    }
}
