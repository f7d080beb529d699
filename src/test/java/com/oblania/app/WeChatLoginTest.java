/*
 * Follows the WeChat login path. The mine screen's entry opens Login, whose button sends an auth
 * request to WeChat's package, and authReply plays WeChat's answer through the SDK into
 * WXEntryActivity. That activity then either stores the login in ACache and opens HomeActivity, or
 * shows a failure toast and still opens HomeActivity, or, on a cancel, finishes without sending
 * any request. A server is started before each test and stopped after it.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblania.app.homewall.My.MyInfoActivity;
import com.oblania.app.tools.ACache;
import com.oblania.app.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zhy.http.okhttp.OkHttpUtils;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WeChatLoginTest {
	/**
	 * Shared by the cache checks, the SDK send and the record of started activities.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		server = Harness.startServer(1, "1.0.0");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** WeChat answers the app's auth request, as WeChat does. */
	private WXEntryActivity authReply(int errCode, String code) {
		SendAuth.Resp resp = new SendAuth.Resp();
		// In the SDK's error codes, 0 means the user granted the request and -2 means the user
		// cancelled it.
		resp.errCode = errCode;
		resp.code = code;
		Bundle bundle = new Bundle();
		resp.toBundle(bundle);
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = app.getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.content = "weixin://sendresp";
		args.bundle = bundle;
		// send starts an activity, which Robolectric only records; building WXEntryActivity from
		// that intent lets its start-up handle the reply.
		MMessageActV2.send(app, args);
		return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void mineTabOffersLoginAndLoginAsksWeChat() throws Exception {
		MyInfoActivity mine = Robolectric.buildActivity(MyInfoActivity.class).setup().get();
		View entry = mine.findViewById(R.id.login_entry);
		assertEquals(View.VISIBLE, entry.getVisibility());
		entry.performClick();
		Intent login = Harness.nextStarted();
		assertEquals(Login.class.getName(), login.getComponent().getClassName());

		// installFakeWeChat comes before the click so that WeChat's package exists to take the
		// request.
		Harness.installFakeWeChat();
		Harness.start(login).get().findViewById(R.id.loginWX).performClick();
		Intent wechat = Harness.nextStarted();
		assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
		// Command type 1 is the SDK's send-auth command.
		assertEquals(1, wechat.getIntExtra("_wxapi_command_type", 0));
		assertEquals("snsapi_userinfo", wechat.getStringExtra("_wxapi_sendauth_req_scope"));
		assertEquals("none", wechat.getStringExtra("_wxapi_sendauth_req_state"));
	}

	@Test
	public void grantedAuthLogsInAndMineShowsTheUser() throws Exception {
		ActivityController<MyInfoActivity> mine = Robolectric.buildActivity(MyInfoActivity.class).setup();
		// A granted code must mark the user as logged in and store an absolute http avatar
		// address.
		authReply(0, "abc");
		Intent home = Harness.nextStarted();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("yes", ACache.get(app).getAsString("user_islogin"));
		assertTrue(ACache.get(app).getAsString("user_avatar").startsWith("http://"));

		// The mine screen, built before the login, must reread the cache on resume: the nickname
		// carries the code, and the login entry is hidden.
		mine.pause().resume();
		assertEquals("微信用户abc", ((TextView) mine.get().findViewById(R.id.nickname)).getText().toString());
		assertEquals(View.GONE, mine.get().findViewById(R.id.login_entry).getVisibility());
	}

	@Test
	public void refusedCodeShowsTheReasonThenHome() throws Exception {
		// An empty code is refused: the toast gives the reason, home still opens, and no login is
		// stored.
		authReply(0, "");
		Intent home = Harness.nextStarted();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("微信授权失败", ShadowToast.getTextOfLatestToast());
		assertNull(ACache.get(app).getAsString("user_islogin"));
	}

	@Test
	public void cancelledAuthJustFinishes() {
		WXEntryActivity entry = authReply(-2, null);
		assertTrue(entry.isFinishing());
		Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
		// Nothing may be queued or running after a cancel, and no activity may start once all
		// pending work has run.
		assertEquals(0, dispatcher.runningCallsCount() + dispatcher.queuedCallsCount());
		Harness.settle();
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
