/*
 * Polls a server for system messages on a randomized interval while the host app is in the
 * foreground. It queues new messages and shows them one at a time in a popup, and broadcasts
 * notices for new service, benefit, wallet and gift updates. A single Handler drives the cycle
 * with two codes: 1 runs a query and 2 pops the next queued message. Each dismissal schedules the
 * next popup, and an empty queue schedules the next query. A background thread checks the top task
 * every second and broadcasts foreground or background, and a receiver turns these into starting
 * or stopping the cycle. Read message ids are cached per user in shared preferences and committed
 * to the server after each query.
 */
package com.qihoo.gamecenter.sdk.support.systemmessage;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager;
import com.qihoo.gamecenter.sdk.common.SdkLifecycleManager.SdkDestroyListener;
import com.qihoo.gamecenter.sdk.common.session.CookieManager2;
import com.qihoo.gamecenter.sdk.common.cloud.FlagStore;
import com.qihoo.gamecenter.sdk.common.cloud.NetworkUtils;
import com.qihoo.gamecenter.sdk.support.config.BbsConfig;
import com.qihoo.gamecenter.sdk.support.settings.SwitchManager;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.BaseTask.ResultCallback;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.ReadedMsgCommitTask;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.ReadedMsgCommitTask.CommitResult;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.SystemMessageHelper;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.SystemMessageQueryTask;
import com.qihoo.gamecenter.sdk.support.systemmessage.task.SystemMessageQueryTask.QueryResult;
import com.qihoo.gamecenter.sdk.support.systemmessage.ui.SystemMessagePopup;
import com.qihoo.gamecenter.sdk.support.systemmessage.ui.SystemMessagePopup.PopupDismissListener;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Process-wide singleton whose cycle state is changed from the Handler and the receiver; the
 * monitor thread only checks the top task and sends broadcasts.
 */
public class SystemMessageManager {
	private static SystemMessageManager instance;
	/**
	 * Static, so every lookup shares one SharedPreferences handle, created lazily by getPrefs.
	 */
	private static SharedPreferences prefs;
	
	private Context appContext;
	/**
	 * FIFO queue of messages waiting to pop: onNewMessages fills it, pollPendingMessage drains it
	 * from the head and doStopQuery(true) empties it.
	 */
	private List/*<SystemMessage>*/ pendingMessages = new ArrayList();
	private boolean hasNewMessages = false;
	
	/**
	 * Created without a Looper argument, so it binds to the Looper of the thread that first calls
	 * getInstance.
	 */
	private Handler handler = new Handler() {
        @Override
		public void handleMessage(Message msg) {
        	if (msg.what == 1) {
        		doQuerySystemMessage(appContext);
        	} else if (msg.what == 2) {
        		doPopupMessageWindow(appContext);
        	}
        }
    };
    
    private SystemMessagePopup popupWindow = new SystemMessagePopup();

    /**
     * Chains the popups: each dismissal schedules code 2 after 3000 ms, so queued messages appear
     * one after another with that gap.
     */
    private SystemMessagePopup.PopupDismissListener popupDismissListener = new PopupDismissListener() {
		@Override
		public void onDismiss(SystemMessage msg) {
			Message readyShowNext = new Message();
			readyShowNext.what = 2;
			sendDelayedMessage(readyShowNext, 3000L);
		}
	};
	
	/**
	 * Wall-clock time of the last query response, or -1 before any; startQuery and
	 * doPopupMessageWindow subtract it from now to shorten the next wait.
	 */
	private long lastQueryTime = -1;
	/**
	 * Lazily loaded cache of read message ids for the user in readedMsgUid; it is rebuilt from
	 * preferences when the current user id changes.
	 */
	private Set readedMsgIds = null;
	private String readedMsgUid = null; // the user readedMsgIds belongs to
	private Random random = null;
	
	private BroadcastReceiver topReceiver = null;
	private boolean listShowing = false;
	/**
	 * True from the moment a query or popup cycle is scheduled until doStopQuery; it keeps
	 * startQuery and the foreground broadcast from starting a second cycle.
	 */
	private boolean querying = false;
	
	private TopActivityMonitor topMonitor;
	
	/**
	 * Non-null while a query request is in flight, so doQuerySystemMessage defers instead of
	 * sending a second one; the result callback resets it.
	 */
	private SystemMessageQueryTask queryTask = null;
	private SystemMessageHelper helper = null;
	private SdkDestroyListener destroyListener;

