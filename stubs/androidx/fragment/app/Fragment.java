// Stand-in for androidx.fragment.app.Fragment, written for this project (not the library's
// code). A piece of an activity's screen, attached by the stand-in FragmentManager.
package androidx.fragment.app;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;

public class Fragment {
    FragmentActivity host;
    FragmentManager manager;
    String tag;
    int containerId = View.NO_ID;
    View view;
    private Bundle arguments;
    private Fragment targetFragment;

    public Fragment() {
    }

    public final Context requireContext() {
        if (host == null) throw new IllegalStateException("Fragment " + this + " not attached to a context.");
        return host;
    }

    /** A string of the host's resources (SettingsFragment calls it for the preference keys). */
    public final String getString(int resId) {
        return requireContext().getString(resId);
    }

    public final FragmentActivity getActivity() {
        return host;
    }

    public final Bundle getArguments() {
        return arguments;
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public void setTargetFragment(Fragment fragment, int requestCode) {
        targetFragment = fragment;
    }

    public final Fragment getTargetFragment() {
        return targetFragment;
    }

    public final FragmentManager getParentFragmentManager() {
        if (manager == null) throw new IllegalStateException("Fragment " + this + " not associated with a fragment manager.");
        return manager;
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * May be called before the fragment is attached (as a field initializer). The launch goes
     * through the host activity, which starts the activity and routes the result back here.
     */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        return new ActivityResultLauncher<I>() {
            private AppCompatActivity registeredHost;
            private ActivityResultLauncher<I> hostLauncher;

            @Override
            public void launch(I input) {
                if (!(host instanceof AppCompatActivity)) {
                    throw new IllegalStateException("Fragment " + Fragment.this + " is not attached to an AppCompatActivity.");
                }
                if (registeredHost != host) {
                    registeredHost = (AppCompatActivity) host;
                    hostLauncher = registeredHost.registerForActivityResult(contract, callback);
                }
                hostLauncher.launch(input);
            }
        };
    }
}
