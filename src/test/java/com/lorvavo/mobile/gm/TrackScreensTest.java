/*
 * Exercises the saved-track screens: the list, the replay map, the detail screen and the sync
 * started by a connectivity broadcast. savedTrack is the shared fixture. It logs in, saves a
 * track, writes a photo and a voice file into the app's jpg directory, stores five nodes and one
 * event, and reads the track back. replay opens TrackViewActivity with the track under "loadTrack"
 * and waits until the map has loaded and a polyline is drawn. Uploads are checked through the
 * shared server's record of received bodies via sent, and stored sync flags are polled with
 * Waits.until.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.esri.core.geometry.Point;
import com.lorvavo.mobile.gm.action.MediaNodeViewActivity;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import java.time.Duration;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.lorvavo.mobile.gm.action.ImgEventActivity;
import com.lorvavo.mobile.gm.action.PhotoViewActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.TrackActivity;
import com.lorvavo.mobile.gm.action.TrackDetailActivity;
import com.lorvavo.mobile.gm.action.TrackListActivity;
import com.lorvavo.mobile.gm.action.TrackViewActivity;
import com.lorvavo.mobile.gm.db.DatabaseHelper;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.LocalSignInTask;
import com.lorvavo.mobile.gm.service.UploadTaskCompleteIntentService;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.domain.TrackNode;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.message.widget.NestedListView;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.widget.Album;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The saved tracks' list, replay and detail screens. */
public class TrackScreensTest extends SharedBackendTest {
	/** A patrol as the recorder leaves it: five nodes over 1 h, the third with a photo and a voice clip, and an event with a photo. */
	static Track savedTrack() throws Exception {
		logIn();
		TrackService tracks = new TrackService(RuntimeEnvironment.getApplication());
		Track track = new Track();
		track.setName("张林-26/12/14 8:0");
		track.setType(1);
		// The track spans 3600000 ms, which is one hour, so a distance of 3.0 gives the speed of 3
		// that the replay and detail screens show.
		track.setStartTime(1765670400000L);
		track.setEndTime(1765670400000L + 3600000L);
		track.setDistance(3.0);
		track.setUserId("1");
		track.setNormalSave(true);
		// The track is saved first so that it has an id before the nodes and the event refer to
		// it.
		tracks.save(track);
		File dir = new File(EnvirUtils.getAppDirectory("jpg"));
		// mkdirs creates the jpg directory so the FileOutputStream below can create the file.
		dir.mkdirs();
		File photo = new File(dir, "node.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A 64×48 bitmap compressed to JPEG at quality 90 gives a decodable photo for the
			// screens that open it.
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		File voice = new File(dir, "node.m4a");
		// The node below stores only this file's path.
		FileUtils.writeByteArrayToFile(voice, new byte[] { 0, 0, 0, 24, 'f', 't', 'y', 'p' });
		EventService events = new EventService(RuntimeEnvironment.getApplication());
		for (int i = 0; i < 5; i++) {
			// Longitudes step by 0.002 from 113.5795 to 113.5875 at one latitude, so the line has
			// five distinct points; nodes are numbered 1 to 5.
			TrackNode node = new TrackNode(new MapPoint(113.5795 + i * 0.002, 23.5506), i + 1);
			node.setTrack(track);
			// Only the third node (i == 2, at 113.5835) gets type 1 with a photo and a voice. It
			// is the one node that findAttachNode returns later.
			if (i == 2) {
				node.setType(1);
				node.setImg(photo.getPath());
				node.setVoice(voice.getPath());
			}
			// A new TraceLocateService is built for each node with null for both other arguments,
			// and only its saveNode is called.
			new com.lorvavo.mobile.gm.service.tool.TraceLocateService(RuntimeEnvironment.getApplication(), null, null).saveNode(node);
		}
		Event event = new Event();
		event.setType(1);
		event.setTypeName("火情");
		event.setContent("林缘冒烟");
		event.setLng(113.5815);
		event.setLat(23.5506);
		event.setImg(photo.getPath());
		// The event falls 600000 ms, ten minutes, after the track starts.
		event.setCreatetime(track.getStartTime() + 600000L);
		event.setTrack(track);
		events.save(event);
		// The track is read back from storage, so callers get it as it was saved.
		return tracks.findById(track.getId());
	}

	@Test
	public void theHubsTrackListReturnsThePickedTrackAndTheMapReplaysIt() throws Exception {
		Track track = savedTrack();
		Host.runLocationService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SetActivity hub = LoginTest.openHub(main);
		hub.findViewById(R.id.btn_track_record).performClick();
		// This takes the hub's pending start, the intent that opens TrackListActivity.
		Intent toList = shadowOf(hub).getNextStartedActivityForResult().intent;
		TrackListActivity list = Robolectric.buildActivity(TrackListActivity.class, toList).setup().get();
		ListView rows = list.findViewById(R.id.listView);
		// The saved track is the only row.
		assertEquals(1, rows.getAdapter().getCount());
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);

		// The list finishes with result code 24 and puts the picked track in the "track" extra.
		assertEquals(24, shadowOf(list).getResultCode());
		assertEquals(track.getId(), ((Track) shadowOf(list).getResultIntent().getSerializableExtra("track")).getId());
		// The main screen then starts the replay with the same track under "loadTrack".
		Intent replay = shadowOf(main).getNextStartedActivity();
		assertEquals(TrackViewActivity.class.getName(), replay.getComponent().getClassName());
		assertEquals(track.getId(), ((Track) replay.getSerializableExtra("loadTrack")).getId());

		// the same list as TrackActivity, which the host starts: the pick comes back as "loadTrack"
		TrackActivity other = Robolectric.buildActivity(TrackActivity.class).setup().get();
		ListView otherRows = other.findViewById(R.id.listTrack);
		// TrackActivity lists the same tracks, but it returns the pick under "loadTrack".
		otherRows.performItemClick(otherRows.getAdapter().getView(0, null, otherRows), 0, 0);
		assertEquals(24, shadowOf(other).getResultCode());
		assertEquals(track.getId(), ((Track) shadowOf(other).getResultIntent().getSerializableExtra("loadTrack")).getId());
	}

