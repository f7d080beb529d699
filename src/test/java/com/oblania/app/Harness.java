/*
 * Static helpers for the tests. They start a local API server and route HTTP to it, run the main
 * looper until a condition holds or OkHttp has no calls left, pick up started activities, move tab
 * contents out of Robolectric's TabHost, and install a package the WeChat SDK accepts. They use
 * the same application and OkHttp client as the app, so test and app see one state.
 */
package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.OkHttpUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTabHost;

import stubs.ApiServer;

/** What the tests share: the API server stand-in, the main looper, and a fake WeChat. */
public class Harness {

	/** Starts stubs/ApiServer on a free port and points the app's HTTP at it. */
	public static HttpServer startServer(int minVersion, String latestVersion) throws IOException {
		// Port 0 asks the system for a free port; the real one is read back from the server's
		// address.
		HttpServer server = ApiServer.start(0, minVersion, latestVersion);
		System.setProperty("http.proxyHost", "127.0.0.1");
		// System properties affect every later request in this JVM, so this must run before the
		// app makes any.
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Takes the device off every network. */
	public static void goOffline() {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes ConnectionManager.isConn return false.
		shadowOf(manager).setActiveNetworkInfo(null);
	}

	/** Runs the main looper until done holds, for 10 s at most; says whether it came. */
	public static boolean idleUntil(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 10000;
		// Each pass runs the queued main-looper work, then sleeps 20 ms so background threads such
		// as OkHttp's can move on; a condition that never holds costs about 10 s.
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Checked once more, so a condition that became true right at the deadline still counts.
		return done.getAsBoolean();
	}

	/** Idles the main looper until no request waits for its reply and the replies are handled. */
	public static void settle() {
		Dispatcher dispatcher = OkHttpUtils.getInstance().getOkHttpClient().dispatcher();
		// Running plus queued calls at zero means every call has finished on its worker; the final
		// idle runs the callbacks they posted to the main looper.
		idleUntil(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the next activity that the app starts. */
	public static Intent nextStarted() {
		Intent[] next = new Intent[1];
		// The first intent found is stored in the array, and checking next[0] first stops later
		// passes from polling again and losing it.
		idleUntil(() -> next[0] != null || (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		// Null when nothing was started within 10 s.
		return next[0];
	}

	/** Starts the activity that intent names, as the activity manager would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> start(Intent intent) throws ClassNotFoundException {
		// The class is loaded from the intent's component name, so any activity an intent names
		// can be built; setup takes it from create through resume.
		return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup();
	}

	/** Launches the app and logs in; returns the intent of the home screen it opens. */
	public static Intent login() {
		// Returns the first activity the launch screen starts, or null if none starts within 10 s.
		Robolectric.buildActivity(MainActivity.class).setup();
		return nextStarted();
	}

	/**
	 * Puts the tabs' indicators into the TabWidget and returns the tabs' intents: Robolectric's
	 * TabHost only records the tabs that an activity adds, with their indicators in a TabHost of its own.
	 */
	public static List<Intent> showTabs(TabActivity home) {
		List<Intent> intents = new ArrayList<>();
		// The tags come from Tabdb.listValue.mTextviewArray and must match the tags the home
		// activity used for its specs.
		for (String tag : Tabdb.listValue.mTextviewArray) {
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag));
			View indicator = spec.getIndicatorAsView();
			((ViewGroup) indicator.getParent()).removeView(indicator);
			// Width 0, height -1 (match parent) and weight 1, so the tabs share the widget's width
			// equally.
			home.getTabWidget().addView(indicator, new LinearLayout.LayoutParams(0, -1, 1f));
			// The tab's content intent is what the test starts as that tab's screen.
			intents.add(spec.getContentAsIntent());
		}
		return intents;
	}

	/** Installs a WeChat that the SDK accepts, so its requests start WeChat's activity. */
	public static void installFakeWeChat() throws Exception {
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.tencent.mm";
		pi.versionCode = 2000;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = "com.tencent.mm";
		// The signature is read by reflection from the SDK's own constant, so the installed
		// package carries exactly the value the SDK checks.
		Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		f.setAccessible(true);
		pi.signatures = new Signature[] { new Signature((String) f.get(null)) };
		// Installed in Robolectric's package manager, so the SDK's lookup of the WeChat package
		// finds it with that signature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
	}
}
