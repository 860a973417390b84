/*
 * Runs one network diagnostic on a background thread and routes its progress text to a main-thread
 * listener, an optional output stream, or both. start() stores the context and listener, then a
 * new worker thread calls the subclass's doExec(), which reports progress through publish() with a
 * flag bitmask; the returned Result goes to notifyResult, which posts onResult to the main looper.
 * cancel() sets a volatile flag that publish and notifyResult check, so no messages or result are
 * delivered after it, and subclasses poll isCancelled() to stop early. The connectivity helpers
 * use the context stored by start(), so they are meant to be called from doExec.
 */
package com.qihoo.gamecenter.sdk.support.netdiagnose.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.common.cloud.LoginLock;
import com.qihoo.gamecenter.sdk.common.cloud.StreamUtils;
import com.qihoo.gamecenter.sdk.common.cloud.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;

public abstract class NetDiagnoseTask {

	/**
	 * Route bits tested with a bitwise AND: 1 sends to the listener, 2 to the stream, and FLAG_ALL
	 * (1 | 2 = 3) to both.
	 */
	protected static int FLAG_CALLBACK = 1;
	protected static int FLAG_STREAM = 2;
	protected static int FLAG_ALL = FLAG_CALLBACK | FLAG_STREAM;

	private Context context;
	private OutputStream outputStream;
	/**
	 * Bound to the main looper so every listener callback runs on the UI thread, whichever thread
	 * publishes.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	private Callback2 listener;

	private LoginLock stateTracker = new LoginLock();
	/**
	 * Volatile because cancel() writes it from the caller's thread while the worker thread reads
	 * it.
	 */
	private volatile boolean cancelled;
	private Thread worker;

