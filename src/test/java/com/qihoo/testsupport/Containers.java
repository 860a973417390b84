package com.qihoo.testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.DispatcherCallbackManager;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.common.SdkCore;
import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.sdk.report.QHConfig;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Android's part for the SDK's container activity under Robolectric: starts the ContainerActivity intents the
 * host or the SDK sends, and destroys the containers that finish, as Android would.
 */
public final class Containers {
    /**
     * Controllers started and not yet destroyed. Only destroyFinished removes them.
     */
    private static final List<ActivityController<ContainerActivity>> running = new ArrayList<>();

    private Containers() {
    }

    /** A host activity with the SDK's app key and secret in its manifest, the SDK started with it. */
    public static Activity host() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle meta = new Bundle();
        meta.putString("QHOPENSDK_APPKEY", "appkey1");
        meta.putString("QHOPENSDK_APPID", "appid1");
        meta.putString("QHOPENSDK_PRIVATEKEY", "secret1");
        // The meta-data is set before SdkCore.init so that init reads the key, id and secret.
        shadowOf(host.getPackageManager()).getInternalMutablePackageInfo(host.getPackageName())
                .applicationInfo.metaData = meta;
        QHConfig.setSafeMode(true); // the host keeps analytics on the device: no uploads among the requests
        SdkCore.init(host);
        return host;
    }

    /** The session a login leaves: the Q/T cookies, the access token and the qid. */
    public static void logIn(Activity host) {
        // The session is cleared first, so nothing from an earlier login stays. %3D is an encoded
        // "=", and qid 2001 matches saveQid.
        CookieManager2.clearSession(host);
        CookieManager2.saveCookies(new String[]{"Q=u%3Dqid2001", "T=s%3Dtok"});
        CookieManager2.setAccessToken("tok-1");
        CookieManager2.saveQid(host, "2001");
        CookieManager2.setLoginCalled(true);
    }

    /** A call of an SDK function whose result goes to the callback. */
    public static Intent call(int functionCode, IDispatcherCallback callback) {
        // The callback is registered, and its id travels in the intent.
        return new Intent().putExtra("function_code", functionCode).putExtra("callback_id", DispatcherCallbackManager.put(callback));
    }

    /** Runs the intent's function in a new container activity. */
    public static ContainerActivity start(Intent intent) {
        // Copied, so the caller's intent keeps no explicit class.
        Intent start = new Intent(intent).setClass(RuntimeEnvironment.getApplication(), ContainerActivity.class);
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, start);
        // Added before create, so a container that finishes in onCreate is still destroyed later.
        running.add(controller);
        controller.create();
        // A container that finished during create is never started or resumed, as with Android.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** The next activity started anywhere in the app; a ContainerActivity intent is run, null when none. */
    public static ContainerActivity startNext() {
        // This takes the intent off Robolectric's queue, so an intent for any other activity is
        // dropped.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null || next.getComponent() == null
                || !ContainerActivity.class.getName().equals(next.getComponent().getClassName())) {
            return null;
        }
        return start(next);
    }

    /** Destroys the containers that finished, as Android does: their pages close. */
    public static void destroyFinished() {
        // Iterates over a copy, because entries are removed inside the loop.
        for (ActivityController<ContainerActivity> controller : new ArrayList<>(running)) {
            if (controller.get().isFinishing()) {
                running.remove(controller);
                controller.pause().stop().destroy();
            }
        }
    }

    /** A page started for a result has finished: the page that started it gets that result, as Android gives it. */
    public static void returnResult(Activity page, Activity caller) {
        // The result is delivered before the finished page is destroyed.
        shadowOf(caller).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        destroyFinished();
    }

    /** The layout a page set as the container's content. */
    public static ViewGroup layout(Activity page) {
        // Child 0 of the content frame is the layout the page set.
        return (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The web view of a web page (the last view of its layout). */
    public static WebView webView(Activity page) {
        ViewGroup layout = layout(page);
        return (WebView) layout.getChildAt(layout.getChildCount() - 1);
    }

    /** The lines a list page shows. */
    public static List<String> rows(Activity page) {
        ViewGroup layout = layout(page);
        // The rows are the TextViews inside the first child of the layout's second child.
        ViewGroup rows = (ViewGroup) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            lines.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return lines;
    }

    /** The test is over: every container closes and the SDK ends (the message polling and the float ball stop). */
    public static void closeAll() {
        // finish() only marks each container. destroyFinished removes them after the loop, so
        // running is not changed while it is iterated.
        for (ActivityController<ContainerActivity> controller : running) {
            controller.get().finish();
        }
        destroyFinished();
        // The SDK ends only after its containers are destroyed.
        SdkLifecycleManager.getInstance().notifyDestroy();
    }
}
