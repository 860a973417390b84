package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;

/** The welcome shown after an automatic login: the game's welcome text (init config) and the account. */
public class LoginViewFactory {
	private final Context context;

	private LoginViewFactory(Context context) {
		this.context = context;
	}

	public static LoginViewFactory create(Context context, String src) {
		return new LoginViewFactory(context);
	}

	public void show(String account, String onlineFlag) {
		String welcome = LoginConfig.getWelcomeCopy(context);
		ToastUtil.show(context, (TextUtils.isEmpty(welcome) ? "欢迎回来" : welcome) + "，" + onlineFlag + " " + account);
	}
}
