/*
 * MspApp is the Application object: onCreate stores the instance in a static field, reads the
 * channel from manifest meta-data, initialises UMConfigure, and creates and registers the WeChat
 * API. It then re-registers that API whenever a refresh broadcast arrives and sets a 10-second
 * connect timeout on the shared OkHttpUtils instance. It also keeps a list of activities and
 * tracks the current one for other classes.
 */
package com.oblania.app;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.umeng.commonsdk.UMConfigure;
import com.oblania.app.log.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class MspApp extends Application {
	private static final String TAG = "MspApp";
	public IWXAPI wxApi;
	static MspApp mApp;

	/**
	 * Returns null until onCreate has run.
	 */
	public static MspApp getApplication() {
		return mApp;
	}

	public String mStrKey = "YOUR_SDK_KEY";

	boolean m_bKeyRight = true;
	ArrayList<Activity> list = new ArrayList<Activity>();
	Activity nowAct = new Activity();

	public IWXAPI getWxApi() {
		return wxApi;
	}

	public MspApp() {
		super();

	}

	@Override
	public void onCreate() {
		Log.v(TAG, "onCreate");
		// The instance is published before super.onCreate, so getApplication works from then on.
		mApp = this;
		super.onCreate();
		// 渠道号

		String channelName = "channel_name";
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			// 从name标签得到的值
			channelName = appInfo.metaData.getString("UMENG_CHANNEL");

		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		}

		// 友盟统计
		UMConfigure.init(this, "YOUR_UMENG_APPKEY", channelName,
				UMConfigure.DEVICE_TYPE_PHONE,
				"YOUR_UMENG_MESSAGE_SECRET");
		// The WeChat API must be created before the receiver below can re-register it.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// 将该app注册到微信
				wxApi.registerApp("YOUR_WECHAT_APP_ID");
			}
		};
		// 将该app注册到微信
		registerReceiver(broadcastReceiver, new IntentFilter(
				"com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

		// 10000 milliseconds gives a 10-second connect timeout.
		OkHttpUtils.getInstance().setConnectTimeout(
				10000, // 设置超时事件
				TimeUnit.MILLISECONDS);

		umengPush();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public void init() {
		boolean logAll = LogUtil.logAll;
	}

	// remove the activity from the List
	public void removeActivity(Activity act) {
		list.remove(act);
	}

	public void finishActivity() {
	}

	/**
	 * An activity added twice appears twice in the list, and removeActivity takes out only one of
	 * those entries.
	 */
	public void addActivity(Activity act) {
		nowAct = act;
		list.add(act);
	}

	public void setActivity(Activity act) {
		nowAct = act;
	}

	public Activity getActivity() {
		return nowAct;
	}

	private void umengPush() {
	}

}
