/*
 * Builds the form in code, checks both fields are filled, and sends them through AntiAddiction's
 * encrypted request together with the user's qid and access token. Success hands the server's data
 * to finishWith; failure shows a toast and leaves the form open for another try. skippable()
 * decides both whether the skip button exists and what onBack returns, so the two always agree.
 */
package com.qihoo.gamecenter.sdk.login.plugin.modules;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qihoo.antiaddiction.AntiAddiction;
import com.qihoo.antiaddiction.http.model.HttpResult;
import com.qihoo.antiaddiction.http.model.ResponseCallback;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.support.page.Page;

import java.util.HashMap;

/**
 * The real-name screen (function 260): name and ID card number, sent encrypted to the real-name server for the
 * user (qihoo_user_id); the server's answer is called back and the screen closes. Unless the policy code
 * (smrzCode_) is 3, it can be skipped, which calls back error_code -1.
 */
public class RealNamePage extends Page {
    public static final String URL = "https://mpay.mgame.360.cn/user/realname.json?";

    private boolean skippable() {
        // A missing extra reads as 0, so the screen is skippable unless the caller passes exactly
        // 3.
        return intent.getIntExtra("smrzCode_", 0) != 3;
    }

    @Override
    protected boolean onBack() {
        // True exactly when smrzCode_ is 3, the one case with no skip button.
        return !skippable();
    }

    @Override
    protected String closeResult() {
        return "{\"error_code\":-1,\"error_msg\":\"未完成实名认证\"}";
    }

    @Override
    protected View createView() {
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(activity);
        name.setHint("真实姓名");
        form.addView(name);
        final EditText idCard = new EditText(activity);
        idCard.setHint("身份证号");
        form.addView(idCard);
        Button submit = new Button(activity);
        submit.setText("提交");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed first, so input of only spaces counts as empty in
                // submit.
                submit(name.getText().toString().trim(), idCard.getText().toString().trim());
            }
        });
        form.addView(submit);
        if (skippable()) {
            Button skip = new Button(activity);
            skip.setText("跳过");
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skipping only finishes the activity; nothing is sent.
                    activity.finish();
                }
            });
            form.addView(skip);
        }
        return form;
    }

    private void submit(String name, String idCard) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idCard)) {
            ToastUtil.show(activity, "请输入姓名和身份证号");
            return;
        }
        String uid = intent.getStringExtra("qihoo_user_id");
        HashMap<String, String> user = new HashMap<String, String>();
        // An empty or missing qihoo_user_id falls back to the session's user id.
        user.put("qid", TextUtils.isEmpty(uid) ? CookieManager2.getQihooUserId() : uid);
        user.put("access_token", CookieManager2.getAccessToken());
        // The name and ID card number go in the request body as one name=…&idcard=… string; the
        // qid and token travel in the separate map.
        AntiAddiction.requestEncrypted(URL, user, new StringBuilder("name=").append(name).append("&idcard=").append(idCard),
                new ResponseCallback() {
                    @Override
                    public void onResult(HttpResult result) {
                        // A null result counts as failure; the server's message is shown when it
                        // has one, otherwise a generic text.
                        if (result != null && result.isSuccess()) {
                            finishWith(result.data);
                        } else {
                            ToastUtil.show(activity, result != null && !TextUtils.isEmpty(result.message) ? result.message : "提交失败");
                        }
                    }
                });
    }
}
