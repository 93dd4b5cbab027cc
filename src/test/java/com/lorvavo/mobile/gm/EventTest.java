/*
 * Robolectric tests that drive the event screen and the screens around it (the main map, the event
 * list, the settings hub, the nearby list, the media viewers and the video recorder) by clicking
 * their views, then check what EventService and TrackService hold afterwards. The helpers
 * mainScreenAt, eventScreenFrom, openFromList and pickInGrid build screens the way the app starts
 * them, and several tests share them. A result travels between screens in two steps: the test
 * takes the intent a screen started for a result, then feeds the finished screen's result back
 * through receiveResult with that same intent. Each step therefore needs the previous click to
 * have started the next screen. DeviceMediaStore models a device media store and DeviceRecorder
 * models a recorder that fails when stopped too soon.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import com.lorvavo.mobile.gm.action.ImgEventActivity;
import com.lorvavo.mobile.gm.action.PhotoScrollActivity;
import com.lorvavo.mobile.gm.action.PhotoViewActivity;
import com.lorvavo.mobile.gm.action.VideoRecordActivity;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.widget.Album;
import java.io.FileOutputStream;
import java.io.OutputStream;
import com.lorvavo.mobile.gm.service.ImgStoreService;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.lorvavo.mobile.gm.action.EventListActivity;
import com.lorvavo.mobile.gm.action.EventNearbyListActivity;
import com.lorvavo.mobile.gm.action.EventSetActivity;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.service.TrackService;
import com.lorvavo.mobile.gm.service.EventService;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import android.os.SystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events made and changed on the event screen (EventSetActivity), started as the app starts it. */
public class EventTest extends SharedBackendTest {
	@Before
	public void logInBeforeEach() {
		// Runs before every test, so screens that read the current user find one; the first test's
		// saved event expects userId 1 from this login.
		logIn();
	}

