/*
 * Checks that the application the Robolectric host creates finished its onCreate: it is the
 * registered instance, carries the test backend prefix, city and launcher icon, and has set up
 * push, crash handling and preferences.
 */
package com.lorvavo.mobile.gm;

import android.content.Context;

import com.alibaba.sdk.android.push.noonesdk.PushServiceFactory;
import com.lorvavo.mobile.gm.util.CrashHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class RouteAppTest extends AppTest {

	@Test
	public void hostCreatesTheAppAndItsOnCreateRunsToTheEnd() {
		RouteApp app = (RouteApp) RuntimeEnvironment.getApplication();
		assertSame(app, RouteApp.getInstance());
		assertEquals("http://127.0.0.1:18080", RouteApp.url_prefix);
		assertEquals("GZ", RouteApp.cityName);
		assertEquals(R.drawable.ic_launcher_gz, RouteApp.launcherIconId);
		assertNotNull(PushServiceFactory.getCloudPushService().getDeviceId());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
		assertNotNull(app.getSharedPreferences("config", Context.MODE_PRIVATE));
		// A value written during startup; null here means onCreate stopped before reaching it.
		assertNotNull(AppPrefs.getSharedString(app, "scaleWidth", null));
	}
}
