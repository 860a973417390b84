package com.qihoo.testsupport;

import com.qihoo.gamecenter.sdk.common.cloud.DigestUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The SDK's servers for a whole game session, each answer made from the request: the passport (player1 /
 * secret1 logs in, as the user whose qid comes from the account), the user config, the notice for the user, the
 * user of a token, the anti-addiction check, the real-name form, and the cashier's pay servers (no coupons, no 360 coins, the pay
 * types 360 coin, WeChat and the bank card; the bank card's order, the user's bound card, the SMS code sent
 * to its phone, and the payment confirmed only with the code sent for the order). Another passport call: 404;
 * another k/d form: {"error_code":0}.
 */
public final class GameServers {
    public static final String PLAYER = "player1";
    public static final String PASSWORD = "secret1";
    /**
     * The counter behind the bank order ids bk1, bk2 and so on.
     */
    private static final AtomicInteger orders = new AtomicInteger();
    private static final Map<String, String> codes = new ConcurrentHashMap<>(); // order id -> the SMS code sent for it
    private static final Map<String, String> inbox = new ConcurrentHashMap<>(); // phone -> the last SMS code it got

    private GameServers() {
    }

    /** The qid the passport gives an account. */
    public static String qid(String account) {
        // hashCode % 1000 lies in -999..999, so the qid is 2000..2999.
        return String.valueOf(2000 + Math.abs(account.hashCode() % 1000));
    }

    /** The phone of a user's bound bank card. */
    public static String cardPhone(String qid) {
        // The qid is zero-padded to 8 digits: qid 2001 gives 13800002001.
        return String.format("138%08d", Long.parseLong(qid));
    }

    /** The last SMS code the phone got, taken from it (null when none came). */
    public static String takeSms(String phone) {
        // Removed on read, so each code can be taken once.
        return inbox.remove(phone);
    }

    public static MockResponse answer(RecordedRequest request) throws Exception {
        // The Host header and the path rebuild a full URL so that HttpUrl can parse the query. The
        // scheme is only there for parsing.
        HttpUrl url = HttpUrl.parse("https://" + request.getHeader("Host") + request.getPath());
        String path = url.encodedPath();
        if ("/user/me.json".equals(path)) {
            // A token "tok-2001" gives the id "2001".
            return new MockResponse().setBody("{\"id\":\"" + url.queryParameter("access_token").substring("tok-".length()) + "\"}");
        }
        if ("/user/check_authentication.json".equals(path)) {
            return new MockResponse().setBody("{\"ret\":[{\"qid\":\"" + url.queryParameter("qids") + "\",\"status\":1,\"age\":20}]}");
        }
        if ("/sdk/notice".equals(path)) {
            return new MockResponse().setBody("{\"error_code\":0,\"notice\":{\"title\":\"公告\",\"content\":\"欢迎回来，"
                    + url.queryParameter("user_id") + "\"}}");
        }
        if ("/notice/cashier.json".equals(path)) {
            return new MockResponse().setResponseCode(404);
        }
        // Only the bank card creates an order here. Other pay types fall through.
        if ("/internal/mobile_pay.json".equals(path) && "BANK_QUICKPAY".equals(url.queryParameter("bank_code"))) {
            return new MockResponse().setBody("{\"error_code\":0,\"order_id\":\"bk" + orders.incrementAndGet() + "\"}");
        }
        Map<String, String> call = Passport.params(request);
        if ("CommonAccount.login".equals(call.get("method"))) {
            // The client sends the password as DigestUtils.digest of the plain text, so the same
            // digest is compared.
            if (!PLAYER.equals(call.get("account")) || !DigestUtils.digest(PASSWORD).equals(call.get("password"))) {
                return Passport.answer("{\"errno\":1036,\"errmsg\":\"密码错误\"}");
            }
            String qid = qid(call.get("account"));
            // qoauth_token is JSON held in a string, hence the escaped quotes. The Q and T cookies
            // carry the qid and the token "tok-" + qid.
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
        // Every remaining path is an encrypted form, and params holds its decrypted query.
        StandInServer.EncryptedForm form = new StandInServer.EncryptedForm(request);
        switch (path) {
            case "/mobile/user_config_v3": // messages polled every 10 to 15 minutes, the forum of the game's app key
                return form.answer("{\"error_code\":0,\"module_config\":{\"switch\":{"
                        + "\"message\":{\"is_on\":1,\"min_interval\":600,\"max_interval\":900},\"forum\":{\"is_on\":1,"
                        + "\"url\":\"https://bbs.forum.example/" + form.params.queryParameter("app_key") + "\"}}}}");
            case "/user/realname.json":
                return form.answer("{\"error_code\":0,\"content\":{\"qid\":\"" + url.queryParameter("qid") + "\",\"status\":1}}");
            case "/coupon/query.json":
                return form.answer("{\"error_code\":0,\"coupons\":[]}");
            case "/qcoin/balance.json":
                return form.answer("{\"error_code\":0,\"amount\":0}");
            case "/pay/channels.json":
                return form.answer("{\"error_code\":0,\"pay_types\":[{\"type\":\"360bi\",\"name\":\"360币\"},"
                        + "{\"type\":\"MOBILE_WEIXIN\",\"name\":\"微信\"},{\"type\":\"BANK_QUICKPAY\",\"name\":\"银行卡快捷支付\"}]}");
            case "/bankpay/user_query.json":
                return form.answer("{\"error_code\":0,\"status\":0,\"cards\":[{\"bank\":\"招商银行\",\"card_phone\":\""
                        + cardPhone(form.params.queryParameter("user_id")) + "\"}]}");
            case "/bankpay/getverify.json": {
                String order = form.params.queryParameter("order_id");
                String phone = form.params.queryParameter("card_phone");
                // The code is six digits, zero-padded (42 gives "000042"). The same order and
                // phone always give the same code.
                String code = String.format("%06d", Math.abs((order + phone).hashCode()) % 1000000);
                // The code is kept by order for confirmpay and by phone for takeSms. A new request
                // for the same order replaces it.
                codes.put(order, code);
                inbox.put(phone, code);
                return form.answer("{\"error_code\":0,\"order_id\":\"" + order + "\",\"interval\":60,\"error\":\"验证码已发送\"}");
            }
            case "/bankpay/confirmpay.json": {
                String order = form.params.queryParameter("order_id");
                String sent = codes.get(order);
                // An order that never had a code requested also gets error 600103.
                return form.answer(sent != null && sent.equals(form.params.queryParameter("smscode"))
                        ? "{\"error_code\":0,\"order_id\":\"" + order + "\"}"
                        : "{\"error_code\":600103,\"error\":\"短信验证码错误\",\"order_id\":\"" + order + "\"}");
            }
            default: // the pay password switch, the withhold sign state, the activity config: off, none
                return form.answer("{\"error_code\":0}");
        }
    }
}
