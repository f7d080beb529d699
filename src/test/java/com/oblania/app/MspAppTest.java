/*
 * Checks MspApp as the app's Application that Robolectric creates. At start it must register
 * itself as the instance getApplication returns, build the WeChat API with a receiver for WeChat's
 * refresh broadcast, and set OkHttp's connect timeout to 10000 ms.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MspAppTest {

	@Test
	public void startSetsUpWeChatAndTimeout() {
		MspApp app = (MspApp) RuntimeEnvironment.getApplication();
		assertSame(app, MspApp.getApplication());
		assertNotNull(app.getWxApi());
		assertTrue(shadowOf(app).hasReceiverForIntent(
				new Intent("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")));
		assertEquals(10000, OkHttpUtils.getInstance().getOkHttpClient().connectTimeoutMillis());
	}

	@Test
	public void removedActivityStaysCurrent() {
		MspApp app = MspApp.getApplication();
		// get() without setup only constructs these activities, which is all that the add and
		// remove calls receive.
		Activity first = Robolectric.buildActivity(Activity.class).get();
		Activity second = Robolectric.buildActivity(Activity.class).get();
		app.addActivity(first);
		app.addActivity(second);
		// Removing second does not change the current activity; setActivity does.
		app.removeActivity(second);
		assertSame(second, app.getActivity());
		app.setActivity(first);
		assertSame(first, app.getActivity());
	}
}