	/**
	 * Synchronized so concurrent first calls create one instance; later calls ignore ctx, because
	 * only the application context from the first call is kept.
	 */
	public synchronized static SystemMessageManager getInstance(Context ctx) {
		if (instance == null) {
			instance = new SystemMessageManager(ctx);
		}
		return instance;
	}
	
	private SystemMessageManager(Context ctx) {
		this.appContext = ctx.getApplicationContext();
		this.popupWindow.setDismissListener(popupDismissListener);
	}
	
	/**
	 * Opening the list drops all scheduled work and queued popups; closing it resumes querying,
	 * and startQuery applies whatever is left of the interval.
	 */
	public void setListShowing(boolean show) {
		this.listShowing = show;
		if (show) {
			this.stopQueryAndClear();
		} else {
			this.startQuery();
		}
	}
	
	/**
	 * Static, so the flag is shared across the class; the query callback sets it true when the
	 * server reports a new service message, and only the setter clears it.
	 */
	private static boolean hasNewServiceMessage = false;
	public boolean getHasNewServiceMessage() {
		return hasNewServiceMessage;
	}
	public void setHasNewServiceMessage(boolean value) {
		hasNewServiceMessage = value;
	}
	
	/**
	 * Registers the receiver and starts the monitor thread before any early return, so a later
	 * foreground broadcast can still retrigger the cycle.
	 */
	public void startQuery() {
		Logger.debug("SystemMessageMgr", "startQuerySysMsg Entry!");
		this.registerTopReceiver();
		startMonitor();
		if (listShowing) {
			Logger.debug("SystemMessageMgr", "startQuerySysMsg list showing return!");
			return;
		}
		if (querying) {
			Logger.debug("SystemMessageMgr", "startQuerySysMsg already started return!");
			return;
		}
		if (!BbsConfig.isSysMsgEnabled(appContext)) return;
		// Example: if the last response came 20000 ms ago and the computed interval is 60000 ms,
		// the first query runs after 40000 ms; with no earlier response it runs at once.
		long delay = 0;
		if (lastQueryTime != -1) {
			long cost = System.currentTimeMillis() - lastQueryTime;
			long interval = computeQueryInterval();
			if (cost < interval) {
				delay = interval - cost;
			}
		}

		Logger.debug("SystemMessageMgr", "call stop query in startQuerySysMsg() line184.");
		// Cancels any queued query or popup but keeps the pending messages, so only the query
		// scheduled next remains.
		this.doStopQuery(false);
		Message queryMsg = new Message();
		queryMsg.what = 1;
		sendDelayedMessage(queryMsg, delay);
		querying = true;
	}
	
	public void stopQueryAndClear() {
		this.doStopQuery(true);
	}