	/**
	 * Builds the main screen and gives it a GPS fix at (lng, lat), returning only once the screen
	 * has shown that longitude; tests that read the position or the map can start straight away.
	 */
	static MainActivity mainScreenAt(double lng, double lat) throws Exception {
		// Started before the activity is built, so the main screen is created with the location
		// service already running.
		Host.runLocationService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapView mapView = main.findViewById(R.id.mapView);
		// The fix is pushed only after the map reports it has loaded.
		Waits.until(mapView::isLoaded);
		ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is enabled before the fix is simulated, so it counts as available when
		// the fix arrives.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(lng);
		fix.setLatitude(lat);
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);
		TextView shown = main.findViewById(R.id.txt_lng);
		// Waits on the label rather than the fix, matching the first six characters of the
		// longitude: 113.6012 gives "113.60", so the label must begin with the longitude prefix
		// followed by 113.60.
		Waits.until(() -> shown.getText().toString().startsWith("经度:" + String.valueOf(lng).substring(0, 6)));
		return main;
	}

	/** The main screen's event control opens the event screen for a result, with the position and its address. */
	static Intent eventScreenFrom(MainActivity main, int control) throws Exception {
		// peek leaves the started intent in the queue until the wait sees it; get then takes it
		// off the queue, and the caller reuses it in receiveResult so the result matches this
		// request.
		main.findViewById(control).performClick();
		Waits.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EventSetActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Picks an item of the dialog grid the event screen shows (subtype). */
	static void pickInGrid(String text) {
		// Reads the most recent dialog, so call this straight after the click that opened the
		// grid.
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each adapter item is a map, and the shown text sits under the "data" key.
			if (text.equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(i)).get("data"))) {
				// The row view comes from the adapter with no recycled view, and the position
				// doubles as the item id.
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
				return;
			}
		}
		// Fails loudly when no item matches, for example when a label in the grid is renamed.
		throw new AssertionError("no " + text);
	}

	@Test
	public void anEventMadeFromTheMainScreenIsSavedAndMarkedOnTheMap() throws Exception {
		MainActivity main = mainScreenAt(113.6012, 23.5623);
		Intent intent = eventScreenFrom(main, R.id.btn_event);
		// Built from the intent the main screen started, so the screen receives the position and
		// address the main screen put in it.
		ActivityController<EventSetActivity> controller = Robolectric.buildActivity(EventSetActivity.class, intent).setup();
		EventSetActivity screen = controller.get();
		assertTrue(((TextView) screen.findViewById(R.id.address)).getText().length() > 0);

		screen.findViewById(R.id.type_bar).performClick();
		((android.widget.RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.deal_radio)).check(R.id.forest);
		// Choosing the forest option in the type dialog relabels the subtype field; the subtype
		// picked next comes from that category's grid.
		assertEquals("林业设施类型", ((TextView) screen.findViewById(R.id.etype)).getText().toString());
		screen.findViewById(R.id.etype_bar).performClick();
		pickInGrid("瞭望塔");
		((TextView) screen.findViewById(R.id.txt_econtent)).setText("瞭望塔玻璃破损");
		screen.findViewById(R.id.time_bar).performClick();
		// Confirms the time picker without changing it, so the event keeps the preset time.
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		screen.findViewById(R.id.btn_save).performClick();

		List<Event> saved = new EventService(screen).loadAll();
		// Exactly one event, so this single save wrote one row.
		assertEquals(1, saved.size());
		Event event = saved.get(0);
		// Type 3 goes with the forest option; the hub test also sets type 3 by hand so an event
		// lands in the forest list.
		assertEquals(Integer.valueOf(3), event.getType());
		assertEquals("瞭望塔", event.getTypeName());
		assertEquals("瞭望塔玻璃破损", event.getContent());
		assertEquals(Integer.valueOf(1), event.getUserId());
		// 0 means not yet reported; later tests set 1 to make an event reported and locked.
		assertEquals(0, event.getSyncFlag());
		assertEquals(113.6012, event.getLng(), 1e-4);
		// 34 is the result code the event screen sets after a save, and after a delete in a later
		// test.
		assertEquals(34, shadowOf(screen).getResultCode());

		int before = TaskMapTest.graphics(main).size();
		// Delivering the saved result to the main screen must add at least one graphic to the map.
		shadowOf(main).receiveResult(intent, 34, shadowOf(screen).getResultIntent());
		assertTrue(TaskMapTest.graphics(main).size() > before);
	}

	/** Opens the event list of a category as the settings hub does, and a row of it as the user taps it. */
	static EventSetActivity openFromList(int type, Event event) {
		Intent list = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class).putExtra("eventType", type);
		EventListActivity screen = Robolectric.buildActivity(EventListActivity.class, list).setup().get();
		ListView rows = screen.findViewById(R.id.listView);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are built through the adapter instead of being read from the list's laid-out
			// children.
			View row = rows.getAdapter().getView(i, null, rows);
			// The id must equal the row's text exactly.
			if (event.getId().equals(((TextView) row.findViewById(R.id.event_id)).getText().toString())) {
				rows.performItemClick(row, i, i);
				Intent open = shadowOf(screen).getNextStartedActivityForResult().intent;
				return Robolectric.buildActivity(EventSetActivity.class, open).setup().get();
			}
		}
		throw new AssertionError("no row for " + event.getTypeName());
	}

	@Test
	public void anOpenedEventShowsItsFieldsKeepsItsCategoryAndIsLockedOnceReported() throws Exception {
		// The saved event's content is asserted below without being set here, so the test depends
		// on what savedEvent writes.
		Event open = EventSyncTest.savedEvent("病虫灾害", "石门村", null, null);
		EventSetActivity screen = openFromList(1, open);
		assertEquals("病虫灾害", ((TextView) screen.findViewById(R.id.txt_etype)).getText().toString());
		assertEquals("巡查发现", ((TextView) screen.findViewById(R.id.txt_econtent)).getText().toString());
		assertEquals("石门村", ((TextView) screen.findViewById(R.id.address)).getText().toString());
		screen.findViewById(R.id.type_bar).performClick();
		// An opened event keeps its category: tapping the type bar only shows a toast and opens no
		// type dialog.
		assertEquals("不能修改标注点类型", ShadowToast.getTextOfLatestToast());
		((TextView) screen.findViewById(R.id.txt_econtent)).setText("松材线虫");
		screen.findViewById(R.id.btn_save).performClick();
		// Editing the content of an opened event and saving it updates the same row, found again
		// by its id.
		assertEquals("松材线虫", new EventService(screen).findById(open.getId()).getContent());

		Event reported = EventSyncTest.savedEvent("森林火灾", "石门村", null, null);
		// Setting the sync flag to 1 and saving again marks the event as reported.
		reported.setSyncFlag(1);
		new EventService(screen).save(reported);
		EventSetActivity locked = openFromList(1, reported);
		// A reported event opens with the bottom bar, the operation row and the delete button all
		// hidden, so it cannot be changed or removed.
		assertEquals(View.GONE, locked.findViewById(R.id.rl_bottom).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.ll_operation).getVisibility());
		assertEquals(View.GONE, locked.findViewById(R.id.head_delete).getVisibility());
	}

	@Test
	public void aDeletedEventTakesItsFilesWithIt() throws Exception {
		String photo = EventSyncTest.file("d.jpg");
		Event event = EventSyncTest.savedEvent("人畜破坏", "石门村", photo, null);
		EventSetActivity screen = openFromList(1, event);
		screen.findViewById(R.id.head_delete).performClick();
		// The delete goes through a confirm dialog; clicking its confirm button performs it.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();

		assertEquals(null, new EventService(screen).findById(event.getId()));
		// Deleting the event also removes its photo file from disk.
		assertFalse(new File(photo).exists());
		assertEquals(34, shadowOf(screen).getResultCode());
		// The screen reports 34 and closes, the same code a save returns.
		assertTrue(screen.isFinishing());
	}

	/** The device's media store as the video camera leaves it: one row whose _data is the recorded file. */
	public static class DeviceMediaStore extends ContentProvider {
		static String recorded;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Video.Media.DATA});
			cursor.addRow(new Object[] {recorded});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// Same MIME type for every URI.
			return "video/mp4";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts, deletes and updates change nothing, since the screen only needs to query.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void attachmentsAreTakenOpenedAndRemovedAndTheSavedEventKeepsWhatRemains() throws Exception {
		String voice = EventSyncTest.file("v.m4a");
		Event event = EventSyncTest.savedEvent("设施损坏", "石门村", null, null);
		// The voice path is set after savedEvent and saved again, so the gallery opens with one
		// item, the voice clip.
		event.setVoice(voice);
		new EventService(RuntimeEnvironment.getApplication()).save(event);
		EventSetActivity screen = openFromList(1, event);
		Album gallery = screen.findViewById(R.id.gallery);
		assertEquals(1, gallery.getAdapter().getCount());

		// photo: the camera writes the shot into the file the screen's provider URI names (its folder must be there)
		screen.findViewById(R.id.btn_camera).performClick();
		// For the photo, the camera request is read off the screen's started intents and answered
		// by hand.
		Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("com.lorvavo.mobile.gm.img.fileprovider", shot.getAuthority());
		assertTrue(shot.getPath().endsWith("/tmp/tmp.jpg"));
		// A real 64 by 48 JPEG at quality 90 is written to the temp path the screen's provider URI
		// names, so the screen finds a decodable image when the result arrives.
		try (OutputStream out = new FileOutputStream(ImgStoreService.getTempImgPath())) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// No data intent is returned, because the photo was already written to the EXTRA_OUTPUT
		// file.
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		// Two items now: the voice clip and the new photo.
		assertEquals(2, gallery.getAdapter().getCount());

		// video: the camera app records and hands back its media-store entry
		screen.findViewById(R.id.btn_vedio).performClick();
		Intent video = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
		DeviceMediaStore.recorded = EventSyncTest.file("DCIM_0001.mp4");
		Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
		shadowOf(screen).receiveResult(video, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/1")));

		// voice: a take recorded in the voice dialog
		screen.findViewById(R.id.btn_voice).performClick();
		Dialog recorder = ShadowDialog.getLatestDialog();
		// The first click starts the voice take and the second stops it; confirm then adds it to
		// the event.
		recorder.findViewById(R.id.btn_record).performClick();
		recorder.findViewById(R.id.btn_record).performClick();
		recorder.findViewById(R.id.btn_comfirm).performClick();

		// open the photo, then remove the first voice clip
		gallery.performItemClick(null, 1, 1);
		ShadowDialog.getLatestDialog().findViewById(R.id.view).performClick();
		Intent viewer = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(PhotoViewActivity.class.getName(), viewer.getComponent().getClassName());
		// Image type 1 marks a photo, as in the viewer test, where type 3 marks a video.
		assertEquals(1, viewer.getIntExtra("imgType", 0));
		gallery.performItemClick(null, 0, 0);
		// Position 0 holds the first voice clip, and its delete button removes the file at once,
		// before any save.
		ShadowDialog.getLatestDialog().findViewById(R.id.delete).performClick();
		assertFalse(new File(voice).exists());

		screen.findViewById(R.id.btn_save).performClick();
		Event saved = new EventService(screen).findById(event.getId());
		assertEquals(viewer.getStringExtra("img"), saved.getImg());
		// The saved photo path is the one handed to the viewer and lies in a folder named "image".
		assertTrue(new File(saved.getImg()).getParentFile().getName().equals("image"));
		assertTrue(new File(saved.getMedia()).exists());
		// The clip named in the media store no longer exists at its original path after the save,
		// while the saved media path does exist.
		assertFalse(new File(DeviceMediaStore.recorded).exists());
		// Voices are stored as a comma-separated list; one entry is left, the new take, not the
		// deleted clip.
		assertEquals(1, saved.getVoice().split(",").length);
		assertTrue(saved.getVoice().endsWith(".m4a") && !saved.getVoice().equals(voice));
	}

	@Test
	public void theHubListsTheEventsOfACategoryAndAnAddedOneJoinsTheList() throws Exception {
		Event tower = EventSyncTest.savedEvent("瞭望塔", "石门村", null, null);
		// Type 3 puts this event in the forest list; the second event keeps whatever type
		// savedEvent gives it and must not be listed there.
		tower.setType(3);
		new EventService(RuntimeEnvironment.getApplication()).save(tower);
		EventSyncTest.savedEvent("森林火灾", "石门村", null, null);

		SetActivity hub = Robolectric.buildActivity(SetActivity.class).setup().get();
		hub.findViewById(R.id.btn_forest).performClick();
		Intent opened = shadowOf(hub).getNextStartedActivityForResult().intent;
		EventListActivity list = Robolectric.buildActivity(EventListActivity.class, opened).setup().get();
		assertEquals("林业设施", ((TextView) list.findViewById(R.id.headTitle)).getText().toString());
		ListView rows = list.findViewById(R.id.listView);
		// Only the type 3 event is listed, so the list filters by the eventType the hub passed.
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(tower.getId(), ((TextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.event_id)).getText().toString());

		list.findViewById(R.id.btn_headrbtn).performClick();
		Intent add = shadowOf(list).getNextStartedActivityForResult().intent;
		EventSetActivity screen = Robolectric.buildActivity(EventSetActivity.class, add).setup().get();
		screen.findViewById(R.id.type_bar).performClick();
		((android.widget.RadioGroup) ShadowDialog.getLatestDialog().findViewById(R.id.deal_radio)).check(R.id.forest);
		screen.findViewById(R.id.etype_bar).performClick();
		pickInGrid("消防水池");
		screen.findViewById(R.id.btn_save).performClick();
		// The new event's result (34) is delivered to the list with the same add intent.
		shadowOf(list).receiveResult(add, 34, shadowOf(screen).getResultIntent());
		rows = list.findViewById(R.id.listView);
		// The list is read again after the result and shows two rows, the new event included.
		assertEquals(2, rows.getAdapter().getCount());
		// The list then sets 35 as its own result for the screen that opened it.
		assertEquals(35, shadowOf(list).getResultCode());
	}

	@Test
	public void theHubClearsSyncedEventsWithTheirFilesAndSyncedTracks() throws Exception {
		String photo = EventSyncTest.file("s.jpg");
		Event synced = EventSyncTest.savedEvent("森林火灾", "石门村", photo, null);
		synced.setSyncFlag(1);
		EventService service = new EventService(RuntimeEnvironment.getApplication());
		service.save(synced);
		Event pending = EventSyncTest.savedEvent("盗伐林木", "石门村", null, null);
		TrackService tracks = new TrackService(RuntimeEnvironment.getApplication());
		Track kept = new Track();
		// This track is saved but not synced, so the clear must keep it.
		kept.setNormalSave(true);
		tracks.save(kept);
		Track uploaded = null;
		// Two synced tracks; uploaded ends up holding the second one, and that is the one checked
		// below.
		for (int i = 0; i < 2; i++) {
			uploaded = new Track();
			uploaded.setNormalSave(true);
			uploaded.setIsSync(1);
			tracks.save(uploaded);
		}

		SetActivity hub = Robolectric.buildActivity(SetActivity.class).setup().get();
		hub.findViewById(R.id.btn_clear).performClick();
		// The clear finishes through work posted to the main looper; idling runs it before the
		// toast is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The toast counts one uploaded event and two tracks, so the pending event and the
		// unsynced track are not counted.
		assertEquals("清理完成!\n共清理已上传事件1条、轨迹2条", ShadowToast.getTextOfLatestToast());
		assertNull(tracks.load(uploaded.getId()));
		assertNotNull(tracks.load(kept.getId()));
		assertEquals(null, service.findById(synced.getId()));
		assertFalse(new File(photo).exists());
		// The pending event stays and is the first one loaded.
		assertEquals(pending.getId(), service.loadAll().get(0).getId());
	}

	@Test
	public void theNearbyListShowsEventsWithinTheShakeDistanceNearestFirstAndOpensOne() throws Exception {
		// 200 m is the radius for the nearby search.
		AppPrefs.putSharedString(RuntimeEnvironment.getApplication(), "route_shakedistance", "200米");
		Event far = EventSyncTest.savedEvent("乱捕滥猎", "石门村", null, null);
		// One degree of latitude is about 111 km, so 0.0081 is about 900 m (outside 200 m),
		// 0.00135 about 150 m and 0.00027 about 30 m (both inside).
		far.setLat(23.5623 + 0.0081);
		Event middle = EventSyncTest.savedEvent("破坏林地", "石门村", null, null);
		middle.setLat(23.5623 + 0.00135);
		Event near = EventSyncTest.savedEvent("疫病监测", "石门村", null, null);
		near.setLat(23.5623 + 0.00027);
		EventService service = new EventService(RuntimeEnvironment.getApplication());
		for (Event e : new Event[] {far, middle, near}) {
			// The latitude changes take effect only once each event is saved again here.
			service.save(e);
		}
		MainActivity main = mainScreenAt(113.6012, 23.5623);
		main.findViewById(R.id.btn_nearby).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		// The nearby list is started as a plain activity, not for a result, so
		// peekNextStartedActivity is used instead.
		Waits.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent nearby = shadowOf(main).getNextStartedActivity();
		EventNearbyListActivity list = Robolectric.buildActivity(EventNearbyListActivity.class, nearby).setup().get();

		ListView rows = list.findViewById(R.id.listView);
		int users = ((List<?>) nearby.getSerializableExtra("user_list_marker")).size();
		// User markers come first, then the two events within range; the far one is left out.
		assertEquals(users + 2, rows.getAdapter().getCount());
		View first = rows.getAdapter().getView(users, null, rows);
		// The first event row is the nearest one, about 30 m away, and the one about 150 m away
		// follows it.
		assertEquals("疫病监测", ((TextView) first.findViewById(R.id.name)).getText().toString());
		assertEquals("破坏林地", ((TextView) rows.getAdapter().getView(users + 1, null, rows).findViewById(R.id.name)).getText().toString());

		rows.performItemClick(first, users, users);
		Intent open = shadowOf(list).getNextStartedActivityForResult().intent;
		// The tapped row opens the event screen with the whole Event as a serializable extra.
		assertEquals(near.getId(), ((Event) open.getSerializableExtra("event")).getId());
	}

	@Test
	public void theViewersShowPhotosAndVideos() throws Exception {
		String photo = EventSyncTest.file("p1.jpg"), video = EventSyncTest.file("m1.mp4");
		// Registers a frame for the video at time -1, so reading a frame from that file yields a
		// bitmap.
		ShadowMediaMetadataRetriever.addFrame(video, -1, Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
		ArrayList<Map<String, Object>> media = new ArrayList<>();
		// Three items: a photo whose file does not exist, the video (type 3) and the real photo
		// (type 1).
		for (Object[] item : new Object[][] {{"/gone/p0.jpg", 1}, {video, 3}, {photo, 1}}) {
			Map<String, Object> map = new HashMap<>();
			map.put("path", item[0]);
			map.put("type", item[1]);
			media.add(map);
		}
		Intent open = new Intent(RuntimeEnvironment.getApplication(), PhotoViewActivity.class)
				.putExtra("img", photo).putExtra("imgType", 1).putExtra("routeImgs", media);
		PhotoViewActivity viewer = Robolectric.buildActivity(PhotoViewActivity.class, open).setup().get();
		Album gallery = viewer.findViewById(R.id.gallery);
		// The missing photo is dropped, which leaves the video at 0 and the photo at 1.
		assertEquals(2, gallery.getAdapter().getCount());
		// The gallery starts on the item matching the "img" extra, here position 1.
		assertEquals(1, gallery.getSelectedItemPosition());
		assertTrue(((ImageView) viewer.findViewById(R.id.imgView)).getDrawable() != null);
		gallery.performItemClick(null, 0, 0);
		// Selecting the video swaps the image view out for the video view.
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.videoView).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.imgView).getVisibility());

		PhotoScrollActivity scroll = Robolectric.buildActivity(PhotoScrollActivity.class,
				new Intent().putExtra("media", video)).setup().get();
		assertEquals(View.VISIBLE, scroll.findViewById(R.id.vedioview).getVisibility());
		scroll.findViewById(R.id.vedioview).performClick();
		// A tap on the video in the scroll screen closes it.
		assertTrue(scroll.isFinishing());

		ImgEventActivity zoom = Robolectric.buildActivity(ImgEventActivity.class, new Intent().putExtra("url", photo)).setup().get();
		// The zoom screen loads the image in the background; the image view is checked only after
		// the progress bar hides.
		Waits.until(() -> zoom.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
		assertTrue(((ImageView) zoom.findViewById(R.id.photo_view)).getDrawable() != null);
	}

	@Test
	public void theVideoScreenRecordsTenSecondsFromTheCameraAndReturnsTheFile() throws Exception {
		VideoRecordActivity screen = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
		screen.findViewById(R.id.iv_live).performClick();
		// The recorder is read from the screen's private field "mediarecorder" so its shadow can
		// be inspected.
		MediaRecorder recorder = (MediaRecorder) ReflectionHelpers.getField(screen, "mediarecorder");
		String path = shadowOf(recorder).getOutputPath();
		// The clip is written into the app's mp4 folder.
		assertEquals(new File(EnvirUtils.getAppDirectory("mp4")), new File(path).getParentFile());
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());

		// The recording is still running 5 s after it started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(screen.isFinishing());
		// By 12 s in total the screen has stopped on its own, returned 53 with the clip path under
		// "media", and finished.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
		assertEquals(53, shadowOf(screen).getResultCode());
		assertEquals(path, shadowOf(screen).getResultIntent().getStringExtra("media"));
		assertTrue(screen.isFinishing());
	}

	/** The device's recorder: stopped before its first frame (100 ms) it has no data and throws, as MediaRecorder does. */
	@Implements(MediaRecorder.class)
	public static class DeviceRecorder extends ShadowMediaRecorder {
		private long started;

		@Implementation
		protected void start() {
			// The start time is kept so stop can measure how long the recording ran.
			started = SystemClock.uptimeMillis();
			super.start();
		}

		@Implementation
		protected void stop() {
			if (SystemClock.uptimeMillis() - started < 100) {
				throw new RuntimeException("stop failed");
			}
			super.stop();
		}
	}

	/**
	 * Swaps in DeviceRecorder for MediaRecorder in this test only.
	 */
	@Test
	@Config(shadows = DeviceRecorder.class)
	public void aVideoStoppedAtOnceEndsTheScreenWithNoClip() {
		VideoRecordActivity cancelled = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
		cancelled.findViewById(R.id.iv_live).performClick();
		// The stop button pressed straight after start makes the recorder throw, and the screen
		// still finishes.
		cancelled.findViewById(R.id.stop).performClick();
		assertTrue(cancelled.isFinishing());

		VideoRecordActivity finished = Robolectric.buildActivity(VideoRecordActivity.class).setup().get();
		finished.findViewById(R.id.iv_live).performClick();
		// A second press on the record button also stops at once; the screen finishes with
		// RESULT_CANCELED and no clip.
		finished.findViewById(R.id.iv_live).performClick();
		assertTrue(finished.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(finished).getResultCode());
	}

	@Test
	public void anEventRecordedDuringAPatrolBelongsToItsTrack() throws Exception {
		MainActivity main = mainScreenAt(113.6012, 23.5623);
		main.findViewById(R.id.btn_trackstart).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_walk).performClick();
		// Starting a walking patrol stores the current track id under the "tracking" preference;
		// the test waits until it is set.
		Waits.until(() -> !AppPrefs.getSharedString(main, "tracking", "").isEmpty());

		Intent intent = eventScreenFrom(main, R.id.btn_track_record);
		EventSetActivity screen = Robolectric.buildActivity(EventSetActivity.class, intent).setup().get();
		screen.findViewById(R.id.etype_bar).performClick();
		pickInGrid("森林火灾");
		screen.findViewById(R.id.btn_save).performClick();
		Event saved = new EventService(screen).loadAll().get(0);
		// An event saved from the patrol record button keeps the id of the running track.
		assertEquals(AppPrefs.getSharedString(main, "tracking", ""), saved.getTrack().getId());
	}
}
