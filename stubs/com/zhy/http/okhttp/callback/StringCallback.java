/* Stand-in for okhttputils' StringCallback (see OkHttpUtils): the reply body as a string. */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {
	public abstract void onResponse(String response);

	/**
	 * Errors are silently dropped here unless onError is overridden; in okhttputils it is
	 * abstract, so every callback must implement it.
	 */
	public void onError(Call call, Exception e) {
	}
}
