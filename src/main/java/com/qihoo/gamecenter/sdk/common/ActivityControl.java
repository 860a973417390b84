package com.qihoo.gamecenter.sdk.common;

import android.content.Intent;
import android.os.Bundle;

/** The lifecycle of an SDK page: the container activity forwards its own to the page's control. */
public interface ActivityControl {
    void onCreateControl(Bundle savedInstanceState);

    void onResumeControl();

    void onPauseControl();

    void onDestroyControl();

    void onBackPressedControl();

    void onActivityResultControl(int requestCode, int resultCode, Intent data);

    void onWindowFocusChangedControl(boolean hasFocus);

    void onNewIntentControl(Intent intent);
}
