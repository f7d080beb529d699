/*
 * A Robolectric test that walks the app's screens. A queue starts with the launcher intent; each
 * intent's activity is started, given time for its requests, printed and drawn to a PNG, and the
 * activities it starts join the queue. A tab activity's tab intents are queued through
 * Harness.showTabs. HTTP goes through a proxy on localhost at the api.port port.
 */
package com.oblania.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does, against a running stubs/ApiServer (its port in -Dapi.port, 8099
 * when not given): the launcher activity, then each activity that a screen starts, a tab's
 * activity from its intent. Prints each screen's class and texts and writes its picture to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The default proxy selector reads these properties, so the app's plain-HTTP requests
		// reach the local server whatever host they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", System.getProperty("api.port", "8099"));
		Application app = RuntimeEnvironment.getApplication();
		Deque<Intent> intents = new ArrayDeque<>();
		intents.add(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		List<Dialog> seen = new ArrayList<>();
		File dir = new File("target/screens");
		dir.mkdirs();
		// At most 12 screens, so screens that keep starting one another can't loop forever.
		for (int n = 1; !intents.isEmpty() && n <= 12; n++) {
			Intent intent = intents.poll();
			// An intent with no component, such as an implicit one for a viewer or installer,
			// names no activity class to build, so it is logged and skipped.
			if (intent.getComponent() == null) {
				System.out.println("screen " + n + ": outside the app: " + intent);
				continue;
			}
			Activity screen = Harness.start(intent).get();
			// Tab contents are started by the TabHost, not recorded as started activities, so
			// showTabs returns their intents to queue.
			if (screen instanceof TabActivity) {
				intents.addAll(Harness.showTabs((TabActivity) screen));
			}
			// settle waits for the requests to finish; the sleep and the second idle then give
			// main-looper work posted after the replies a chance to run before the screen is read.
			Harness.settle();
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("screen " + n + ": " + screen.getClass().getName() + ": " + texts(screen.getWindow().getDecorView()));
			// getShownDialogs keeps every dialog ever shown, so seen prints each one once, under
			// the screen where it is first found showing.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing() && !seen.contains(dialog)) {
					seen.add(dialog);
					System.out.println("  dialog: " + texts(dialog.getWindow().getDecorView()));
				}
			}
			View root = screen.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size, and the whole window is drawn into
			// it.
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			// The file is named by the screen's number and class, for example 3-Webapp.png.
			try (FileOutputStream png = new FileOutputStream(new File(dir, n + "-" + screen.getClass().getSimpleName() + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			// Draining every started activity queues them in start order, behind the intents
			// already waiting.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
				intents.add(next);
			}
		}
	}

	private static String texts(View view) {
		// A hidden view adds nothing, and neither do its children.
		if (!view.isShown()) {
			return "";
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Each non-empty text is bracketed with a trailing space, e.g. "[OK] "; the children
			// of a TextView are not searched.
			return text.length() == 0 ? "" : "[" + text + "] ";
		}
		StringBuilder out = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				out.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out.toString();
	}
}
