/*
 * Keeps one LocalService per application context that wires the floating-window feature to
 * broadcasts and SDK lifecycle. onCreate registers a stat receiver, a message receiver and an SDK
 * destroy listener, then initializes the HTTP executor and SuspendManager. Each message broadcast
 * becomes a MessageBean for dispatchMessage, which records a per-user flag in an in-memory map,
 * refreshes red dots and stores flags through SuspendLauncher. The is*Enabled getters read that
 * map. When the SDK is destroyed, the listener calls release, which hides the float, resets state
 * and unregisters both receivers.
 */
package com.qihoo.gamecenter.sdk.suspend.manager;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager;
import com.qihoo.gamecenter.sdk.common.http.HttpRequestExecutor;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.suspend.floatwindow.MessageBroadcastHelper;
import com.qihoo.gamecenter.sdk.suspend.launcher.SuspendLauncher;
import com.qihoo.gamecenter.sdk.suspend.util.QLog;
import com.qihoo.stat.QHStatDo;

import java.util.HashMap;
import java.util.Map;

public class LocalService {

	private final Context appContext;

	public Context context;

	public static int state = -2;

	public static String currentPackage;

	private static LocalService instance = null;

	/** The app's float ball service. */
	public static synchronized LocalService getInstance(Context context) {
		// The instance is rebuilt whenever the caller's application context differs from the
		// cached one, so a context from another application yields a fresh service with an empty
		// flag map. Activities sharing one application reuse the instance, but the context field
		// keeps the first caller's context.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new LocalService(context);
		}
		return instance;
	}

	/** 记录每个usercode是否有新消息的flag */
	private final Map messageFlags = new HashMap();

	/**
	 * Non-null only while a destroy listener is registered; registerCallback checks it to avoid
	 * adding a second listener.
	 */
	private SdkLifecycleManager.SdkDestroyListener exitListener;

	private LocalService(Context context) {
		appContext = context.getApplicationContext();
		this.context = context;
	}

	/**
	 * Runs from the SDK destroy callback. It hides the float before destroy tears down
	 * SuspendManager, and puts state back to -2, its initial value.
	 */
	public void release() {
		SuspendManager.getInstance().hideFloat();
		state = -2;
		destroy();
	}

	/**
	 * Stat events are forwarded only when the broadcast's package name equals this application's
	 * package, so broadcasts meant for other packages are ignored.
	 */
	private final BroadcastReceiver statReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			} else {
				String pkgName = intent
						.getStringExtra("360floatsdk.stat.action.param.pkgname");
				String event = intent
						.getStringExtra("360floatsdk.stat.action.param.event");
				if (TextUtils.isEmpty(pkgName) || TextUtils.isEmpty(event)) {
					return;
				} else {
					QLog.debug("QLocalService", "pkgname:" + pkgName
							+ " ---- event:" + event);
					// Intents lacking either extra return early, so no event is logged or
					// recorded.
					if (context.getApplicationContext().getPackageName()
							.equals(pkgName)) {
						QHStatDo.event(context.getApplicationContext(), event, null);
					}
				}
			}
		}
	};

	/**
	 * Undoes the registrations made in onCreate, except the destroy listener, which clears itself
	 * when it fires.
	 */
	public void destroy() {
		QLog.debug("QLocalService", "destroy().");
		SuspendManager.getInstance().destroy();
		StatBroadcastHelper.unregister(appContext, statReceiver);
		unregisterMessageReceiver();
	}

	/**
	 * The current user id is appended to each flag key, so flags are per user. For example, with
	 * user id 123 the service flag is stored under "service123". After an account switch, the
	 * earlier user's flags no longer match and the getters return false.
	 */
	public String getKeySuffix() {
		return CookieManager2.getQihooUserId();
	}

	public String getVersionTag() {
		return CookieManager2.getQt();
	}

	/**
	 * A key that was never written reads as false. The value is unboxed from the raw map, because
	 * updateFlag stores autoboxed Booleans.
	 */
	public boolean isFloatMsgEnabled() {
		if (messageFlags != null
				&& messageFlags.containsKey("float_msg"
						+ getKeySuffix())) {
			return ((Boolean) messageFlags
					.get("float_msg" + getKeySuffix()))
					.booleanValue();
		} else {
			return false;
		}
	}

	public boolean isServiceEnabled() {
		if (messageFlags != null
				&& messageFlags.containsKey("service"
						+ getKeySuffix())) {
			return ((Boolean) messageFlags
					.get("service" + getKeySuffix()))
					.booleanValue();
		}
		return false;
	}

	public boolean isWalletEnabled() {
		if (messageFlags != null
				&& messageFlags.containsKey("wallet"
						+ getKeySuffix())) {
			return ((Boolean) messageFlags.get("wallet"
					+ getKeySuffix())).booleanValue();
		}
		return false;
	}

	public boolean isGiftEnabled() {
		if (messageFlags != null
				&& messageFlags.containsKey("gift"
						+ getKeySuffix())) {
			return ((Boolean) messageFlags.get("gift"
					+ getKeySuffix())).booleanValue();
		}
		return false;
	}

	/**
	 * All steps share one try block, so a throw in an early step skips the later ones. For
	 * example, if receiver registration fails, SuspendManager is never initialized; the error is
	 * only logged.
	 */
	public void onCreate(Activity activity) {
		try {
			QLog.debug("QLocalService", " come to  onCreate.");
			StatBroadcastHelper.register(appContext, statReceiver);
			registerMessageReceiver();
			registerCallback();
			HttpRequestExecutor.init(appContext);
			SuspendManager.getInstance().init(appContext, activity);
		} catch (Throwable e) {
			QLog.error("QLocalService", e);
		}
	}

	/**
	 * 消息到达，派发到各视图再进行处理
	 */
	public void dispatchMessage(MessageBean messageBean) {
		// Messages without an action or a package name are dropped before any flag changes.
		if (messageBean == null || TextUtils.isEmpty(messageBean.getAction())
				|| TextUtils.isEmpty(messageBean.getPackageName())) {
			return;
		}
		// The in-memory flag and the red-dot refresh happen before the SuspendLauncher calls, so
		// they still take effect if one of those calls throws RemoteException.
		updateFlag(messageBean.getPackageName(), messageBean.getAction());
		SuspendManager.getInstance().refreshRedDots();
		try {

			// Each "receive" action sets its type flag plus hasNewMessage for the sender package,
			// sets the app-level flag for the host package, and reloads the icon URL. The "no_new"
			// actions clear only their type flag and leave hasNewMessage set.
			if ("action_receive_new_service_message".equals(messageBean.getAction())) {
				SuspendLauncher.setServiceMessageFlag(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setHasNewMessage(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setAppNewMessageFlag(appContext, SuspendManager
						.getInstance().getAppPackageName(), true);
				SuspendManager.getInstance().setIconUrl(
						SuspendLauncher.getIconUrl(appContext));
			} else if ("action_receive_new_system_message"
					.equals(messageBean.getAction())) {
				SuspendLauncher.setSystemMessageFlag(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setHasNewMessage(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setAppNewMessageFlag(appContext, SuspendManager
						.getInstance().getAppPackageName(), true);
				SuspendManager.getInstance().setIconUrl(
						SuspendLauncher.getIconUrl(appContext));
			} else if ("action_receive_new_benefit_message"
					.equals(messageBean.getAction())) {
				// Benefit messages have no type-specific flag; they only mark that a new message
				// exists.
				SuspendLauncher.setHasNewMessage(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setAppNewMessageFlag(appContext, SuspendManager
						.getInstance().getAppPackageName(), true);
				SuspendManager.getInstance().setIconUrl(
						SuspendLauncher.getIconUrl(appContext));

			} else if ("action_no_new_service_message".equals(messageBean
					.getAction())) {
				SuspendLauncher.setServiceMessageFlag(appContext, messageBean.getPackageName(), false);
			} else if ("action_no_new_system_message".equals(messageBean.getAction())) {
				SuspendLauncher.setSystemMessageFlag(appContext, messageBean.getPackageName(), false);
			} else if ("action_receive_new_paysale_message"
					.equals(messageBean.getAction())) {
				SuspendLauncher.setPaySaleMessageFlag(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setHasNewMessage(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setAppNewMessageFlag(appContext, SuspendManager
						.getInstance().getAppPackageName(), true);
				SuspendManager.getInstance().setIconUrl(
						SuspendLauncher.getIconUrl(appContext));
			} else if ("action_receive_new_mygift_message"
					.equals(messageBean.getAction())) {
				// A new gift message sets both the gift flag and the gift-more flag; the two are
				// cleared by separate actions below.
				SuspendLauncher.setGiftMessageFlag(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setGiftMoreMessageFlag(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setHasNewMessage(appContext, messageBean.getPackageName(), true);
				SuspendLauncher.setAppNewMessageFlag(appContext, SuspendManager
						.getInstance().getAppPackageName(), true);
				SuspendManager.getInstance().setIconUrl(
						SuspendLauncher.getIconUrl(appContext));
			} else if ("action_no_new_paysale_message".equals(messageBean
					.getAction())) {
				SuspendLauncher.setPaySaleMessageFlag(appContext, messageBean.getPackageName(), false);
			} else if ("action_no_new_mygift_message".equals(messageBean
					.getAction())) {
				SuspendLauncher.setGiftMessageFlag(appContext, messageBean.getPackageName(), false);
			} else if ("action_no_new_mygift_message_more"
					.equals(messageBean.getAction())) {
				SuspendLauncher.setGiftMoreMessageFlag(appContext, messageBean.getPackageName(), false);
			}

		} catch (RemoteException e) {
			// The exception is swallowed after logging, so later branches are not attempted and
			// the caller sees no failure.
			e.printStackTrace();
			QLog.error("QLocalService", e);
		}
	}

	/**
	 * 用于记录是哪些消息 用于每次展开用户中心都检查是否又消息如果有则用最近的消息替换
	 */
	private void updateFlag(String userCode, String action) {
		// Keys are built from getKeySuffix, not from the package name passed in.
		if (TextUtils.isEmpty(userCode) || TextUtils.isEmpty(action)) {
			return;
		}
		if ("action_receive_new_service_message".equals(action)) {
			messageFlags.put("service"
					+ getKeySuffix(), true);
		} else if ("action_receive_new_system_message".equals(action)) {
			messageFlags.put("float_msg"
					+ getKeySuffix(), true);

		} else if ("action_receive_new_strategy_message".equals(action)) {
			// Strategy messages use a key without the user suffix, so the flag is shared across
			// users. No action here sets it back to false, and dispatchMessage has no branch for
			// this action.
			messageFlags.put("float_guides", true);
		} else if ("action_no_new_service_message".equals(action)) {

			messageFlags.put("service"
					+ getKeySuffix(), false);
		} else if ("action_no_new_system_message".equals(action)) {
			messageFlags.put("float_msg"
					+ getKeySuffix(), false);
		}

		else if ("action_receive_new_paysale_message".equals(action)) {
			messageFlags.put("wallet" + getKeySuffix(),
					true);
		} else if ("action_no_new_paysale_message".equals(action)) {
			messageFlags.put("wallet" + getKeySuffix(),
					false);
		} else if ("action_receive_new_mygift_message".equals(action)) {
			messageFlags.put("gift" + getKeySuffix(), true);
			// Matches the gift-more flag set in dispatchMessage, so the map and SuspendLauncher
			// move together.
			messageFlags.put("float_mygift_more"
					+ getKeySuffix(), true);
		} else if ("action_no_new_mygift_message".equals(action)) {
			messageFlags.put("gift" + getKeySuffix(),
					false);
		} else if ("action_no_new_mygift_message_more".equals(action)) {
			messageFlags.put("float_mygift_more"
					+ getKeySuffix(), false);
		}

	}

	/**
	 * Turns a broadcast into a MessageBean, using the intent action and the "packagename" extra.
	 * Intents without either are ignored.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null || context == null) {
				return;
			}
			String action = intent.getAction();
			if (TextUtils.isEmpty(action)) {
				return;
			}
			String packname = intent.getStringExtra("packagename");
			QLog.debug("QLocalService", "packname:" + packname + "  ------action-----  " + action);
			if (packname == null || TextUtils.isEmpty(packname)) {
				return;
			}
			MessageBean bean = new MessageBean();
			bean.setAction(action);
			bean.setPackageName(packname);
			dispatchMessage(bean);
		}
	};
	int counter = 0;

	private void registerMessageReceiver() {
	
		MessageBroadcastHelper.register(appContext, messageReceiver);
	}

	/**
	 * The null check means repeated onCreate calls add at most one destroy listener.
	 */
	private void registerCallback() {
		if (exitListener == null) {
			exitListener = new SdkLifecycleManager.SdkDestroyListener() {
				@Override
				public void onSdkDestroy() {
					// The field is cleared before release, so the next onCreate registers a new
					// listener instead of relying on the spent one.
					exitListener = null;
					release();
				}
			};
			SdkLifecycleManager.getInstance().addDestroyListener(exitListener);
		}
	}

	/**
	 * Uses appContext, the same context used for registration, so the receiver is unregistered
	 * from where it was added.
	 */
	private void unregisterMessageReceiver() {
		MessageBroadcastHelper.unregister(appContext, messageReceiver);
	}
}
