/*
 * Shows one system message as a NoticeView added straight to the window manager at the top centre
 * of the screen, without taking focus from the game. A popup holds at most one view, because show
 * first removes any earlier one. When the user closes the notice, the popup removes the view,
 * reports the message id as read to SystemMessageManager, and then calls the dismiss listener, if
 * one is set, with the message.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.WindowManager;

import com.qihoo.gamecenter.sdk.support.notice.view.NoticeView;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessage;
import com.qihoo.gamecenter.sdk.support.systemmessage.SystemMessageManager;

import java.util.Collections;

/**
 * A system message over the game, in the notice's window: closing it marks the message read and
 * tells the dismiss listener; dismiss() only takes it away.
 */
public class SystemMessagePopup {
    public interface PopupDismissListener {
        void onDismiss(SystemMessage msg);
    }

    private PopupDismissListener dismissListener;
    private WindowManager windowManager;
    private NoticeView view;

    public void setDismissListener(PopupDismissListener listener) {
        dismissListener = listener;
    }

    public void show(final Context context, final SystemMessage msg) {
        // Removing the previous view first keeps one window per popup; otherwise the old view's
        // reference would be overwritten while it stays on screen.
        dismiss();
        view = new NoticeView(context);
        view.setNoticeGravity(Gravity.LEFT | Gravity.TOP);
        view.setContent(msg.getTitle(), msg.getContent());
        view.setNoticeClosedListener(new NoticeView.OnNoticeClosedListener() {
            @Override
            public void onClosed() {
                dismiss();
                SystemMessageManager.getInstance(context).commitReadedMsgIds(Collections.singleton(msg.getId()));
                if (dismissListener != null) {
                    dismissListener.onDismiss(msg);
                }
            }
        });
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
    }

    public void dismiss() {
        if (view != null) {
            // windowManager is already set whenever view is, since a view can only be closed after
            // show has added it.
            windowManager.removeView(view);
            view = null;
        }
    }
}
