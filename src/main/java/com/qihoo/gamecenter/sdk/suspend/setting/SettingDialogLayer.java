/*
 * Shows a modal settings card that explains how to hide and show the floating window, closed only
 * by its bottom button. run stores the hosting activity and installs DialogActivityControl. When
 * the activity is created, that control clears the window background and sets the view tree from
 * buildView as content. buildView stacks a title, two icon rows from buildItem, a tip and a button
 * inside a rounded card, all sized through dp. Pressing the button sends an empty state through
 * the activity's callback and then finishes the activity.
 */
package com.qihoo.gamecenter.sdk.suspend.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.ActivityEntry;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.common.CallbackActivity;
import com.qihoo.gamecenter.sdk.common.drawable.AssetDrawableLoader;

/**
 * Acts as an entry listener: run attaches a control object to the host activity, and that
 * control's lifecycle hooks then build the dialog.
 */
public class SettingDialogLayer implements ActivityEntry.ActivityEntryListener {

	/**
	 * Set in run and shared with the inner control and the button handler, which all act on this
	 * same activity.
	 */
	private Activity activity;

	private Intent intent;

	@Override
	public void run(ActivityControl control, Intent intent) {
		// The control passed in is itself the activity, so the same object is used both as an
		// Activity and as a CallbackActivity.
		this.activity = (Activity) control;
		this.intent = intent;
		// If installing the control throws, for example because the host is not a
		// CallbackActivity, the error is only logged and run returns normally.
		try {
			((CallbackActivity) activity)
					.setActivityControl(new DialogActivityControl(control));
		} catch (Throwable t) {
			Log.d("", "" + Log.getStackTraceString(t));
		}
	}

	class DialogActivityControl extends BaseActivityControl {

		public DialogActivityControl(ActivityControl control) {
			super(control);
		}

		@Override
		public void onCreateControl(Bundle savedInstanceState) {
			super.onCreateControl(savedInstanceState);
			// Removes the window's own background, so the only backdrop is the half-transparent
			// black of the ScrollView built below.
			activity.getWindow().setBackgroundDrawable(null);

			activity.setContentView(buildView(activity));
		}

		/**
		 * The body is empty and does not call super, so the back key does nothing and the button
		 * is the only way to close the dialog.
		 */
		@Override
		public void onBackPressedControl() {
		}
		
	}

	/**
	 * The host's callback receives the state before finish is called, so it runs while the
	 * activity is still alive.
	 */
	private void finishWithCallback(String state) {
		((CallbackActivity) activity).execCallback(state);
		if (activity != null) {
			activity.finish();
		}
	}

