/*
 * Runs a one-tap phone-number login through AuthnHelper and reports every outcome through one
 * IChinaMobileCallback. login checks the credentials and then builds an AuthThemeConfig: the
 * custom view from getParentView, the number field, the login button, a privacy clause whose
 * agreement links depend on NetworkUtils.isDudai, and a small window-mode page. It sets that
 * config on the helper before calling loginAuth. The callback's int tells outcomes apart: 0 for
 * credential or SDK failures and for success, -1 for back press, 1 and 2 for the two text links in
 * the custom view. The privacy checkbox starts checked only if StatUtils already records
 * acceptance, and a successful login records it.
 */
package com.qihoo.gamecenter.sdk.common.isp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cmic.sso.sdk.AuthThemeConfig;
import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.BackPressedListener;
import com.cmic.sso.sdk.auth.LoginClickListener;
import com.cmic.sso.sdk.auth.LoginPageInListener;
import com.cmic.sso.sdk.auth.TokenListener;
import com.qihoo.gamecenter.sdk.common.drawable.AssetDrawableLoader;
import com.qihoo.gamecenter.sdk.common.stat.StatUtils;
import com.qihoo.gamecenter.sdk.common.cloud.JsonUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.utils.ResUtils;
import com.qihoo.gamecenter.sdk.common.utils.ScreenUtils;
import com.qihoo.gamecenter.sdk.common.cloud.ToastUtil;

import org.json.JSONObject;

public class ChinaMobileManager {
    private static final String TAG = "ChinaMobileManager";
    public static final String USER_UPDATE_PLAN_URL_DUDAI = "http://sdk-docs.example/dudai/ue_plan.html";
    public static final String USER_UPDATE_PLAN_URL_NODUDAI = "http://sdk-docs.example/ue_plan.html";
    public static final String PRODUCE_ALLOW_URL_DUDAI = "http://sdk-docs.example/dudai/prod_use_agreement.html";
    public static final String PRODUCE_ALLOW_URL_NODUDAI = "http://sdk-docs.example/prod_use_agreement.html";

