package com.qihoo.gamecenter.sdk.support.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/** The SDK's one waiting dialog: a message while work runs; its callback hears how the wait ended. */
public enum ComponentDialog {
    INSTANCE;

    public interface DialogCallback {
        /** confirm: the work finished the wait; false when the user closed it. */
        void onResult(boolean confirm);
    }

    private ProgressDialog dialog;
    private DialogCallback callback;

    /** Shows the message in place of an earlier one; a cancelable one the user may close. */
    public ComponentDialog show(Context context, String message, boolean cancelable) {
        if (dialog != null) {
            dialog.dismiss();
        }
        callback = null;
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                dismiss(false);
            }
        });
        dialog.show();
        return this;
    }

    public void setCallback(DialogCallback callback) {
        this.callback = callback;
    }

    /** Closes the dialog; its callback hears it once. */
    public void dismiss(boolean confirm) {
        if (dialog == null) {
            return;
        }
        dialog.dismiss();
        dialog = null;
        DialogCallback done = callback;
        callback = null;
        if (done != null) {
            done.onResult(confirm);
        }
    }
}
