package com.qihoo.testsupport;

import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The SDK's servers for a whole game session, each answer made from the request: the passport (player1 /
 * secret1 logs in, as the user whose qid comes from the account), the user config, the user of a token, the
 * anti-addiction check, the real-name form, and the cashier's pay servers (no coupons, no 360 coins, the pay
 * types 360 coin and WeChat). Another passport call: 404; another k/d form: {"error_code":0}.
 */
public final class GameServers {
    public static final String PLAYER = "player1";
    public static final String PASSWORD = "secret1";

    private GameServers() {
    }

    /** The qid the passport gives an account. */
    public static String qid(String account) {
        return String.valueOf(2000 + Math.abs(account.hashCode() % 1000));
    }

    public static MockResponse answer(RecordedRequest request) throws Exception {
        HttpUrl url = HttpUrl.parse("https://" + request.getHeader("Host") + request.getPath());
        String path = url.encodedPath();
        if ("/user/me.json".equals(path)) {
            return new MockResponse().setBody("{\"id\":\"" + url.queryParameter("access_token").substring("tok-".length()) + "\"}");
        }
        if ("/user/check_authentication.json".equals(path)) {
            return new MockResponse().setBody("{\"ret\":[{\"qid\":\"" + url.queryParameter("qids") + "\",\"status\":1,\"age\":20}]}");
        }
        if ("/notice/cashier.json".equals(path)) {
            return new MockResponse().setResponseCode(404);
        }
        Map<String, String> call = Passport.params(request);
        if ("CommonAccount.login".equals(call.get("method"))) {
            if (!PLAYER.equals(call.get("account")) || !DigestUtils.digest(PASSWORD).equals(call.get("password"))) {
                return Passport.answer("{\"errno\":1036,\"errmsg\":\"密码错误\"}");
            }
            String qid = qid(call.get("account"));
            return Passport.answer("{\"errno\":0,\"user\":{\"qid\":\"" + qid + "\",\"username\":\"" + call.get("account")
                    + "\",\"nickname\":\"" + call.get("account") + "\",\"qoauth_token\":\"{\\\"access_token\\\":\\\"tok-" + qid
                    + "\\\"}\"}}")
                    .addHeader("Set-Cookie", "Q=u%3D" + qid + "; path=/").addHeader("Set-Cookie", "T=s%3Dtok-" + qid + "; path=/");
        }
        if ("UserIntf.getAccountInfo".equals(call.get("method"))) {
            return Passport.answer("{\"errno\":0,\"data\":{\"secmobile\":{\"number\":\"138****0000\"}}}");
        }
        if (!call.isEmpty()) {
            return new MockResponse().setResponseCode(404);
        }
        StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
        switch (path) {
            case "/mobile/user_config_v3":
                return form.answer("{\"error_code\":0,\"module_config\":{\"switch\":{\"message\":{\"is_on\":0}}}}");
            case "/user/realname.json":
                return form.answer("{\"error_code\":0,\"content\":{\"qid\":\"" + url.queryParameter("qid") + "\",\"status\":1}}");
            case "/coupon/query.json":
                return form.answer("{\"error_code\":0,\"coupons\":[]}");
            case "/qcoin/balance.json":
                return form.answer("{\"error_code\":0,\"amount\":0}");
            case "/pay/channels.json":
                return form.answer("{\"error_code\":0,\"pay_types\":[{\"type\":\"360bi\",\"name\":\"360币\"},"
                        + "{\"type\":\"MOBILE_WEIXIN\",\"name\":\"微信\"}]}");
            default: // the pay password switch, the withhold sign state, the activity config: off, none
                return form.answer("{\"error_code\":0}");
        }
    }
}
