/*
 * MainActivity is the launch screen: it fills the user bean's static device info, derives a UUID,
 * and then branches on connectivity. When offline, it shows a dialog that opens the wireless
 * settings or goes straight to HomeActivity. When online, init posts a "member_login" request
 * built from that device info, and a successful reply moves on to HomeActivity. getLocalMacAddress
 * must run before init because init reads the UUID it stores. The static ConnectionManager, the
 * ACache instance and netFlag are shared between the callbacks and the lifecycle methods.
 */
package com.oblania.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.bean.UserBean;
import com.oblania.app.tools.ACache;
import com.oblania.app.tools.ConnectionManager;
import com.oblania.app.tools.ErrorCode;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class MainActivity extends Activity implements Handler.Callback {

	private static final String FILE_NAME = "/share_icon_100.jpg";
	protected static final String LOG = "MainActivity";
	public static String TEST_IMAGE;
	private Timer timer1;

	ImageView ad_pass_btn;

	ImageView loading_image;
	public Handler handler = new Handler();
	private ACache mcache;
	private ArrayList<HashMap<String, Object>> mcache_ad, mcache_loading;
	private String loading_img, loading_url, loading_title,
			loading_share_content, loading_share_image;
	UserBean userBean;
	private ErrorCode errorCode;
	public int start_count;
	/**
	 * netFlag counts taps on the settings button of the offline dialog, and onResume uses any
	 * nonzero value to move on to HomeActivity.
	 */
	private int flag = 0, netFlag = 0;
	/**
	 * Static, so every instance of this activity and every anonymous callback below share one
	 * manager; the back key cancels its requests through connectCancel.
	 */
	private static ConnectionManager connectionManager = new ConnectionManager();
	ParseResultBean resultBean;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cache is fetched first because init and cache_data_list read from and write to it
		// later.
		mcache = ACache.get(this);
		/** 加载主页面 **/
		setContentView(R.layout.activity_main);

		// 友盟
		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();
		mcache.getAsObject("mcache_loading");

		// The flag is cleared here and set again in onDestroy, so it reads true only between
		// destruction and the next creation of this activity.
		UserHelper.hasdestoryApp = false;

		userBean = new UserBean();
		userBean.myInfoBean();
		userBean.myInfoBean.setOs_version(android.os.Build.VERSION.RELEASE);
		userBean.myInfoBean.setOs("Android");
		userBean.myInfoBean.setDevice_name(Build.MODEL);
		// cache_sid is a month-day hour-minute stamp from getTime, with no year or seconds, so it
		// only tells apart launches made in different minutes.
		userBean.myInfoBean.setCache_sid(getTime());
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		userBean.myInfoBean.setScreen_h(dm.heightPixels + "");
		userBean.myInfoBean.setScreen_w(dm.widthPixels + "");

		/*** 获取用户唯一标识 ***/
		getLocalMacAddress();
		// Offline, the dialog decides the next screen and init is never called; online, the login
		// request goes out straight away.
		if (!connectionManager.isConn(getApplicationContext())) {
			setNetworkMethod(this);
		} else {
			init();
		}
	}

	/**
	 * Builds a JSON string holding "mac" and "device_id", and returns null if any step throws.
	 */
	public static String getDeviceInfo(Context context) {
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String device_id = "";
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);
			// device_id starts empty, so it always takes the MAC first; ANDROID_ID is used only
			// when the MAC is empty too.
			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}
			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(
						context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}
			json.put("device_id", device_id);
			return json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG, "onDestroy");
		super.onDestroy();
		UserHelper.hasdestoryApp = true;
	}

	/*** 登录前初始化操作 ***/
	private void init() {

		// This default is sent as from_channel whenever the package lookup fails.
		String channelName = "channel_name";
		try {
			ApplicationInfo appInfo = this.getPackageManager()
					.getApplicationInfo(this.getPackageName(),
							PackageManager.GET_META_DATA);
			channelName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i(LOG, "init");
		JSONStringer mJson2;
		try {
			mJson2 = new JSONStringer();
			mJson2.object();
			mJson2.key("uuid").value(userBean.myInfoBean.getUuId());
			mJson2.key("own_version").value(
					connectionManager.getVersionCode(this));
			mJson2.key("os").value(userBean.myInfoBean.getOs());
			mJson2.key("os_version").value(userBean.myInfoBean.getOs_version());
			mJson2.key("device_name")
					.value(userBean.myInfoBean.getDevice_name());
			mJson2.key("screen_w").value(userBean.myInfoBean.getScreen_w());
			mJson2.key("screen_h").value(userBean.myInfoBean.getScreen_h());
			// first_reg is sent as 1 on every launch.
			mJson2.key("first_reg").value(1);
			mJson2.key("from_channel").value(channelName);

			String token = this.mcache.getAsString("token");

			// A token is sent only when one is cached, so the first login carries no token key at
			// all.
			if (token != null) {
				mJson2.key("token").value(token);
			}

			mJson2.endObject();
			Log.i("mJson2.toString()", mJson2.toString());
			connectionManager.ClientPost(mJson2.toString(), "member_login",
					new StringCallback() {

						@Override
						public void onResponse(String response) {
							Log.i("response", "----" + response);
							// The raw reply is stored, then parseULogin fills in the error flag
							// and code that the branches below read.
							resultBean.setResultDate(response);
							if (resultBean.getResultDate() != null) {
								connectionManager.parseULogin(
										resultBean.getResultDate(),
										MainActivity.this);

								if (resultBean.isErrorExist) {

									Log.e("splash", "66666666");
									// E0004 is only logged and the app stays on this screen; E0014
									// shows a dialog whose only button ends the process; any other
									// error code does nothing.
									if (resultBean.getErrorCode().equals(
											"E0004")) {
										Log.i(LOG, "E0004");
									} else if (resultBean.getErrorCode()
											.equals("E0014")) {
										new AlertDialog.Builder(
												MainActivity.this)
												.setIcon(R.drawable.ic_launcher)
												.setMessage(
														"请到电子市场更新您的软件！！")
												.setPositiveButton(
														"确定",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																System.exit(0);
																dialog.dismiss();
															}
														}).create().show();
									}

								} else {
									String islogin = mcache
											.getAsString("user_islogin");
									if (islogin != null) {
										islogin.equals("yes");
									}
									// Any reply without an error leads to HomeActivity, whatever
									// the cached user_islogin value is.
									goHomeNow();

								}
							}
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void goLogin() {
		Intent loginIntent = new Intent();
		loginIntent.setClass(MainActivity.this, Login.class);
		startActivity(loginIntent);
		finish();
	}

	private void goHomeNow() {
		Intent nextIntent = new Intent();
		nextIntent.setClass(MainActivity.this, HomeActivity.class);
		startActivity(nextIntent);
		finish();
	}

	/**
	 * Posts an empty JSON object to home_getIndexList, checks the reply with errorTest, and caches
	 * three lists from it before opening HomeActivity. If parsing throws, the error is logged
	 * under "getAll" and the activity stays open.
	 */
	private void getHomeInfo() {
		mcache.getAsObject("index_menu_list");
		connectionManager.ClientPost("{}", "home_getIndexList",
				new StringCallback() {
					@Override
					public void onResponse(String response) {
						connectionManager.errorTest(response,
								"home_getIndexList");
						if (!ParseResultBean.getIsErrorExist()) {
							try {
								if (!ParseResultBean.getResultDate().equals(
										null)) {
									JSONObject resultObj = new JSONObject(
											ParseResultBean.getResultDate());
									cache_data_list("index_menu_list",
											resultObj);
									cache_data_list("banner_list", resultObj);
									cache_data_list("home_cate_list", resultObj);
									// 通过SharedPreferences获取数据
									SharedPreferences preferences = getSharedPreferences(
											"data", MODE_PRIVATE);
									boolean isFirstIn = preferences.getBoolean(
											"isFirst", true);
									// Both branches open HomeActivity and finish, so the stored
									// isFirst value does not change where the user goes.
									if (isFirstIn) {
										Intent intent = new Intent(
												MainActivity.this,
												HomeActivity.class);
										MainActivity.this
												.startActivity(intent);
										MainActivity.this.finish();
									} else {
										// 进入主页
										Intent nextIntent = new Intent();
										nextIntent.setClass(MainActivity.this,
												HomeActivity.class);
										startActivity(nextIntent);
										finish();
									}
								}
							} catch (Exception e) {
								Log.e("getAll", e.toString());
							}
						}
					}
				});
	}

	/**
	 * Turns the JSON array stored as a string under name into a list of string-valued maps and
	 * caches it under the same name. For example, a banner_list of [{"id":1,"img":"a.jpg"}]
	 * becomes one map with id "1" and img "a.jpg". A missing key, or an element that is not an
	 * object, throws before mcache.put, so the cached list for that name stays as it was.
	 */
	private void cache_data_list(String name, JSONObject resultObj) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		try {
			if (resultObj.getString(name) != null) {
				JSONArray jsonarray = new JSONArray(
						resultObj.getString(name));
				for (int i = 0; i < jsonarray.length(); i++) {
					JSONObject jsonobject = jsonarray.getJSONObject(i);
					HashMap<String, Object> map = new HashMap<String, Object>();
					Iterator<String> iterator = jsonobject.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String value = jsonobject.getString(key);
						map.put(key, value);
					}
					data.add(map);
				}
				mcache.put(name, data);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void updateStatus() {
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Returning false tells the Handler that this callback did not consume the message.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	protected void onPause() {
		super.onPause();
		// MobclickAgent.onPause and onResume must be called in pairs on every screen so that the
		// session timing stays correct.
		MobclickAgent.onPause(this);
	}

	protected void onResume() {
		super.onResume();
		// After a trip to the settings screen, returning here goes to HomeActivity without
		// checking connectivity again.
		if (netFlag > 0) {
			Intent nextIntent = new Intent();
			nextIntent.setClass(MainActivity.this, HomeActivity.class);
			startActivity(nextIntent);
			finish();
		}

		MobclickAgent.onResume(this);
	}

	public void setNetworkMethod(final Context context) {
		// 提示对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// Cancelable is turned off further down, so the back key cannot close this dialog and the
		// user must pick one of its two buttons.
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("网络设置提示")
				.setMessage("网络不稳定，是否检查？")
				.setPositiveButton("设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						netFlag++;
						Intent intent;
						// 判断手机系统的版本 即API大于10 就是3.0或以上版本
						if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
							intent = new Intent(
									Settings.ACTION_WIRELESS_SETTINGS);
						} else {
							intent = new Intent();
							ComponentName component = new ComponentName(
									"com.android.settings",
									"com.android.settings.WirelessSettings");
							intent.setComponent(component);
							intent.setAction("android.intent.action.VIEW");
						}
						context.startActivity(intent);
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences preferences = getSharedPreferences(
										"data", MODE_PRIVATE);
								// 获取存储数据里的值
								boolean isFirstIn = preferences.getBoolean(
										"isFirst", true);
								// Both branches open HomeActivity and finish this activity; the
								// else branch also dismisses the dialog first.
								if (isFirstIn) {
									Intent intent = new Intent(
											MainActivity.this,
											HomeActivity.class);
									MainActivity.this.startActivity(intent);
									MainActivity.this.finish();
								} else {
									// 进入主页
									Intent nextIntent = new Intent();
									nextIntent.setClass(context,
											HomeActivity.class);
									context.startActivity(nextIntent);
									dialog.dismiss();
									MainActivity.this.finish();
								}

							}
						});
		builder.setCancelable(false);
		builder.show();
	}

	// 获取设备唯一标识
	public void getLocalMacAddress() {
		DeviceUuidFactory uuid = new DeviceUuidFactory(this);
		// myInfoBean is reached through the class here, so this is the same static object that
		// init reads the UUID from.
		UserBean.myInfoBean.setUuId(uuid.md5UUID());
		Log.d("pushgetLocalMacAddress", "uuid" + UserBean.myInfoBean.getUuId());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(LOG, "onKeyDown");
		// The back key cancels this activity's pending requests and finishes it, and the event
		// still passes to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			connectionManager.connectCancel(MainActivity.this);
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true as soon as any reported network is CONNECTED, and false when there is no
	 * ConnectivityManager, when the network list is null or empty, or when nothing is connected.
	 */
	public boolean isNetworkAvailable(Activity activity) {
		Context context = activity.getApplicationContext();
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager == null) {
			return false;
		} else {
			// 获取网络连接管理的对象
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			if (info != null && info.length > 0) {
				for (int i = 0; i < info.length; i++) {
					System.out.println(i + "===状态===" + info[i].getState());
					System.out.println(i + "===类型===" + info[i].getTypeName());
					// 判断当前网络状态是否为连接状态
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public String getTime() {

		// The CHINA locale fixes the digit formatting; the pattern holds only month, day, hour and
		// minute.
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("MM-dd HH:mm",
				Locale.CHINA);

		return timeStampFormat.format(new Date());

	}

}
