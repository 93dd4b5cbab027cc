package com.lorvavo.mobile.gm;

import android.compat.Compatibility;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.Collections;

import backend.BackendServer;

/**
 * Base of the tests: Robolectric gives each test a new application and data folder, but the app's
 * static database helpers outlive it in the same class loader, so they are dropped first. The
 * device's storage is mounted, as on a phone. Android keeps text toasts with a view for apps
 * that target SDK 29 or lower (as the manifest does); Robolectric leaves that change on for all.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/** Toast's CHANGE_TEXT_TOASTS_IN_THE_SYSTEM, on only for apps targeting SDK 30 and above. */
	private static final long TEXT_TOASTS_IN_THE_SYSTEM = 147798919L;

	/** Starts the backend stand-in on the port that service_url names, waiting while another run holds it. */
	public static BackendServer startBackend() throws InterruptedException {
		for (int tries = 0; ; tries++) {
			try {
				return BackendServer.start(18080);
			} catch (RuntimeException e) {
				if (tries == 600) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	@Before
	public void freshDevice() throws Exception {
		OpenHelperManager.setHelper(null);
		Field instance = com.lorvavo.mobile.gm.message.db.DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		asTheHostDoes();
	}

	/** The host's rules for this app that Robolectric doesn't apply by itself. */
	public static void asTheHostDoes() {
		Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
				Collections.singleton(TEXT_TOASTS_IN_THE_SYSTEM)));
	}
}
