/*
 * checkUpdateInfo fetches apkUrl on OkHttp's worker thread and writes the body to update.apk in
 * the cache dir. It then posts to the main looper an intent that views a content URI with the
 * package-archive type. ApkProvider answers that URI by opening the file of the same name in its
 * cache dir read-only, so the installer can read a file that only this app can reach.
 */
package com.oblania.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.zhy.http.okhttp.OkHttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/** Downloads the new version's package from the update link and hands it to the installer. */
public class UpdateManager {
	private static final String APK_TYPE = "application/vnd.android.package-archive";
	private final Context mContext;
	private final String apkUrl;

	public UpdateManager(Context context, String apkUrl) {
		this.mContext = context;
		this.apkUrl = apkUrl;
	}

	public void checkUpdateInfo() {
		Request request = new Request.Builder().url(apkUrl).build();
		OkHttpUtils.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				e.printStackTrace();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// A non-success status ends the update quietly: nothing is written and no install
				// starts.
				if (!response.isSuccessful()) {
					return;
				}
				// A fixed name, so each download replaces the last one and ApkProvider finds it by
				// the URI's last segment.
				final File apk = new File(mContext.getCacheDir(), "update.apk");
				// try-with-resources closes the sink, and with it flushes the buffer, before the
				// install is posted, so the installer reads the whole file.
				try (BufferedSink sink = Okio.buffer(Okio.sink(apk))) {
					sink.writeAll(response.body().source());
				}
				// onResponse runs on OkHttp's worker thread, so starting the activity is handed to
				// the main looper.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						installApk(apk);
					}
				});
			}
		});
	}

	private void installApk(File apk) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The authority is the package name plus ".apk", and the last segment is the file name
		// that ApkProvider.openFile resolves against its cache dir.
		intent.setDataAndType(Uri.parse("content://" + mContext.getPackageName() + ".apk/" + apk.getName()), APK_TYPE);
		// The read grant lets the receiving installer open this URI through the provider; NEW_TASK
		// is needed because mContext is any Context, not necessarily an activity.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}

	/** Lets the installer read the downloaded package from the cache dir. */
	public static class ApkProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return APK_TYPE;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			File apk = new File(getContext().getCacheDir(), uri.getLastPathSegment());
			return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		/**
		 * The provider only serves files: query, insert, delete and update do nothing and return
		 * null or 0.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
