/*
 * Stand-in for the okhttputils library (com.zhy.http.okhttp), which no registry serves: only the
 * members the app calls. Requests go through okhttp3; callbacks run on the main looper, and a
 * request cancelled before its callback runs gets onError.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {
	private static OkHttpUtils instance;
	private OkHttpClient client = new OkHttpClient();

	public static synchronized OkHttpUtils getInstance() {
		if (instance == null) {
			instance = new OkHttpUtils();
		}
		return instance;
	}

	public OkHttpClient getOkHttpClient() {
		return client;
	}

	public void setConnectTimeout(long timeout, TimeUnit units) {
		client = client.newBuilder().connectTimeout(timeout, units).build();
	}

	public static PostFormBuilder post() {
		return new PostFormBuilder();
	}

	public static class PostFormBuilder {
		private String url;
		private final FormBody.Builder form = new FormBody.Builder();

		public PostFormBuilder url(String url) {
			this.url = url;
			return this;
		}

		public PostFormBuilder addParams(String key, String value) {
			form.add(key, value);
			return this;
		}

		public RequestCall build() {
			return new RequestCall(new Request.Builder().url(url).post(form.build()).build());
		}
	}

	public static class RequestCall {
		private final Request request;

		RequestCall(Request request) {
			this.request = request;
		}

		/**
		 * Only onResponse or onError is ever called here, whereas the library's
		 * RequestCall.execute also calls the callback's onBefore before sending and its onAfter
		 * once a result has been delivered.
		 */
		public void execute(final StringCallback callback) {
			getInstance().client.newCall(request).enqueue(new Callback() {
				@Override
				public void onFailure(final Call call, final IOException e) {
					onMain(new Runnable() {
						public void run() {
							callback.onError(call, e);
						}
					});
				}

				@Override
				public void onResponse(final Call call, Response response) throws IOException {
					final String body = response.body().string();
					final int code = response.code();
					onMain(new Runnable() {
						public void run() {
							if (call.isCanceled()) {
								callback.onError(call, new IOException("Canceled"));
							} else if (code / 100 == 2) {
								callback.onResponse(body);
							} else {
								callback.onError(call, new IOException("HTTP " + code));
							}
						}
					});
				}
			});
		}

		private static void onMain(Runnable r) {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
