package com.bravonor.common.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A question with a positive and a negative button. onCreate shows it at once; the listener may be
 * set just after and runs only for the positive button. The negative button just closes it.
 */
public class DialogPosNavButton {

    private Context mContext;
    private OnClickListener listener;

    public DialogPosNavButton(Context context) {
        this.mContext = context;
    }

    public void onCreate(String message, String positiveText, String negativeText) {
        new AlertDialog.Builder(mContext)
                .setMessage(message)
                .setPositiveButton(positiveText, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClickPositiveButton(dialog, which);
                    }
                })
                .setNegativeButton(negativeText, null)
                .show();
    }

    public void setListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onClickPositiveButton(DialogInterface dialog, int which);
    }
}
