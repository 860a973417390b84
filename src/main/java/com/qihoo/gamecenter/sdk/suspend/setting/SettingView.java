/*
 * Builds the settings page in code as a white vertical layout: a title row whose click finishes
 * the host activity, then a switch that shows or hides the float icon through SuspendManager.
 */
package com.qihoo.gamecenter.sdk.suspend.setting;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.suspend.manager.SuspendManager;

/** The settings page: a title bar that closes it, and the float ball's switch. */
public class SettingView extends LinearLayout {

    public SettingView(final Activity activity, boolean landscape) {
        super(activity);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        // 24dp in landscape and 16dp in portrait, converted to pixels; the same value pads both
        // rows on all four sides.
        int pad = NetworkUtils.dpToPx(activity, landscape ? 24 : 16);

        TextView title = new TextView(activity);
        title.setText("< 设置");
        title.setTextColor(Color.parseColor("#333333"));
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        title.setPadding(pad, pad, pad, pad);
        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });
        addView(title);

        Switch floatSwitch = new Switch(activity);
        floatSwitch.setText("显示悬浮窗");
        floatSwitch.setTextColor(Color.parseColor("#333333"));
        floatSwitch.setGravity(Gravity.CENTER_VERTICAL);
        floatSwitch.setPadding(pad, pad, pad, pad);
        // The switch starts checked whatever the icon's current state is; this runs before the
        // listener is attached, so the initial state sends nothing to SuspendManager.
        floatSwitch.setChecked(true);
        floatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle goes straight to SuspendManager; nothing here stores the choice.
                SuspendManager.getInstance().setFloatIconVisible(isChecked);
            }
        });
        addView(floatSwitch);
    }
}
