/*
 * Receives callbacks from the WeChat SDK: onCreate and onNewIntent hand each incoming intent to
 * the IWXAPI, which calls back onReq or onResp on this activity. Requests are only logged before
 * the screen closes. A successful SendAuth response passes its code to getAccessToken, which posts
 * it to the server method home_getwxinfo. When that reply carries success "yes", the login flag,
 * nickname and avatar go into the ACache, and goToHome opens HomeActivity with this intent's
 * extras. Denied, cancelled and unsupported results, and share results, only finish the activity.
 */
package com.oblania.app.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.oblania.app.HomeActivity;
import com.oblania.app.bean.ParseResultBean;
import com.oblania.app.tools.ACache;
import com.oblania.app.tools.ConnectionManager;
import com.zhy.http.okhttp.callback.StringCallback;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Extends ConnectionManager to reuse its ClientPost, errorTest and hud members, which the login
 * reply callback depends on.
 */
public class WXEntryActivity extends ConnectionManager implements IWXAPIEventHandler {

    /**
     * Holds the activity only weakly through mainHandler, so a queued message cannot keep a
     * finished activity alive; any message it handles leads to goToHome.
     */
    private final mainHandler mHandler = new mainHandler(this);
    private IWXAPI api;

    private ACache mcache;

    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is created before the intent is handled, because the login callback chain that
        // starts there writes into it.
        mcache = ACache.get(this);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        try {
            Intent intent = getIntent();
            // handleIntent reads the SDK payload and calls onReq or onResp; an exception is only
            // printed and leaves the activity open.
            api.handleIntent(intent, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current, so goToHome forwards the extras of the latest intent
        // rather than those of the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Every request type reaches the default branch, so all requests are only logged and then
        // close the activity.
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:

            default:
                break;
        }
        Log.i("Share", "onReq");
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Denied, unsupported and cancelled results share one empty branch; like any unlisted
        // error code, they reach finish below without touching the cache.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                break;
            case BaseResp.ErrCode.ERR_OK:
                switch (resp.getType()) {
                    // login authorization result
                    case ConstantsAPI.COMMAND_SENDAUTH:
                        // Only a successful auth response is cast to SendAuth.Resp, and its code
                        // is the only value sent on to the server.
                        SendAuth.Resp r = (SendAuth.Resp) resp;
                        String code = r.code;
                        getAccessToken(code);
                        break;
                    case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
                        break;
                }
                break;
        }
        // finish runs right after the request is queued, without waiting for the server reply that
        // later calls goToHome.
        finish();
    }


    private void getAccessToken(String code) {

        try {
            // The body is a one-key JSON object, for example {"code":"abc"} for the code abc.
            JSONStringer mJson2 = new JSONStringer();
            mJson2.object();
            mJson2.key("code").value(code);
            mJson2.endObject();
            ClientPost(mJson2.toString(), "home_getwxinfo", new StringCallback() {
                @Override
                public void onResponse(String response) {
                    // errorTest fills the shared ParseResultBean flags that the checks below read,
                    // so it must run first.
                    errorTest(response, "home_getwxinfo");
                    if (hud != null && hud.isShowing()) {
                        hud.dismiss();
                    }
                    Log.e("response", response);
                    if (!ParseResultBean.getIsErrorExist()) {
                        try {
                            if (!ParseResultBean.getResultDate().equals(null)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    JSONObject sub = new JSONObject(jsonObject.getString("home_getwxinfo"));

                                    // Only the literal "yes" counts as a login; any other value
                                    // shows the server's str field as a long toast instead.
                                    if (sub.getString("success").equals("yes")) {
                                        mcache.put("user_islogin", sub.getString("success"));
                                        mcache.put("user_nickname", sub.getString("nickname"));
                                        mcache.put("user_avatar", sub.getString("avatar"));
                                    } else {
                                        Toast.makeText(WXEntryActivity.this, sub.getString("str"), Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            Log.e("getAll", e.toString());
                        }

                        // goToHome runs whenever errorTest found no error, including when the
                        // login was refused or the reply JSON could not be parsed.
                        goToHome();

                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception ignore) {

        }
    }

    /**
     * Copies every extra of the current intent onto the HomeActivity intent, then closes this
     * activity so Back does not return here.
     */
    private void goToHome() {
        Intent pop_detail = new Intent(WXEntryActivity.this, HomeActivity.class);
        pop_detail.putExtras(getIntent());
        startActivity(pop_detail);
        finish();
    }

    /**
     * Static, so it holds no implicit reference to the activity; handleMessage ignores the message
     * contents and goes home only if the activity is still reachable.
     */
    private static class mainHandler extends Handler {

        private final WeakReference<WXEntryActivity> mActivity;

        public mainHandler(WXEntryActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            WXEntryActivity theActivity = mActivity.get();
            if (theActivity != null) {
                theActivity.goToHome();
            }
        }
    }

}
