/*
 * Tests that tapping a push notification opens HomeActivity with the right outcome: a scope circle
 * drawn or cleared, a toast, the message centre opened once, a call joined, or old databases
 * removed on upgrade. Each test starts the screen with the intent from tapped(), which builds the
 * notification through the receiver's static method and reads its content intent back from the
 * shadow NotificationManager. Some tests then poll with Waits.until, because the result appears
 * only after setup returns. The server stub and logIn() are inherited from SharedBackendTest.
 */
package com.lorvavo.mobile.gm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.j256.ormlite.dao.Dao;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.message.activity.MessageActivity;
import com.lorvavo.mobile.gm.message.db.DatabaseHelper;
import com.lorvavo.mobile.gm.message.domain.PushMessage;
import com.lorvavo.mobile.gm.message.receiver.AliYunPushReceiver;
import com.lorvavo.mobile.gm.util.DataCleanManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity (+ TrackFragmentArcGis) opened by the intent of a push notification. */
public class NotificationScreenTest extends SharedBackendTest {
	/** The intent the host starts when the notification built by the push receiver is tapped. */
	private static Intent tapped(String type, String body) {
		// The lookup below finds this notification under its type parsed as an int, so "997" is
		// read back as notification 997; a non-numeric type would throw.
		AliYunPushReceiver.createNotification("通知", "内容", type, body);
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// contentIntent is a PendingIntent; its shadow hands back the Intent it wraps, which is
		// what the system would start on a tap.
		return shadowOf(shadowOf(nm).getNotification(Integer.parseInt(type)).contentIntent).getSavedIntent();
	}

	/** The topmost graphics layer, where ArcGisMap draws circles. */
	private static GraphicsLayer circleLayer(HomeActivity home) {
		Layer[] layers = ((MapView) home.findViewById(R.id.mapView)).getLayers();
		// Takes the last layer of the map view, so the circle layer must stay on top of the layer
		// stack.
		return (GraphicsLayer) layers[layers.length - 1];
	}

