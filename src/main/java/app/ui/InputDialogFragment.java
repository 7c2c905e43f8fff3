/*
 * Shows an AlertDialog with a message and one EditText, and reports the outcome to a Listener set
 * by the caller. Companion.newInstance puts the message in the arguments bundle, but setListener
 * and setSingleLine only set fields. Both must therefore be called before the dialog is created,
 * and neither is restored when the framework recreates the fragment. onCreateDialog builds the
 * EditText and the buttons. Each button lambda passes this fragment to a static handler, which
 * notifies the listener if one is set and then dismisses.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * テキストを1つ入力させ、結果を呼び出し元のリスナーへ通知するダイアログ。
 */
public final class InputDialogFragment extends DialogFragment {
    /** インスタンス生成用。 */
    public static final Companion Companion = new Companion();

    /** 入力欄。onCreateDialogで生成される。 */
    private EditText editText;

    /** 入力結果を受け取るリスナーインタフェース。 */
    public interface Listener {
        /**
         * OKで閉じたときに入力テキストを通知する。
         *
         * @param input 入力されたテキスト
         */
        void onConfirmed(String input);

        /** キャンセルで閉じたときに呼ばれる。 */
        void onCancelled();
    }

    /**
     * Null is allowed; the buttons then only dismiss. Closing by back press or an outside tap goes
     * through neither button handler, so no listener method is called in that case.
     */
    private Listener listener;

    /** 1行限りの入力設定。 */
    private boolean singleLine;

    /** OKがタップされた時の処理。登録されたリスナーにテキストを通知してダイアログを閉じる。 */
    private static void onPositiveClick(InputDialogFragment fragment, DialogInterface dialog, int id) {
        if (fragment.listener != null) {
            // editText is assigned in onCreateDialog, which runs before any button can be pressed,
            // so it is set by the time this runs.
            fragment.listener.onConfirmed(fragment.editText.getText().toString());
        }
        fragment.dismiss();
    }

    /** キャンセルがタップされた時の処理。リスナーに通知してダイアログを閉じる。 */
    private static void onNegativeClick(InputDialogFragment fragment, DialogInterface dialog, int id) {
        if (fragment.listener != null) fragment.listener.onCancelled();
        fragment.dismiss();
    }

    /** 引数のメッセージと入力欄を持つダイアログを作る。 */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText et = this.editText = new EditText(requireContext());
        // singleLine is read only here, so calling setSingleLine after the dialog is built does
        // not change this dialog.
        if (this.singleLine) et.setSingleLine();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Arguments are null when the fragment was made without newInstance; the message passed to
        // the builder is then null.
        Bundle arguments = getArguments();
        builder = builder
                .setMessage((arguments != null) ? arguments.getString("message") : null)
                .setView(this.editText)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> onPositiveClick(InputDialogFragment.this, dialog, id))
                .setNegativeButton(android.R.string.cancel,
                        (dialog, id) -> onNegativeClick(InputDialogFragment.this, dialog, id));

        return builder.create();
    }

    /** 入力結果を受け取るリスナーを設定する。 */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** 入力欄を1行入力にするかどうかを設定する。 */
    public void setSingleLine(boolean singleLine) { this.singleLine = singleLine; }

    public static final class Companion {
        private Companion() {}

        /** メッセージを引数に格納した新しいダイアログを作る。 */
        public final InputDialogFragment newInstance(String message) {
            InputDialogFragment fragment = new InputDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("message", message);
            fragment.setArguments(bundle);
            return fragment;
        }
    }
}
