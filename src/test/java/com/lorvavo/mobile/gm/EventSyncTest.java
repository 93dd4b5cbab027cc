/*
 * Saves events locally and reports them to the backend in three ways: EventSetActivity's sync
 * button, NetReceiver on a connectivity change, and SyncEventUtilback's upLoadFile. Each test then
 * reads the requests the backend received at SYNC. That list may already hold earlier requests, so
 * tests either index from its size taken beforehand or match requests by event id. Attachments are
 * real files created by file, and uploaded copies are fetched back by URL and compared byte for
 * byte.
 */
package com.lorvavo.mobile.gm;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Bitmap;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.lorvavo.mobile.gm.action.EventSetActivity;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.service.EventService;
import com.lorvavo.mobile.gm.receiver.NetReceiver;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.util.SyncEventUtilback;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events reported to the backend: from the event screen now, and by themselves when the network returns. */
public class EventSyncTest extends SharedBackendTest {
	private static final String SYNC = "/api/protal/event/syncEvent";

	@Before
	public void logInBeforeEach() {
		logIn();
	}

	/** A small JPEG (or any other bytes) at the app's folder, as the camera screens leave them. */
	static String file(String name) throws Exception {
		// Files go into the app's image directory. mkdirs makes sure the directory exists before
		// the stream opens.
		File f = new File(EnvirUtils.getAppDirectory("image"), name);
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// A .jpg name gets a real 40×30 JPEG at quality 80. Other names get the text "clip "
			// plus the name, so each file's bytes differ and the byte comparisons can tell them
			// apart.
			if (name.endsWith(".jpg")) {
				Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
			} else {
				out.write(("clip " + name).getBytes("UTF-8"));
			}
		}
		return f.getPath();
	}

	/**
	 * Every event gets the same type, content, coordinates and user 1. The saved event is
	 * returned, carrying its id.
	 */
	static Event savedEvent(String typeName, String address, String img, String media) {
		Event event = new Event();
		event.setType(1);
		event.setTypeName(typeName);
		event.setContent("巡查发现");
		event.setAddress(address);
		event.setLng(113.6012);
		event.setLat(23.5623);
		event.setCreatetime(System.currentTimeMillis());
		event.setImg(img);
		event.setMedia(media);
		event.setUserId(1);
		new EventService(RuntimeEnvironment.getApplication()).save(event);
		return event;
	}

	/** Opens the saved event as a list row or map marker does and taps 上报. */
	private EventSetActivity report(Event event) {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), EventSetActivity.class).putExtra("event", event);
		EventSetActivity screen = Robolectric.buildActivity(EventSetActivity.class, open).setup().get();
		screen.findViewById(R.id.btn_sync).performClick();
		return screen;
	}

	@Test
	public void anEventIsReportedWithNoAttachmentAndWithSeveral() throws Exception {
		// Requests already received are skipped by indexing from this count.
		int before = server.received(SYNC).size();
		Event bare = savedEvent("森林火灾", "", null, null);
		EventSetActivity first = report(bare);
		// Reporting finishes the screen only after the request completes, so the test waits.
		Waits.until(() -> first.isFinishing());
		JSONObject sent = server.received(SYNC).get(before);
		assertEquals(bare.getId(), sent.getString("id"));
		// The event was saved with an empty address, yet the report arrives with a non-empty one.
		assertTrue(sent.getString("address").length() > 0);

		String photo1 = file("a.jpg"), photo2 = file("b.jpg"), video = file("c.mp4");
		Event full = savedEvent("盗伐林木", "石门村", photo1 + "," + photo2, video);
		EventSetActivity second = report(full);
		Waits.until(() -> second.isFinishing());
		JSONObject withFiles = server.received(SYNC).get(before + 1);
		// img arrives as comma-separated URLs, one per photo. The media URL's bytes must equal the
		// local video's.
		String[] photos = withFiles.getString("img").split(",");
		assertEquals(2, photos.length);
		byte[] bytes = IOUtils.toByteArray(new URL(withFiles.getString("media")));
		assertArrayEquals(IOUtils.toByteArray(new java.io.FileInputStream(video)), bytes);
		assertArrayEquals(IOUtils.toByteArray(new java.io.FileInputStream(photo2)), IOUtils.toByteArray(new URL(photos[1])));

		List<Event> pending = new EventService(RuntimeEnvironment.getApplication()).findNotSync();
		// Both reports clear their events from the pending list.
		assertEquals(0, pending.size());
	}

	@Test
	public void aReportWhoseAttachmentCantGoUpClosesItsProgressAndStaysPending() throws Exception {
		// The file is created and then deleted, so the event names a path that no longer exists
		// and that upload fails.
		String gone = file("d.jpg");
		new File(gone).delete();
		report(savedEvent("盗伐林木", "石门村", file("a.jpg") + "," + gone, null));
		Waits.until(() -> ShadowToast.showedToast("文件上传失败，请重试！"));
		// Idling lets the dismissal posted after the failure run before the dialog is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		// A failed upload leaves the event pending.
		assertEquals(1, new EventService(RuntimeEnvironment.getApplication()).findNotSync().size());
	}

	/** Waits until no event is pending, then gives the backend's copies of the events, by id. */
	private static java.util.Map<String, JSONObject> syncedCopies(List<Event> events) throws Exception {
		EventService service = new EventService(RuntimeEnvironment.getApplication());
		// The wait ends only when every pending event has gone up. After that, each event's
		// request is picked out of all requests by id.
		Waits.until(() -> service.findNotSync().isEmpty());
		java.util.Map<String, JSONObject> copies = new java.util.HashMap<>();
		for (JSONObject sent : server.received(SYNC)) {
			for (Event e : events) {
				if (e.getId().equals(sent.getString("id"))) {
					copies.put(e.getId(), sent);
				}
			}
		}
		// Every event must have at least one matching request.
		assertEquals(events.size(), copies.size());
		return copies;
	}

	@Test
	public void pendingEventsGoUpByThemselvesWhenTheNetworkReturns() throws Exception {
		Event bare = savedEvent("森林火灾", "", null, null);
		Event full = savedEvent("盗伐林木", "石门村", file("e.jpg") + "," + file("f.jpg"), file("g.mp4"));
		// onReceive is called directly with CONNECTIVITY_ACTION, just as a broadcast would deliver
		// it.
		new NetReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		java.util.Map<String, JSONObject> copies = syncedCopies(java.util.Arrays.asList(bare, full));
		assertTrue(copies.get(bare.getId()).getString("address").length() > 0);
		String qiniu = RuntimeEnvironment.getApplication().getString(R.string.qiniu_url);
		// Splitting by the upload prefix counts its occurrences. For example, "Q/a,Q/b" split by Q
		// gives "", "/a," and "/b": three pieces, minus one, makes two URLs.
		assertEquals(2, copies.get(full.getId()).getString("img").split(qiniu).length - 1);
		assertTrue(copies.get(full.getId()).getString("media").startsWith(qiniu));

		// the other uploader of the first commit (one bean per attachment) does the same
		Event bare2 = savedEvent("病虫灾害", "", null, null);
		Event full2 = savedEvent("设施损坏", "石门村", file("h.jpg"), file("i.mp4") + "," + file("j.mp4"));
		// full2 has one photo and two videos, the reverse of full, so here img needs one prefix
		// and media two.
		new SyncEventUtilback(RuntimeEnvironment.getApplication()).upLoadFile();
		copies = syncedCopies(java.util.Arrays.asList(bare2, full2));
		assertTrue(copies.get(full2.getId()).getString("img").startsWith(qiniu));
		assertEquals(2, copies.get(full2.getId()).getString("media").split(qiniu).length - 1);
	}
}
