package com.qihoo.gamecenter.sdk.pay.component;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The cashier's one wait dialog ("正在进入..."): shown again it only takes the new text. A dismiss listener
 * hears once when it goes (isUser: the user backed out of it).
 */
public enum CouponManager {
    INSTANCE;

    public interface DismissListener {
        void onDismiss(boolean isUser);
    }

    private ProgressDialog dialog;
    private DismissListener listener;

    public void show(Activity activity, String message) {
        // For the same activity only the text changes, and the listener stays.
        if (isShowing() && dialog.getOwnerActivity() == activity) {
            dialog.setMessage(message);
            return;
        }
        if (isShowing()) {
            // dismiss() doesn't cancel, so the listener isn't told and carries over to the new
            // dialog.
            dialog.dismiss(); // another activity's: the one dialog moves to this one
        }
        dialog = new ProgressDialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cleared first, so isShowing() is false inside the listener.
                dialog = null;
                notifyDismiss(true);
            }
        });
        // For a finishing activity the dialog is built but never shown. isShowing() stays false,
        // so the next show() builds a new one.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (isShowing()) {
            dialog.dismiss();
        }
        // Notifies even when nothing was showing.
        dialog = null;
        notifyDismiss(false);
    }

    /** Drops the listener and the dialog. */
    public void reset() {
        // Cleared first: this dismiss tells no one.
        listener = null;
        dismiss();
    }

    public void setDismissListener(DismissListener dismissListener) {
        listener = dismissListener;
    }

    private void notifyDismiss(boolean isUser) {
        // Taken and cleared before the call, so each listener hears at most once. A listener set
        // inside onDismiss is kept.
        DismissListener l = listener;
        listener = null;
        if (l != null) {
            l.onDismiss(isUser);
        }
    }
}
