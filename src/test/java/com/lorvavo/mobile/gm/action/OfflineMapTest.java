package com.lorvavo.mobile.gm.action;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.liulishuo.filedownloader.FileDownloader;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.Host;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.maptools.MapTools;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.UnknownHostException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** D7: the offline map screen (from the settings hub): area download of tiles, and the city's tile pack. */
public class OfflineMapTest extends AppTest {
	private static BackendServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = startBackend();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@After
	public void releaseDownloader() {
		FileDownloader.getImpl().unBindService();
	}

	@Test
	public void areaDownloadFromTheMainScreenQueuesTheAreasTilesAndReportsTheirFailureOffline() throws Exception {
		Host.runLocationService();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		MapView mapView = main.findViewById(R.id.mapView);
		waitFor(mapView::isLoaded);
		DownloadMapActivity screen = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
		screen.findViewById(R.id.tv_draw_down).performClick();
		assertTrue(screen.isFinishing());

		// The device has no network: every connection fails as name resolution does offline, before
		// any address is looked up.
		final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
		FileDownloader.setupOnApplicationOnCreate(RuntimeEnvironment.getApplication()).connectionCreator(url -> {
			asked.add(Uri.parse(url).getPath());
			throw new UnknownHostException("Unable to resolve host \"" + Uri.parse(url).getHost() + "\": No address associated with hostname");
		}).commit();
		Host.runFileDownloadService();

		// two taps mark the corners 107.532..107.536°E, 26.250..26.253°N
		Point nw = (Point) GeometryEngine.project(new Point(107.532, 26.253), SpatialReference.create(4326), mapView.getSpatialReference());
		Point se = (Point) GeometryEngine.project(new Point(107.536, 26.250), SpatialReference.create(4326), mapView.getSpatialReference());
		mapView.centerAt(new Point((nw.getX() + se.getX()) / 2, (nw.getY() + se.getY()) / 2), false);
		mapView.setResolution(0.5);
		tap(mapView, nw);
		tap(mapView, se);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("离线地图下载结束"));

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("离线地图下载结束：成功0张，失败"));
		assertTrue(asked.size() >= 4);
		assertFalse(new File(MapTools.defaultPath + "t1/l16/c52343r27812.inc").exists());
	}

	private static void tap(MapView mapView, Point mapPoint) {
		Point at = mapView.toScreenPoint(mapPoint);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	@Test
	public void packDownloadFetchesTheCitysPackFromTheBackendAndUnpacksItsTilesIntoTheTileFolder() throws Exception {
		DownloadMapActivity screen = Robolectric.buildActivity(DownloadMapActivity.class).setup().get();
		screen.findViewById(R.id.tv_pack_down).performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TasksManagerDemoActivity.class.getName(), next.getComponent().getClassName());
		Host.runFileDownloadService();
		final TasksManagerDemoActivity pack = Robolectric.buildActivity(TasksManagerDemoActivity.class, next).setup().get();

		pack.findViewById(R.id.btn_pack_action).performClick();
		final TextView status = pack.findViewById(R.id.tv_pack_status);
		waitFor(() -> "已完成".equals(status.getText().toString()));

		for (String tile : new String[] { "t1/l16/c52343r27812.inc", "t1/l16/c52344r27813.inc", "t3/l16/c52343r27812.inc" }) {
			assertTrue(tile, new File(MapTools.defaultPath + tile).length() > 0);
		}
	}

	/** Runs the main looper, letting its clock go on, until the condition holds. */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
	}
}
