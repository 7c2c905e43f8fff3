// Stand-in for androidx.fragment.app.FragmentTransaction, written for this project (not the
// library's code). Collects operations; commit() runs them at once.
package androidx.fragment.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private final FragmentManager manager;
    private final ArrayList<Runnable> operations = new ArrayList<>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        operations.add(() -> manager.replace(containerViewId, fragment));
        return this;
    }

    public FragmentTransaction add(Fragment fragment, String tag) {
        operations.add(() -> manager.add(fragment, tag));
        return this;
    }

    /** Runs the operations now; there is no back stack, so this returns -1. */
    public int commit() {
        for (Runnable operation : operations) operation.run();
        operations.clear();
        return -1;
    }
}
