/*
 * Loads images by numeric resource id from one packed asset file through AssetDrawableLoader,
 * either decoded to a Bitmap or as a Drawable. It also assembles normal, pressed and disabled
 * images into a state-dependent background for a view. One shared instance keeps the context given
 * when it was first created, and every load depends on it: if that context was null, every load
 * returns null.
 */
package com.qihoo.gamecenter.sdk.suspend.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import com.qihoo.gamecenter.sdk.common.drawable.AssetDrawableLoader;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;

public class DrawableManager {

	private Context context = null;
	private static DrawableManager instance;

	/**
	 * Only the first call's context is used; context arguments on later calls are ignored.
	 */
	public static DrawableManager getInstance(Context context) {
		if (instance == null) {
			instance = new DrawableManager(context);

		}
		return instance;
	}

	private DrawableManager(Context context) {
		if (context != null) {
			this.context = context;
		}
	}

	/**
	 * Returns null when there is no context or the loader yields null or zero bytes; otherwise the
	 * result of BitmapFactory, which is itself null for undecodable data.
	 */
	public Bitmap getBitmap(int res_ID) {
		if(context == null){
			return null;
		}
		byte[] buffer = AssetDrawableLoader.readResourceBytes(context,
				"360sdk_res/res_772_5.dat", res_ID);
		if (buffer != null && buffer.length > 0) {
			return BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		} else {
			return null;
		}
	}

	public Drawable getDrawable(int res_ID) {
		if(context == null){
			return null;
		}
		return AssetDrawableLoader.loadDrawable(context, "360sdk_res/res_772_5.dat",
				res_ID);
	}

	/**
	 * StateListDrawable uses the first entry whose states all match, so order matters. Pressed or
	 * focused while enabled shows the pressed image, and plain enabled shows the normal one. The
	 * empty state array matches anything, so the disabled image becomes the final fallback. Any
	 * exception is logged and the view keeps its old background.
	 */
	public void setStateDrawables(View view, int normalResId, int pressedResId,
			int disabledResId) {
		try {
			Drawable normal = getDrawable(normalResId);
			Drawable pressed = getDrawable(pressedResId);
			Drawable disabled = getDrawable(disabledResId);
			StateListDrawable drawable = new StateListDrawable();
			drawable.addState(new int[] { android.R.attr.state_pressed,
					android.R.attr.state_enabled }, pressed);
			drawable.addState(new int[] { android.R.attr.state_enabled,
					android.R.attr.state_focused }, pressed);
			drawable.addState(new int[] { android.R.attr.state_enabled },
					normal);
			drawable.addState(new int[] { android.R.attr.state_focused },
					pressed);
			if (disabled != null) {
				drawable.addState(new int[] {}, disabled);
			}

			setBackground(view, drawable);
		} catch (Exception e) {
		    QLog.error("DrawableManager", e);
		}

	}

	public void setBackground(View view, Drawable drawable) {
		view.setBackgroundDrawable(drawable);
	}

}
