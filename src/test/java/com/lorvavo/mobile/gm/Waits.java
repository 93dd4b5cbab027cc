package com.lorvavo.mobile.gm;

import android.os.Looper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Runs the main looper until a condition holds: network replies arrive on other threads. */
public final class Waits {
	private Waits() {
	}

	public static void until(Callable<Boolean> condition) throws Exception {
		// Gives up after 15 s of wall time.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idle() runs only tasks already due. The looper clock doesn't advance, unlike waitFor
			// in OfflineMapTest.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
