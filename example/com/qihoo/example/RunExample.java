package com.qihoo.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.pay.view.PayCenter;
import com.qihoo.sdk.report.QHConfig;
import com.qihoo.testsupport.Containers;
import com.qihoo.testsupport.GameServers;
import com.qihoo.testsupport.MainLooper;
import com.qihoo.testsupport.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the example game under Robolectric (the Android host here): Android's part starts the SDK's container
 * activities, the player's part fills the login form and pays in the cashier, and the SDK's servers are the tests' stand-in server,
 * each answer made from the request it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    @Test
    public void run() throws Exception {
        StandInServer.start();
        StandInServer.respondWith(GameServers::answer);
        QHConfig.setSafeMode(true); // the game keeps analytics on the device
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class);
        Bundle keys = new Bundle();
        keys.putString("QHOPENSDK_APPKEY", "appkey1");
        keys.putString("QHOPENSDK_APPID", "appid1");
        keys.putString("QHOPENSDK_PRIVATEKEY", "secret1");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData = keys;
        game.setup();

        // the player logs in on the SDK's login page
        ContainerActivity login = Containers.startNext();
        ViewGroup form = Containers.layout(login);
        ((EditText) form.getChildAt(0)).setText(GameServers.PLAYER);
        ((EditText) form.getChildAt(1)).setText(GameServers.PASSWORD);
        form.getChildAt(2).performClick();
        MainLooper.await(login::isFinishing);
        Containers.destroyFinished();

        // the player pays in the SDK's cashier with the first pay type the server lists
        MainLooper.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ContainerActivity pay = Containers.startNext();
        FrameLayout cashier = (FrameLayout) Containers.layout(pay);
        MainLooper.await(() -> cashier.getChildCount() > 0);
        ((PayCenter) cashier.getChildAt(0)).getActiveContainer().getChildAt(0).performClick();
        MainLooper.await(pay::isFinishing);
        Containers.destroyFinished();

        MainLooper.await(() -> game.get().done);
        Containers.closeAll();
    }
}
