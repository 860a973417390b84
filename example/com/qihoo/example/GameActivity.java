package com.qihoo.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.social.callback.SocialDispatcher;

import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * A game's part, no more: it starts the SDK with its activity, logs the player in (257), pays (1025) and asks
 * the anti-addiction check (2052), printing each callback's JSON.
 */
public class GameActivity extends Activity {
    /** The game's last step has answered. */
    public volatile boolean done;
    private String accessToken;
    private String qid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkCore.init(this);
        run(257, new Intent(), new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                print("login", data);
                JSONObject token = json(data).optJSONObject("data");
                if (token != null) {
                    accessToken = token.optString("access_token");
                    askUser();
                }
            }
        });
    }

    /** Opens an SDK function in its container activity; its result comes back to the callback. */
    private void run(int functionCode, Intent intent, IDispatcherCallback callback) {
        intent.setClass(this, ContainerActivity.class);
        intent.putExtra("function_code", functionCode);
        intent.putExtra("screen_orientation", false);
        intent.putExtra("callback_id", DispatcherCallbackManager.put(callback));
        startActivity(intent);
    }

    /** As a game's server does: asks 360 which user the token is (off the main thread), then goes on. */
    private void askUser() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL me = new URL("https://openapi.example/user/me.json?access_token=" + accessToken);
                    try (Scanner in = new Scanner(me.openStream(), "UTF-8")) {
                        qid = json(in.useDelimiter("\\A").next()).optString("id");
                    }
                } catch (Exception e) {
                    print("user", e.toString());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pay();
                    }
                });
            }
        }).start();
    }

    /** 6 yuan of gems for the player: the SDK's cashier takes the payment. */
    private void pay() {
        Intent order = new Intent().putExtra("amount", "600").putExtra("product_name", "gems")
                .putExtra("app_order_id", "order-1").putExtra("notify_uri", "https://game.example/notify")
                .putExtra("access_token", accessToken).putExtra("qihoo_user_id", qid).putExtra("app_user_name", "player one");
        run(1025, order, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                print("pay", data);
                antiAddiction();
            }
        });
    }

    private void antiAddiction() {
        Intent intent = new Intent().putExtra("access_token", accessToken).putExtra("qihoo_user_id", qid);
        new SocialDispatcher().execute2(this, 2052, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                print("anti-addiction", data);
                done = true;
            }
        });
    }

    private static JSONObject json(String data) {
        try {
            return new JSONObject(data);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static void print(String step, String json) {
        System.out.println("[game] " + step + " -> " + json);
    }
}
