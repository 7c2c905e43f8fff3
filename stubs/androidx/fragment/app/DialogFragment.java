// Stand-in for androidx.fragment.app.DialogFragment, written for this project (not the
// library's code). A fragment that shows a real platform Dialog.
package androidx.fragment.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogFragment extends Fragment {
    private Dialog dialog;

    public DialogFragment() {
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(requireContext());
    }

    /** Adds this fragment to the manager, creates its dialog and shows it. */
    public void show(FragmentManager manager, String tag) {
        manager.beginTransaction().add(this, tag).commit();
        dialog = onCreateDialog(null);
        dialog.setOnDismissListener(this::onDismiss);
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }

    public Dialog getDialog() {
        return dialog;
    }

    /** Called whenever the dialog goes away; removes this fragment from its manager. */
    public void onDismiss(DialogInterface dialog) {
        if (manager != null) manager.remove(this);
    }
}
