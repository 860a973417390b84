package com.qihoo.gamecenter.sdk.pay.res;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import java.util.HashMap;
import java.util.Map;

/**
 * The cashier's theme colours, named by theme ids (0xC00000xx): the title, the primary and secondary dialog
 * buttons and the pay button (normal, pressed, disabled).
 */
public class ThemeHelper {
    /**
     * Theme id to opaque ARGB colour.
     */
    private static final Map<Integer, Integer> COLORS = new HashMap<Integer, Integer>();
    private static ThemeHelper instance;

    static {
        COLORS.put(0xC0000038, 0xFFFF7E00); // primary button
        COLORS.put(0xC0000039, 0xFFE06F00); // primary button, pressed
        COLORS.put(0xC000003A, 0xFFEEEEEE); // secondary button
        COLORS.put(0xC000003B, 0xFFDDDDDD); // secondary button, pressed
        COLORS.put(0xC0000051, 0xFF333333); // title
        COLORS.put(0xC000006B, 0xFF2CAB3F); // pay button
        COLORS.put(0xC000006C, 0xFFBBBBBB); // pay button, disabled
        COLORS.put(0xC000006D, 0xFF23912F); // pay button, pressed
    }

    private ThemeHelper() {
    }

    /**
     * The context is not kept; the helper holds no state of its own.
     */
    public static synchronized ThemeHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ThemeHelper();
        }
        return instance;
    }

    /** The colour of a theme id; an unknown id is grey. */
    public static int getColor(int id) {
        Integer color = COLORS.get(id);
        // A missing id gives grey rather than unboxing null.
        return color == null ? Color.GRAY : color;
    }

    public void applyButtonColors(Button button, int normal, int pressed, int disabled) {
        StateListDrawable background = new StateListDrawable();
        // A StateListDrawable uses the first state that matches. Disabled comes first, so a
        // disabled button never shows as pressed. The empty set matches everything and must stay
        // last.
        background.addState(new int[]{-android.R.attr.state_enabled}, new ColorDrawable(getColor(disabled)));
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getColor(pressed)));
        background.addState(new int[0], new ColorDrawable(getColor(normal)));
        button.setBackground(background);
    }
}
