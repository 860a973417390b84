/*
 * Lazily builds one OkHttpClient per holder, with 15-second connect, read and write timeouts, and
 * then reuses it.
 */
package com.qihoo.antiaddiction.http;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class HttpClientHolder {
	private OkHttpClient client = null;

	/**
	 * Synchronized, so two threads making the first call can't build two clients.
	 */
	public synchronized OkHttpClient getClient() {
		if (client == null) {
			client = new OkHttpClient.Builder()
					.connectTimeout(15, TimeUnit.SECONDS)
					.readTimeout(15, TimeUnit.SECONDS)
					.writeTimeout(15, TimeUnit.SECONDS)
					.build();
		}
		return client;
	}
}
