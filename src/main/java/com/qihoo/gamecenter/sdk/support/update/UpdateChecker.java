package com.qihoo.gamecenter.sdk.support.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.qihoo.gamecenter.sdk.login.plugin.login.LoginConfig;

/**
 * The game's update the init config asks for: a prompt whose "更新" opens the update page (the init
 * config's update URL) in a browser; a forced update can't be put off.
 */
public class UpdateChecker {
    private static final UpdateChecker instance = new UpdateChecker();

    public static UpdateChecker getInstance() {
        return instance;
    }

    /**
     * force: the prompt can't be cancelled, has no "稍后", and reopens after "更新".
     */
    public void checkUpdate(final Activity activity, final boolean force) {
        // Read once per prompt; a forced prompt reads it again when it reopens.
        final String url = LoginConfig.getUpdateUrl(activity);
        AlertDialog.Builder prompt = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage(force ? "请更新到新版本后继续游戏" : "游戏有新版本，是否更新？")
                .setCancelable(!force)
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        if (force) {
                            checkUpdate(activity, true); // the button closes its dialog: a forced prompt stays
                        }
                    }
                });
        if (!force) {
            prompt.setNegativeButton("稍后", null);
        }
        prompt.show();
    }
}