	private View buildView(Context ctx) {
		
		ScrollView alertMain = new ScrollView(ctx);
		alertMain.setBackgroundColor(Color.parseColor("#80000000"));
		// ScrollView is a FrameLayout, so its child takes FrameLayout params: 280 dp wide, which
		// is 560 px at density 2.0, with 20 dp top and bottom margins, centred.
		FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams(dp(ctx, 280f),
				FrameLayout.LayoutParams.MATCH_PARENT);
		scrollParams.bottomMargin = dp(ctx, 20f);
		scrollParams.topMargin = dp(ctx, 20f);
		scrollParams.gravity = Gravity.CENTER;
		
		RoundCornerLayout alertLayout = new RoundCornerLayout(ctx);
		alertLayout.setOrientation(LinearLayout.VERTICAL);
		alertLayout.setBackgroundColor(0xFFFFFFFF);
		alertLayout.setPadding(dp(ctx, 20f), dp(ctx, 26f), dp(ctx, 20f), dp(ctx, 26f));
		alertLayout.setLayoutParams(scrollParams);
		
		TextView title = new TextView(ctx);
		title.setTextColor(Color.parseColor("#333333"));
		title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		title.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		title.setText("悬浮窗设置");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		alertLayout.addView(title, lp);

		
		LinearLayout.LayoutParams tezhengParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tezhengParams.topMargin = dp(ctx, 20f);
		// Both rows load their icon from the same asset file and differ only in the numeric
		// argument passed to the loader.
		alertLayout.addView(buildItem(ctx, "隐藏悬浮窗", "在设置页关闭“显示悬浮窗”", 
				AssetDrawableLoader.loadDrawable(ctx, "360sdk_res/res_772_5.dat", 67108963)),tezhengParams);
		
		LinearLayout.LayoutParams tezhengParams2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		tezhengParams2.topMargin = dp(ctx, 20f);
		alertLayout.addView(buildItem(ctx, "显示悬浮窗", "在设置页重新打开“显示悬浮窗”", 
				AssetDrawableLoader.loadDrawable(ctx, "360sdk_res/res_772_5.dat", 67108962)),tezhengParams2);
		
		TextView tips = new TextView(ctx);
		tips.setTextColor(Color.parseColor("#999999"));
		tips.setPadding(0, dp(ctx, 20f), 0, 0);
		tips.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		tips.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		tips.setText("悬浮窗可随时在设置页打开或关闭");
		LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		alertLayout.addView(tips, lp3);
		
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setColor(Color.parseColor("#FF8A00"));
		// A 100 dp radius is more than half the button's height, so both ends are drawn as full
		// semicircles.
		gd.setCornerRadius(dp(ctx, 100f));

		TextView bg = new TextView(ctx);
		bg.setTextColor(Color.parseColor("#FFFFFF"));
		bg.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		bg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		bg.setText("我知道了");
		bg.setBackgroundDrawable(gd);
		bg.setPadding(0, dp(ctx, 10f), 0, dp(ctx, 10f));
		
		// Reuses the first row's params object, which gives the button the same 20 dp top margin.
		alertLayout.addView(bg, tezhengParams);
		
		bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Always reports an empty state string; no other value is sent from this dialog.
				finishWithCallback("");
			}
		});
		
		alertMain.addView(alertLayout);
		return alertMain;
	}

	/**
	 * Converts dp to pixels, and the int cast drops any fraction: 20 dp at density 1.5 gives 30
	 * px, and 26 dp at 1.75 gives 45.5, which becomes 45.
	 */
	private static int dp(Context ctx, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				ctx.getResources().getDisplayMetrics());
	}
	
	/**
	 * Builds one row: a 30 dp icon centred vertically, followed by a column holding the name and,
	 * below it, a smaller grey summary, both indented 10 dp.
	 */
	private LinearLayout buildItem(Context context, String nick, String summary, Drawable icon) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		ImageView iconView = new ImageView(context);
		LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
				dp(context, 30), dp(context, 30));
		iconLp.gravity = Gravity.CENTER_VERTICAL;
		iconView.setLayoutParams(iconLp);
		iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iconView.setImageDrawable(icon);

		LinearLayout summaryLayout = new LinearLayout(context);
		summaryLayout.setOrientation(LinearLayout.VERTICAL);

		summaryLayout.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		TextView name = new TextView(context);
		name.setTextColor(Color.parseColor("#333333"));
		name.setPadding(dp(context, 10f), 0, 0, 0);
		name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
		name.setGravity(Gravity.LEFT);
		name.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		name.setText(nick);

		summaryLayout.addView(name);
		TextView summaryView = new TextView(context);
		summaryView.setTextColor(Color.parseColor("#999999"));
		summaryView.setPadding(dp(context, 10f), dp(context, 5f), 0, 0);
		summaryView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		summaryView.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = dp(context, 5f);
		summaryView.setLayoutParams(layoutParams);
		summaryView.setText(summary);
		summaryLayout.addView(summaryView);

		layout.addView(iconView);
		layout.addView(summaryLayout);
		return layout;
	}

	/** LinearLayout whose content is clipped to a rounded rectangle. */
	private static class RoundCornerLayout extends LinearLayout {
		/**
		 * Covers the whole view and is refreshed on every layout; it stays empty until the first
		 * layout.
		 */
		private final RectF bounds = new RectF();
		private final Paint maskPaint = new Paint();
		/**
		 * SRC_IN keeps only the pixels of this layer that fall where the mask layer already has
		 * colour.
		 */
		private final Paint clipPaint = new Paint();
		/**
		 * Given in dp and converted to pixels once, in initAttributes.
		 */
		private int cornerRadius = 4;
		private Context context;

		public RoundCornerLayout(Context context) {
			super(context);
			this.context = context;
			initAttributes();
		}

		private void initAttributes() {
			clipPaint.setAntiAlias(true);
			clipPaint.setXfermode(new PorterDuffXfermode(
					PorterDuff.Mode.SRC_IN));
			maskPaint.setAntiAlias(true);
			maskPaint.setColor(0xFFFFFFFF);

			// A tag made only of digits replaces the default radius; for example "12" means 12 dp.
			if (getTag() != null && getTag() instanceof String) {
				String r = (String) getTag();
				if (TextUtils.isDigitsOnly(r.trim())) {
					cornerRadius = Integer.parseInt(r.trim());
				}
			}

			// Runs once per instance: the default 4 dp becomes 12 px at density 3.0.
			cornerRadius = dp(this.context, cornerRadius);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			super.onLayout(changed, l, t, r, b);
			// Keeps the layer and mask rectangles in step with the current size, so the corners
			// follow any resize.
			bounds.set(0, 0, getWidth(), getHeight());
		}

		@Override
		public void draw(Canvas canvas) {
			// The first layer holds the opaque rounded-rectangle mask. The second layer,
			// composited with SRC_IN, receives the normal drawing of the card and its children.
			canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
			canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, maskPaint);
			canvas.saveLayer(bounds, clipPaint, Canvas.ALL_SAVE_FLAG);
			super.draw(canvas);
			// The inner restore must come first: it blends the content into the mask, so only the
			// rounded area survives. The outer restore then draws that result onto the canvas.
			canvas.restore();
			canvas.restore();
		}
	}
}
