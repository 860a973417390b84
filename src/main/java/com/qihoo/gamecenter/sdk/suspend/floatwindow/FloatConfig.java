/*
 * Builds the floating-ball menu entries from server configuration, or from a built-in default list
 * when the server sent no items. init stores the listener and context, then loadFloatConf checks
 * isShow. showMenu then checks the SuspendManager flag, converts the entries into menu data, logs
 * a statistics event per entry and stores the full list in SuspendManager. Finally it passes the
 * data to the listener. All of this is state on one shared instance, so setServerConfig must run
 * before init for server entries to be used.
 */
package com.qihoo.gamecenter.sdk.suspend.floatwindow;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.OnMenuConfReadyListener;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon.FloatingIconListener;
import com.qihoo.gamecenter.sdk.suspend.menu.model.MenuItem;
import com.qihoo.gamecenter.sdk.suspend.manager.FloatConf;
import com.qihoo.gamecenter.sdk.suspend.manager.SuspendManager;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;
import com.qihoo.gamecenter.sdk.suspend.util.SuspendStatistics;
import com.qihoo.gamecenter.sdk.suspend.util.download.callback.ResourceValidator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 悬浮球菜单配置：服务端下发的配置或本地默认配置
 */
public class FloatConfig {

	private static FloatConfig mInstance;

	public static int LOCAL_TYPE = 1;

	/**
	 * 弹出悬浮窗的回调接口listener
	 */
	private OnMenuConfReadyListener listener;
	/**
	 * Set only by init; the third local default entry and the statistics calls depend on it.
	 */
	private Context context;

	/**
	 * 服务端悬浮窗配置
	 */
	private FloatWindowMenu.MenuItemInfo serverConfig = null;

	/**
	 * 校验拉回来的资源
	 */
	ResourceValidator validator = new ResourceValidator() {

		// A download counts as valid only when resultCode is 0 and the url is non-empty; for
		// example, code 0 with an empty url fails.
		@Override
		public boolean validate(String url, String localPath, int resultCode) {
			if (resultCode == 0) {
				if (TextUtils.isEmpty(url)) {
					return false;
				}
				return true;
			} else {
				return false;
			}

		}
	};

	public static FloatConfig getInstance() {
		if (mInstance == null) {
			mInstance = new FloatConfig();
		}
		return mInstance;
	}

	private FloatConfig() {
	}

	/**
	 * 获得悬浮窗配置项
	 */
	public List getConfigEntries(String pkgName) {
		// A null server config, null items or an empty item list all fall back to the local
		// defaults, so the result here is never null.
		if (isServerConfigEmpty()) {
			// 如果服务端没有下发配置项。
			return getLocalConfigEntries(pkgName);
		} else {
			return getServerConfigEntries(pkgName);
		}
	}

