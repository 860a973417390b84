package com.qihoo.gamecenter.sdk.login.plugin.logic;

import org.json.JSONObject;

/** A login's result listener; a newer login invalidates the one before, which then gets no result. */
public abstract class LoginListener {
	private volatile boolean invalid = false;

	public abstract void onResult(JSONObject result);

	public void invalidate() {
		invalid = true;
	}

	public boolean isInvalid() {
		return invalid;
	}
}
