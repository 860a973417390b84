/*
 * Base AsyncTask for background requests whose string result goes to an optional TaskListener on
 * the main thread. Subclasses override doRequest, which doInBackground calls. onPostExecute sends
 * the result through onResult, which passes it on together with the stored context. startTask uses
 * AsyncTask's default executor, and startParallel uses a pool of three threads shared by all
 * instances.
 */
package com.qihoo.gamecenter.sdk.login.plugin.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TaskListener Supporter
 *
 */
public class BaseTask extends AsyncTask<String, Void, String> {

	/**
	 * Set only when a non-null listener is passed; without one, the result is dropped after
	 * onPostExecute.
	 */
	protected TaskListener listener = null;
	protected Context context = null;
	protected Intent intent = null;
	
	public BaseTask(Context context, Intent intent) {
		super();
		this.context = context;
		this.intent = intent;
	}
	
	public void startTask(TaskListener listener, String... params) {
		if (listener != null) {
			this.listener = listener;	
		}
		execute(params);
	}
	
	/**
	 * Static, so every task shares these three threads, and further tasks wait in the queue.
	 */
	private static final ExecutorService EXECUTOR = Executors
			.newFixedThreadPool(3);

	/**
	 * 并行启动任务
	 */
	public void startParallel(TaskListener listener, String... params) {
		if (listener != null) {
			this.listener = listener;
		}
		executeOnExecutor(EXECUTOR, params);
	}
	
	@Override
	protected void onPostExecute(String result) {
		onResult(result);
	}

	protected void onResult(String result) {
		super.onPostExecute(result);
		if (listener != null) {
			listener.onResult(result, context);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		return doRequest(params);
	}

	/**
	 * The default returns null, so onResult receives null unless a subclass overrides this.
	 */
	protected String doRequest(String... params) {
		return null;
	}

}
