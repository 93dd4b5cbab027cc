/*
 * Two pushed messages are followed from their notification tap into an already-open HomeActivity
 * under Robolectric. Each test pushes JSON through PushMessageTest.push, reads back the tap intent
 * with notificationTap, and hands it to the live activity with newIntent. The call test checks the
 * sign request posted to the backend and the in-call dialog. The fire test feeds a GPS fix, then
 * follows the alarm dialog's positive button into the walking-route screen.
 */
package com.lorvavo.mobile.gm.message;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.BackendTest;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.message.activity.WalkRouteCalculateActivity;
import com.lorvavo.mobile.gm.HomeActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A call request and a fire alarm pushed to the open map screen. */
public class CallAndNaviTest extends BackendTest {
	/**
	 * Each test runs on a new instance of the class, so this is the application of the current
	 * Robolectric run; it is used for system services and preferences.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void start() throws Exception {
		// Logs in the ranger whose unit code 440100 the call test later expects in the sign
		// request, and clears the static speech state before each test.
		PushMessageTest.loggedInWithSound();
	}

	/**
	 * Finds the notification posted under the id equal to the message type and returns the Intent
	 * saved in its content PendingIntent, which is what a tap delivers. If that type posted no
	 * notification, getNotification gives null and this throws.
	 */
	private Intent notificationTap(int type) {
		return shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(type).contentIntent).getSavedIntent();
	}

	@Test
	public void aVoiceCallRequestOnTheOpenScreenJoinsWithTheServersSignAndHangsUp() throws Exception {
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		// The body value is itself a JSON string, hence the triple-escaped quotes; type 678
		// becomes the notification id read back below, and room 3052 reappears in the dialog text.
		PushMessageTest.push("{\"title\":\"语音通话\",\"type\":\"678\",\"content\":\"李森邀请您语音通话\","
				+ "\"body\":\"{\\\"roomId\\\":3052,\\\"trtcType\\\":2,\\\"userUid\\\":\\\"protal2\\\"}\"}");
		// newIntent gives the tap to the activity already running rather than building a second
		// one, as when the screen is open.
		home.newIntent(notificationTap(678));

		// The sign request is sent off the main thread, so the test polls until exactly one
		// request has been recorded for that path before reading it.
		Waits.until(() -> server.received("/api/protal/app/getUserSign").size() == 1);
		JSONObject asked = server.received("/api/protal/app/getUserSign").get(0);
		// trtcType 2 is carried over from the push body, and the unit code comes from the
		// logged-in user.
		assertEquals(2, asked.getIntValue("reqType"));
		assertEquals(2, asked.getIntValue("trtcType"));
		assertEquals("440100", asked.getString("unitCode"));
		// The call dialog opens only after the sign answer arrives, so it is awaited as well.
		Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog call = ShadowDialog.getLatestDialog();
		String shown = ((TextView) call.findViewById(R.id.content)).getText().toString();
		// Only the prefix is compared because the duration at the end keeps changing while the
		// call runs.
		assertTrue(shown, shown.startsWith("张林，您已加入语音通话\n房间号：3052\n通话时长："));

		// Cancel both closes the dialog and reports the call's end with a toast.
		call.findViewById(R.id.btn_cancel).performClick();
		assertFalse(call.isShowing());
		assertEquals("语音通话已结束", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFireAlarmIsShownOnTheMapAndGuidesOnFootToTheFire() throws Exception {
		// the privacy agreement was accepted at login
		app.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putBoolean(Constants.READ_SERVICE_AGREEMENT_PRIVACY_POLICY, true).commit();
		// Granted before setup so that HomeActivity can register for location updates while it is
		// created.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
		ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(113.5870);
		fix.setLatitude(23.5485);
		fix.setTime(System.currentTimeMillis());
		// simulateLocation feeds listeners registered during setup, which is why the fix comes
		// after setup() and after the provider is enabled.
		gps.simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();

		// One escaped object serves as both content and body, so it lands in the outer JSON as a
		// string.
		String fire = "{\\\"address\\\":\\\"从化区良口镇\\\",\\\"remarks\\\":\\\"山火\\\",\\\"lng\\\":113.6000,\\\"lat\\\":23.5600}";
		PushMessageTest.push("{\"title\":\"火情\",\"type\":\"119\",\"content\":\"" + fire + "\",\"body\":\"" + fire + "\"}");
		home.newIntent(notificationTap(119));

		AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(guide.isShowing());
		// The dialog text is built from the address and remarks fields of the alarm.
		assertEquals("位置：从化区良口镇\n类型：山火", shadowOf(guide).getMessage().toString());
		guide.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The positive button starts the walking-route screen instead of showing it in place.
		Intent walk = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(WalkRouteCalculateActivity.class.getName(), walk.getComponent().getClassName());
		assertEquals(23.5600, walk.getDoubleExtra("endLat", 0), 0.01); // GCJ-02: within a few hundred metres
		assertEquals(113.6000, walk.getDoubleExtra("endLng", 0), 0.01);
		// The start point is the simulated fix; 23.5485 is checked with the same 0.01-degree
		// tolerance, and the start longitude is not asserted.
		assertEquals(23.5485, walk.getDoubleExtra("startLat", 0), 0.01);
		// Building the route screen from the captured intent runs its route setup; the toast shows
		// it reached the start of navigation.
		Robolectric.buildActivity(WalkRouteCalculateActivity.class, walk).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("开始导航", ShadowToast.getTextOfLatestToast());
	}
}
