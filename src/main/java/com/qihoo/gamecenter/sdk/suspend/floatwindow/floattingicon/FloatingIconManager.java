/*
 * Puts the game's float ball in a window over one activity: an icon with a red-dot view, plus a
 * row of menu entries that starts hidden. showMenu removes any earlier window, builds the views,
 * wires their clicks to the listener, sets the dots and adds the window through the activity's
 * WindowManager. The root, icon, iconDot, menu and iconBitmap fields are shared by all methods;
 * refreshRedDots, setVisible and destroyAndHide act only while root is set. setIconUrl downloads
 * on its own thread and keeps the bitmap for later showMenu calls.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.common.http.OkHttpExecuter;
import com.qihoo.gamecenter.sdk.suspend.drawable.DrawableManager;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.FloatWindowMenu;
import com.qihoo.gamecenter.sdk.suspend.imagedownload.ImageDownloadCallback;
import com.qihoo.gamecenter.sdk.suspend.imagedownload.ImageDownloadTask;
import com.qihoo.gamecenter.sdk.suspend.manager.LocalService;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;

import java.util.List;

/**
 * The float ball: an icon in a window over the game's activity. A click on the icon opens the menu of
 * entries (at most four and "more" when there are more than five); a click on an entry goes to the listener.
 * A red dot shows on the icon while any of LocalService's message flags is on, and on the entry it belongs to.
 */
public class FloatingIconManager {
    /** The icon until the server's image is downloaded: an image of the SDK's asset pack. */
    private static final int DEFAULT_ICON = 0x04000012;
    /**
     * One manager at a time, tied to the activity it was made for.
     */
    private static FloatingIconManager instance;

    private final Activity activity;
    private LinearLayout root;
    private ImageView icon;
    private View iconDot;
    private LinearLayout menu;
    private Bitmap iconBitmap;

    private FloatingIconManager(Activity activity) {
        this.activity = activity;
    }

    /** The float ball of this activity (another activity's is taken down). */
    public static synchronized FloatingIconManager getInstance(Activity activity) {
        // A different non-null activity replaces the manager; a null activity keeps the current
        // one.
        if (instance == null || (activity != null && instance.activity != activity)) {
            if (instance != null) {
                // The old window is taken off the old activity's WindowManager before the new
                // manager is made.
                instance.destroyAndHide();
            }
            instance = new FloatingIconManager(activity);
        }
        return instance;
    }

