/*
 * Each page's control wraps the control it replaces. The chain of calls ends at
 * ContainerActivity's own no-op methods and its real back handling.
 */
package com.qihoo.gamecenter.sdk.common;

import android.content.Intent;
import android.os.Bundle;

/** A page's control over the one it replaces: each step goes on to the base unless the page overrides it. */
public class BaseActivityControl implements ActivityControl {
    /**
     * Must not be null: each forwarding call dereferences it unchecked.
     */
    private final ActivityControl base;

    public BaseActivityControl(ActivityControl base) {
        this.base = base;
    }

    @Override
    public void onCreateControl(Bundle savedInstanceState) {
        base.onCreateControl(savedInstanceState);
    }

    @Override
    public void onResumeControl() {
        base.onResumeControl();
    }

    @Override
    public void onPauseControl() {
        base.onPauseControl();
    }

    @Override
    public void onDestroyControl() {
        base.onDestroyControl();
    }

    @Override
    public void onBackPressedControl() {
        // A subclass that overrides this without calling super never reaches ContainerActivity's
        // super.onBackPressed(), so back no longer closes the page.
        base.onBackPressedControl();
    }

    @Override
    public void onActivityResultControl(int requestCode, int resultCode, Intent data) {
        base.onActivityResultControl(requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChangedControl(boolean hasFocus) {
        base.onWindowFocusChangedControl(hasFocus);
    }

    @Override
    public void onNewIntentControl(Intent intent) {
        base.onNewIntentControl(intent);
    }
}
