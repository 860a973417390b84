package com.qihoo.gamecenter.sdk.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.heepay.plugin.api.HPlugin;
import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.pay.credit.SwitchConfig;
import com.qihoo.gamecenter.sdk.pay.modules.Pay;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.StandInServer;
import com.qihoopp.qcoinpay.QcoinUtil;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** The pay tests' start: the stand-in servers, the SDK started, a logged-in user (qid 2001), and a page container. */
public final class PayTestSupport {
    public static final String APP_KEY = "appkey1";
    public static final String SECRET = "secret1";

    private PayTestSupport() {
    }

    /** The SDK started for the game (app key and secret in its manifest) and user 2001 logged in; billing unpaid. */
    public static Activity login() throws Exception {
        StandInServer.start();
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle meta = new Bundle();
        meta.putString("QHOPENSDK_APPKEY", APP_KEY);
        meta.putString("QHOPENSDK_PRIVATEKEY", SECRET);
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = meta;
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(host);
        CookieManager2.a(host);
        CookieManager2.a(new String[]{"Q=u%3Dqid2001", "T=s%3Dtok"});
        CookieManager2.setAccessToken("tok-1");
        CookieManager2.saveQid(host, "2001");
        PayManager.INSTANCE.clear();
        SwitchConfig.setSwitch(0);
        QcoinUtil.setPaid(false);
        HPlugin.setPaid(false);
        return host;
    }

    /** A pay order of the game: user 2001, the amount in fen. */
    public static Intent order(String amount) {
        return new Intent().putExtra("function_code", 1025).putExtra("amount", amount)
                .putExtra("access_token", "tok-1").putExtra("qihoo_user_id", "2001")
                .putExtra("app_user_name", "player one").putExtra("app_order_id", "order-9")
                .putExtra("product_name", "gems").putExtra("notify_uri", "https://game.example/notify");
    }

    /** The cashier (Pay) opened in a container for the order, as the game's pay call does. */
    public static Container openCashier(Intent order) {
        order.putExtra("callback_id", DispatcherCallbackManager.put(data -> { }));
        return Robolectric.buildActivity(Container.class, order).setup().get();
    }

    /** A container with no page yet, for the pay parts that need the activity a page runs in. */
    public static Container container() {
        return Robolectric.buildActivity(Container.class).setup().get();
    }

    /** The activity an SDK page runs in: its lifecycle goes to the page's control, its results are kept. */
    public static class Container extends Activity implements ActivityControl, CallbackActivity {
        public final List<String> results = new ArrayList<String>();
        private ActivityControl control = this;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (getIntent().hasExtra("function_code")) {
                new Pay().run(this, getIntent());
                control.onCreateControl(savedInstanceState);
            }
        }

        @Override
        protected void onResume() {
            super.onResume();
            control.onResumeControl();
        }

        @Override
        public void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            control.onNewIntentControl(intent);
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            control.onActivityResultControl(requestCode, resultCode, data);
        }

        @Override
        public void onBackPressed() {
            control.onBackPressedControl();
        }

        @Override
        public void setActivityControl(ActivityControl activityControl) {
            control = activityControl;
        }

        @Override
        public void execCallback(String result) {
            results.add(result);
        }

        @Override
        public void onCreateControl(Bundle savedInstanceState) {
        }

        @Override
        public void onResumeControl() {
        }

        @Override
        public void onPauseControl() {
        }

        @Override
        public void onDestroyControl() {
        }

        @Override
        public void onBackPressedControl() {
            finish();
        }

        @Override
        public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
        }

        @Override
        public void onWindowFocusChangedControl(boolean hasFocus) {
        }

        @Override
        public void onNewIntentControl(Intent intent) {
        }
    }
}
