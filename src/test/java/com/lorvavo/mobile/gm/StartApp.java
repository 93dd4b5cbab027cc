/*
 * Runs two launches of the splash screen: the first pages to the guide's last page and presses its
 * button, the second starts from a splash already passed. After each launch, follow waits for the
 * activity the current one starts, builds it with that intent, and repeats until nothing new
 * starts within five seconds. launch idles the main looper, counts the screen and hands it to
 * show, which prints the visible texts and draws the window into a numbered PNG.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorvavo.mobile.gm.action.SplashFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start driver (README "Start the app"): starts the backend stand-in, then runs the launcher
 * activity under Robolectric as the Android host would, follows the screens it opens, and prints
 * what each shows (the texts of its views) and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Counts screens over both launches; it numbers the PNG files so they sort in the order shown.
	 */
	private int screen;

	@Test
	public void start() throws Exception {
		BackendServer server = AppTest.startBackend();
		try {
			Host.runLocationService();
			System.out.println("=== first launch");
			Activity splash = launch(Robolectric.buildActivity(SplashFragmentActivity.class).setup().get());
			((ViewPager) splash.findViewById(R.id.vPager)).setCurrentItem(2);
			splash.findViewById(R.id.welBtn).performClick();
			follow(splash);
			System.out.println("=== second launch");
			follow(launch(Robolectric.buildActivity(SplashFragmentActivity.class).setup().get()));
		} finally {
			server.stop();
		}
	}

	/** Opens each screen that the one before starts, as the host would, until none follows. */
	private void follow(Activity activity) throws Exception {
		while (true) {
			Activity from = activity;
			// Each screen gets five seconds to start the next one; idling the main looper every 20
			// ms lets posted work run meanwhile.
			long end = System.currentTimeMillis() + 5000;
			Intent next;
			while ((next = Shadows.shadowOf(from).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
				Shadows.shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(20);
			}
			if (next == null) {
				return;
			}
			// An intent without a component names no activity to build, so it is only printed and
			// the wait goes on for the same screen.
			if (next.getComponent() == null) {
				System.out.println("   (asks the host for " + next + ")");
				continue;
			}
			activity = launch(Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
					.asSubclass(Activity.class), next).setup().get());
		}
	}

	private Activity launch(Activity activity) throws Exception {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		show(activity, ++screen);
		return activity;
	}

	private static void show(Activity activity, int screen) throws Exception {
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getSimpleName());
		printTexts(root);
		// Bitmap.createBitmap rejects a zero width or height, which a window not yet laid out
		// would have, so each side is at least 1.
		int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/screen" + screen + "-" + activity.getClass().getSimpleName() + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (" + png + ")");
	}

	private static void printTexts(View view) {
		// A hidden view and everything under it print nothing.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
