/*
 * Builds MainActivity under Robolectric against a local server and checks where it leads. The
 * cases are a login that stores a token and opens HomeActivity, a stale token that leaves the
 * screen open, a version below the server's minimum, the no-network dialog with both buttons, and
 * a back press during a login that never gets an answer.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.oblania.app.tools.ACache;
import com.zhy.http.okhttp.OkHttpUtils;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;

import okhttp3.Dispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void loginOpensHomeAndNextLaunchSendsToken() throws Exception {
		server = Harness.startServer(1, "1.0.0");
		ActivityController<MainActivity> launch = Robolectric.buildActivity(MainActivity.class).setup();
		Intent home = Harness.nextStarted();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(launch.get().isFinishing());
		ACache cache = ACache.get(launch.get());
		assertNotNull(cache.getAsString("token"));

		// a token the server didn't issue to this device is refused (E0004): the screen stays
		cache.put("token", "not-issued");
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		// settle lets the refused reply arrive before the test checks that the screen stayed open.
		Harness.settle();
		assertFalse(again.isFinishing());
	}

	@Test
	public void oldVersionAsksForUpdate() throws Exception {
		// Passing 2 where the other tests pass 1 raises the version the server lets in, so login
		// is refused with an update prompt.
		server = Harness.startServer(2, "1.0.0");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("请到电子市场更新您的软件！！",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.isFinishing());
	}

	@Test
	public void noConnectionOffersSettingsOrHome() throws Exception {
		server = Harness.startServer(1, "1.0.0");
		Application app = RuntimeEnvironment.getApplication();
		// Going offline before setup makes the no-network dialog show during setup, so it can be
		// read at once.
		Harness.goOffline();

		ActivityController<MainActivity> settings = Robolectric.buildActivity(MainActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络设置提示", shadowOf(dialog).getTitle().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, Harness.nextStarted().getAction());
		// Pausing and resuming stands for coming back from settings, after which HomeActivity must
		// be started.
		settings.pause().resume();
		assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A new launch, still offline, tests the negative button: home is opened and this screen
		// finishes.
		MainActivity cancel = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(HomeActivity.class.getName(), Harness.nextStarted().getComponent().getClassName());
		assertTrue(cancel.isFinishing());
	}

	@Test
	public void backCancelsPendingLoginAndFinishes() throws Exception {
		server = Harness.startServer(1, "1.0.0");
		try (ServerSocket silent = new ServerSocket(0)) {
			// a server that takes the login and never answers it
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
			// Waiting for one running OkHttp call makes sure back is pressed while the login is
			// still pending.
			assertTrue(Harness.idleUntil(() -> dispatcher.runningCallsCount() == 1));
			main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			assertTrue(main.isFinishing());
			// The half second gives OkHttp's threads time to end the cancelled call before the
			// running count is read.
			Thread.sleep(500);
			assertEquals(0, dispatcher.runningCallsCount());
		}
	}
}
