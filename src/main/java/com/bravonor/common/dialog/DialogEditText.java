/*
 * onCreate builds and shows the dialog at once. The two buttons forward to whatever listener is
 * set by the time they are clicked, so setListener may be called after onCreate. If no listener is
 * set, both buttons just close the dialog.
 */
package com.bravonor.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * A message with a one-line text field that starts with the given text, a positive button and
 * Cancel. onCreate shows it at once with the keyboard up; the listener may be set just after.
 */
public class DialogEditText {

    private Context mContext;
    private OnClickListener listener;

    public DialogEditText(Context context) {
        this.mContext = context;
    }

    public void onCreate(String message, String positiveText, String text) {
        final EditText editText = new EditText(mContext);
        editText.setSingleLine(true);
        editText.setText(text);
        // Puts the cursor after the given text, so the user can type more or delete from the end.
        editText.setSelection(editText.getText().length());

        // Converts 20 dp to pixels. For example, a density of 2.0 gives 40 px of side padding.
        int padding = (int) (20 * mContext.getResources().getDisplayMetrics().density);
        FrameLayout container = new FrameLayout(mContext);
        container.setPadding(padding, 0, padding, 0);
        container.addView(editText);

        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setView(container)
                .setPositiveButton(positiveText, (dialogInterface, which) -> {
                    // The listener is read when the button is clicked, not when the dialog is
                    // built. The text handed over is the field's content at that moment.
                    if (listener != null) {
                        listener.onClickPositiveButton(dialogInterface, editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, which) -> {
                    if (listener != null) {
                        listener.onClickNegativeButton(dialogInterface);
                    }
                })
                .create();
        if (dialog.getWindow() != null) {
            // Asks for the keyboard to be shown with the dialog, so the user can type without
            // tapping the field. The null check guards create() returning a dialog that has no
            // window.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // Gives the field focus before show(), so the keyboard opens on it.
        editText.requestFocus();
        dialog.show();
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClickPositiveButton(DialogInterface dialog, String text);

        void onClickNegativeButton(DialogInterface dialog);
    }
}