	@Test
	public void push997DrawsTheEventsScopeWithItsRadiusInMetres() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, tapped("997", "{\"eventId\":\"1001\"}"))
				.setup().get();
		GraphicsLayer circles = circleLayer(home);
		// The circle is drawn after setup returns, so the test polls until exactly one graphic
		// exists.
		Waits.until(() -> circles.getNumberOfGraphics() == 1);

		// seed event 1001: lat 23.5495, lng 113.5880, raidus 1500, command_state 1
		Polygon circle = (Polygon) circles.getGraphic(circles.getGraphicIDs()[0]).getGeometry();
		// Projects the seed centre from GCJ-02 into the map's Mercator frame, the frame the
		// circle's vertices are in.
		Point centre = ArcGisMap.mercatorFromGCJ(new MapPoint(113.5880, 23.5495));
		Point north = circle.getPoint(0);
		// The first vertex lies due north of the centre, so its x matches the centre's to within
		// 0.01 map units.
		assertEquals(centre.getX(), north.getX(), 0.01);
		SpatialReference sr = ((MapView) home.findViewById(R.id.mapView)).getSpatialReference();
		Point c = (Point) GeometryEngine.project(centre, sr, SpatialReference.create(4326));
		Point n = (Point) GeometryEngine.project(north, sr, SpatialReference.create(4326));
		float[] metres = new float[1];
		// Both points are projected back to WGS 84 (EPSG 4326) so that distanceBetween measures
		// real ground metres and not Mercator units, which are stretched away from the equator.
		android.location.Location.distanceBetween(c.getY(), c.getX(), n.getY(), n.getX(), metres);
		// The radius must be 1500 m within 15 m, which is 1 % of it.
		assertEquals(1500, metres[0], 15);
		assertTrue(circles.isVisible());
		// the map is fitted to the circle: centred, the whole edge on the screen and the circle filling most of it
		MapView mapView = home.findViewById(R.id.mapView);
		// The view centre must lie within 1 map unit of the circle centre on each axis.
		assertEquals(centre.getX(), mapView.getCenter().getX(), 1);
		assertEquals(centre.getY(), mapView.getCenter().getY(), 1);
		Envelope edge = new Envelope();
		circle.queryEnvelope(edge);
		Point topLeft = mapView.toScreenPoint(new Point(edge.getXMin(), edge.getYMax()));
		Point bottomRight = mapView.toScreenPoint(new Point(edge.getXMax(), edge.getYMin()));
		assertTrue(topLeft.getX() >= 0 && topLeft.getY() >= 0);
		assertTrue(bottomRight.getX() <= mapView.getWidth() && bottomRight.getY() <= mapView.getHeight());
		// The circle's screen width must be more than half of the view's shorter side, so the map
		// is not merely zoomed far out.
		assertTrue(bottomRight.getX() - topLeft.getX() > Math.min(mapView.getWidth(), mapView.getHeight()) / 2);
	}

	@Test
	public void push998ClearsTheScopeOnTheOpenScreen() throws Exception {
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class,
				tapped("997", "{\"eventId\":\"1001\"}")).setup();
		GraphicsLayer circles = circleLayer(screen.get());
		Waits.until(() -> circles.getNumberOfGraphics() == 1);

		// singleTask: the next notification reaches the running screen through onNewIntent
		screen.newIntent(tapped("998", ""));
		// The count is checked at once, with no wait, so a 998 intent must clear the layer inside
		// onNewIntent.
		assertEquals(0, circles.getNumberOfGraphics());
	}

	@Test
	public void aScreenRecreatedAfterARotationHandlesItsNotificationOnTheRestoredMap() {
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, tapped("998", "")).setup();
		// recreate() destroys the activity and builds a new one from the same intent, as a
		// rotation does; the 998 must then leave the rebuilt map empty.
		screen.recreate();
		assertEquals(0, circleLayer(screen.get()).getNumberOfGraphics());
	}

	@Test
	public void fireGuidePushWhileLoggedOutSaysThereIsNoFireNews() {
		Robolectric.buildActivity(HomeActivity.class, tapped("119", "")).setup();
		// Runs the main looper's pending tasks so that a toast posted during setup is shown before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("暂无火情信息", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagePushOpensTheMessageCentreOnceAndBackReturnsToTheMap() {
		ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, tapped("1", ""))
				.setup();
		Intent next = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(MessageActivity.class.getName(), next.getComponent().getClassName());

		// back from the message centre
		screen.pause().stop().restart().start().resume();
		// After returning from the message centre, nothing new is started, so the notification
		// intent is acted on only once.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
	}

	@Test
	public void messagePushOnTheFirstOpenKeepsTheStoredMessages() throws Exception {
		logIn();
		AliYunPushReceiver receiver = new AliYunPushReceiver();
		// Stores one message before the first open, so the check below shows that first-open
		// handling keeps it.
		receiver.storeMessage(new JSONObject("{\"title\":\"巡护通知\",\"type\":\"1\",\"content\":\"明早八点集合\",\"body\":\"\"}"),
				RuntimeEnvironment.getApplication());

		Robolectric.buildActivity(HomeActivity.class, tapped("1", "")).setup();

		Dao<PushMessage, Integer> dao = new DatabaseHelper(RuntimeEnvironment.getApplication()).getDao(PushMessage.class);
		assertEquals(1, dao.queryForAll().size());
		// After the first open, the stored versionCode preference equals the installed version.
		assertEquals(DataCleanManager.getVersionCode(RuntimeEnvironment.getApplication()),
				AppPrefs.getSharedInt(RuntimeEnvironment.getApplication(), "versionCode", 0));
	}

	@Test
	public void anUpgradeAcrossADatabaseVersionDeletesTheOldDatabases() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// version 4 with database version 11 ran here before; version 5 is installed over it
		AppPrefs.putSharedInt(app, "versionCode", 4);
		AppPrefs.putSharedInt(app, "dbVersion", Constants.DATABASE_VERSION - 1);
		// The preferences record version 4 and a database version one below the current one, while
		// the package now reports version 5: an upgrade across a database version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 5;
		// Writing a row creates message.db on disk, so its removal can be observed.
		new DatabaseHelper(app).getDao(PushMessage.class).create(new PushMessage());
		assertTrue(Arrays.asList(app.databaseList()).contains("message.db"));

		// Opened with no notification intent, so only startup handling can remove the database.
		Robolectric.buildActivity(HomeActivity.class).setup();

		assertFalse(Arrays.asList(app.databaseList()).contains("message.db"));
		assertEquals(5, AppPrefs.getSharedInt(app, "versionCode", 0));
		assertEquals((int) Constants.DATABASE_VERSION, AppPrefs.getSharedInt(app, "dbVersion", 0));
	}

	@Test
	public void callRequestOnAFreshScreenJoinsTheCallWithTheServersSign() throws Exception {
		logIn();
		Robolectric.buildActivity(HomeActivity.class,
				tapped("678", "{\"roomId\":3051,\"trtcType\":1,\"userUid\":\"protal9\"}")).setup();
		Waits.until(() -> server.received("/api/protal/app/getUserSign").size() == 1);
		com.alibaba.fastjson.JSONObject asked = server.received("/api/protal/app/getUserSign").get(0);
		// The sign request carries fromID 1 and the trtcType 1 taken from the push body.
		assertEquals(1, asked.getIntValue("fromID"));
		assertEquals(1, asked.getIntValue("trtcType"));

		Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		String shown = ((TextView) call.findViewById(R.id.content)).getText().toString();
		// Only the start of the text is fixed; the shown string is passed as the failure message.
		assertTrue(shown, shown.startsWith("张林，您已加入视频通话\n房间号：3051"));
	}
}
