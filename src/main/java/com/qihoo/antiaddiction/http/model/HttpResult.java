/*
 * One request's outcome, filled in by whoever makes the request.
 */
package com.qihoo.antiaddiction.http.model;

import java.io.IOException;

public class HttpResult {
	public String url;
	public String key;
	/**
	 * Starting at -1 means a result nobody filled in is never isSuccess().
	 */
	public int code = -1;
	public String message;
	public String data;
	public IOException exception;

	public boolean isSuccess() {
		return exception == null && code == 0;
	}
}
