package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;
import com.qihoo.gamecenter.sdk.social.callback.SocialDispatcher;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * The Activity every SDK page runs in. It hands its intent's function_code to the router
 * (SocialDispatcher.startOutSDK), which puts the page's control in (setActivityControl); the activity's
 * lifecycle then goes to that control, and the page's result to the host's callback under callback_id.
 */
public class ContainerActivity extends Activity implements ActivityControl, CallbackActivity {
    private static final String TAG = "ContainerActivity";
    private ActivityControl control = this;
    private boolean callbackDone = false;
    /** The activity the SDK ran with before this page: it gets the SDK back when the page closes. */
    private Activity previous;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        previous = SdkCore.getActivity();
        SdkCore.init(this);
        Intent intent = getIntent();
        readMenuParams(intent);
        int functionCode = intent.getIntExtra("function_code", 0);
        Logger.debug(TAG, "function code ", functionCode);
        new SocialDispatcher().startOutSDK(this, functionCode, intent);
        if (!isFinishing()) {
            control.onCreateControl(savedInstanceState);
        }
    }

    /**
     * The float menu's entries start this activity with params = {"screen_orientation", "params":{"function_code",
     * "url", ...}}: their values become the intent's extras.
     */
    private static void readMenuParams(Intent intent) {
        String json = intent.getStringExtra("params");
        if (intent.hasExtra("function_code") || json == null) {
            return;
        }
        try {
            JSONObject outer = new JSONObject(json);
            intent.putExtra("screen_orientation", outer.optBoolean("screen_orientation", true));
            JSONObject params = outer.optJSONObject("params");
            for (Iterator<String> keys = params != null ? params.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                if ("function_code".equals(key)) {
                    intent.putExtra(key, params.optInt(key));
                } else {
                    intent.putExtra(key, params.optString(key));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "menu params ", e);
        }
    }

    @Override
    public void setActivityControl(ActivityControl activityControl) {
        control = activityControl != null ? activityControl : this;
    }

    /**
     * Delivers the page's result to the callback registered under the intent's callback_id, once. The page is
     * done: the SDK goes back to the activity it ran with before, where the game's next call runs.
     */
    @Override
    public void execCallback(String result) {
        if (callbackDone) {
            return;
        }
        callbackDone = true;
        handBack();
        IDispatcherCallback callback = DispatcherCallbackManager.remove(getIntent().getLongExtra("callback_id", 0));
        Logger.debug(TAG, "callback ", callback != null, " ", result);
        if (callback != null) {
            callback.onFinished(result);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        control.onResumeControl();
    }

    @Override
    protected void onPause() {
        control.onPauseControl();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        control.onDestroyControl();
        handBack();
        super.onDestroy();
    }

    /** The SDK goes back to the nearest activity before this page that is still open: the game's, once every page has closed. */
    private void handBack() {
        Activity back = previous;
        while (back instanceof ContainerActivity && back.isFinishing()) {
            back = ((ContainerActivity) back).previous;
        }
        if (SdkCore.getActivity() == this && back != null && !back.isFinishing()) {
            SdkCore.init(back);
        }
    }

    @Override
    public void onBackPressed() {
        control.onBackPressedControl();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        control.onActivityResultControl(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        control.onWindowFocusChangedControl(hasFocus);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        control.onNewIntentControl(intent);
    }

    // The end of each page's chain of controls: the activity's own behaviour.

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
        super.onBackPressed();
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
