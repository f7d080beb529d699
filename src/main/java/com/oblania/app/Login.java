/*
 * Shows the login screen, whose WeChat button sends an authorization request through the app-wide
 * IWXAPI from MspApp. onCreate also reads the launch counter from the "start_count" preferences,
 * defaulting to 0. goHomeNow and getHomeInfo both open HomeActivity and finish this activity.
 * getHomeInfo does so only after the "home_getIndexList" reply passes errorTest and its result
 * parses as JSON.
 */
package com.oblania.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.bean.UserBean;
import com.oblania.app.tools.ACache;
import com.oblania.app.tools.ConnectionManager;
import com.oblania.app.tools.ErrorCode;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

import org.json.JSONObject;

public class Login extends Activity implements android.os.Handler.Callback {
	private static final String FILE_NAME = "/share_icon_100.jpg";
	protected static final String LOG = "Login";
	public static String TEST_IMAGE;

	UserBean userBean;
	public Handler handler = new Handler();
	private String loading_url;
	private String loading_img;
	private String loading_title;
	private String loading_share_content;
	private String loading_share_image;
	private int flag=0;
	private int netFlag=0;
	private Timer timer1; // 创建Timer对象

	private ACache mcache;
	ImageView loading_image;
	ImageView ad_pass_btn;
	ParseResultBean resultBean;
	private IWXAPI api;

	private ArrayList<HashMap<String, Object>> mcache_loading;
	private ArrayList<HashMap<String, Object>> mcache_ad;

	/**
	 * Static, so all Login instances share one ConnectionManager.
	 */
	private static ConnectionManager connectionManager = new ConnectionManager();

	private ErrorCode errorCode;

	public int start_count;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mcache =ACache.get(this);
		setContentView(R.layout.activity_login);

		SharedPreferences preferences = getSharedPreferences("start_count",MODE_PRIVATE);
		start_count=preferences.getInt("start_count",0);

		mcache.getAsObject("mcache_loading");

		ImageView loginWX = findViewById(R.id.loginWX);
		loginWX.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Requests the snsapi_userinfo scope with the fixed state value "none".
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "none";
				MspApp.getApplication().getWxApi().sendReq(req);
			}
		});
	}

	@Override
	protected void onDestroy() {
		Log.i("Login", "onDestroy");
		super.onDestroy();
	}
	/**
	 * finish removes Login from the back stack, so pressing back in HomeActivity does not return
	 * here.
	 */
	private void goHomeNow(){
		Intent intent = new Intent();
		intent.setClass(Login.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	private void getHomeInfo(){
		mcache.getAsObject("index_menu_list");
		connectionManager.ClientPost("{}", "home_getIndexList",new StringCallback() {

			@Override
			public void onResponse(String response) {
				// errorTest sets the static ParseResultBean flags and result that the next lines
				// read, so it must come first.
				connectionManager.errorTest(response,"home_getIndexList");
				if (!ParseResultBean.getIsErrorExist()){
					try{
						// The JSONObject below is built only to validate the result; if the result
						// is not JSON the constructor throws, the catch logs it and no navigation
						// happens.
						if(!ParseResultBean.getResultDate().equals(null)){
							// 校验返回数据是否为合法JSON
							new JSONObject(ParseResultBean.getResultDate());
							SharedPreferences sp = getSharedPreferences("data",MODE_PRIVATE);//用来创建或调用sp文件
							// isFirst defaults to true when the "data" file lacks the key; either
							// value opens HomeActivity and finishes Login.
							boolean isFirst=sp.getBoolean("isFirst", true);// 第一次进入
							if(!isFirst){
								Intent intent = new Intent();
					            intent.setClass(Login.this, HomeActivity.class);
					            startActivity(intent);
					            finish();
							} else{
					            Intent intent = new Intent(Login.this, HomeActivity.class);
					            startActivity(intent);
					            finish();
							}
						}
					} catch (Exception e){
						Log.e("getAll", e.toString());
					}
				}
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("Login", "onResume");
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}
}