	/**
	 * Joins non-empty ids with a trailing comma, e.g. {a, b} becomes "a,b," in the set's iteration
	 * order; String.split drops the trailing empty piece when the string is parsed again.
	 */
	public void commitReadedMsgIds(Set ids) {
		if (appContext == null) return;
		if (ids == null || ids.isEmpty()) return;
		StringBuilder sb = new StringBuilder();
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			if (TextUtils.isEmpty(id)) continue;
			sb.append(id).append(",");
		}
		if (sb.length() > 0) {
	        submitReadedIds(appContext, sb.toString());
        }
	}
	
	/**
	 * Ids enter the cache only when a commit fails and leave it when a later commit succeeds, so
	 * this reports only ids still waiting to reach the server.
	 */
	public boolean isReaded(String msgId) {
		return getReadedMsgIds().contains(msgId);
	}
	
	/**
	 * Runs on the handler for code 1. Without a network, or with a request still in flight, it
	 * only reschedules itself one fresh random interval later.
	 */
	private void doQuerySystemMessage(final Context ctx) {
		if (!NetworkUtils.isNetworkAvailable(ctx) 
				|| queryTask != null) {
			Logger.debug("SystemMessageMgr", "doQuerySystemMessage net work not available or already send a query");
			Message queryMsg = new Message();
			queryMsg.what = 1;
			long interval = computeQueryInterval();
			Logger.debug("SystemMessageMgr", "new query sysmsg interval = ", interval);
			sendDelayedMessage(queryMsg, interval);
			return;
		}
		queryTask = new SystemMessageQueryTask(ctx, new ResultCallback() {
			@Override
			public void onResult(int errCode, String errMsg, Object result) {
				handleResult(errCode, errMsg, (QueryResult)result);
			}
			
			public void handleResult(int errCode, String errMsg, QueryResult result) {
				Logger.debug("SystemMessageMgr", "query recent msg resutl entry!");
				// Set even for an error or a null result, so later waits are measured from this
				// attempt.
				lastQueryTime = System.currentTimeMillis();
				if (result != null) {
					List<Object> newMsgList = result.getMessages();
					if (newMsgList != null 
							&& newMsgList.size() > 0) {
						// Queues the messages and pops the first one at once; the broadcast
						// carries this app's package name so listeners can filter by it.
						hasNewMessages = true;
						onNewMessages(newMsgList);
						Message popupMsg = new Message();
						popupMsg.what = 2;
						sendDelayedMessage(popupMsg, 0);

	                	Intent msgIntent = new Intent("action_receive_new_system_message");
	                	msgIntent.putExtra("packagename", ctx.getPackageName());
	                	ctx.sendBroadcast(msgIntent);
	                	Logger.debug("SystemMessageMgr", "new system message, send broadcast");
					}
					
					//是否有在线客服的新消息
	                if (result.hasNewServiceMessage()) {
	                	Intent msgIntent = new Intent("action_receive_new_service_message");
	                	msgIntent.putExtra("packagename", ctx.getPackageName());
	                	ctx.sendBroadcast(msgIntent);
	                	hasNewServiceMessage = true;
	                	Logger.debug("SystemMessageMgr", "new customer service, send broadcast");
	                }
	                
	                //是否有新的礼包信息
	                String newBenefitMsgVersion = result.getBenefitVersion();
	                // Broadcasts only when the server's version is non-empty and differs, ignoring
	                // case, from the stored one; the stored default is "", so the first non-empty
	                // version always differs.
	                if (!TextUtils.isEmpty(newBenefitMsgVersion)) {
	                	String oldBenefitMsgVersion = FlagStore.getString(ctx, "last_benefit_ver", "");
	                	if (!oldBenefitMsgVersion.equalsIgnoreCase(newBenefitMsgVersion)) {//版本信息不同
	                		Intent msgIntent = new Intent("action_receive_new_benefit_message");
		                	msgIntent.putExtra("packagename", ctx.getPackageName());
		                	ctx.sendBroadcast(msgIntent);
		                	Logger.debug("SystemMessageMgr", "new benefit message, send broadcast");
	                	}
	                }
	                //保存最新的礼包版本信息
	                Logger.debug("SystemMessageMgr", "save new benefit version: ", newBenefitMsgVersion);
	                // Overwrites the stored version on every non-null result, storing "" for null,
	                // so a repeat of the same version counts as new only if an empty version came
	                // in between.
	                FlagStore.putString(ctx, "last_benefit_ver", 
	                		newBenefitMsgVersion==null?"":newBenefitMsgVersion);
	                
	                //是否有新的充值信息
	                String newWalletMsgVersion = result.getWalletVersion();
	                if (!TextUtils.isEmpty(newWalletMsgVersion)) {
	                	// Unlike the benefit key, the wallet and gift keys include the current
	                	// user id, so each user keeps their own last-seen version.
	                	String flag = "last_wallet_ver" + CookieManager2.getQihooUserId();
	                	String oldWalletMsgVersion = FlagStore.getString(ctx, flag, "");
	                	if (!oldWalletMsgVersion.equalsIgnoreCase(newWalletMsgVersion)) {//版本信息不同
	                		Intent msgIntent = new Intent("action_receive_new_paysale_message");
		                	msgIntent.putExtra("packagename", ctx.getPackageName());
		                	ctx.sendBroadcast(msgIntent);
		                	Logger.debug("SystemMessageMgr", "new wallet message, send broadcast");
	                	}
	                }
	                //保存最新充值版本信息
	                Logger.debug("SystemMessageMgr", "save new wallet version: ", newWalletMsgVersion);
	                String flag = "last_wallet_ver" + CookieManager2.getQihooUserId();
	                FlagStore.putString(ctx, flag, 
	                		newWalletMsgVersion==null?"":newWalletMsgVersion);
	                
	                //是否有新的礼品信息
	                String newGiftMsgVersion = result.getGiftVersion();
	                if(!TextUtils.isEmpty(newGiftMsgVersion)){
	                	String flag2 = "last_gift_ver" + CookieManager2.getQihooUserId();
	                	String oldGiftMsgVersion = FlagStore.getString(ctx, flag2, "");
	                	if(!oldGiftMsgVersion.equalsIgnoreCase(newGiftMsgVersion)){
	                		Intent msgIntent = new Intent("action_receive_new_mygift_message");
		                	msgIntent.putExtra("packagename", ctx.getPackageName());
		                	ctx.sendBroadcast(msgIntent);
		                	Logger.debug("SystemMessageMgr", "new gift message, send broadcast");
	                	}
	                }
	                //保存最新礼品版本信息
	                Logger.debug("SystemMessageMgr", "save new gift version: ", newGiftMsgVersion);
	                String flag2 = "last_gift_ver" + CookieManager2.getQihooUserId();
	                FlagStore.putString(ctx, flag2, 
	                		newGiftMsgVersion==null?"":newGiftMsgVersion);
				}
				
				// Only an empty queue schedules the next query here; otherwise the popup chain
				// runs on, and doPopupMessageWindow schedules the query after the last popup.
				if (pendingMessages.isEmpty()) {
					hasNewMessages = false;
					Message queryMsg = new Message();
					queryMsg.what = 1;
					long interval = computeQueryInterval();
					Logger.debug("SystemMessageMgr", "new query sysmsg interval = ", interval);
					sendDelayedMessage(queryMsg, interval);
				}
				/*检查缓存的已读消息ID列表，提交到服务器*/
				Logger.debug("SystemMessageMgr", "check readed msg id cache!");
				// Retries, on every response, the commit of ids cached by earlier failed commits.
				Set cachedReadedMsgIds = getReadedMsgIds();
				if (cachedReadedMsgIds != null 
						&& !cachedReadedMsgIds.isEmpty()) {
					commitReadedMsgIds(cachedReadedMsgIds);
				}
				// Reset after handling, so the next code 1 can send a new request.
				queryTask = null;
				
			}
		});
		queryTask.execute(new String[] { CookieManager2.getQihooUserId() });
	}
	
	/**
	 * Runs on the handler for code 2. With a queued message it only shows it, and the dismiss
	 * listener takes the next step. With an empty queue it schedules code 1 for the rest of a
	 * fresh interval: a cost of 70000 ms against an interval of 60000 ms queries at once, and a
	 * cost of 15000 ms waits 45000 ms.
	 */
	private void doPopupMessageWindow(Context ctx) {
		Logger.debug("SystemMessageMgr", "doPopupMessageWindow Entry!");
		SystemMessage msg = pollPendingMessage();
		if (msg != null) {
			popupWindow.show(ctx, msg);
		} else {
			Message queryMsg = new Message();
			queryMsg.what = 1;
			queryMsg.obj = ctx;
			long cost = System.currentTimeMillis() - lastQueryTime;
			long interval = computeQueryInterval();
			Logger.debug("SystemMessageMgr", "pop msg wnd cost = ", cost, " config interval = ", interval);
			if (cost >= interval) {
				sendDelayedMessage(queryMsg, 0);
			} else {
				long nextInterval = interval - cost;
				Logger.debug("SystemMessageMgr", "next query sysmsg interval = ", nextInterval);
				sendDelayedMessage(queryMsg, nextInterval);
			}
		}
	}
	
    private void onNewMessages(List msgList) {
    	pendingMessages.addAll(msgList);// 逐条弹出
    }

	/**
	 * Removes both message codes from the handler and resets the querying flag; only with isClear
	 * is the queue emptied, otherwise queued messages survive until the app returns to the
	 * foreground.
	 */
	private void doStopQuery(boolean isClear) {
		Logger.debug("SystemMessageMgr", "doStopQuery Entry! clear = ", isClear);
		handler.removeMessages(1);
		handler.removeMessages(2);
		if (isClear) {
			clearPendingMessages();
		}
		querying = false;
	}
	
	private void clearPendingMessages() {
		pendingMessages.clear();
	}
	
	/**
	 * Removes and returns the head of the queue, or null when it is empty.
	 */
	private SystemMessage pollPendingMessage() {
		if (pendingMessages.isEmpty()) 
			return null;
		SystemMessage msg = (SystemMessage) pendingMessages.get(0);
		pendingMessages.remove(0);
		return msg;
	}

	/**
	 * Commits asynchronously. A result with error code 0 removes the ids from the per-user cache;
	 * anything else, including a null result, adds them so the next query response retries them.
	 */
	private void submitReadedIds(final Context ctx, final String ids) {
		ReadedMsgCommitTask commitTask = new ReadedMsgCommitTask(ctx, new ResultCallback() {
			@Override
			public void onResult(int errCode, String errMsg, Object result) {
				handleCommitResult(errCode, errMsg, (CommitResult) result);
			}
			public void handleCommitResult(int errCode, String errMsg, CommitResult result) {
				boolean success = (result != null && result.getErrorCode() == 0);
				if (!success) {
					cacheReadedMsgIds(ids);
				} else {//将id从cachedIds中释放
					removeReadedMsgIds(ids);
				}
			}
		});
		commitTask.execute(new String[] { CookieManager2.getQihooUserId(), ids });
	}
	
	
	/**
	 * Returns the cached set while the user id is unchanged. Otherwise it rebuilds the set from
	 * the comma-separated string stored under readed_message_id_ plus the user id, skipping empty
	 * pieces, so "a,,b," yields {a, b}. The returned set is the live cache, so callers that add or
	 * remove ids change it in place.
	 */
	private Set getReadedMsgIds() {
		Logger.debug("SystemMessageMgr", "loadCachedReadedMsgId Entry!");
		String uid = CookieManager2.getQihooUserId();
		if (readedMsgIds != null && TextUtils.equals(uid, readedMsgUid)) {
			return readedMsgIds;
		}
		Set idSet = new HashSet();
		//读文件
		String ids = getPrefString("readed_message_id_" + uid);
		Logger.debug("SystemMessageMgr", "loadCachedReadedMsgId load from file ids = ", ids);
		if (!TextUtils.isEmpty(ids)) {
			String[] splits = ids.split(",");
			if (splits != null && splits.length > 0) {
				for (int i=0,len=splits.length; i<len; i++) {
					String curId = splits[i];
					if (TextUtils.isEmpty(curId)) continue;
					idSet.add(curId);
				}
			}
		}
		readedMsgIds = idSet;
		readedMsgUid = uid;
		return readedMsgIds;
	}
	
	/**
	 * Adds only ids not yet cached and writes the preferences only when at least one id was new.
	 */
	private void cacheReadedMsgIds(String ids) {
		Logger.debug("SystemMessageMgr", "cacheReadedMsgId Entry! ids = ", ids);
		if (!TextUtils.isEmpty(ids)) {
			String[] splits = ids.split(",");
			if (splits != null && splits.length > 0) {
				Set cachedReadedMsgIds = getReadedMsgIds();
				boolean changed = false;
				for (int i=0,len=splits.length; i<len; i++) {
					String curId = splits[i];
					if (TextUtils.isEmpty(curId)) continue;
					if (!cachedReadedMsgIds.contains(curId)) {//新的
						cachedReadedMsgIds.add(curId);
						changed = true;
					}
				}
				if (changed) {
					saveReadedMsgIds(cachedReadedMsgIds);
				}
			}
		}
	}

	/**
	 * Removes each listed id and writes back only when something was removed; empty pieces never
	 * match because the cache never holds empty ids.
	 */
	private void removeReadedMsgIds(String ids) {
		Logger.debug("SystemMessageMgr", "removeReadedMsgId entry! ids = ", ids);
		if (!TextUtils.isEmpty(ids)) {
			String[] splits = ids.split(",");
			if (splits != null && splits.length > 0) {
				Set cachedReadedMsgIds = getReadedMsgIds();
				boolean changed = false;
				for (int i=0,len=splits.length; i<len; i++) {
					String curId = splits[i];
					if (cachedReadedMsgIds.contains(curId)) {
						cachedReadedMsgIds.remove(curId);
						changed = true;
					}
				}
				if (changed) {
					saveReadedMsgIds(cachedReadedMsgIds);
				}
			}
		}
	}
	
	/**
	 * Replaces the in-memory cache with ids and stores them joined with trailing commas under the
	 * current user's key; getReadedMsgIds drops the empty trailing piece on reload.
	 */
	private void saveReadedMsgIds(Set ids) {
		if (ids == null) ids = new HashSet();
		StringBuilder sb = new StringBuilder();
		Iterator iter = ids.iterator();
		while (iter.hasNext()) {
			String id = (String) iter.next();
			sb.append(id).append(",");
		}
		readedMsgIds = ids;
		putPrefString("readed_message_id_" + CookieManager2.getQihooUserId(), sb.toString());
	}

    /**
     * Created once from the first context and then reused through the static field.
     */
    private SharedPreferences getPrefs(Context ctx) {
    	if (prefs == null) {
    		prefs = ctx.getSharedPreferences("qihoo_sdk_sysmsg_pre", Context.MODE_PRIVATE);
    	}
		return prefs;
    }
    
    private String getPrefString(String key) {
    	return getPrefs(appContext).getString(key, "");
    }
    
    private void putPrefString(String key, String value) {
    	SharedPreferences.Editor e = getPrefs(appContext).edit();
    	e.putString(key, value);
    	// commit writes synchronously and returns whether the write succeeded.
    	e.commit();
    }
    
	/**
	 * Picks a random wait between the two configured bounds, whichever order they come in.
	 * Example: min 60000 and max 180000 give a gap of 120000 and a remainder in 0..119999, so the
	 * wait lies in 60000..179999 ms. Equal bounds give a gap of 1 and a remainder of 0, so the
	 * wait is exactly min.
	 */
	private long computeQueryInterval() {
		long min = BbsConfig.getSysMsgMinInterval(appContext);
		long max = BbsConfig.getSysMsgMaxInterval(appContext);
		initRandom();
    	long gap = Math.max(1, Math.abs(min - max));
    	long randomMinus = Math.abs(random.nextLong()) % gap;
		return Math.min(min, max) + randomMinus;
	}
    
	/**
	 * Seeds the generator once from the current time, this object's identity hash and the numeric
	 * value of the last six (or fewer) IMEI characters; if the IMEI is missing or not numeric, the
	 * exception is swallowed and that term stays 0.
	 */
	private void initRandom() {
    	if (random == null) {
        	int rate = 0;
        	try {
        		String imei = NetworkUtils.getImei(appContext);
        		int count = Math.min(imei.length(), 6);
        		int start = imei.length() - count;
        		rate = Integer.parseInt(imei.substring(start, imei.length()));
        	} catch (Exception e) { }
        	random = new Random(System.currentTimeMillis() + System.identityHashCode(this) + rate);
    	}
	}
	
	/**
	 * A second call returns at once while the receiver exists, so repeated startQuery calls
	 * register only once.
	 */
	public void registerTopReceiver() {
		Logger.debug("SystemMessageMgr", "regiterTaskOnTopReceiver entry!");
		if (this.topReceiver != null) 
			return;
		this.topReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (intent == null) return;
				String action = intent.getAction();
				// On foreground, when nothing is scheduled and the list is hidden, it resumes the
				// popup chain if messages are still queued; otherwise it starts the query cycle.
				if ("action_app_on_top".equals(action)) {
					if(!querying && !listShowing) {
						if(!pendingMessages.isEmpty()){
							//已有消息在队列
							Message msg = new Message();
							msg.what = 2;
							sendDelayedMessage(msg, 0);
							querying = true; // the popups run on: the next check pops no other message over this one
						} else {
							//无消息待弹出
							startQuery();
						}
					} 
				} else if ("action_app_on_background".equals(action)) {
					// On background, scheduled work stops but the queue is kept, and any open
					// popup is dismissed.
					Logger.debug("SystemMessageMgr", "call doStopQuery(false)  in line 656.");
					doStopQuery(false);
					popupWindow.dismiss();
				}
			}
		};
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction("action_app_on_top");
			filter.addAction("action_app_on_background");
			// From Android 13 on, a receiver registered at runtime must declare whether it is
			// exported; these broadcasts come only from this app, so it is registered as not
			// exported.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				appContext.registerReceiver(topReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				appContext.registerReceiver(topReceiver, filter);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		// Added once; the listener clears this field when it runs, so a later registerTopReceiver
		// adds a new one.
		if (destroyListener == null) {
			destroyListener = new SdkDestroyListener() {
				@Override
				public void onDestroy() {
					Logger.debug("SystemMessageMgr", "=== SDK destory ===");
					destroyListener = null;
					SwitchManager.getInstance(appContext).setEnabled(false);

					// Tears down in order: the monitor stops sending broadcasts, scheduled work
					// and queued messages are dropped, and then the receiver is unregistered.
					stopMonitor();
					Logger.debug("SystemMessageMgr", "call doStopQuery(false)  in line 698.");
					doStopQuery(true);
					CookieManager2.setActive(false);
					unregisterTopReceiver();
				}
			};
			SdkLifecycleManager.getInstance().addDestroyListener(destroyListener);
		}
	}
	
	/**
	 * Exceptions from unregistering, such as for a receiver that was never registered, are printed
	 * and swallowed.
	 */
	public void unregisterTopReceiver() {
		try {
			if (this.topReceiver != null) {
				appContext.unregisterReceiver(this.topReceiver);
				this.topReceiver = null;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
    /**
     * Removing earlier messages with the same code first keeps at most one query and one popup
     * scheduled at a time.
     */
    private void sendDelayedMessage(Message msg, long delayMillis) {
    	handler.removeMessages(msg.what);
    	handler.sendMessageDelayed(msg, delayMillis);
    }
    
    /**
     * stopMonitor discards a stopped thread, so this creates a new thread instead of restarting
     * one, which Thread does not allow.
     */
    private void startMonitor() {
    	if(topMonitor == null) {
    		topMonitor = new TopActivityMonitor();
    	}
    	if(!topMonitor.isAlive()) {
    		topMonitor.start();
    	}
    }
    
    /**
     * Only sets the stop flag; the thread may send one more broadcast and exits after its current
     * one-second sleep.
     */
    private void stopMonitor() {
    	if(topMonitor != null) {
    		try {
    			topMonitor.requestStop();
    			topMonitor = null;
    		} catch (Exception e) {
    			Logger.error("SystemMessageMgr", e.toString());
    		}
    	}
    }
    
	/**
	 * Broadcasts the app's foreground or background state every second even when it has not
	 * changed, so the receiver sees repeated events of the same kind.
	 */
	private class TopActivityMonitor extends Thread {
		
		/**
		 * Volatile so the loop sees the flag when another thread sets it.
		 */
		private volatile boolean stopRequested = false;

		@Override
		public void run() {
			while(!stopRequested && appContext!=null) {
				try {
					if(isAppOnTop()) {
						Intent intent = new Intent("action_app_on_top");
						intent.setPackage(appContext.getPackageName()); // this app's own state: for this app alone
						appContext.sendBroadcast(intent);
					} else {
						Intent intent = new Intent("action_app_on_background");
						intent.setPackage(appContext.getPackageName());
						appContext.sendBroadcast(intent);
					}
				} catch (Throwable t) {
					Logger.error("SystemMessageMgr", t.getLocalizedMessage());
				}
				try {
					// An interrupt only cuts this sleep short and is logged; the loop continues
					// until the stop flag is set.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Logger.error("SystemMessageMgr", e.toString());
				}
			}
		}
		
		public void requestStop() {
			stopRequested = true;
		}
	}
      

	/**
	 * True only when the top task's top activity belongs to this package and is neither
	 * ContainerActivity nor a class whose name contains one of the two listed prefixes. Every
	 * other case returns false, including a missing service or an empty task list.
	 * getRunningTasks(1) asks for the most recent task only.
	 */
	private boolean isAppOnTop() {
		boolean running = true;
		if (appContext == null) return !running;
		ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (am == null) return !running;
		List<ActivityManager.RunningTaskInfo> tasksInfo = am.getRunningTasks(1);
		if (tasksInfo == null || tasksInfo.size() <= 0) 
			return !running;
		ActivityManager.RunningTaskInfo top = tasksInfo.get(0);
		if (top == null) return !running;
		ComponentName componentName = top.topActivity;
		String topPkg = componentName.getPackageName();
		String topCls = componentName.getClassName();
		if (!appContext.getPackageName().equals(topPkg) ||
			"com.qihoo.gamecenter.sdk.activity.ContainerActivity".equals(topCls) ||
			topCls.contains("com.qihoopp.qcoinpay.") ||
			topCls.contains("com.coolcloud.uac.android"));
		else return running;
		
		return false;
	}

}
