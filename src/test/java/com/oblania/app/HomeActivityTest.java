/*
 * Drives HomeActivity under Robolectric against a local HTTP server that each test starts and
 * stopServer stops. The tests cover the tab looks, the offline toast, the privacy dialog and the
 * consent it stores in ACache, the update dialog that ends in an installer intent, and the
 * new-count timer. stopServer calls stop without a null check, so every test must assign server.
 */
package com.oblania.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblania.app.tools.ACache;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	/**
	 * home overwrites this field, so a test that calls home twice must stop the first server
	 * itself.
	 */
	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * The leading 1 is what these tests pass where the app's version must be let in;
	 * MainActivityTest's old-version test passes 2.
	 */
	private HomeActivity home(String latestVersion) throws Exception {
		server = Harness.startServer(1, latestVersion);
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/**
	 * getCreatedFromResId gives the drawable resource the icon was made from, and the label must
	 * match the same index of Tabdb.listValue.mTextviewArray.
	 */
	private static void assertTab(HomeActivity home, int index, int icon, int color) {
		ImageView image = home.getTabWidget().getChildAt(index).findViewById(R.id.imageview);
		TextView text = home.getTabWidget().getChildAt(index).findViewById(R.id.textview);
		assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(color, text.getCurrentTextColor());
		assertEquals(Tabdb.listValue.mTextviewArray[index], text.getText().toString());
	}

	@Test
	public void selectedTabIsOrangeWithItsSelIcon() throws Exception {
		HomeActivity home = home("1.0.0");
		Harness.showTabs(home);
		assertTab(home, 0, R.drawable.tab_1_sel, Color.parseColor("#ff7f4c"));
		assertTab(home, 1, R.drawable.tab_gif, Color.BLACK);
		// Tab 2 is checked as well, to show that a tab outside the switch keeps its plain icon and
		// black text.
		home.getTabHost().setCurrentTab(1);
		assertTab(home, 0, R.drawable.tab_1, Color.BLACK);
		assertTab(home, 1, R.drawable.tab_gif_sel, Color.parseColor("#ff7f4c"));
		assertTab(home, 2, R.drawable.tab_4, Color.BLACK);
	}

	@Test
	public void offlineSaysNetworkUnavailable() throws Exception {
		Harness.goOffline();
		home("1.0.0");
		assertEquals("网络不可用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void privacyLinksOpenPagesAndConsentIsKept() throws Exception {
		HomeActivity home = home("1.0.0");
		// The dialog shows because is_agree_me is not yet stored, and since it is not cancelable,
		// back does not dismiss it.
		Dialog privacy = ShadowDialog.getLatestDialog();
		assertTrue(privacy instanceof HomeActivity.PrivacyDialog);
		assertFalse(shadowOf(privacy).isCancelable());
		Spanned tips = (Spanned) ((TextView) privacy.findViewById(R.id.tv_privacy_tips)).getText();
		// There must be exactly two clickable spans, in text order; they are clicked with a null
		// view, so they must not use it.
		ClickableSpan[] links = tips.getSpans(0, tips.length(), ClickableSpan.class);
		assertEquals(2, links.length);
		links[0].onClick(null);
		assertEquals("http://portal.example/Home/Webapp/setting/type/yhxy/os/android/uuid/",
				Harness.nextStarted().getStringExtra("url"));
		// The second page is also started, to prove that its WebView loads the address from the
		// url extra.
		links[1].onClick(null);
		Intent page = Harness.nextStarted();
		assertEquals("http://portal.example/Home/Webapp/setting/type/yszc/os/android/uuid/", page.getStringExtra("url"));
		WebView web = Harness.start(page).get().findViewById(R.id.webview);
		assertEquals(page.getStringExtra("url"), shadowOf(web).getLastLoadedUrl());

		privacy.findViewById(R.id.btn_enter).performClick();
		assertFalse(privacy.isShowing());
		assertEquals("yes", ACache.get(home).getAsString("is_agree_me"));
		// After consent, a new HomeActivity must show no dialog, so the latest dialog is still the
		// first one.
		Robolectric.buildActivity(HomeActivity.class).setup();
		assertEquals(privacy, ShadowDialog.getLatestDialog());
	}

	@Test
	public void refusingPrivacyCloses() throws Exception {
		HomeActivity home = home("1.0.0");
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_exit).performClick();
		assertTrue(home.isFinishing());
		assertNull(ACache.get(home).getAsString("is_agree_me"));
	}

	@Test
	public void newVersionDownloadsAndOpensInstaller() throws Exception {
		home("1.1.0");
		// The update reply arrives after setup returns, hence the wait for a dialog.
		Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("发现新版本 1.1.0", shadowOf(update).getTitle().toString());
		assertEquals("新版本修复了已知问题", shadowOf(update).getMessage().toString());
		// The download must be handed over through a content URI with the package-archive type;
		// reading one zip entry proves that the file exists and opens as a zip.
		update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = Harness.nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("content", install.getData().getScheme());
		try (InputStream apk = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(install.getData())) {
			assertNotNull(new ZipInputStream(apk).getNextEntry());
		}
	}

	@Test
	public void laterClosesUpdateAndCurrentVersionShowsNone() throws Exception {
		home("1.1.0");
		Harness.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Harness.idleUntil(() -> !update.isShowing());
		assertFalse(update.isShowing());
		// The server is stopped here because the next home call replaces the field, and stopServer
		// stops only the newer server.
		server.stop(0);

		// Forgets the first launch's dialog, so the null check sees only dialogs from the second
		// launch.
		ShadowAlertDialog.reset();
		home("1.0.0");
		Harness.settle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void numNewFillsCountsAndItsTimerGoesWithTheScreen() throws Exception {
		server = Harness.startServer(1, "1.0.0");
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
		HomeActivity home = screen.get();
		home.getNumNew();
		// myallnum is private, and reflection returns the map itself, so entries that the reply
		// adds later show through counts.
		Field field = HomeActivity.class.getDeclaredField("myallnum");
		field.setAccessible(true);
		Map<?, ?> counts = (Map<?, ?>) field.get(home);
		assertTrue(Harness.idleUntil(() -> counts.containsKey("new_num")));
		// Timer.schedule throws IllegalStateException once the timer is cancelled, or if the task
		// was already scheduled or cancelled; destroy must lead to that.
		screen.destroy();
		assertThrows(IllegalStateException.class, () -> home.timer.schedule(home.task, 0));
	}
}
