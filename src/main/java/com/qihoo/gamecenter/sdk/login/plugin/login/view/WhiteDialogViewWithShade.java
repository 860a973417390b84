/*
 * Draws a dimmed full-size frame with a white box at its centre holding a message line and two
 * buttons side by side. The caller fills the text and button labels and sets a
 * DialogButtonListener after building it. Button clicks only forward to the listener, while
 * handleBackPressed hides the view and then reports onClose.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A two-button dialog on a dimmed page, shown inside the page's layout. */
public class WhiteDialogViewWithShade extends FrameLayout {
	private final TextView text;
	private final Button leftButton;
	private final Button rightButton;
	private DialogButtonListener listener;

	public WhiteDialogViewWithShade(Context context) {
		super(context);
		// Alpha 0x99 is 153 of 255, about 60% opaque black over the page.
		setBackgroundColor(0x99000000);
		setClickable(true); // the shade takes the taps around the dialog: the page beneath gets none
		LinearLayout dialog = new LinearLayout(context);
		dialog.setOrientation(LinearLayout.VERTICAL);
		dialog.setBackgroundColor(Color.WHITE);
		text = new TextView(context);
		dialog.addView(text);
		LinearLayout buttons = new LinearLayout(context);
		leftButton = new Button(context);
		rightButton = new Button(context);
		buttons.addView(leftButton);
		buttons.addView(rightButton);
		dialog.addView(buttons);
		// Wrap-content with centre gravity keeps the white box sized to its content in the middle
		// of the shade.
		addView(dialog, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		leftButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Until setListener is called, clicks do nothing; a click never hides the dialog,
				// so the listener must.
				if (listener != null) {
					listener.onLeftButtonClick();
				}
			}
		});
		rightButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRightButtonClick();
				}
			}
		});
	}

	/** The dialog's text and buttons are set on this view. */
	public WhiteDialogViewWithShade getDialogView() {
		return this;
	}

	public void setText(String message) {
		text.setText(message);
	}

	public void setLeftButtonText(String label) {
		leftButton.setText(label);
	}

	public void setRightButtonText(String label) {
		rightButton.setText(label);
	}

	public void setListener(DialogButtonListener listener) {
		this.listener = listener;
	}

	/** The back key closes the dialog. */
	public void handleBackPressed() {
		// The view is hidden, not removed, so it can be shown again with setVisibility.
		setVisibility(View.GONE);
		if (listener != null) {
			listener.onClose();
		}
	}
}
