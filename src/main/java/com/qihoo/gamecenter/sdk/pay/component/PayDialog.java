/*
 * Builds the cashier's dialog by hand: a vertical white root holding a title bar, a content frame
 * and a button row, which callers fill through the setters. A static field tracks the dialog
 * currently up; it is set only after a show succeeds and cleared when that same dialog is
 * dismissed. show also records whether it could put the window up, so callers can check
 * isShowFailed right after calling it.
 */
package com.qihoo.gamecenter.sdk.pay.component;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.pay.checkout.PayLog;
import com.qihoo.gamecenter.sdk.pay.res.ThemeHelper;

/**
 * The cashier's dialog: a title with a close button, the content, and a row of buttons whose colours are
 * theme ids (ThemeHelper). Style 0 is a message without a title.
 */
public class PayDialog extends Dialog {
    /**
     * Set in show and cleared in dismiss; dismissing an older dialog leaves a newer one's entry
     * alone.
     */
    private static PayDialog current;
    private final Activity activity;
    private final LinearLayout titleBar;
    private final TextView titleView;
    private final TextView closeView;
    private final FrameLayout content;
    private final LinearLayout buttons;
    private boolean showFailed;

    public PayDialog(Activity activity) {
        super(activity);
        this.activity = activity;
        // Must come before any content is set, since Dialog accepts window features only then.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        titleBar = new LinearLayout(activity);
        titleView = new TextView(activity);
        titleView.setGravity(Gravity.CENTER);
        // Zero width with weight 1 lets the title take all the room the close button leaves.
        titleBar.addView(titleView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        closeView = new TextView(activity);
        closeView.setText("×");
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() ends in dismiss(), so closing here also clears current.
                cancel();
            }
        });
        titleBar.addView(closeView);
        root.addView(titleBar);
        content = new FrameLayout(activity);
        root.addView(content);
        buttons = new LinearLayout(activity);
        root.addView(buttons);
        // The super call is needed: this class's setContentView puts views into content, which
        // sits inside root, so going through it would nest root in its own child.
        super.setContentView(root);
    }

    /** The dialog now showing, null when none is. */
    public static PayDialog getCurrent() {
        return current;
    }

    public void setStyle(int style) {
        // Any style other than 0 shows the bar, close button included.
        titleBar.setVisibility(style == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    /** The title's colour: ids[0]. */
    public void setColors(int[] ids) {
        // Only the first id is read, so the array must hold at least one.
        titleView.setTextColor(ThemeHelper.getColor(ids[0]));
    }

    public void setCloseVisible(boolean visible) {
        closeView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public View createMessageView(String message, int gravity) {
        TextView view = new TextView(activity);
        view.setText(message);
        view.setGravity(gravity);
        return view;
    }

    public void setContent(View view, int width, int height) {
        content.removeAllViews();
        content.addView(view, new FrameLayout.LayoutParams(width, height));
    }

    @Override
    public void setContentView(View view) {
        setContent(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        content.setPadding(left, top, right, bottom);
    }

    /** The main button; colors are the theme ids of its normal and pressed states. */
    public void setPrimaryButton(String label, View.OnClickListener listener, int[] colors) {
        // Primary and secondary differ only in call order: each call appends another equal-width
        // button, so calling either twice adds two.
        addButton(label, listener, colors);
    }

    public void setSecondaryButton(String label, View.OnClickListener listener, int[] colors) {
        addButton(label, listener, colors);
    }

    private void addButton(String label, View.OnClickListener listener, int[] colors) {
        Button button = new Button(activity);
        button.setText(label);
        button.setOnClickListener(listener);
        // colors needs two ids: [0] serves as both the normal and the disabled colour, [1] as the
        // pressed one.
        ThemeHelper.getInstance(activity).applyButtonColors(button, colors[0], colors[1], colors[0]);
        buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    public void show() {
        // A finishing activity skips the show and reports failure, leaving current untouched.
        showFailed = activity.isFinishing();
        if (!showFailed) {
            try {
                super.show();
                // Set only after super.show returns, so a failed show never becomes current.
                current = this;
            } catch (RuntimeException e) { // the activity's window is gone
                PayLog.error("PayDialog", "show failed: ", e);
                showFailed = true;
            }
        }
    }

    /** Whether the last show() could not put the dialog up. */
    public boolean isShowFailed() {
        return showFailed;
    }

    @Override
    public void dismiss() {
        if (current == this) {
            current = null;
        }
        super.dismiss();
    }
}
