/*
 * Tests of patrol recording on MainActivity, driven by simulated fixes through the shadow
 * LocationManager and checked against the tracks and nodes that TraceLocateService reads back.
 * Setup adds compass sensors, starts a LocationProcessService through Host, registers the arrival
 * sound's length, opens the screen, waits for the map and enables GPS. Every fix goes through
 * fix(), which moves a private clock 10 s ahead and waits until the screen shows the new
 * longitude, so the next step sees the fix handled. killAndReopen and deliverStarts copy what the
 * system does on a kill and restart: they drop listeners, build a new service and screen, and hand
 * the service its queued start intents. Teardown destroys each service and unregisters each screen
 * from EventBus.
 */
package com.lorvavo.mobile.gm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import com.esri.core.symbol.PictureMarkerSymbol;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import com.lorvavo.mobile.gm.action.SplashFragmentActivity;
import com.lorvavo.mobile.gm.message.service.DaemonService;
import org.robolectric.shadows.ShadowAlarmManager;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import com.lorvavo.mobile.gm.domain.SignInTask;
import android.location.LocationManager;
import android.widget.Chronometer;
import android.widget.TextView;

import android.view.View;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lorvavo.mobile.gm.action.TakePhotoActivity;
import com.lorvavo.mobile.gm.map.RouteMarker;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import org.apache.commons.io.FileUtils;
import java.io.File;
import java.io.FileOutputStream;

import com.alibaba.fastjson.JSONObject;
import com.esri.android.map.MapView;
import org.robolectric.shadows.ShadowToast;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleLineSymbol;
import com.lorvavo.mobile.gm.domain.RouteTime;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.util.DataSynEventTask;
import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.service.tool.LocationProcessService;
import com.lorvavo.mobile.gm.service.tool.TraceLocateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A patrol recorded on the main screen from fixes fed through the location device. */
public class PatrolTest extends SharedBackendTest {
	/**
	 * Kept so tests can drive the first screen's lifecycle; main may later point to a reopened
	 * screen instead.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity main;
	private ShadowLocationManager gps;
	private LocationProcessService service;
	/**
	 * Starts at real time and moves 10 s ahead on each fix, so fix times always increase.
	 */
	private long clock = System.currentTimeMillis();

	@Before
	public void openMainScreen() throws Exception {
		// the device's compass: an accelerometer and a magnetic field sensor
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		// The service is started before the screen is built, so the screen's first start request
		// has a running service to go to.
		service = run();
		// the device plays the app's arrival sound (2 s)
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + RuntimeEnvironment.getApplication().getPackageName()
				+ "/" + R.raw.arriveroutenode), new ShadowMediaPlayer.MediaInfo(2000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		// Recorded so teardown can unregister it from EventBus.
		screens.add(main);
		MapView mapView = main.findViewById(R.id.mapView);
		Waits.until(mapView::isLoaded);
		gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// Without an enabled GPS provider, simulated fixes would not reach the app's listeners.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** The host stops the location services the test ran when the app goes, with their timers. */
	@After
	public void stopServices() {
		for (LocationProcessService running : services) {
			running.onDestroy();
		}
		// the screens go with the app: no later test's event reaches them
		for (MainActivity screen : screens) {
			EventBus.getDefault().unregister(screen);
		}
	}

	private final List<MainActivity> screens = new java.util.ArrayList<>();

	private final List<LocationProcessService> services = new java.util.ArrayList<>();

	/**
	 * Each service started this way is recorded, so teardown destroys it along with its timers.
	 */
	LocationProcessService run() {
		LocationProcessService running = Host.runLocationService();
		services.add(running);
		return running;
	}

	/** One fix from the location device (WGS-84), walking pace. */
	void fix(double lng, double lat) throws Exception {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lng);
		fix.setLatitude(lat);
		// 1.2 m/s, a walking pace.
		fix.setSpeed(1.2f);
		// a new fix each 10 s: the location device hands a listener no fix sooner than its interval
		clock += 10000;
		fix.setTime(clock);
		// Elapsed-realtime nanoseconds follow the same clock, 10 s apart as 10 000 000 000 ns.
		fix.setElapsedRealtimeNanos(clock * 1000000L);
		gps.simulateLocation(fix);
		TextView lng0 = main.findViewById(R.id.txt_lng);
		// The longitude label has three characters before the number; the length check keeps
		// substring(3) from failing on a label not yet filled. The wait ends once the shown value
		// is within 0.00001 of the fix.
		Waits.until(() -> lng0.getText().length() > 3 && Math.abs(Double.parseDouble(lng0.getText().toString().substring(3)) - lng) < 0.00001);
	}

