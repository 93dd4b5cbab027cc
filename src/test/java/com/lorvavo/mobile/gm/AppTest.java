package com.lorvavo.mobile.gm;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorvavo.mobile.gm.domain.LoginUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;

import backend.BackendServer;

/**
 * Base of the tests: Robolectric gives each test a new application and data folder, but the app's
 * static database helpers (and FileProvider's roots) outlive it in the same class loader, so they
 * are dropped first. The device's storage is mounted, as on a phone. Toasts are the host's (HostToast).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * The host's handling of an uncaught exception: it is printed, as the JVM does when no handler is
	 * set. Each test's app puts its crash handlers (CrashHandler, ExceptionHandler) in front of the
	 * default handler it finds, which on a device is the system's; here it is this one, not the last
	 * test's app (whose handlers it would chain in a loop).
	 */
	private static final Thread.UncaughtExceptionHandler HOST = (thread, e) -> {
		System.err.print("Exception in thread \"" + thread.getName() + "\" ");
		e.printStackTrace();
	};

	static {
		Thread.setDefaultUncaughtExceptionHandler(HOST);
	}

	/** Starts the backend stand-in on the port that service_url names, waiting while another run holds it. */
	public static BackendServer startBackend() throws InterruptedException {
		for (int tries = 0; ; tries++) {
			try {
				// The port must match service_url. Any start failure is taken to mean another run
				// still holds the port.
				return BackendServer.start(18080);
			} catch (RuntimeException e) {
				// 600 retries 500 ms apart give up after about five minutes, rethrowing the last
				// failure.
				if (tries == 600) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Logged in the way the login screen leaves it: the user kept under "loginUser", "user_login" 0. */
	protected static void logIn(String user) {
		AppPrefs.putSharedObject(RuntimeEnvironment.getApplication(), "loginUser", new LoginUser(JSON.parseObject(user)));
		AppPrefs.putSharedInt(RuntimeEnvironment.getApplication(), "user_login", 0);
	}

	/** Ranger1 logged in (see logIn(String)). */
	static void logIn() {
		logIn("{\"id\":1,\"login_name\":\"ranger1\",\"real_name\":\"张林\",\"unit_code\":\"440100\",\"dept_id\":101}");
	}

	/**
	 * On a device the threads an app leaves running end with its process. Here they run on into the
	 * next tests (a patrol's node saver writing into its closed database, its timer logging to storage
	 * no longer mounted), and ExceptionHandler would finish the next test's screens on their failure.
	 * So they report to the host, and the next app finds the host's handler.
	 */
	@After
	public void endTheAppsProcess() {
		for (Thread left : Thread.getAllStackTraces().keySet()) {
			// The current thread is skipped; the default handler is reset right after.
			if (left != Thread.currentThread()) {
				left.setUncaughtExceptionHandler(HOST);
			}
		}
		// Reset because each test's app puts its handlers in front of the default it finds.
		Thread.setDefaultUncaughtExceptionHandler(HOST);
	}

	@Before
	public void freshDevice() throws Exception {
		// Clears ORMLite's static helper so it isn't reused with the last test's database.
		OpenHelperManager.setHelper(null);
		Field instance = com.lorvavo.mobile.gm.message.db.DatabaseHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// A static field, so it is set through a null receiver.
		instance.set(null, null);
		// FileProvider keeps each authority's roots, which are the last test's folders.
		Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((java.util.Map<?, ?>) roots.get(null)).clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
