package com.bravonor.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A message with one OK button. It cannot be cancelled, so the listener runs whenever it closes.
 * show() shows it at once; the listener may be set just after.
 */
public class DialogNeutralButton {

    private Context mContext;
    private OnClickListener listener;

    public DialogNeutralButton(Context context) {
        this.mContext = context;
    }

    public void show(String message) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setCancelable(false)
                .setNeutralButton(android.R.string.ok, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClick(dialog);
                    }
                })
                .show();
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClick(DialogInterface dialog);
    }
}
