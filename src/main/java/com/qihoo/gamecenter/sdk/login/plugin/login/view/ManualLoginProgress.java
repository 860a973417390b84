/*
 * A centred overlay pairing a spinner with one line of text; show sets the text and makes it
 * visible, hide takes it out of layout, and isShowing reports whether it is VISIBLE.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** A page's progress overlay: a spinner and what is under way. */
public class ManualLoginProgress extends LinearLayout {
	private final TextView message;

	public ManualLoginProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// CENTER_IN_PARENT takes effect only when the parent is a RelativeLayout.
		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		setLayoutParams(params);
		addView(new ProgressBar(context));
		message = new TextView(context);
		addView(message);
	}

	public void show(String msg) {
		message.setText(msg);
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		// GONE rather than INVISIBLE, so the hidden overlay takes no space.
		setVisibility(View.GONE);
	}

	public boolean isShowing() {
		return getVisibility() == View.VISIBLE;
	}
}