	/**
	 * 设置输出网络诊断结果流
	 * 
	 * @param outputStream
	 * @return 当前诊断任务实例
	 */
	public final NetDiagnoseTask setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
		return this;
	}

	/**
	 * 开始执行该诊断任务
	 * 
	 * @param context
	 * @param listener
	 *            监听器
	 * @return 当前诊断任务实例
	 */
	@SuppressWarnings("static-access")
	public final NetDiagnoseTask start(Context context, Callback2 listener) {
		this.context = context;
		this.listener = listener;
		// doExec must return a non-null Result, because its fields are read directly before
		// notifyResult.
		worker = new Thread(new Runnable() {
			@Override
			public void run() {
				Result result = doExec();
				notifyResult(result.success, result.output);
			}
		});
		worker.start();
		return this;
	}

	/**
	 * 取消当前诊断任务
	 */
	public final void cancel() {
		cancelled = true;
		if (worker != null) {
			worker.interrupt(); // ends the running command (see runCommand)
		}
		if (!stateTracker.isLocked()) {
			stateTracker.lock();
			stateTracker.unlock();
		}
	}

	/**
	 * 通知诊断结果
	 *
	 * @param success
	 *            true表示成功，false表示失败
	 * @param messages
	 *            输出
	 */
	private void notifyResult(final boolean success, final Object... messages) {
		// A cancelled task, or one started without a listener, delivers no result and also skips
		// the tracker signal below.
		if (listener == null || cancelled) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onResult(success, formatMessage(true, messages));
			}
		});
		stateTracker.signal();
	}

	/**
	 * 输出诊断过程信息。
	 *
	 * @param flag
	 *            消息路由标记
	 * @param tag
	 *            信息标签（非空时，将在最前面使用[]括起来输出）
	 * @param messages
	 *            输出
	 */
	protected final void publish(int flag, String tag, Object... messages) {
		// A zero flag or a cancelled task drops the message entirely; a non-empty tag such as "X"
		// becomes the prefix "[X]", an empty one adds nothing.
		if (flag == 0 || cancelled) {
			return;
		}
		final String[] msgArray = { "" };
		if (!TextUtils.isEmpty(tag)) {
			msgArray[0] = "[" + tag + "]";
		}
		if ((flag & NetDiagnoseTask.FLAG_CALLBACK) == NetDiagnoseTask.FLAG_CALLBACK) {
			// The callback text shows a Throwable as its localized message, while the stream text
			// below gets its full stack trace.
			final String callbackMsg = msgArray[0] + formatMessage(true, messages);
			Logger.info("NetDiagnosicTask", "pubMessage to CALLBACK: ", callbackMsg);
			// The message is logged even when no listener is set.
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onMessage(callbackMsg);
					}
				});
			}
		}
		if ((flag & NetDiagnoseTask.FLAG_STREAM) == NetDiagnoseTask.FLAG_STREAM) {
			String streamMsg = msgArray[0] + formatMessage(false, messages);
			Logger.info("NetDiagnosicTask", "pubMessage to STREAM: ", streamMsg);
			writeStream(streamMsg);
		}
	}

	/**
	 * 获取诊断任务设定的上下文信息
	 *
	 * @return 上下文信息
	 */
	protected final Context getContext() {
		return context;
	}

	/**
	 * 执行诊断任务的具体方法，在该方法中调用publish()输出诊断过程信息，输出内容具有不同标志位，将按相应要求处理
	 *
	 * @return 诊断任务执行结果
	 */
	protected abstract Result doExec();

	protected final boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Returns one text block holding stdout, the exit code and stderr; stderr is read only after
	 * the process exits. Any exception, including the InterruptedException from waitFor when
	 * cancel() interrupts the worker, yields the stack trace instead. The result is never empty,
	 * since an empty or null output is replaced by a fixed notice.
	 */
	protected final String runCommand(String command) {
		Logger.info("NetDiagnosicTask", "runCommand: ", command);
		Process p = null;
		String output;
		try {
			p = Runtime.getRuntime().exec(command);
			String stdout = readStream(p.getInputStream()); // read before waiting: a full pipe would stop the command
			int code = p.waitFor();
			Logger.info("NetDiagnosicTask", "exit code: ", code);
			output = "输出：\n" + stdout + "\n退出码: " + code + "\n错误信息：\n"
					+ readStream(p.getErrorStream()) + "\n";
		} catch (Throwable e) {
			e.printStackTrace();
			output = stackTraceToString(e);
		} finally {
			if (p != null) {
				try {
					// Destroyed in every path so an interrupted or failed command does not keep
					// running.
					p.destroy();
				} catch (Throwable e) {
				}
			}
		}
		if (TextUtils.isEmpty(output)) {
			output = "未能获取到命令输出结果。";
		}
		return output;
	}

	/**
	 * Joins lines with "\n" and trims the result; a null stream gives "" and a read error gives
	 * the stack trace text.
	 */
	private String readStream(InputStream stream) {
		String result = "";
		if (stream != null) {
			try {
				StringBuilder sb = new StringBuilder();
				BufferedReader inputReader = new BufferedReader(
						new InputStreamReader(stream));
				String line;
				while ((line = inputReader.readLine()) != null) {
					sb.append(line).append("\n");
				}
				result = sb.toString();
			} catch (Throwable e) {
				Logger.error("NetDiagnosicTask",
						"inputStream2String error: ", e);
				result = stackTraceToString(e);
			}
		}
		return result.trim();
	}

	/**
	 * 是否联网
	 *
	 * @return 联网状态
	 */
	protected final boolean isNetAvailable() {
		// True as soon as any known network is connected or connecting; any exception, such as a
		// null context, yields false.
		boolean available = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			NetworkInfo[] networkInfoArray = connectivityManager
					.getAllNetworkInfo();
			if (networkInfoArray == null) {
				return false;
			}

			for (NetworkInfo networkInfo : networkInfoArray) {
				if (networkInfo.isConnectedOrConnecting()) {
					available = true;
					break;
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.error("NetDiagnosicTask", "isNetAvailable error: ", e);
		}
		return available;
	}
	
	/**
	 * 是不是wifi模式
	 *
	 * @return 是否为wifi网络
	 */
	protected final boolean isWifiNetwork() {
		// Looks only at the active network's type, so no active network or any exception yields
		// false.
		boolean wifi = false;
		try {
			ConnectivityManager connectivityManager = (ConnectivityManager) getContext()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager == null) {
				return false;
			}
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if(networkInfo != null && ConnectivityManager.TYPE_WIFI == networkInfo.getType()) {
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			Logger.error("NetDiagnosicTask", "isWifiNetwork error: ", e);
		}
		return wifi;
	}

	/**
	 * 写文件流
	 *
	 * @param msg
	 */
	private final void writeStream(String msg) {
		// Without a stream set, stream-flagged messages are discarded.
		if (outputStream == null) {
			return;
		}
		// Serializes writes with any other code that locks the same stream object.
		synchronized (outputStream) {
			try {
				StreamUtils.writeString(msg, outputStream);
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Concatenates the parts with no separators, so ("Trace to ", "a") gives "Trace to a"; a null
	 * part, or a Throwable whose localized message is null, appears as "null".
	 */
	private String formatMessage(boolean forCallback, Object[] messages) {
		StringBuilder stringBuilder = new StringBuilder();
		for (Object msg : messages) {
			if (msg instanceof Throwable) {
				if (forCallback) {
					msg = ((Throwable) msg).getLocalizedMessage();
				} else {
					msg = stackTraceToString(((Throwable) msg));
				}
			}
			if (msg == null) {
				stringBuilder.append("null");
			} else {
				stringBuilder.append(msg.toString());
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * Returns null for a null Throwable or if printing fails; the trace is encoded with the
	 * platform default charset.
	 */
	private String stackTraceToString(Throwable t) {
		if (t == null) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(baos);
			t.printStackTrace(ps);
			return baos.toString();
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * 网络诊断任务执行结果
	 */
	public static class Result {
		/**
		 * 是否诊断成功
		 */
		public boolean success = false;
		/**
		 * 输出结果
		 */
		public String output = "";
	}

	/**
	 * 网络诊断回调监听器
	 */
	public interface Callback2 {
		/**
		 * 输出诊断中消息
		 *
		 * @param msg
		 *            诊断结果消息
		 */
		void onMessage(String msg);

		/**
		 * 诊断完成，回调诊断结果
		 *
		 * @param success
		 *            true表示成功，false表示失败
		 * @param output
		 *            输出
		 */
		void onResult(boolean success, String output);
	}
}