    /**
     * The callback may be null; every report is guarded. The helper comes from
     * AuthnHelper.getInstance, and this call sets its page-in listener and theme config.
     */
    public static void login(Context context, String appId, String appKey, final IChinaMobileCallback callback) {
        // With a missing appId or appKey, the failure callback (code 0) fires at once and the SDK
        // is never touched.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            if (callback != null) {
                callback.onCallback(false, "", "", 0);
            }
            return;
        }
        Logger.debug(TAG, "initSDK start");
        // Declared final because the anonymous listeners below capture it to close the auth page.
        final AuthnHelper mAuthnHelper = AuthnHelper.getInstance(context);
        // This listener only logs. No IChinaMobileCallback call comes from here, so the result of
        // a page-in event never reaches the caller.
        mAuthnHelper.setPageInListener(new LoginPageInListener() {
            @Override
            public void onLoginPageInComplete(String resultCode, JSONObject data) {
                Logger.debug(TAG, "onLoginPageInComplete resultCode:" + resultCode + ",json:" + data);
                if (resultCode.equals("200087")) {
                    Logger.debug(TAG, "ChinaMobileManager login 移动授权页面调起");
                }
            }
        });
        Logger.debug(TAG, "initSDK start go!");
        // The non-dudai agreement links are the default. Both links switch together when isDudai
        // is true, so the pair always comes from the same set.
        String produceAllowUrl = PRODUCE_ALLOW_URL_NODUDAI;
        String userUpaDatePlanUrl = USER_UPDATE_PLAN_URL_NODUDAI;
        if (NetworkUtils.isDudai(context)) {
            produceAllowUrl = PRODUCE_ALLOW_URL_DUDAI;
            userUpaDatePlanUrl = USER_UPDATE_PLAN_URL_DUDAI;
        }
        try {
            // Runs first inside the try, so a failure here also skips all theme setup. It comes
            // before the getStyleId lookup further down.
            ResUtils.init(context);
            View contentView;
            AuthThemeConfig.Builder builder = new AuthThemeConfig.Builder();
            // The content view shares the helper and the callback, so its two text links can close
            // the page and report codes 1 and 2 themselves.
            contentView = getParentView(context, mAuthnHelper, callback);
            if (contentView != null) {
                builder.setAuthContentView(contentView);
            }
            //修改页面String为本机号码的颜色
            builder.setNumberSize(20)
                    .setNumberColor(Color.parseColor("#333333"))
                    .setNumFieldOffsetY(89);
            //设置登录按钮大小和文字
            builder.setLogBtn(280, 40).setLogBtnTextColor(Color.WHITE)
                    .setLogBtnImgPath("")
                    .setLogBtnText("本机号码一键登录", android.graphics.Color.WHITE, 16)
                    .setLogBtnMargin(20, 20)
                    .setLogBtnOffsetY(138);
            // Reflects the stored acceptance flag. A user whose earlier login succeeded (the
            // setPrivacyAccepted call in the token listener) sees the box already checked.
            if (StatUtils.isPrivacyAccepted(context)) {
                builder.setPrivacyState(true);
            } else {
                builder.setPrivacyState(false);
            }
            // Each agreement label in the clause is paired with the URL picked above by isDudai.
            builder.setCheckBoxImgPath("umcsdk_check_image", "umcsdk_uncheck_image", 9, 9)
                    .setPrivacyAlignment("登录即同意$$运营商条款$$、《用户协议》和《用户体验计划》", "《用户协议》", produceAllowUrl, "《用户体验计划》", userUpaDatePlanUrl)
                    .setPrivacyText(11, Color.rgb(102, 102, 102), Color.rgb(73, 191, 245), false)
                    .setPrivacyMargin(20, 30)
                    .setPrivacyOffsetY_B(12);
            // 窗口模式的自定义dialog样式
            builder.setThemeId(ResUtils.getStyleId("chinamobileloginDialog"));
            // Together with the dialog theme set just before, this shows the auth page as a 280 by
            // 300 window rather than a full screen.
            builder.setAuthPageWindowMode(280, 300);
            // Back press reports failure with code -1. This listener does not call
            // quitAuthActivity.
            builder.setBackPressedListener(new BackPressedListener() {

                @Override
                public void onBackPressed() {
                    if (callback != null) {
                        callback.onCallback(false, "", "", -1);
                    }
                    Logger.debug(TAG, "");
                }
            })
                    .setLogBtnClickListener(new LoginClickListener() {
                        @Override
                        public void onLoginClickStart(Context context, JSONObject data) {
                            Logger.debug(TAG, "ChinaMobileManager login 点击登录开始");
                        }

                        @Override
                        public void onLoginClickComplete(Context context, JSONObject data) {
                            Logger.debug(TAG, "ChinaMobileManager login 点击登录完成");
                        }
                    });
            // Reached only if every builder step succeeded. Any exception above jumps to the
            // catch, and setAuthThemeConfig is never called on this run.
            mAuthnHelper.setAuthThemeConfig(builder.build());
        } catch (Exception e) {
            // Theme errors are only logged. loginAuth below still runs either way.
            Logger.debug(TAG, "initSDK ee:" + e.toString());
        }
        // The key is masked in the log. Only its presence is shown.
        Logger.debug(TAG, "appid:" + appId + ",appkey:" + (TextUtils.isEmpty(appKey) ? "" : "***"));
        // The request code passed as the last argument (3946) is the one the listener checks
        // before handling a result.
        mAuthnHelper.loginAuth(appId, appKey, new TokenListener() {
            @Override
            public void onGetTokenComplete(int SDKRequestCode, JSONObject data) {
                Logger.debug(TAG, "ChinaMobileManager login onGetTokenComplete:" + data);
                Logger.debug(TAG, "ChinaMobileManager login SDKRequestCode:" + SDKRequestCode);
                // A result carrying any other request code returns without calling the callback.
                if (SDKRequestCode != 3946) {
                    Logger.debug(TAG, "ChinaMobileManager 不是 授权请求");
                    return;
                }
                String msg = "";
                String token = "";
                if (data != null) {
                    String resultCode = JsonUtils.getString(data, "resultCode");
                    token = JsonUtils.getString(data, "token");
                    String raceID = JsonUtils.getString(data, "raceID");
                    String resultDesc = JsonUtils.getString(data, "resultDesc");
                    // resultDesc is preferred as the message. If it is empty, the message is built
                    // from the code and raceID; for example, resultCode "1" and raceID "r" give
                    // "code:1,raceID:r".
                    msg = resultDesc;
                    if (TextUtils.isEmpty(msg)) {
                        msg = "code:" + resultCode + ",raceID:" + raceID;
                    }
                    // This is the only success path: the code must be 103000 and the token
                    // non-empty. The callback fires first, then acceptance is stored, then the
                    // page is closed.
                    if ("103000".equals(resultCode) && !TextUtils.isEmpty(token)) {
                        if (callback != null) {
                            callback.onCallback(true, token, "", 0);
                        }
                        StatUtils.setPrivacyAccepted(context, true);
                        Logger.debug(TAG, "ChinaMobileManager 1授权成功");
                        mAuthnHelper.quitAuthActivity();
                        Logger.debug(TAG, "ChinaMobileManager 关闭授权页面");
                        return;
                    } else if ("200020".equals(resultCode) || "200087".equals(resultCode)) {
                        Logger.debug(TAG, "ChinaMobileManager 授权页面关闭或者调起成功");
                        return;
                    } else {
                        // A toast appears only when both the code and the description are present.
                        // The failure callback below still fires.
                        if (!TextUtils.isEmpty(resultCode) && !TextUtils.isEmpty(resultDesc)) {
                            ToastUtil.show(context, resultDesc);
                        }
                    }
                } else {
                    // With a null payload, a fixed message is used instead.
                    msg = "获取移动token失败";
                }
                Logger.debug(TAG, "" + msg);
                // Every path that reaches here reports failure with code 0.
                if (callback != null) {
                    callback.onCallback(false, "", msg, 0);
                }
            }
        }, 3946);
    }

    /**
     * Builds a vertical column: app name, title, then a row with two links split by a divider. On
     * tablets, the column is placed under a gradient header holding an icon inside a
     * RelativeLayout.
     */
    private static View getParentView(Context context, final AuthnHelper mAuthnHelper, final IChinaMobileCallback callback) {
        boolean isTablet = ScreenUtils.isTablet(context);
        LinearLayout mMainLayout = new LinearLayout(context);
        mMainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        mMainLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams mAppNameTVParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // All sizes go through dip2px. For example, 20dp at density 2.0 becomes 40px.
        mAppNameTVParams.topMargin = dip2px(context, 20);
        mAppNameTVParams.gravity = Gravity.CENTER;
        TextView mAppNameTV = new TextView(context);
        mAppNameTV.setTextColor(Color.parseColor("#333333"));
        mAppNameTV.setTextSize(17);
        mAppNameTV.setText(NetworkUtils.getAppName(context));
        mAppNameTV.setLayoutParams(mAppNameTVParams);
        mAppNameTV.setGravity(Gravity.CENTER);
        mMainLayout.addView(mAppNameTV);
        LinearLayout.LayoutParams mTitleTVParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The title sits 32dp below the app name on phones and only 2dp below it on tablets.
        mTitleTVParams.topMargin = dip2px(context, 20 + 12);
        if (isTablet) {
            mTitleTVParams.topMargin = dip2px(context, 2);
        }
        mTitleTVParams.gravity = Gravity.CENTER;
        TextView mTitleTV = new TextView(context);
        mTitleTV.setTextColor(Color.parseColor("#999999"));
        mTitleTV.setTextSize(12);
        mTitleTV.setText("中国移动认证");
        mTitleTV.setLayoutParams(mTitleTVParams);
        mTitleTV.setGravity(Gravity.CENTER);
        mMainLayout.addView(mTitleTV);

        //底部两个可点击文字的横向布局
        LinearLayout mOtherLoginTextLayout = new LinearLayout(context);
        LinearLayout.LayoutParams mOtherLoginTextLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The link row sits 97dp lower on both phones and tablets.
        mOtherLoginTextLayoutParams.topMargin = dip2px(context, 80 + 17);
        if (isTablet) {
            mOtherLoginTextLayoutParams.topMargin = dip2px(context, 80 + 17);
        }
        mOtherLoginTextLayoutParams.gravity = Gravity.CENTER;
        mOtherLoginTextLayout.setLayoutParams(mOtherLoginTextLayoutParams);
        mOtherLoginTextLayout.setGravity(Gravity.CENTER);
        mOtherLoginTextLayout.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams mServiceLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView mServiceTextView = new TextView(context);
        mServiceTextView.setTextColor(Color.parseColor("#49BFF5"));
        mServiceTextView.setTextSize(12);
        mServiceTextView.setText("联系客服");
        mServiceTextView.setLayoutParams(mServiceLayoutParams);
        mServiceTextView.setGravity(Gravity.CENTER_VERTICAL);
        mOtherLoginTextLayout.addView(mServiceTextView);
        // Closes the auth page if a helper exists, then reports failure with code 2.
        mServiceTextView.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mAuthnHelper != null) {
                    mAuthnHelper.quitAuthActivity();
                }
                Logger.debug(TAG, "");
                if (callback != null) {
                    callback.onCallback(false, "", "", 2);
                }
            }
        });

        //竖线分隔
        LinearLayout.LayoutParams mShuLayoutParams = new LinearLayout.LayoutParams(
                dip2px(context, 1), dip2px(context, 12));
        // The divider is 1dp wide and 12dp tall, with 7dp on each side.
        mShuLayoutParams.leftMargin = dip2px(context, 7);
        mShuLayoutParams.rightMargin = dip2px(context, 7);
        View mShuView = new View(context);
        mShuView.setBackgroundColor(Color.parseColor("#CCCCCC"));
        mShuView.setLayoutParams(mShuLayoutParams);
        mOtherLoginTextLayout.addView(mShuView);

        LinearLayout.LayoutParams mOtherLoginTextLayoutParamsA = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mShuLayoutParams.leftMargin = dip2px(context, 7);
        mShuLayoutParams.rightMargin = dip2px(context, 7);
        TextView mOtherLoginTextView = new TextView(context);
        mOtherLoginTextView.setTextColor(Color.parseColor("#49BFF5"));
        mOtherLoginTextView.setTextSize(12);
        mOtherLoginTextView.setText("其他方式登录");
        mOtherLoginTextView.setLayoutParams(mOtherLoginTextLayoutParamsA);
        mOtherLoginTextView.setGravity(Gravity.CENTER_VERTICAL);
        mOtherLoginTextLayout.addView(mOtherLoginTextView);
        // Closes the auth page, then reports failure with code 1. Callers tell this link apart
        // from the other only by that int.
        mOtherLoginTextView.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.debug(TAG, "");
                if (mAuthnHelper != null) {
                    mAuthnHelper.quitAuthActivity();
                }
                if (callback != null) {
                    callback.onCallback(false, "", "", 1);
                }
            }
        });

        // The link row is added last, so it sits at the bottom of the column.
        mMainLayout.addView(mOtherLoginTextLayout);

        if (isTablet) {
            RelativeLayout mTabletMainLayout = new RelativeLayout(context);
            RelativeLayout mTabletTopLayout = new RelativeLayout(context);
            // The header gets a fixed id so the content can be placed BELOW it further down.
            mTabletTopLayout.setId(android.R.id.icon1);
            //顶部图片
            ImageView mAppIconImageView = new ImageView(context);
            mAppIconImageView.setImageDrawable(AssetDrawableLoader.loadDrawable(context, "360sdk_res/res_772_5.dat", 0x4000012));
            RelativeLayout.LayoutParams mAppIconParams = new RelativeLayout.LayoutParams(dip2px(context, 72), dip2px(context, 20));
            mAppIconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            mAppIconParams.bottomMargin = dip2px(context, 10);
            mAppIconParams.topMargin = dip2px(context, 10);
            mAppIconParams.leftMargin = dip2px(context, 15);
            mTabletTopLayout.addView(mAppIconImageView, mAppIconParams);
            RelativeLayout.LayoutParams mTabletTopLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mTabletTopLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // RelativeLayout adds the anchor's bottom margin when placing a BELOW child. The -10dp
            // value therefore pulls the content up 10dp over the header's rounded bottom edge.
            mTabletTopLayoutParams.bottomMargin = dip2px(context, -10);
            mTabletMainLayout.addView(mTabletTopLayout, mTabletTopLayoutParams);
            RelativeLayout.LayoutParams mContentParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            mContentParams.addRule(RelativeLayout.BELOW, android.R.id.icon1);
            int[] mGradientColors = new int[]{Color.parseColor("#49BFF5"), Color.parseColor("#2A8CF0")};
            GradientDrawable mGradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, mGradientColors);
            mGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
            // The radius is 10dp in pixels. At density 3.0, for example, it is 30px for each top
            // corner.
            float dis = dip2px(context, 10);
            //仅上方两角为圆角
            mGradientDrawable.setCornerRadii(new float[]{dis, dis, dis, dis,
                    0, 0, 0, 0
            });
            mTabletTopLayout.setBackgroundDrawable(mGradientDrawable);
            // Adding the column with mContentParams replaces the LinearLayout params set on it
            // when it was created.
            mTabletMainLayout.addView(mMainLayout, mContentParams);
            return mTabletMainLayout;
        } else {
            return mMainLayout;
        }
    }

    /**
     * Converts dp to pixels with density and rounds to nearest. If Resources is null or any
     * exception is thrown, the dp value is returned unchanged.
     */
    private static int dip2px(Context context, int dip) {
        try {
            Resources r = context.getResources();
            if (r == null) {
                return dip;
            }
            float scale = r.getDisplayMetrics().density;
            // The cast truncates toward zero, so positive values round to nearest: 7dp at density
            // 1.5 gives 10.5 + 0.5 = 11. Negative values round up: -10dp at density 2.0 gives
            // -19.5, which becomes -19.
            return (int) (dip * scale + 0.5f);
        } catch (Exception e) {
            return dip;
        }
    }
}