	/**
	 * 获取服务端配置悬浮窗配置项
	 */
	public List getServerConfigEntries(String pkgName) {
		// Can still return an empty list when every server item is disabled.
		if (serverConfig == null) {
			return null;
		}
		QLog.debug("FloatInitConf", "getServerConfigEntity");
		List serverMenuItems = new ArrayList();
		List items = serverConfig.items;
		if (items == null) {
			return null;
		}
		// Null entries are skipped and only enabled ones are kept, in order; for example, seven
		// enabled entries yield the first five.
		for (ServerFloatConfig.MenuEntry item : (List<ServerFloatConfig.MenuEntry>) items) {
			if (item == null) {
				continue;
			}
			if (item.isEnabled()) {
				MenuItem menuItem = new MenuItem();
				menuItem.setActivityName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
				menuItem.setTag(item.tag);
				menuItem.setUrl(item.url);
				menuItem.setTitle(item.title);
				menuItem.setPackageName(pkgName);
				menuItem.setGamePackage(pkgName);
				menuItem.setId(item.getId());
				menuItem.setIconUrl(item.iconUrl);
				// On a JSONException the item is still added, just without params.
				JSONObject jo = new JSONObject();
				try {
					jo.put("function_code",
							item.getFunctionCode());
					jo.put("url", item.url);
					menuItem.setParams(jo.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				serverMenuItems.add(menuItem);
				if (serverMenuItems.size() >= 5) {
					break;
				}
			}
		}
		return serverMenuItems;
	}

	/**
	 * 获取本地配置的悬浮窗配置项
	 */
	public List getLocalConfigEntries(String pkgName) {
		// Two fixed entries are always added; the third has no params and is added only after init
		// has set a context.
		QLog.debug("FloatInitConf", "getLocalConfigEntity");
		List localItems = new ArrayList();
		MenuItem item = new MenuItem();
		item.setActivityName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
		item.setTag("float_speedup");
		JSONObject jo = new JSONObject();
		try {
			jo.put("sms", "");
			jo.put("app_name", "");
			jo.put("url", "");
			jo.put("function_code", 2068);
			item.setParams(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		item.setLabel("加速");
		item.setIconResId(0x108);
		item.setTitle("加速");
		item.setPackageName(pkgName);
		item.setGamePackage(pkgName);
		item.setId(0x04000069);
		localItems.add(item);

		item = new MenuItem();
		item.setActivityName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
		item.setTag("float_personal");
		jo = new JSONObject();
		try {
			jo.put("sms", "");
			jo.put("app_name", "");
			jo.put("url", "");
			jo.put("function_code", 2081);
			item.setParams(jo.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		item.setLabel("福利");
		item.setIconResId(0x10d);
		item.setTitle("福利");
		item.setPackageName(pkgName);
		item.setGamePackage(pkgName);
		item.setId(0x04000064);
		localItems.add(item);

		if (context != null) {
			item = new MenuItem();
			item.setActivityName("com.qihoo.gamecenter.sdk.activity.ContainerActivity");
			item.setTag("float_board");
			item.setLabel("活动");
			item.setIconResId(0x105);
			item.setTitle("活动");
			item.setPackageName(pkgName);
			item.setGamePackage(pkgName);
			item.setId(0x04000060);
			localItems.add(item);
		}

		return localItems;
	}

	/**
	 * 初始化悬浮球配置。
	 */
	public void init(Context context, FloatConf pbean, OnMenuConfReadyListener listener) {
		// On any invalid argument it returns before storing anything, so an earlier listener and
		// context stay in place and nothing is shown.
		if (context == null || pbean == null
				|| TextUtils.isEmpty(pbean.getPkgname()) || listener == null) {
			return;
		}
		this.listener = listener;

		this.context = context;

		loadFloatConf(context, pbean);
	}

	/**
	 * 加载悬浮球配置
	 */
	public void loadFloatConf(Context context, FloatConf pbean) {
		if (pbean != null) {
			QLog.debug("FloatInitConf", "[loadFloatConf] pbean.getPkgname() = " + pbean.getPkgname());
		}
		//悬浮球开关
		if (isShow()) {
			QLog.debug("FloatInitConf", "[loadFloatConf] isShow:true");
			// Passes result code 1 because showMenu proceeds only on that value.
			showMenu(1, pbean, context);
		} else {
			QLog.debug("FloatInitConf", "[loadFloatConf] isShow:false");
			return;
		}
	}

	/**
	 * 悬浮窗相关内容加载成功
	 */
	public void showMenu(int resultCode, FloatConf pbean, Context context) {
		List itemList = null;
		// The listener is null until init has accepted one, so nothing is built before that.
		if (listener != null && 1 == resultCode && pbean != null
				&& !TextUtils.isEmpty(pbean.getPkgname())) {

			// 检测是否需要显示悬浮窗
			if (!SuspendManager.getInstance()
					.isFloatShownFlag()) {
				QLog.debug("FloatInitConf",
						"in localMenuItem need show ui is false!");
				return;
			}

			itemList = new ArrayList();
			// Never null here, so size() is safe.
			List localList = getConfigEntries(pbean.getPkgname());
			int len = localList.size();
			for (int i = 0; i < len; i++) {
				MenuItem localMenuItem = (MenuItem) localList.get(i);
				localMenuItem.setPackageName(pbean.getPkgname());
				// Entries tagged float_setting are left out of the listener's data but remain in
				// the list stored below.
				if (!"float_setting".equals(localMenuItem.getTag())) {
					FloatingIconListener.MenuData menuData = new FloatingIconListener.MenuData();
					menuData.key = localMenuItem.getKey();
					menuData.url = localMenuItem.getUrl();
					menuData.icon = localMenuItem.getIcon();
					menuData.objParam = localMenuItem;
					menuData.text = localMenuItem.getText();
					QLog.debug("FloatInitConf", "menuItem.key:" + menuData.key
							+ "------------menuItem.text=" + menuData.text);
					menuData.id = localMenuItem.getId();
					itemList.add(menuData);
					SuspendStatistics.onEvent(
							"360FloatSdk_show_"
									+ localMenuItem.getTag(),
							localMenuItem.getStatLabel(), this.context);
				}
			}
			SuspendManager.getInstance().setFloatList(localList);

			if (listener != null) {
				listener.onMenuConfReady(itemList, pbean, serverConfig);
			}
		} else {
			QLog.debug("FloatInitConf", "Server result code:" + resultCode);
		}
	}

	public void setServerConfig(FloatWindowMenu.MenuItemInfo config) {
		this.serverConfig = config;
	}

	/**
	 * With a server config, a showFlag of 0 or less hides the menu.
	 */
	public boolean isShow() {
		// 如果没有服务端悬浮窗配置，默认是打开的。
		return serverConfig == null || serverConfig.showFlag > 0;
	}

	public boolean isServerConfigEmpty() {
		return serverConfig == null || serverConfig.items == null || serverConfig.items.size() <= 0;
	}
}
