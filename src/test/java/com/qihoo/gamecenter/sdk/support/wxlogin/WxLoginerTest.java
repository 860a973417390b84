/*
 * Tests WxLoginer's WeChat login round trip under Robolectric. Before each test, a com.tencent.mm
 * package signed with the certificate above is installed so the open SDK will talk to it, and
 * sendWxAuth must start an activity in that package. Answers come back through WXEntryActivity,
 * started with intents built like the ones WeChat sends. The callback records each delivered
 * answer. An auth answer that echoes the state sent passes through as is, one with any other state
 * arrives as ERR_AUTH_DENIED with no code, and non-auth answers skip the state check.
 */
package com.qihoo.gamecenter.sdk.support.wxlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.a.a;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WxLoginerTest {
    /** WeChat's signing certificate: the open SDK only talks to a com.tencent.mm signed with it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b30090603550406130238363112301006"
            + "0355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e74205465"
            + "63686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775"
            + "616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e6365"
            + "6e74301e170d3131303131393134333933325a170d3431303131313134333933325a3081b9310b30090603550406130238363112301006"
            + "0355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e74205465"
            + "63686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e74204775"
            + "616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e0603550403130754656e6365"
            + "6e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb1323670bfbe7bdab40c0c0a6efc87ef2"
            + "072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859e52428a064555d80db448cdcacc1aea2501eba06f8ba"
            + "d12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c373550ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e93020301000130"
            + "0d06092a864886f70d0101050500038181009c8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd"
            + "8bfd94e987b75a3077eb04ad341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a0"
            + "53e33ba93ece5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** The host's WeChat callback page, as the open SDK asks games to write it. */
    public static class WXEntryActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Hands the intent to the login made by getOrCreateLogin in the test, which checks it
            // and passes the answer to the callback; the page then closes at once.
            WxLoginer.getCurrentLogin().handleIntent(getIntent());
            finish();
        }
    }

    /**
     * Every answer the callback receives, in order of delivery.
     */
    private final List<BaseResp> answers = new ArrayList<>();
    private final WxLoginer.LoginCallback callback = new WxLoginer.LoginCallback() {
        @Override
        public void onWxResponse(BaseResp resp) {
            answers.add(resp);
        }

        // Requests coming from WeChat play no part in these tests.
        @Override
        public void onWxRequest(BaseReq req) {
        }
    };

    @Before
    public void installWeChat() {
        ReflectionHelpers.setStaticField(WxLoginer.class, "currentLogin", null); // one per process
        // Installing WeChat with this signature is what lets the open SDK find it and accept it as
        // the other end.
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(wechat);
    }

    /** What WeChat starts the game's WXEntryActivity with: the answer and the open SDK's checksum. */
    private static Intent fromWeChat(BaseResp resp, int commandType) {
        Bundle extras = new Bundle();
        // Writes the answer's fields into the extras the way the open SDK reads them back.
        resp.toBundle(extras);
        // The checksum covers this content, the SDK version and the package. It is computed by the
        // open SDK's own helper from the same three values used in the extras, so the check in
        // handleIntent passes.
        String content = "weixin://sendresp?appid=wx-app-1";
        // commandType is 1 for the auth answer and 2 for the share answer in these tests.
        return new Intent().putExtras(extras)
                .putExtra("_wxapi_command_type", commandType)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", 0x27000D00)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", a.a(content, 0x27000D00, "com.tencent.mm"));
    }

    private Intent sentToWeChat() {
        // Takes the next started activity off the shadow's queue, so each call checks a new one.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        return sent;
    }

    @Test
    public void authCodeComesBackThroughTheHostCallbackPage() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(WxLoginer.getOrCreateLogin(game, "wx-app-1", callback).sendWxAuth());
        Intent req = sentToWeChat();
        // The auth request asks for the user-info scope.
        assertEquals("snsapi_userinfo", req.getStringExtra("_wxapi_sendauth_req_scope"));

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "wx-code-9";
        // Echoes the state sent with the request, as a genuine answer does.
        resp.state = req.getStringExtra("_wxapi_sendauth_req_state");
        // create() runs onCreate, which delivers the answer before returning, so answers is filled
        // by the next line.
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(resp, 1)).create();

        assertEquals(1, answers.size());
        SendAuth.Resp got = (SendAuth.Resp) answers.get(0);
        assertEquals(BaseResp.ErrCode.ERR_OK, got.errCode);
        assertEquals("wx-code-9", got.code);
    }

    @Test
    public void anAnswerForAnotherStateIsDeniedAndOtherAnswersPassUnchecked() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(WxLoginer.getOrCreateLogin(game, "wx-app-1", callback).sendWxAuth());
        sentToWeChat();

        // An auth answer whose state differs from the one sent.
        SendAuth.Resp forged = new SendAuth.Resp();
        forged.errCode = BaseResp.ErrCode.ERR_OK;
        forged.code = "stolen-code";
        forged.state = "not-the-state-sent";
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(forged, 1)).create();
        // A share answer carries no state to check.
        SendMessageToWX.Resp share = new SendMessageToWX.Resp();
        share.errCode = BaseResp.ErrCode.ERR_OK;
        Robolectric.buildActivity(WXEntryActivity.class, fromWeChat(share, 2)).create();

        // Both answers reach the callback: the mismatched auth answer as ERR_AUTH_DENIED with its
        // code removed, and the share answer untouched.
        assertEquals(2, answers.size());
        SendAuth.Resp denied = (SendAuth.Resp) answers.get(0);
        assertEquals(BaseResp.ErrCode.ERR_AUTH_DENIED, denied.errCode);
        assertNull(denied.code);
        assertTrue(answers.get(1) instanceof SendMessageToWX.Resp);
        assertEquals(BaseResp.ErrCode.ERR_OK, answers.get(1).errCode);
    }
}
