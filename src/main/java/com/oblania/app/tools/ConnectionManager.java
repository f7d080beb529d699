/*
 * A base activity for screens that call the server. onCreate sets mContext and mcache, so
 * subclasses must call super.onCreate before using them. ClientPost sends a request; the callback
 * then calls errorTest, or parseULogin for login, which fills ParseResultBean, and the caller
 * reads the outcome from there. offset, limit and the two row lists are left for subclasses'
 * paging.
 */
package com.oblania.app.tools;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import com.oblania.app.ProgressHUD;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.bean.UserBean;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Talks to the API server. Each request is a form POST of "u" (who asks) and one field named after
 * the method, holding the request JSON; a reply is {"METHOD": result} or
 * {"error": {"code": ..., "str": ...}}. The list screens extend it for the fields they share.
 */
public class ConnectionManager extends Activity {
	public static final String API_URL = "http://api.example/index.php?s=/Service/Index/index";

	protected ACache mcache;
	protected Context mContext;
	protected ProgressHUD hud;
	protected int offset;
	protected int limit;
	protected ArrayList<HashMap<String, Object>> dataList = new ArrayList<>();
	protected ArrayList<HashMap<String, Object>> dataListTmp = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mcache = ACache.get(this);
	}

	/**
	 * Static, so any Context can use it; a missing connectivity service or no active network both
	 * count as offline.
	 */
	public static boolean isConn(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public int getVersionCode(Context context) {
		try {
			// Returns 0 when the package lookup fails.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * "u" is rebuilt from myInfoBean on every call, so a userId set by parseULogin appears on all
	 * later requests.
	 */
	public void ClientPost(String json, String method, StringCallback callback) {
		try {
			JSONStringer user = new JSONStringer().object();
			user.key("uuid").value(UserBean.myInfoBean.getUuId());
			user.key("os").value("android");
			user.key("uid").value(UserBean.myInfoBean.getUserId());
			user.key("os_model").value(Build.MODEL);
			// sso_id is added only above 0, so the key is absent until a login reply supplies a
			// positive one.
			if (UserBean.myInfoBean.getSso_id() > 0) {
				user.key("sso_id").value(UserBean.myInfoBean.getSso_id());
			}
			// The body is a form with two fields: u=<user JSON> and <method>=<request JSON>.
			OkHttpUtils.post().url(API_URL).addParams("u", user.endObject().toString())
					.addParams(method, json).build().execute(callback);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Reads a reply into ParseResultBean: the method's part, or the error code. */
	public void errorTest(String response, String method) {
		// Clearing first means a reply that fails to parse never leaves the previous call's result
		// or code behind.
		ParseResultBean.setResultDate(null);
		ParseResultBean.errorCode = null;
		try {
			JSONObject reply = new JSONObject(response);
			JSONObject error = reply.optJSONObject("error");
			ParseResultBean.isErrorExist = error != null;
			if (error != null) {
				// A missing code makes getString throw, so the catch records an error with an
				// empty code.
				ParseResultBean.errorCode = error.getString("code");
			} else {
				// Example: the reply {"member_login":{"uid":"7"}} read for member_login gives
				// resultDate {"uid":"7"}; a reply without the method's key throws and counts as an
				// error with code "".
				ParseResultBean.setResultDate(reply.getString(method));
			}
		} catch (JSONException e) {
			// Unparsable text or a missing key counts as an error, so callers that check
			// isErrorExist stop before reading resultDate.
			ParseResultBean.isErrorExist = true;
			ParseResultBean.errorCode = "";
		}
	}

	/** Reads the member_login reply and caches what the other screens read. */
	public void parseULogin(String response, Activity activity) {
		errorTest(response, "member_login");
		if (ParseResultBean.isErrorExist) {
			return;
		}
		try {
			// resultDate holds the login object as text, so it is parsed again here.
			JSONObject login = new JSONObject(ParseResultBean.getResultDate());
			ACache cache = ACache.get(activity);
			// All five keys are required: getString throws on the first one missing, and the keys
			// after it, the uid and the sso_id are then not stored.
			for (String key : new String[] { "token", "cate_gif", "cate_xiaohua", "ad_info1", "ad_info2" }) {
				cache.put(key, login.getString(key));
			}
			UserBean.myInfoBean.setUserId(login.getString("uid"));
			// optInt gives 0 when sso_id is absent, which ClientPost treats as none.
			UserBean.myInfoBean.setSso_id(login.optInt("sso_id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/** Cancels every request still waiting for its reply. */
	public void connectCancel(Activity activity) {
		// Cancels every call on the shared OkHttp client, so other screens' requests still waiting
		// are dropped as well.
		OkHttpUtils.getInstance().getOkHttpClient().dispatcher().cancelAll();
	}

	public String getTime() {
		// Month, day, hours and minutes, zero-padded, in the device's time zone.
		return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date());
	}
}
