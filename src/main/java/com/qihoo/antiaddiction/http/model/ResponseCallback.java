/*
 * Hands over an HttpResult; check isSuccess() before reading data.
 */
package com.qihoo.antiaddiction.http.model;

public interface ResponseCallback {
	void onResult(HttpResult result);
}
