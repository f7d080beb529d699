/*
 * Hosts the app's main tab screen. onCreate builds one tab per entry in Tabdb.listValue, warns
 * when offline, asks the server whether an update exists, and shows a blocking consent dialog
 * until the user accepts it once. getTabItemView inflates the tab indicators, and the tab-change
 * listener recolours them so only the current tab shows its selected icon and orange label.
 * getNumNew posts to the "home_getallnumnew" action, copies the returned fields into myallnum and
 * signals mHandler, which shows or hides the badge view held in hint. Replies are read through
 * static ParseResultBean state that errorTest sets, so each check must come right after its
 * errorTest call.
 */
package com.oblania.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.message.PushAgent;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.tools.ACache;
import com.oblania.app.tools.ConnectionManager;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class HomeActivity extends TabActivity {
	/**
	 * Disk cache from ACache; it holds the "is_agree_me" flag that records consent across
	 * launches.
	 */
	protected ACache mcache;
	private UpdateManager mUpdateManager;
	protected int counter = 0;
	/**
	 * Cancelled in onDestroy, which also ends its thread and drops any tasks scheduled on it.
	 */
	Timer timer = new Timer(); // 创建Timer对象
	//定时任务  
    TimerTask task = new TimerTask() {
        @Override
        public void run() {
        	getNumNew();
        }
    };
	
	/**
	 * Static, so every HomeActivity instance shares one ConnectionManager for its posts.
	 */
	private static ConnectionManager connectionManager = new ConnectionManager();
	private Dialog noticeDialog;
	private Dialog noticeDialogTips;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		// CookieSyncManager.createInstance must run before CookieSyncManager.getInstance is used;
		// doing it first in onCreate puts it ahead of the tab activities that init starts.
		CookieSyncManager.createInstance(HomeActivity.this);
		mcache = ACache.get(this);
		PushAgent mPushAgent = PushAgent.getInstance(HomeActivity.this);
		mPushAgent.onAppStart();
		init();
		// Only warns; the update check below is still sent when offline, and its onError callback
		// ignores the failure.
		if (!ConnectionManager.isConn(getApplicationContext())) {
			Toast.makeText(HomeActivity.this, "网络不可用", Toast.LENGTH_SHORT).show();
		}
		CheckUpdate();
		// getAsString gives null until the OK button has stored "yes", so the consent dialog
		// appears on every launch until it is accepted.
		if (mcache.getAsString("is_agree_me")==null){
			showPrivacy();
		}
	}
	
	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Shows the consent text with two blue, 18dp, underline-free links that open the agreement and
	 * policy pages in Webapp, sizes the dialog to 80% of the screen width, and leaves the two
	 * buttons as the only way to close it.
	 */
	private void showPrivacy(){
		final PrivacyDialog dialog=new PrivacyDialog(this);
		TextView tv_privacy_tips=dialog.findViewById(R.id.tv_privacy_tips);
		TextView btnCancle = dialog.findViewById(R.id.btn_exit);
		TextView btnOk = dialog.findViewById(R.id.btn_enter);
		dialog.show();

		// The span offsets below are char indices into this literal: [83, 89) is the six
		// characters 《服务协议》 and [90, 96) is 《隐私政策》, so any edit before or inside them must shift
		// these numbers.
		SpannableString ss=new SpannableString("请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：为了向你提供即时通讯、内容分享等服务，我们需要收集你的设备信息、操作日志等个人信息。你可阅读《服务协议》和《隐私政策》了解详细信息。如你同意，请点击“同意”开始接受我们的服务。");
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.holo_blue_dark)), 83, 89, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.holo_blue_dark)), 90, 96, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(18, true), 83, 89, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ss.setSpan(new AbsoluteSizeSpan(18, true), 90, 96, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// Opens Webapp with the "yhxy" URL in the "url" extra; updateDrawState turns off the
		// default underline so only the colour marks the link.
		ss.setSpan(new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(HomeActivity.this, Webapp.class);
				intent.putExtra("url", "http://portal.example/Home/Webapp/setting/type/yhxy/os/android/uuid/");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		}, 83, 89, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		ss.setSpan(new ClickableSpan(){
			@Override
			public void onClick(View widget) {
				Intent intent = new Intent(HomeActivity.this, Webapp.class);
				intent.putExtra("url", "http://portal.example/Home/Webapp/setting/type/yszc/os/android/uuid/");
				startActivity(intent);
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				ds.setUnderlineText(false);
			}
		}, 90, 96, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		// LinkMovementMethod is what routes taps to the ClickableSpans; the transparent highlight
		// hides the flash on the tapped link.
		tv_privacy_tips.setHighlightColor(Color.TRANSPARENT);
		tv_privacy_tips.setMovementMethod(LinkMovementMethod.getInstance());
		tv_privacy_tips.setText(ss);
		Display d = getWindowManager().getDefaultDisplay();  //为获取屏幕宽、高
		WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
		// For example, a 1080-pixel-wide display gives 864; getWidth is in pixels and the cast
		// truncates.
		p.width = (int) (d.getWidth() * 0.8);    //宽度为屏幕宽度的80%
		dialog.getWindow().setAttributes(p);

		// Declining closes the dialog and finishes HomeActivity without storing anything, so the
		// dialog returns on the next launch.
		btnCancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stored before dismissing; this flag is what stops onCreate from calling
				// showPrivacy on later launches.
				mcache.put("is_agree_me", "yes");
				dialog.dismiss();
			}
		});
	}

	/**
	 * Public and static, so it refers to the tab host of the most recently created HomeActivity.
	 */
	public static TabHost m_tabHost;
	private LayoutInflater mLayoutInflater;
	/**
	 * Set in the init loop, so after init it holds the last index, count - 1; mHandler acts on
	 * badge counts only when that equals 4, which means exactly five tabs were built.
	 */
	private int tabIndex;
	/**
	 * Created on the main thread while the activity is constructed, so its messages run there and
	 * may touch views. What 3 is sent by getNumNew after myallnum is refilled; what 2 does
	 * nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 2:
					break;
				case 3:
					if (tabIndex == 4) {
						// new_num is a string because getNumNew stores getString values. For
						// example, "3" shows the badge, while "0" or "-1" hides it; a non-numeric
						// value throws in Integer.valueOf and the empty catch leaves the badge
						// unchanged.
						if (myallnum.containsKey("new_num")) {
							String new_num = myallnum.get("new_num").toString();
							if (new_num != null) {
								try {
									int num_int = Integer.valueOf(new_num);
									if (num_int > 0) {
										hint.setVisibility(View.VISIBLE);
									} else {
										hint.setVisibility(View.GONE);
									}
								} catch (Exception e) {

								}
							}
						}
					}
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Adds tabs in array order: tab i uses mTextviewArray[i] as tag and label, getTabItemView(i)
	 * as indicator and mTabClassArray[i] as activity, so the other Tabdb.listValue arrays must be
	 * at least as long as mTabClassArray.
	 */
	private void init() {
		m_tabHost = getTabHost();
		mLayoutInflater = LayoutInflater.from(this);
		int count = Tabdb.listValue.mTabClassArray.length;
		for (int i = 0; i < count; i++) {
			tabIndex = i;
			TabHost.TabSpec tabSpec = m_tabHost.newTabSpec(Tabdb.listValue.mTextviewArray[i]).setIndicator(getTabItemView(i))
					.setContent(getTabItemIntent(i));
			m_tabHost.addTab(tabSpec);
		}

		// Resets every tab to its normal icon and black label, then gives the current tab its
		// mImageViewArraySel icon and the #ff7f4c label; this relies on getTabWidget child i being
		// the indicator built for tab i.
		m_tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Log.i("Changed", "Changed");
				for (int i = 0; i < Tabdb.listValue.mTabClassArray.length; i++) {
					((ImageView) getTabWidget().getChildAt(i).findViewById(R.id.imageview))
							.setImageDrawable(getResources().getDrawable(Tabdb.listValue.mImageViewArray[i]));
					((TextView) getTabWidget().getChildAt(i).findViewById(R.id.textview))
							.setTextColor(Color.parseColor("#000000"));
				}
				((ImageView) getTabWidget().getChildAt(m_tabHost.getCurrentTab()).findViewById(R.id.imageview))
						.setImageDrawable(
								getResources().getDrawable(Tabdb.listValue.mImageViewArraySel[m_tabHost.getCurrentTab()]));
				((TextView) getTabWidget().getChildAt(m_tabHost.getCurrentTab()).findViewById(R.id.textview))
						.setTextColor(Color.parseColor("#ff7f4c"));

			}
		});
	}

	/**
	 * Overwritten by each getTabItemView call, so after init it is the hint view inside the last
	 * tab's indicator.
	 */
	private TextView hint;
	private View getTabItemView(int index) {
		View view = mLayoutInflater.inflate(R.layout.tab_item_view, null);
		ImageView mImageView = view.findViewById(R.id.imageview);
		hint = view.findViewById(R.id.hint);
		if (mImageView != null) {
			// Tab 0 is drawn selected up front because the tab host starts on it and the change
			// listener is registered only after the tabs are added.
			if (index == 0) {
				mImageView.setImageResource(Tabdb.listValue.mImageViewArraySel[index]);
			} else if(index==4){
				mImageView.setImageResource(Tabdb.listValue.mImageViewArray[index]);
				hint.setVisibility(View.VISIBLE);
			} else {
				mImageView.setImageResource(Tabdb.listValue.mImageViewArray[index]);
			}
		}
		TextView mTextView = view.findViewById(R.id.textview);
		mTextView.setText(Tabdb.listValue.mTextviewArray[index]);
		if (index == 0) {
			mTextView.setTextColor(Color.parseColor("#ff7f4c"));
		}
		return view;
	}

	private Intent getTabItemIntent(int i) {
		return new Intent(this, Tabdb.listValue.mTabClassArray[i]);
	}

	/**
	 * Sends os, from_type and the UMENG_CHANNEL and APP_VERSION manifest meta-data to
	 * "home_update". If the lookup throws NameNotFoundException, the body is
	 * {"os":"android","from_type":"zjxh","from_channel":"channel","now_version":"0"}.
	 */
	private void CheckUpdate() {
		String mchannel = "channel";
		String mversion = "0";
		try {
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			mchannel = appInfo.metaData.getString("UMENG_CHANNEL");
			mversion = appInfo.metaData.getString("APP_VERSION");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String mJson;
		try {
			mJson = new JSONStringer().object()
					.key("os").value("android")
					.key("from_type").value("zjxh")
					.key("from_channel").value(mchannel)
					.key("now_version").value(mversion)
					.endObject().toString();
			Log.i("update_mJson", mJson);
			connectionManager.ClientPost(mJson, "home_update", new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {

				}

				@Override
				public void onResponse(String response) {
					Log.i("update_mJson", "response:" + response);
					try {
						JSONObject jObject = new JSONObject(response);
						// home_update is read as a string and parsed again, so it must be an
						// object or its string form; a missing key or field throws JSONException,
						// which is printed, and no dialog appears.
						JSONObject updateObj = new JSONObject(jObject.getString("home_update"));
							// Any status other than "yes" ends the check silently.
							if (updateObj.getString("status").equals("yes")) {
								String url = updateObj.getString("link");
								// Built before the dialog so that the download button can call
								// checkUpdateInfo for this link.
								mUpdateManager = new UpdateManager(HomeActivity.this, url);
								AlertDialog.Builder normalDialog = new AlertDialog.Builder(HomeActivity.this);
								normalDialog.setIcon(R.drawable.ic_launcher);
								normalDialog.setTitle(updateObj.getString("title"));
								normalDialog.setMessage(updateObj.getString("content"));
								normalDialog.setPositiveButton("下载", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										mUpdateManager.checkUpdateInfo();
									}
								});
								normalDialog.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								// noticeDialog keeps only the most recent update prompt.
								noticeDialog = normalDialog.create();
								noticeDialog.show();
							}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Filled in getNumNew's callback and read by mHandler; it is cleared before each refill so
	 * that keys missing from the latest reply do not linger.
	 */
	private HashMap<String,Object> myallnum = new HashMap<String,Object>();
	/**
	 * Posts an empty object to "home_getallnumnew". If errorTest finds no error, it copies each
	 * top-level field of the result into myallnum as a string and then sends what 3 to mHandler.
	 * The message is sent even when parsing throws, in which case myallnum is left empty.
	 */
	public void getNumNew() {
		try {
			JSONStringer datasend = new JSONStringer().object().endObject();
			connectionManager.ClientPost(datasend.toString(), "home_getallnumnew", new StringCallback() {
				@Override
				public void onError(Call call, Exception e) {}
				@Override
				public void onResponse(String response) {
					Log.i("dsfsdfsdfdsfsdfdf", response);
					// errorTest must run first, because getIsErrorExist and getResultDate read the
					// static ParseResultBean state it sets for this response.
					connectionManager.errorTest(response,"home_getallnumnew");
					if (!ParseResultBean.getIsErrorExist()){
						try {
							if (!ParseResultBean.getResultDate().equals(null)) {
								try {
									myallnum.clear();
									JSONObject jo = new JSONObject(ParseResultBean.getResultDate());
									for (Iterator<String> it = jo.keys(); it.hasNext();) {
										String key = it.next();
										// getString turns numbers into text, so a reply value of 5
										// is stored as "5".
										String value = jo.getString(key);
										myallnum.put(key, value);
									}

									Log.i("dsfsadfsadfasdfa", myallnum.toString());

								} catch (JSONException e) {
									e.printStackTrace();
								}
								mHandler.sendEmptyMessage(3);
							}
						} catch (Exception e) {
							Log.e("getAll",e.toString());
						}
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {

		}
	};

	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Uses dialog_privacy and refuses both back-button and outside-touch cancelling, so only the
	 * consent buttons close it.
	 */
	public class PrivacyDialog extends Dialog{
		public PrivacyDialog(Context context) {
			super(context, R.style.PrivacyThemeDialog);
			setContentView(R.layout.dialog_privacy);

			setCancelable(false);
			setCanceledOnTouchOutside(false);
		}
	}
}
