/*
 * Builds a vertical panel of three text lines (title, content and a close line), all in white text
 * at sizes scaled through NetworkUtils. Owners fill it with setContent, place its lines with
 * setNoticeGravity and learn of a tap on the close line through the listener.
 */
package com.qihoo.gamecenter.sdk.support.notice.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;

/** The notice overlay: its title, its text and a close button. */
public class NoticeView extends LinearLayout {
    public interface OnNoticeClosedListener {
        void onClosed();
    }

    private final TextView title;
    private final TextView content;
    /**
     * May be null or set after construction; the click handler reads it at tap time, so a late
     * listener still hears the close, and a tap with none set does nothing.
     */
    private OnNoticeClosedListener closedListener;

    public NoticeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xEE333333);
        int pad = NetworkUtils.dpToPx(context, 12f);
        setPadding(pad, pad, pad, pad);
        title = addText(context, 16f);
        content = addText(context, 13.7f);
        TextView close = addText(context, 13.7f);
        close.setText("关闭");
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (closedListener != null) {
                    closedListener.onClosed();
                }
            }
        });
    }

    /**
     * Each view is added in call order, which fixes the on-screen order of title, content and
     * close.
     */
    private TextView addText(Context context, float size) {
        TextView text = new TextView(context);
        text.setTextColor(0xFFFFFFFF);
        text.setTextSize(NetworkUtils.scaleTextSize(context, size));
        addView(text);
        return text;
    }

    /**
     * Sets the LinearLayout's own gravity, which places its lines inside the panel, not the panel
     * inside its parent.
     */
    public void setNoticeGravity(int gravity) {
        setGravity(gravity);
    }

    public void setNoticeClosedListener(OnNoticeClosedListener listener) {
        closedListener = listener;
    }

    public void setContent(String titleText, String contentText) {
        title.setText(titleText);
        content.setText(contentText);
    }
}
