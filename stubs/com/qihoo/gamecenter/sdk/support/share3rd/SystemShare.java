package com.qihoo.gamecenter.sdk.support.share3rd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Stand-in for the third-party share SDKs (WeChat, QQ, Weibo) the SDK's share functions run through: they can't
 * be had here, so the share goes to Android's own share (ACTION_SEND) with the text made of the call's extras
 * share_title, share_desc and share_url. The answer says whether it was handed on: {"errno":0|-1,"errmsg"}.
 */
public class SystemShare {
    public static String share(Context context, Intent call, String targetPackage) {
        String text = join(call.getStringExtra("share_title"), call.getStringExtra("share_desc"),
                call.getStringExtra("share_url"));
        if (TextUtils.isEmpty(text)) {
            return answer(-1, "分享内容为空");
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, call.getStringExtra("share_title"));
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent start = send;
        if (targetPackage != null) {
            send.setPackage(targetPackage);
            if (context.getPackageManager().queryIntentActivities(send, 0).isEmpty()) {
                return answer(-1, "未安装分享的应用");
            }
        } else {
            start = Intent.createChooser(send, "分享到");
        }
        if (!(context instanceof Activity)) {
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(start);
        return answer(0, "已交给系统分享");
    }

    private static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                text.append(text.length() > 0 ? "\n" : "").append(part);
            }
        }
        return text.toString();
    }

    private static String answer(int errno, String message) {
        return "{\"errno\":" + errno + ",\"errmsg\":\"" + message + "\"}";
    }
}