    /** Shows the icon with its menu of FloatingIconListener.MenuData entries. */
    public void showMenu(List items, final FloatingIconListener.MenuData more, final FloatingIconListener listener,
                         FloatWindowMenu.MenuItemInfo menuItemInfo) {
        // Showing again first removes the earlier window, so only one root is attached; iconBitmap
        // survives this.
        destroyAndHide();
        root = new LinearLayout(activity);
        icon = new ImageView(activity);
        icon.setContentDescription("悬浮球");
        if (iconBitmap != null) {
            icon.setImageBitmap(iconBitmap);
        } else {
            icon.setImageDrawable(DrawableManager.getInstance(activity.getApplicationContext()).getDrawable(DEFAULT_ICON));
        }
        FrameLayout ball = new FrameLayout(activity);
        ball.addView(icon);
        iconDot = new View(activity);
        iconDot.setBackground(redDot());
        // -2 is WRAP_CONTENT: the dot keeps its own 8dp size in the ball's top-right corner.
        ball.addView(iconDot, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        menu = new LinearLayout(activity);
        menu.setVisibility(View.GONE);
        // With 7 items, shown is 4: entries 0–3 are visible, 4–6 are GONE and a "more" entry
        // follows. With 5 items, all 5 show and there is no "more".
        final int shown = items.size() > 5 ? 4 : items.size();
        for (int i = 0; i < items.size(); i++) {
            View entry = addEntry((FloatingIconListener.MenuData) items.get(i), listener);
            entry.setVisibility(i < shown ? View.VISIBLE : View.GONE);
        }
        if (shown < items.size()) {
            // addEntry gives the "more" entry a listener that would call a null listener;
            // setOnClickListener replaces it here, so that one never runs.
            addEntry(more, null).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < menu.getChildCount(); i++) {
                        // Reveals every entry, including the hidden ones, and hides only the
                        // "more" entry itself.
                        menu.getChildAt(i).setVisibility(menu.getChildAt(i) == v ? View.GONE : View.VISIBLE);
                    }
                    listener.onIconEvent(4);
                }
            });
        }
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon toggles the menu; events 5 and then 1 are sent only when it opens.
                boolean open = menu.getVisibility() != View.VISIBLE;
                menu.setVisibility(open ? View.VISIBLE : View.GONE);
                if (open) {
                    listener.onIconEvent(5);
                    listener.onIconEvent(1);
                }
            }
        });
        root.addView(ball);
        root.addView(menu);
        // Must follow root's creation (refreshRedDots returns while root is null) and the entries,
        // whose tags it reads.
        refreshRedDots();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // FLAG_NOT_FOCUSABLE above leaves key input with the game; the window sits at the top-left
        // corner.
        lp.gravity = Gravity.LEFT | Gravity.TOP;
        activity.getWindowManager().addView(root, lp);
    }

    private View addEntry(final FloatingIconListener.MenuData data, final FloatingIconListener listener) {
        TextView entry = new TextView(activity);
        entry.setText(data.isMoreItem ? data.title : data.text);
        entry.setGravity(Gravity.CENTER);
        // refreshRedDots finds an entry's dot by this key.
        entry.setTag(data.key);
        entry.setCompoundDrawablesWithIntrinsicBounds(null,
                DrawableManager.getInstance(activity.getApplicationContext()).getDrawable(data.icon), null, null);
        entry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu closes before the click is passed on.
                menu.setVisibility(View.GONE);
                listener.onMenuItemClick(data);
            }
        });
        menu.addView(entry);
        return entry;
    }

    /**
     * Shows the red dots as LocalService's message flags of the user stand: on the icon while any is on, on an
     * entry by its tag (system messages float_msg, service messages float_service, pay sales float_wallet, gifts
     * float_mygift).
     */
    public void refreshRedDots() {
        // Before showMenu, or after destroyAndHide, there are no views to update.
        if (root == null) {
            return;
        }
        LocalService flags = LocalService.getInstance(activity);
        iconDot.setVisibility(flags.isFloatMsgEnabled() || flags.isServiceEnabled() || flags.isWalletEnabled()
                || flags.isGiftEnabled() ? View.VISIBLE : View.GONE);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // The cast holds because addEntry adds only TextViews to the menu.
            TextView entry = (TextView) menu.getChildAt(i);
            Object tag = entry.getTag();
            boolean news = "float_msg".equals(tag) ? flags.isFloatMsgEnabled() : "float_service".equals(tag) ? flags.isServiceEnabled()
                    : "float_wallet".equals(tag) ? flags.isWalletEnabled() : "float_mygift".equals(tag) && flags.isGiftEnabled();
            Drawable[] drawables = entry.getCompoundDrawables();
            // Keeps the left, top and bottom drawables and sets the right one to a dot or to none.
            entry.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1], news ? redDot() : null, drawables[3]);
        }
    }

    private Drawable redDot() {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        // An 8dp circle, in pixels for this screen.
        int size = NetworkUtils.dpToPx(activity, 8);
        dot.setSize(size, size);
        return dot;
    }

    /** Takes the float ball off the screen. */
    public void destroyAndHide() {
        if (root != null) {
            try {
                // A failed removal is only logged; root is still cleared, so later calls treat the
                // ball as gone.
                activity.getWindowManager().removeView(root);
            } catch (Exception e) {
                QLog.error("FloatingIconManager", e);
            }
            root = null;
        }
    }

    public void setVisible(boolean visible) {
        if (root != null) {
            root.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Downloads the icon's image and shows it. */
    public void setIconUrl(String url) {
        // An empty URL keeps the current icon.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        new Thread(new ImageDownloadTask(activity, url, new ImageDownloadCallback() {
            @Override
            public void onDownloaded(final String path, String url, int code) {
                // An empty path means the download failed.
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                // The views are changed on the thread behind the SDK's main handler, not on the
                // download thread.
                OkHttpExecuter.getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is kept even while no icon exists, so the next showMenu uses
                        // it; if decoding fails, the icon stays as it is.
                        iconBitmap = BitmapFactory.decodeFile(path);
                        if (icon != null && iconBitmap != null) {
                            icon.setImageBitmap(iconBitmap);
                        }
                    }
                });
            }
        })).start();
    }
}
