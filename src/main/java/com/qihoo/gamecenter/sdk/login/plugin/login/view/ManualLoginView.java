/*
 * Builds its views in code and wires the button to a LoginLogic the caller supplies; on click it
 * checks both fields, sets the logic's state for a manual password login, then starts the request
 * with a listener that wraps the caller's.
 */
package com.qihoo.gamecenter.sdk.login.plugin.login.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginListener;
import com.qihoo.gamecenter.sdk.login.plugin.logic.LoginLogic;

import java.util.LinkedList;

import org.json.JSONObject;

/**
 * The manual login form (account, password, login button): a password login through LoginLogic; a
 * successful one is recorded (onLoginSuccess) before the game's listener gets the result.
 */
public class ManualLoginView extends LinearLayout {
	private final EditText account;
	private final EditText password;

	public ManualLoginView(Context context, final LoginLogic logic, final LoginListener listener) {
		super(context);
		setOrientation(VERTICAL);
		// An account manager is created only when the logic has none; an existing one keeps its
		// list.
		if (logic.getAccountManager() == null) {
			logic.createAccountManager(new LinkedList());
		}
		account = new EditText(context);
		account.setHint("帐号/手机号/邮箱");
		addView(account);
		password = new EditText(context);
		password.setHint("密码");
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		addView(password);
		Button login = new Button(context);
		login.setText("登录");
		addView(login);
		login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The account is trimmed but the password is not, so spaces in a password are
				// kept.
				final String user = account.getText().toString().trim();
				final String pwd = password.getText().toString();
				if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
					ToastUtil.show(getContext(), "请输入帐号和密码");
					return;
				}
				// Sets login type 2, no auto-login, QT to be saved and the typed credentials, all
				// before startLogin is called.
				logic.setCurrentAccount(user);
				logic.setLoginType(2);
				logic.setAutoLogin(false);
				logic.setNeedSaveQt(true);
				logic.setCredentials(new LoginLogic.Credentials(user, pwd, null));
				logic.startLogin(new LoginListener() {
					@Override
					public void onResult(JSONObject result) {
						// A missing errno reads as -1, so only an explicit 0 counts as success;
						// the caller's listener is called in every case.
						if (result.optInt("errno", -1) == 0) {
							logic.onLoginSuccess(result, user, pwd, false);
						}
						listener.onResult(result);
					}
				}, logic.createLoginParams(false, false, null, null));
			}
		});
	}
}
