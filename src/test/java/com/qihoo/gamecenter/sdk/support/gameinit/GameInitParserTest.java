/*
 * Feeds parseInitResult one init JSON and checks where each field lands: the login switch prefs, a
 * login shared preference, LoginConfig, FlagStore and BbsConfig. The same call shows a
 * non-cancelable update dialog whose positive button opens the update page. It also queues an
 * analytics event that names only the listed packages installed on the device. The report store is
 * reset first, so that event is the first one read back.
 */
package com.qihoo.gamecenter.sdk.support.gameinit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.LoginSwitchPrefs;
import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.sdk.report.ReportTestSupport;
import com.qihoo.sdk.report.persist.DataCache;
import com.qihoo.sdk.report.persist.ReportStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GameInitParserTest {
    @Test
    public void initConfigIsKeptWhereTheSdkReadsItAndStartsTheUpdateAndPackageChecks() throws Exception {
        // A fresh report store makes event index 0 below the one this parse adds.
        DataCache.init(ReportTestSupport.reset());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.helper";
        // Only the first of the two listed packages is installed, so the second must be left out
        // of the event.
        shadowOf(activity.getPackageManager()).installPackage(installed);

        GameInitParser.parseInitResult(activity, "{\"qtWhiteList\":[\"360.cn\"],\"register_sim_up\":false,"
                + "\"register_user_pwd\":false,\"register_wechat\":true,\"wechat_appid\":\"wx-app-1\",\"register_qq\":true,"
                + "\"register_agreement\":true,\"out_ad_show\":true,\"welcome_copy\":\"欢迎回来\",\"sms_number\":\"10690001\","
                + "\"qiku\":\"https://passport.phone-vendor.example/update/game-7.html\",\"update_type\":2,"
                + "\"bbs\":\"http://bbs.forum.example/forum-7-1.html\",\"kefu\":\"https://h5.support.example/?src=game7\","
                + "\"deep_link\":[\"game7://\"],\"packages\":[\"com.example.helper\",\"com.example.absent\"]}");

        // Each switch is stored as 0 or 1; the -1 default would show a missing write. Weibo has no
        // key in the JSON and still reads 0, so the parser writes it anyway.
        assertEquals(0, LoginSwitchPrefs.getOnekeyLogin(activity, -1));
        assertEquals(1, LoginSwitchPrefs.getDownLogin(activity, -1));
        assertEquals(1, LoginSwitchPrefs.getWechatLogin(activity, -1));
        assertEquals(1, LoginSwitchPrefs.getQqLogin(activity, -1));
        assertEquals(0, LoginSwitchPrefs.getWeiboLogin(activity, -1));
        assertEquals(1, LoginSwitchPrefs.getRegisterAgreement(activity, -1));
        assertEquals("wx-app-1", activity.getSharedPreferences("qihoo_sdk_login", Context.MODE_PRIVATE)
                .getString("share_weixin_appid", null));
        assertEquals("10690001", LoginConfig.getSmsNumber(activity, "0"));
        assertEquals("[\"360.cn\"]", FlagStore.getString(activity, "qtWhiteList"));
        assertTrue(FlagStore.getBoolean(activity, "out_ad_show", false));
        assertEquals("https://h5.support.example/?src=game7", FlagStore.getString(activity, "kefu_url"));
        assertEquals("[\"game7:\\/\\/\"]", FlagStore.getString(activity, "deeplink_white_list"));
        assertEquals("http://bbs.forum.example/forum-7-1.html", BbsConfig.getPageUrl(activity));

        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(update.isShowing());
        assertFalse(shadowOf(update).isCancelable()); // update_type 2: forced
        // The positive button opens the qiku URL in a view intent.
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posts before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://passport.phone-vendor.example/update/game-7.html", page.getDataString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // back from the page, still asked to update

        // Merging moves the pending event into the report that readReport returns.
        ReportStore.getInstance().mergeReports();
        JSONObject sent = new JSONObject(ReportTestSupport.decode(ReportStore.getInstance().readReport(activity)));
        JSONObject event = sent.getJSONArray("event").getJSONObject(0);
        assertEquals("360sdk_installed_packages", event.getString("event"));
        // Only the installed package is named; the absent one is filtered out.
        assertEquals("com.example.helper", event.getJSONObject("params").getString("packages"));
    }
}
