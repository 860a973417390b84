/*
 * Checks the carrier one-tap login managers against carrier SDK classes whose SIM account each
 * test sets before calling. Every callback is appended to one list as a pipe-joined string, so a
 * single assertEquals checks the whole sequence of answers in order. ChinaMobileManager answers
 * through the four-field IChinaMobileCallback, and ChinaUnicomManager and CtAccountManager through
 * the six-field ICallback. The tests cover successful answers, the masked phone number, failures
 * when there is no SIM account or the app id is empty, and that the access code never reaches the
 * log.
 */
package com.qihoo.gamecenter.sdk.common.isp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ViewGroup;

import cn.com.chinatelecom.account.api.CtAuth;

import com.cmic.sso.sdk.AuthThemeConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.qihoo.gamecenter.sdk.common.stat.StatUtils;
import com.unicom.sdklibrary.WuVerification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** One-tap login through the carrier SDK stand-ins (stubs/), which answer from the SIM account a test sets. */
@RunWith(RobolectricTestRunner.class)
public class CarrierLoginTest {
    /**
     * Robolectric's application; each manager gets it as its context.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Both callbacks append here, so the list order is the order in which the managers called
     * back.
     */
    private final List<String> answers = new ArrayList<>();

    /** Records every answer as "ok|number|token|gwAuth|msg|code" (China Mobile: "ok|token|msg|code"). */
    private final ICallback cb = (ok, number, token, gwAuth, msg, code) ->
            answers.add(ok + "|" + number + "|" + token + "|" + gwAuth + "|" + msg + "|" + code);
    /**
     * Empty token and message fields print as adjacent bars, as in "false|||-1".
     */
    private final IChinaMobileCallback cmCb = (ok, token, msg, code) -> answers.add(ok + "|" + token + "|" + msg + "|" + code);

    @Test
    public void chinaMobileLoginGivesTheTokenAndWiresItsPage() {
        AuthnHelper.setSimToken("cm-token-1");
        // A success answers ok true with the SIM token, an empty message and code 0.
        ChinaMobileManager.login(app, "300011", "app-key", cmCb);
        assertEquals("[true|cm-token-1||0]", answers.toString());
        // The successful login has also recorded privacy acceptance through StatUtils.
        assertTrue(StatUtils.isPrivacyAccepted(app));

        // The manager has already installed a theme config on the helper, so the test can drive
        // its back listener and content view directly.
        AuthThemeConfig page = AuthnHelper.getInstance(app).getAuthThemeConfig();
        page.backPressedListener.onBackPressed();
        // The third child of the content view is the row of links; its children 0 and 2 are
        // clicked and child 1 is not.
        ViewGroup links = (ViewGroup) ((ViewGroup) page.authContentView).getChildAt(2);
        links.getChildAt(0).performClick();
        links.getChildAt(2).performClick();
        // Each page action reports once with ok false: back gives code -1, the first link code 2
        // and the third link code 1.
        assertEquals("[true|cm-token-1||0, false|||-1, false|||2, false|||1]", answers.toString());
    }

    @Test
    public void chinaMobileFailures() {
        // A null SIM token makes the login fail, with the message both in the callback and as a
        // toast.
        AuthnHelper.setSimToken(null);
        ChinaMobileManager.login(app, "300011", "app-key", cmCb);
        // An empty app id also fails with code 0, but with an empty message.
        ChinaMobileManager.login(app, "", "app-key", cmCb);
        assertEquals("[false||无法识别sim卡或没有sim卡|0, false|||0]", answers.toString());
        assertEquals("无法识别sim卡或没有sim卡", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chinaUnicomNumberAndToken() {
        WuVerification.setSimAccount("18612345678", "cu-token-1");
        // Each of init, getNumber and login calls back exactly once, in call order.
        ChinaUnicomManager.init(app, "cu-app", "cu-key", cb);
        ChinaUnicomManager.getNumber(app, cb);
        ChinaUnicomManager.login(app, cb);
        // The number is masked to its first three and last four digits, so 18612345678 becomes
        // 186****5678; the token appears only in login's answer.
        assertEquals("[true|||||0, true|186****5678||||0, true||cu-token-1|||0]", answers.toString());

        answers.clear();
        WuVerification.setSimAccount(null, null);
        // With an empty app id, init reports false, and getNumber and login still call back once
        // each, with "1" in the message field.
        ChinaUnicomManager.init(app, "", "cu-key", cb);
        ChinaUnicomManager.getNumber(app, cb);
        ChinaUnicomManager.login(app, cb);
        assertEquals("[false|||||0, false||||1|0, false||||1|0]", answers.toString());
    }

    @Test
    public void chinaTelecomNumberAccessCodeAndGatewayAuth() {
        // init answers synchronously with a boolean and refuses an empty app id.
        assertFalse(CtAccountManager.init(app, "", "ct-key"));
        assertTrue(CtAccountManager.init(app, "ct-app", "ct-key"));
        CtAuth.setSimAccount("17712345678", "ac-1", "gw-1");
        // The answer carries the masked number, the access code in the token field and the gateway
        // auth in the gwAuth field.
        CtAccountManager.login(app, cb);
        CtAuth.setSimAccount(null, null, null);
        // With no SIM account, the second login fails with every field empty and code 0.
        CtAccountManager.login(app, cb);
        assertEquals("[true|177****5678|ac-1|gw-1||0, false|||||0]", answers.toString());
        // ShadowLog keeps all android.util.Log output for the test, so this checks every log line
        // written during both logins.
        assertFalse("the access code stays out of the log", ShadowLog.getLogs().toString().contains("ac-1"));
    }
}