	void startWalking() throws Exception {
		main.findViewById(R.id.btn_trackstart).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_walk).performClick();
		// The walk is treated as started only once the store holds a track that is recording.
		Waits.until(() -> recording() != null);
	}

	static Track recording() {
		// This instance is used only for queries, so the two null arguments are not needed here.
		return new TraceLocateService(RuntimeEnvironment.getApplication(), null, null).findRecordingTrack();
	}

	static List<TrackNode> nodes(Track track) {
		return new TraceLocateService(RuntimeEnvironment.getApplication(), null, null).findNodes(track.getId());
	}

	/** A walking patrol started at 113.5795, 23.5506 and walked east 20 m a step, each step a node. */
	Track walkedEast(int steps) throws Exception {
		fix(113.5795, 23.5506);
		startWalking();
		for (int step = 1; step <= steps; step++) {
			// 0.0002 degrees of longitude at latitude 23.55 is about 0.0002 × 111 320 m × cos
			// 23.55° ≈ 20.4 m.
			fix(113.5795 + step * 0.0002, 23.5506);
		}
		Track track = recording();
		// One node for the starting fix plus one per step, so 3 steps give at least 4 nodes.
		Waits.until(() -> nodes(track).size() >= steps + 1);
		return track;
	}

	@Test
	public void startingAWalkingPatrolMakesATrackNotificationAndTimer() throws Exception {
		fix(113.5807, 23.5506);
		startWalking();
		Track track = recording();
		// Type 1 marks a walking patrol.
		assertEquals(1, (int) track.getType());
		assertTrue(track.getName().startsWith("巡护"));
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		Waits.until(() -> shadowOf(nm).getNotification(4387) != null);
		// The ongoing track notification shows the mileage text.
		assertTrue(shadowOf(shadowOf(nm).getNotification(4387)).getContentText().toString().startsWith("里程:"));
		Chronometer timer = main.findViewById(R.id.track_time);
		assertNotNull(timer);
	}
	@Test
	public void fixesBecomeNodesTheLineGrowsAndARouteNodeIsReached() throws Exception {
		// Posting a downloaded task gives the map the route nodes whose arrival is checked below.
		EventBus.getDefault().post(new DataSynEventTask(TaskMapTest.downloadedTask()));
		// east along the parallel of route node 东线入口 (WGS 113.5807, 23.5506; range 50 + 50 m), 20 m a step
		Track track = walkedEast(6);
		// Six steps of about 20 m each give about 0.12, so the stored distance is in kilometres.
		assertEquals(0.12, new TraceLocateService(RuntimeEnvironment.getApplication(), null, null).findById(track.getId()).getDistance(), 0.01);
		assertEquals("0.12", ((TextView) main.findViewById(R.id.track_dis)).getText().toString());
		Polyline line = null;
		for (Graphic g : TaskMapTest.graphics(main)) {
			// The track line is picked out by its line colour; if several match, the last one
			// wins.
			if (g.getGeometry() instanceof Polyline && ((SimpleLineSymbol) g.getSymbol()).getColor() == 0xaa1309d5) {
				line = (Polyline) g.getGeometry();
			}
		}
		// Seven points: the starting fix plus six steps.
		assertEquals(7, line.getPointCount());

		// the arrival is shown (another dialog, such as the update check's, may come after it)
		Waits.until(() -> ShadowDialog.getShownDialogs().stream().anyMatch(shown -> shown instanceof AlertDialog
				&& String.valueOf(shadowOf((AlertDialog) shown).getMessage()).contains("东线入口")));
		List<RouteTime> arrivals = new RouteService(RuntimeEnvironment.getApplication()).getTimes(track.getId());
		assertEquals(1, arrivals.size());
		// Exactly one arrival, recorded against route node 111.
		assertEquals(111, (int) arrivals.get(0).getRouteNode().getId());
	}
	void stopAndConfirm() {
		main.findViewById(R.id.btn_trackstop).performClick();
		Dialog prompt = ShadowDialog.getLatestDialog();
		// Confirms on the stop prompt.
		prompt.findViewById(R.id.btn_comfirm).performClick();
	}

	@Test
	public void stoppingSavesTheNamedTrackAndUploadsIt() throws Exception {
		logIn();
		Track track = walkedEast(3);
		stopAndConfirm();

		// The server may receive several saveTrack calls, so the wait looks for this track's id
		// among them.
		Waits.until(() -> server.received("/api/protal/track/saveTrack").stream().anyMatch(t -> track.getId().equals(t.getString("id"))));
		JSONObject sent = server.received("/api/protal/track/saveTrack").stream().filter(t -> track.getId().equals(t.getString("id"))).findFirst().get();
		assertEquals(track.getId(), sent.getString("id"));
		// The upload carries the logged-in user's id.
		assertEquals("1", sent.getString("userId"));
		assertTrue(sent.getJSONArray("nodes").size() >= 3);
		TraceLocateService tracks = new TraceLocateService(RuntimeEnvironment.getApplication(), null, null);
		// isSync becomes 1 only after the upload completes, so it is polled.
		Waits.until(() -> tracks.findById(track.getId()).getIsSync() == 1);
		Track saved = tracks.findById(track.getId());
		assertTrue(saved.isNormalSave());
		// A saved track gets a new name prefix, unlike the 巡护 prefix it had while recording.
		assertTrue(saved.getName().startsWith("张林-"));
		// Three steps of about 20 m give 0.06 km.
		assertEquals(0.06, saved.getDistance(), 0.01);
		assertEquals(View.VISIBLE, main.findViewById(R.id.trackbar).getVisibility());

		// the next patrol draws a line of its own
		startWalking();
		Track next = recording();
		fix(113.5803, 23.5506);
		fix(113.5805, 23.5506);
		Waits.until(() -> nodes(next).size() >= 3);
		// Three points, the restart fix plus two new ones, show that the new line does not
		// continue the previous one.
		assertEquals(3, trackLine().getPointCount());
	}

	@Test
	public void aTrackShorterThanTheSettingIsDiscarded() throws Exception {
		// The minimum track distance is set to 50; the one step below is 0.0003 degrees, about 30
		// m, so the track is too short.
		AppPrefs.putSharedInt(RuntimeEnvironment.getApplication(), "route_trackdistance", 50);
		fix(113.5795, 23.5506);
		startWalking();
		fix(113.5798, 23.5506);
		Track track = recording();
		Waits.until(() -> nodes(track).size() >= 2);
		// Stopping is not confirmed here; the too-short track is deleted and a toast is shown
		// instead of the save flow.
		main.findViewById(R.id.btn_trackstop).performClick();
		Waits.until(() -> new TraceLocateService(RuntimeEnvironment.getApplication(), null, null).findById(track.getId()) == null);
		assertEquals("距离过短,无法记录", ShadowToast.getTextOfLatestToast());
	}
	@Test
	public void aPhotoAVoiceClipAndAVideoBecomeOneMediaNodeWithItsMarker() throws Exception {
		fix(113.5795, 23.5506);
		startWalking();
		fix(113.5797, 23.5506);
		Track track = recording();

		// photo: the patrol photo screen asks the camera, which leaves its shot in the temp file
		main.findViewById(R.id.btn_trackphoto).performClick();
		// The main screen opens the photo screen for a result; that intent builds the photo screen
		// directly.
		Intent toPhoto = shadowOf(main).getNextStartedActivityForResult().intent;
		TakePhotoActivity photoScreen = Robolectric.buildActivity(TakePhotoActivity.class, toPhoto).setup().get();
		Intent camera = shadowOf(photoScreen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 64 × 48 JPEG into the temp path, where the camera would leave its shot.
		try (FileOutputStream out = new FileOutputStream(ImgStoreService.getTempImgPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(photoScreen).receiveResult(camera, Activity.RESULT_OK, null);
		photoScreen.findViewById(R.id.btn_headrbtn).performClick();
		// The photo screen's own result code and intent are handed back to the main screen, as the
		// system would do when it finishes.
		shadowOf(main).receiveResult(toPhoto, shadowOf(photoScreen).getResultCode(), shadowOf(photoScreen).getResultIntent());
		// Type 1 marks a media node.
		Waits.until(() -> nodes(track).stream().anyMatch(n -> n.getType() == 1));

		// voice: record, stop, keep
		main.findViewById(R.id.btn_trackvoice).performClick();
		Dialog voice = ShadowDialog.getLatestDialog();
		voice.findViewById(R.id.btn_record).performClick();
		voice.findViewById(R.id.btn_record).performClick();
		// The first tap starts recording, the second stops it, and confirm keeps the clip.
		voice.findViewById(R.id.btn_comfirm).performClick();

		// video: the camera app records a clip and hands back its media-store row
		File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "VID_1.mp4");
		FileUtils.writeByteArrayToFile(clip, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		EventTest.DeviceMediaStore.recorded = clip.getPath();
		// The media-store provider is registered under the "media" authority, so the content URI
		// returned below resolves to the recorded file.
		Robolectric.buildContentProvider(EventTest.DeviceMediaStore.class).create("media");
		main.findViewById(R.id.btn_trackmedia).performClick();
		Intent video = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		shadowOf(main).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/1")));

		// The wait ends only when one node holds all three media, which shows they were merged and
		// not split across nodes.
		Waits.until(() -> nodes(track).stream().anyMatch(n -> n.getType() == 1 && n.getVoice() != null && n.getMedia() != null));
		TrackNode media = nodes(track).stream().filter(n -> n.getType() == 1).findFirst().get();
		assertTrue(new File(media.getImg()).exists());
		assertTrue(new File(media.getMedia()).exists());
		RouteMarker marker = null;
		for (Object m : main.getMap().getAllMarker()) {
			// The marker for the media node is the one whose extras carry a track_photo key.
			if (((RouteMarker) m).getExtraInfo().containsKey("track_photo")) {
				marker = (RouteMarker) m;
			}
		}
		assertEquals(media.getImg(), marker.getExtraInfo().getString("track_photo"));
		assertEquals(media.getVoice(), marker.getExtraInfo().getString("track_voice"));
		assertEquals(media.getMedia(), marker.getExtraInfo().getString("track_media"));
	}
	@Test
	public void aPatrolCutOffByAKillIsRestoredAndRecordingGoesOn() throws Exception {
		EventBus.getDefault().post(new DataSynEventTask(TaskMapTest.downloadedTask()));
		Track track = walkedEast(3);
		killAndReopen();
		assertEquals(View.VISIBLE, main.findViewById(R.id.track_info_bar).getVisibility());
		// Four points: the start plus three steps, rebuilt after the reopen.
		assertEquals(4, trackLine().getPointCount());
		// The downloaded task survives the kill, with id 1.
		assertEquals(1, (int) main.getTasks().get(0).getId());

		// the screen starts at the last fix kept before the kill, so the line goes on with each new fix
		fix(113.5805, 23.5506);
		fix(113.5807, 23.5506);
		Waits.until(() -> nodes(track).size() >= 6);
		// The sixth node has sequence 6, so numbering goes on after the restore with no gap or
		// restart.
		assertEquals(6, (int) nodes(track).get(5).getSequence());
		assertEquals(6, trackLine().getPointCount());
		// From 113.5795 to 113.5807 is 0.0012 degrees, six steps of about 20 m, which gives 0.12
		// km.
		assertEquals(0.12, new TraceLocateService(RuntimeEnvironment.getApplication(), null, null).findById(track.getId()).getDistance(), 0.01);
	}

	/** The location device stops handing fixes to every listener the app registered. */
	void locationListenersGo() {
		// Each listener the shadow knows of is removed from the real manager, as a system kill
		// would do.
		for (LocationListener listener : gps.getLocationUpdateListeners()) {
			((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
		}
	}

	/** The system kills the app: its location listeners go with it; then the user opens it again. */
	void killAndReopen() throws Exception {
		locationListenersGo();
		// A fresh service instance stands for the process the system starts again.
		LocationProcessService service = run();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		screens.add(main);
		Waits.until(((MapView) main.findViewById(R.id.mapView))::isLoaded);
		// Hands the new service the start requests the reopened screen queued.
		deliverStarts(service);
	}

	@Test
	public void aRestoredPatrolStoppedBeforeItsNextFixIsSaved() throws Exception {
		Track track = walkedEast(3);
		killAndReopen();
		// the restored distance asks for the stop prompt; the track is saved without a new fix
		stopAndConfirm();
		TraceLocateService tracks = new TraceLocateService(RuntimeEnvironment.getApplication(), null, null);
		Waits.until(() -> tracks.findById(track.getId()).isNormalSave());
		// The distance of the restored three steps, 0.06 km, is kept with no new fix.
		assertEquals(0.06, tracks.findById(track.getId()).getDistance(), 0.01);
	}

	/** What the host does with the intents the app starts the location service with: hands them to the running service. */
	static void deliverStarts(LocationProcessService service) {
		Intent start;
		int id = 1;
		// Drains the whole started-service queue; intents whose action is not the service's class
		// name are dropped, and the rest get start ids 1, 2 and so on.
		while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (LocationProcessService.class.getName().equals(start.getAction())) {
				service.onStartCommand(start, 0, id++);
			}
		}
	}

	Polyline trackLine() {
		Polyline line = null;
		for (Graphic g : TaskMapTest.graphics(main)) {
			if (g.getGeometry() instanceof Polyline && ((SimpleLineSymbol) g.getSymbol()).getColor() == 0xaa1309d5) {
				line = (Polyline) g.getGeometry();
			}
		}
		// Null if no graphic has the track line's colour.
		return line;
	}
	@Test
	public void whileLoggedInThePositionGoesUpTheFenceExitIsReportedAndASignInPointIsNear() throws Exception {
		logIn();
		// the fence the login screen keeps (seed fence 21 of ranger1, GCJ-02)
		AppPrefs.putSharedString(RuntimeEnvironment.getApplication(), "eFence", "{\"id\":21,\"lng1\":\"113.5700\",\"lat1\":\"23.5350\","
				+ "\"lng2\":\"113.6400\",\"lat2\":\"23.5350\",\"lng3\":\"113.6400\",\"lat3\":\"23.5950\",\"lng4\":\"113.5700\",\"lat4\":\"23.5950\"}");
		SignInTask point = new SignInTask();
		point.setId(7);
		point.setLng("113.5660");
		point.setLat("23.5480");
		// A sign-in point is stored in the app database the screen reads its sign-in tasks from.
		new com.lorvavo.mobile.gm.db.DatabaseHelper(main).getDao(SignInTask.class).create(point);
		final List<Intent> near = new java.util.ArrayList<>();
		main.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Collects every arrive_sign_in_node broadcast so the test can read the task it
				// carries.
				near.add(intent);
			}
		}, new IntentFilter("arrive_sign_in_node"));
		// the service's start, as the host hands it the main screen's first request
		deliverStarts(service);
		// west of the fence (WGS 113.5600 is GCJ 113.565)
		fix(113.5600, 23.5500);

		// Both effects come from the same fix, the fence-exit report and the near-point broadcast.
		Waits.until(() -> !server.received("/api/fence/outFence").isEmpty() && !near.isEmpty());
		JSONObject out = server.received("/api/fence/outFence").get(0);
		assertEquals(21, out.getIntValue("fence_id"));
		assertEquals(1, out.getIntValue("uid"));
		assertEquals(7, ((SignInTask) near.get(0).getSerializableExtra("signInTask")).getId());

		// the next pass of the 60 s position loop
		long end = System.currentTimeMillis() + 75000;
		// A matching report has lng within 0.001 of 113.56, the WGS value; the GCJ value 113.565
		// is 0.005 away and would not match.
		while (server.received("/api/protal/user/reciveRealLoc").stream().noneMatch(p -> Math.abs(p.getDoubleValue("lng") - 113.56) < 0.001)
				&& System.currentTimeMillis() < end) {
			// Idles the main looper every 200 ms, so tasks the position loop posts there can run.
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(200);
		}
		JSONObject position = server.received("/api/protal/user/reciveRealLoc").stream().filter(p -> Math.abs(p.getDoubleValue("lng") - 113.56) < 0.001).findFirst().get();
		assertEquals("1", position.getString("userId"));
		assertEquals(113.56, position.getDoubleValue("lng"), 0.001);
	}
	@Test
	public void theWatchdogRestoresAKilledRecordingServiceAndTheMinuteAlarmRestartsLocation() throws Exception {
		Track track = walkedEast(1);
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm watchdog = null;
		ShadowAlarmManager.ScheduledAlarm minute = null;
		// The two alarms are told apart by the action of the intent each one fires.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			String action = shadowOf(alarm.operation).getSavedIntent().getAction();
			if ("com.lorvavo.action.watchdog.service".equals(action)) {
				watchdog = alarm;
			} else if ("intentLocation".equals(action)) {
				minute = alarm;
			}
		}
		// The location alarm repeats every 60 000 ms.
		assertEquals(60000L, minute.getIntervalMs());

		// the system stops the location device for the app; the minute alarm starts it again
		locationListenersGo();
		minute.operation.send();
		// Sending the PendingIntent only queues work; idling the main looper runs it, so the
		// restarted listener is in place before the next fix.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		fix(113.5799, 23.5506);
		// A third node shows recording resumed: the start, the step, and the fix after the alarm.
		Waits.until(() -> nodes(track).size() >= 3);

		// the system kills the recording service; the watchdog alarm finds it gone and restores it
		locationListenersGo();
		// Empties the started-service queue, so the next entry read is the one the watchdog
		// starts.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		watchdog.operation.send();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		// The watchdog's start carries restore set to "true".
		assertEquals("true", restart.getStringExtra("restore"));
		deliverStarts(run());
		fix(113.5801, 23.5506);
		Waits.until(() -> nodes(track).size() >= 4);
		// The node after the restore gets sequence 4, following the three recorded before.
		assertEquals(4, (int) nodes(track).get(3).getSequence());
		// and the next check is armed
		assertTrue(shadowOf(alarms).getScheduledAlarms().stream().anyMatch(a -> a != null
				&& "com.lorvavo.action.watchdog.service".equals(shadowOf(a.operation).getSavedIntent().getAction())));
	}

	@Test
	public void aRecordingServiceThatTheSystemRestartsWithNoIntentGoesOnWithTheTrack() throws Exception {
		Track track = walkedEast(1);
		locationListenersGo();
		// a sticky service killed with its process is started again with no intent
		run().onStartCommand(null, 0, 1);
		fix(113.5799, 23.5506);
		// A third node shows the track goes on after a start with no intent.
		Waits.until(() -> nodes(track).size() >= 3);
	}

	@Test
	public void theKeepAliveJobRelaunchesTheAppForALoggedInUserWhenItsProcessIsGone() throws Exception {
		logIn();
		// the CQ build starts it at app start; here the host creates it
		DaemonService daemon = Robolectric.buildService(DaemonService.class).create().get();
		JobScheduler jobs = (JobScheduler) main.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// The created service has scheduled a periodic job that it serves itself.
		JobInfo job = jobs.getAllPendingJobs().get(0);
		assertTrue(job.isPeriodic());
		assertEquals(DaemonService.class.getName(), job.getService().getClassName());

		daemon.onStartJob(null);
		// With the default process list, no relaunch happens.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		ActivityManager manager = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		// only the download process is left
		ActivityManager.RunningAppProcessInfo downloads = new ActivityManager.RunningAppProcessInfo();
		downloads.processName = main.getPackageName() + ":filedownloader";
		// Only the ":filedownloader" process is left running, so the app's main process counts as
		// gone.
		shadowOf(manager).setProcesses(java.util.Collections.singletonList(downloads));
		daemon.onStartJob(null);
		Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashFragmentActivity.class.getName(), relaunch.getComponent().getClassName());
	}
	@Test
	public void theCompassHeadingTurnsThePositionMarkerDuringAPatrol() throws Exception {
		fix(113.5795, 23.5506);
		startWalking();
		fix(113.5797, 23.5506);
		// lying flat, magnetic north along the device's -x axis: heading east (90 degrees)
		SensorManager sensors = (SensorManager) main.getSystemService(Context.SENSOR_SERVICE);
		// Gravity along +z alone means the device lies flat.
		SensorEvent gravity = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] { 0f, 0f, 9.81f }).build();
		// A field with its horizontal part along −x, together with the flat gravity above, gives a
		// heading of 90 degrees.
		SensorEvent field = SensorEventBuilder.newBuilder(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] { -30f, 0f, -40f }).build();
		shadowOf(sensors).sendSensorEventToListeners(gravity);
		shadowOf(sensors).sendSensorEventToListeners(field);
		// Passes once the position marker symbol's angle is within 0.5 of 90 degrees.
		Waits.until(() -> TaskMapTest.graphics(main).stream().anyMatch(g -> g.getSymbol() instanceof PictureMarkerSymbol
				&& Math.abs(((PictureMarkerSymbol) g.getSymbol()).getAngle() - 90f) < 0.5f));
	}
}
