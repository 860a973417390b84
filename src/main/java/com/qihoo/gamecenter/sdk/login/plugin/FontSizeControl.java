/*
 * Applies a font size to the host Activity when this control is built: the constructor keeps the
 * wrapped base only if it is an Activity, then initFontSize logs and passes it to FontSizeHelper.
 */
package com.qihoo.gamecenter.sdk.login.plugin;

import android.app.Activity;
import android.os.Bundle;

import com.qihoo.gamecenter.sdk.common.ActivityControl;
import com.qihoo.gamecenter.sdk.common.BaseActivityControl;
import com.qihoo.gamecenter.sdk.login.plugin.realname.DebugLog;
import com.qihoo.gamecenter.sdk.login.plugin.realname.FontSizeHelper;

public class FontSizeControl  extends BaseActivityControl{

	private Activity activity = null;
	public FontSizeControl(ActivityControl base){
		super(base);
		
		if(base instanceof Activity){
			activity = (Activity)base;
		}
		
		// Runs inside the constructor, so a subclass override executes before that subclass's own
		// fields are set.
		initFontSize();
	}
	
	@Override
	public void onCreateControl(Bundle savedInstanceState) {
		super.onCreateControl(savedInstanceState);
		
	}
	
	protected void initFontSize(){
		DebugLog.log("BaseActivityControlEx" , "init font size!");
		// A base that is not an Activity gets only the log line and no font change.
		if(activity == null){
			return;
		}
		FontSizeHelper.setFontSize(activity);
	}
}
