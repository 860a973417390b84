/*
 * Fetches a notice from the server and shows it as a system-alert overlay window, removing it when
 * the user closes it or the network is lost. requestNotice starts a NoticeTask, whose callback
 * parses the JSON reply and calls showView; that adds the NoticeView to the WindowManager and
 * begins a one-second check through NoticeHandler. Each check runs scheduleHide, which posts the
 * next check while the network stays available and removes the view once it drops. hideView also
 * clears pending checks, so no check outlives the window.
 */
package com.qihoo.gamecenter.sdk.support.notice;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.task.ResultCallback;
import com.qihoo.gamecenter.sdk.support.notice.task.NoticeTask;
import com.qihoo.gamecenter.sdk.support.notice.view.NoticeView;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class NoticeManager {

    /**
     * Created on the first getInstance call; later calls ignore their context argument.
     */
    private static NoticeManager instance;

    private Context context;
    private Handler handler;

    private NoticeView noticeView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private NoticeManager(Context context) {
        this.context = context;
        // A Handler built with no looper argument uses the constructing thread's looper, so the
        // first getInstance call must run on a thread that has one.
        this.handler = new NoticeHandler(this);

        initView();
    }

    private void initView() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();
        // A system-alert window needs the overlay permission for addView to succeed.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.format = PixelFormat.TRANSPARENT;
        noticeView = new NoticeView(context);
        noticeView.setNoticeGravity(Gravity.LEFT | Gravity.TOP);
        noticeView.setNoticeClosedListener(new NoticeView.OnNoticeClosedListener() {
            @Override
            public void onClosed() {
                hideView();
            }
        });
    }

    private void hideView() {
        // A non-null parent means the view is currently attached, so removeView is called only on
        // an attached view.
        if (noticeView != null && noticeView.getParent() != null) {
            windowManager.removeView(noticeView);
        }
        if (handler.hasMessages(NoticeHandler.HANDLER_NOTICE_CLOSED)) {
            handler.removeMessages(NoticeHandler.HANDLER_NOTICE_CLOSED);
        }
    }

    private void showView(String title, String content) {
        // Nothing is shown when the title or content is empty or the network is down.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(content) && NetworkUtils.isNetworkAvailable(context)) {
            hideView(); // a notice still shown gives way to the new one
            noticeView.setContent(title, content);
            windowManager.addView(noticeView, layoutParams);
            handler.sendEmptyMessageDelayed(NoticeHandler.HANDLER_NOTICE_CLOSED, 1000);
        }
    }

    /**
     * Polls about once a second: each message posts the next one while the network holds, so the
     * overlay is removed within about a second of losing the network.
     */
    private void scheduleHide() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            handler.sendEmptyMessageDelayed(NoticeHandler.HANDLER_NOTICE_CLOSED, 1000);
        } else {
            hideView();
        }
    }


    public static NoticeManager getInstance(Context context) {
        if (instance == null) {
            instance = new NoticeManager(context);
        }
        return instance;
    }

    public void requestNotice(String uid) {
        Intent intent = new Intent();
        // The user id is sent only when one is given.
        intent.putExtra("type_id", "1");
        if (!TextUtils.isEmpty(uid)) {
            intent.putExtra("user_id", uid);
        }
        NoticeTask task = new NoticeTask(context, intent);
        task.start(new ResultCallback() {
            @Override
            public void onResult(String result, Context context) {
                super.onResult(result, context);
                Logger.info("NoticeManager", " --> NoticeTask.callBack(Context ctx) -- > result = ", result);
                JSONObject obj = parseResult();
                // optInt returns 0 for a missing error_code, so a reply without it counts as
                // success; optString returns "" for a missing title or content, which showView
                // rejects.
                if (obj != null && obj.optInt("error_code") == 0) {
                    JSONObject noticeJSON = obj.optJSONObject("notice");
                    if (noticeJSON != null) {
                        String title = noticeJSON.optString("title");
                        String content = noticeJSON.optString("content");

                        showView(title, content);
                    }
                }
            }
        });
    }

    /**
     * Holds the manager weakly so queued messages do not keep it alive; once it is collected,
     * messages are ignored.
     */
    private static class NoticeHandler extends Handler{
        public static final int HANDLER_NOTICE_CLOSED = 100;

        private WeakReference<NoticeManager> managerWeakReference;

        public NoticeHandler(NoticeManager manager) {
            managerWeakReference = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            NoticeManager manager = managerWeakReference.get();
            if (manager == null) {
                return;
            }
            switch (msg.what) {
                case NoticeHandler.HANDLER_NOTICE_CLOSED:
                    manager.scheduleHide();
                    break;

                default:
                    break;
            }
        }
    }
}