	static TrackViewActivity replay(Track track) throws Exception {
		TrackViewActivity view = Robolectric.buildActivity(TrackViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TrackViewActivity.class).putExtra("loadTrack", track)).setup().get();
		// Waits.until waits first for the map to load and then for a polyline, with up to 15 s for
		// each wait.
		Waits.until(((MapView) view.findViewById(R.id.mapView))::isLoaded);
		Waits.until(() -> TaskMapTest.graphics(view).stream().anyMatch(g -> g.getGeometry() instanceof Polyline));
		return view;
	}

	@Test
	public void theReplayDrawsTheTrackUploadsItAndDeletesItWithItsNodesFilesAndEvents() throws Exception {
		Track track = savedTrack();
		TrackViewActivity view = replay(track);
		Polyline line = null;
		int pictures = 0;
		// If several polylines are present, the last one is kept. If none is present, line stays
		// null and the point-count check fails.
		for (Graphic g : TaskMapTest.graphics(view)) {
			if (g.getGeometry() instanceof Polyline) {
				line = (Polyline) g.getGeometry();
				assertEquals(0xAA1309D5, ((SimpleLineSymbol) g.getSymbol()).getColor());
			} else if (g.getSymbol() instanceof PictureMarkerSymbol) {
				pictures++;
			}
		}
		// The line has one point for each of the five nodes.
		assertEquals(5, line.getPointCount());
		// start, end, the media node and the event
		assertEquals(4, pictures);
		assertEquals("3", ((TextView) view.findViewById(R.id.track_speed)).getText().toString());

		view.findViewById(R.id.head_sync).performClick();
		// The sync button shows the upload button, which sends the track.
		view.findViewById(R.id.upLoad).performClick();
		// sent returns null until the server has a body with this track's id, which makes it the
		// wait condition.
		Waits.until(() -> sent(track) != null);
		assertEquals(3.0, sent(track).getDoubleValue("distance"), 0.001);
		TrackService tracks = new TrackService(RuntimeEnvironment.getApplication());
		// The stored track counts as synced only after the reply is handled, so this is polled
		// separately from the request.
		Waits.until(() -> tracks.findById(track.getId()).getIsSync() == 1);

		// The photo path is read before deleting, since the deletion removes the nodes it is
		// stored on.
		String photo = tracks.findAttachNode(track.getId()).get(0).getImg();
		view.findViewById(R.id.head_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		// After confirming, the view finishes with result code 39.
		assertEquals(39, shadowOf(view).getResultCode());
		assertTrue(view.isFinishing());
		assertNull(tracks.findById(track.getId()));
		// After the deletion, findNodes returns null rather than an empty list.
		assertNull(tracks.findNodes(track.getId()));
		assertTrue(new EventService(RuntimeEnvironment.getApplication()).findByTrack(track.getId()).isEmpty());
		// The deletion also removes the photo file from disk.
		assertFalse(new File(photo).exists());
	}

	@Test
	public void theDetailShowsTheFiguresAndOpensEventsPhotosAndVoice() throws Exception {
		Track track = savedTrack();
		TrackViewActivity view = replay(track);
		// a tap on the media marker shows "查看", which opens the node's photo and voice
		MapView mapView = view.findViewById(R.id.mapView);
		TrackNode mediaNode = new TrackService(RuntimeEnvironment.getApplication()).findAttachNode(track.getId()).get(0);
		// The media node's stored coordinates are converted to Mercator and then to screen
		// coordinates, so the tap lands on its marker.
		Point at = mapView.toScreenPoint(ArcGisMap.mercatorFromGCJ(new MapPoint(mediaNode.getLng(), mediaNode.getLat())));
		long t = SystemClock.uptimeMillis();
		// A down event and an up event 50 ms apart at the same point make a tap.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
		// Advancing the main looper by 400 ms runs the work due in that time, so the tap's delayed
		// handling has shown the callout before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		TextView look = mapView.getCallout().getContent().findViewById(R.id.content);
		assertEquals("查看", look.getText().toString());
		look.performClick();
		// "查看" starts MediaNodeViewActivity for a result, with the node's photo and voice paths as
		// extras.
		Intent toNode = shadowOf(view).getNextStartedActivityForResult().intent;
		assertEquals(MediaNodeViewActivity.class.getName(), toNode.getComponent().getClassName());
		assertEquals(mediaNode.getImg(), toNode.getStringExtra("img"));
		assertEquals(mediaNode.getVoice(), toNode.getStringExtra("voice"));
		// setup() must complete without throwing for the media screen built from this intent.
		Robolectric.buildActivity(MediaNodeViewActivity.class, toNode).setup();

		// The info bar opens the detail screen.
		view.findViewById(R.id.track_info_bar).performClick();
		Intent toDetail = shadowOf(view).getNextStartedActivity();
		TrackDetailActivity detail = Robolectric.buildActivity(TrackDetailActivity.class, toDetail).setup().get();
		// These are the exact figures and spacing the detail screen shows for the fixture: 3 km, 3
		// km/h, one event, one photo and one voice.
		assertEquals("总里程:   3km", text(detail, R.id.distance));
		assertEquals("速度:3km/h", text(detail, R.id.speed));
		assertEquals("事件:    1个", text(detail, R.id.event_txt));
		assertEquals("照片:    1张", text(detail, R.id.photo_txt));
		assertEquals("语音:    1个", text(detail, R.id.voice_txt));

		NestedListView events = detail.findViewById(R.id.eventlist);
		// Picking the event row opens ImgEventActivity.
		events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
		Intent toEvent = shadowOf(detail).getNextStartedActivity();
		assertEquals(ImgEventActivity.class.getName(), toEvent.getComponent().getClassName());

		Album photos = detail.findViewById(R.id.photo_gallery);
		// A photo tap opens an operation dialog. Its view button starts PhotoViewActivity for a
		// result.
		photos.performItemClick(null, 0, 0);
		Dialog operate = ShadowDialog.getLatestDialog();
		operate.findViewById(R.id.view).performClick();
		Intent toPhoto = shadowOf(detail).getNextStartedActivityForResult().intent;
		assertEquals(PhotoViewActivity.class.getName(), toPhoto.getComponent().getClassName());
		Robolectric.buildActivity(PhotoViewActivity.class, toPhoto).setup();

		Album voices = detail.findViewById(R.id.voice_gallery);
		// A voice tap opens the same kind of dialog. Its view button opens a playback dialog
		// titled "播放录音".
		voices.performItemClick(null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.view).performClick();
		assertEquals("播放录音", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.name)).getText().toString());
	}

	/** The track as the backend got it, or null. */
	private static com.alibaba.fastjson.JSONObject sent(Track track) {
		// server.received returns the JSON bodies the shared server got on this path.
		for (com.alibaba.fastjson.JSONObject item : server.received("/api/protal/track/saveTrack")) {
			// Ids are compared as strings, the request's "id" field against the track's id.
			if (track.getId().equals(item.getString("id"))) {
				return item;
			}
		}
		return null;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
	@Test
	public void aReturningNetworkSendsUnsyncedTracksSignInsAndStartsTheTaskUpload() throws Exception {
		Track track = savedTrack();
		LocalSignInTask signIn = new LocalSignInTask();
		// The sign-in belongs to user 1 and task 1 and is stored as not yet synced (isSync 0).
		signIn.setuId(1);
		signIn.setTaskId(1);
		signIn.setSignInTime("2026-12-14 08:30:00");
		signIn.setIsSync(0);
		// The sign-in is written straight through the DAO, with no screen involved.
		new DatabaseHelper(RuntimeEnvironment.getApplication()).getDao(LocalSignInTask.class).create(signIn);

		// A bare connectivity broadcast stands for the network returning; the test expects it to
		// send the unsynced track and sign-in.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The wait covers both uploads, since they can arrive in either order.
		Waits.until(() -> sent(track) != null && !server.received("/api/signin/signState").isEmpty());
		assertEquals(1, server.received("/api/signin/signState").get(0).getIntValue("task_id"));
		TrackService tracks = new TrackService(RuntimeEnvironment.getApplication());
		Waits.until(() -> tracks.findById(track.getId()).getIsSync() == 1);
		// and the track's pending event
		EventService events = new EventService(RuntimeEnvironment.getApplication());
		// The track's event is synced too; its sync flag becomes 1.
		Waits.until(() -> events.findByTrack(track.getId()).get(0).getSyncFlag() == 1);
		// The task upload starts as UploadTaskCompleteIntentService.
		Intent taskUpload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UploadTaskCompleteIntentService.class.getName(), taskUpload.getComponent().getClassName());
	}
}
