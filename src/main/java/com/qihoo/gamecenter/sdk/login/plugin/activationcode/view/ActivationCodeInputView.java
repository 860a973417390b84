package com.qihoo.gamecenter.sdk.login.plugin.activationcode.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The activation code form: the code, a submit button, and the beta page's link when there is one. */
public class ActivationCodeInputView extends LinearLayout {
	public interface Callback {
		void onSubmit(String code);

		void onLinkClick();
	}

	private Callback callback;

	/** linkText: the link's text (the beta info's dlgtype), null for none. */
	public ActivationCodeInputView(Context context, String linkText) {
		super(context);
		setOrientation(VERTICAL);
		final EditText code = new EditText(context);
		code.setHint("请输入激活码");
		addView(code);
		Button submit = new Button(context);
		submit.setText("激活");
		addView(submit);
		submit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callback != null) {
					callback.onSubmit(code.getText().toString().trim());
				}
			}
		});
		if (!TextUtils.isEmpty(linkText)) {
			TextView link = new TextView(context);
			link.setText(linkText);
			addView(link);
			link.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.onLinkClick();
					}
				}
			});
		}
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}
}
