/*
 * Exercises the offline-map screen through two full flows against the shared backend. In the
 * first, the screen hands control back to the main map, two taps there mark the corners of a
 * download area, and every tile request the server received is checked against a stored file. In
 * the second, the city's pack is downloaded from its own screen and tile files are checked for the
 * route ends at two levels. Both flows use the process-wide FileDownloader, which is released
 * after each test. Both wait through waitFor, which keeps the main looper running while downloads
 * proceed on other threads.
 */
package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.alibaba.fastjson.JSONObject;
import com.liulishuo.filedownloader.FileDownloader;
import com.lorvavo.mobile.gm.Host;
import com.lorvavo.mobile.gm.LoginTest;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.SharedBackendTest;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap.GoogleMapLayer;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline map screen (from the settings hub): area download of tiles, and the city's tile pack. The
 * tile hosts are reached through the run's proxy setting (pom.xml), which sends them to the backend stand-in.
 */
public class OfflineMapTest extends SharedBackendTest {
	@After
	public void releaseDownloader() {
		// FileDownloader.getImpl() is a process-wide singleton, so its service binding is dropped
		// after every test rather than carried into the next.
		FileDownloader.getImpl().unBindService();
	}

	@Test
	public void areaDownloadFromTheMainScreenStoresEveryTileItAsksTheTileHostsFor() throws Exception {
		// Both services are started before MainActivity is built, so they are running when the map
		// screen sets up.
		Host.runLocationService();
		Host.runFileDownloadService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapView mapView = main.findViewById(R.id.mapView);
		// The corners are projected into mapView.getSpatialReference() below, so the map has to be
		// loaded first.
		waitFor(mapView::isLoaded);
		SetActivity hub = LoginTest.openHub(main);
		hub.findViewById(R.id.btn_offlinemap).performClick();
		// The hub's click only records the intent; the offline screen is built from that intent by
		// hand.
		DownloadMapActivity screen = Robolectric.buildActivity(DownloadMapActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
		screen.findViewById(R.id.tv_draw_down).performClick();
		// The draw-download entry closes the offline screen, so the taps that follow go to the
		// main map.
		assertTrue(screen.isFinishing());

		// two taps mark the corners 113.584..113.588°E, 23.546..23.549°N, by the seed's first route
		Point nw = (Point) GeometryEngine.project(new Point(113.584, 23.549), SpatialReference.create(4326), mapView.getSpatialReference());
		// Both corners go from WGS-84 (wkid 4326) into the map's own reference, so toScreenPoint
		// in tap can place them.
		Point se = (Point) GeometryEngine.project(new Point(113.588, 23.546), SpatialReference.create(4326), mapView.getSpatialReference());
		// Centring on the corners' midpoint at a fixed 0.5 map units per pixel puts them
		// symmetrically about the view centre at a known screen distance.
		mapView.centerAt(new Point((nw.getX() + se.getX()) / 2, (nw.getY() + se.getY()) / 2), false);
		mapView.setResolution(0.5);
		tap(mapView, nw);
		tap(mapView, se);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("离线地图下载结束"));

		// the image layer and its annotation layer, levels 14-17, each tile asked stored where the layers read it
		List<JSONObject> asked = server.received("/vt/");
		Set<String> files = new HashSet<>();
		Set<Integer> levels = new TreeSet<>();
		for (JSONObject tile : asked) {
			// "s" maps to folder 1 and an "h@…" value to folder 3; any other value yields "?", a
			// path that does not exist, so the assertion fails naming it.
			String type = "s".equals(tile.getString("lyrs")) ? "1" : tile.getString("lyrs").startsWith("h@") ? "3" : "?";
			// For example, lyrs "s" with z 16, x 52343, y 27812 gives "t1/l16/c52343r27812.inc"
			// under MapTools.defaultPath.
			String file = "t" + type + "/l" + tile.get("z") + "/c" + tile.get("x") + "r" + tile.get("y") + ".inc";
			// File.length() returns 0 for a missing file, so this fails both for an absent tile
			// and for an empty one.
			assertTrue(file, new File(MapTools.defaultPath + file).length() > 0);
			// The set drops repeat requests for the same tile, so its size counts distinct stored
			// files.
			files.add(file);
			levels.add(tile.getInteger("z"));
		}
		// A TreeSet prints in ascending order, so this exact string means levels 14 to 17 were all
		// asked for and no other level was.
		assertEquals("[14, 15, 16, 17]", levels.toString());
		// The summary toast must count exactly the distinct files as successes, with no failures.
		assertEquals("离线地图下载结束：成功" + files.size() + "张，失败0张", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Sends a down and an up 50 ms apart at the point's screen pixel, then advances the main
	 * looper 400 ms so the single tap is confirmed.
	 */
	private static void tap(MapView mapView, Point mapPoint) {
		Point at = mapView.toScreenPoint(mapPoint);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void packDownloadFetchesTheCitysPackFromTheBackendAndUnpacksItsTilesIntoTheTileFolder() throws Exception {
		// The offline screen is built directly here, with no main map and no services.
		DownloadMapActivity screen = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
		screen.findViewById(R.id.tv_pack_down).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TasksManagerDemoActivity.class.getName(), next.getComponent().getClassName());
		// The download service must be running before the pack screen is built and the action is
		// clicked.
		Host.runFileDownloadService();
		final TasksManagerDemoActivity pack = Robolectric.buildActivity(TasksManagerDemoActivity.class, next).setup().get();

		pack.findViewById(R.id.btn_pack_action).performClick();
		final TextView status = pack.findViewById(R.id.tv_pack_status);
		// The pack counts as done only once its status view shows the finished text.
		waitFor(() -> "已完成".equals(status.getText().toString()));

		// the seed's route ends, as GCJ-02 and as WGS-84 points, at the lowest and highest level of the pack
		for (Point end : new Point[] { new Point(113.5860, 23.5480), new Point(113.6230, 23.5815), new Point(113.5807, 23.5506), new Point(113.6177, 23.5841) }) {
			for (int level : new int[] { 14, 17 }) {
				// Only elements 1 and 2 of the result are used, as column and row.
				int[] tile = GoogleMapLayer.gpsToTile(level, end);
				for (int type : new int[] { 1, 3 }) {
					String file = "t" + type + "/l" + level + "/c" + tile[1] + "r" + tile[2] + ".inc";
					assertTrue(file, new File(MapTools.defaultPath + file).length() > 0);
				}
			}
		}
	}

	/** Runs the main looper, letting its clock go on, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// The deadline is wall-clock time, 20 s from the call.
		long end = System.currentTimeMillis() + 20000;
		// The condition is tested before any idling, so one that already holds returns at once.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// idleFor moves the looper's clock forward 20 ms and runs whatever falls due, while
			// the sleep gives background threads real time to progress.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
