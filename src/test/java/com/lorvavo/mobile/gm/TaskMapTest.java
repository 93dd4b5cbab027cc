/*
 * Checks the two screens that show one downloaded task on the map. downloadedTask stores a login
 * user, runs TaskService.download against the shared backend, waits for the handler's reply code
 * and reads task 1 back from storage. start wraps the task in an intent and round-trips it through
 * a Parcel, so each activity receives a parcelled copy. graphics gathers every Graphic from the
 * MapView's graphics layers, and assertRouteDrawn checks the route line, markers and labels in
 * that list. The deletion test reads storage back after the confirm dialog to see what was removed
 * and what stayed.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.esri.android.map.GraphicsLayer;
import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.TextSymbol;
import com.lorvavo.mobile.gm.action.RouteActivity;
import com.lorvavo.mobile.gm.action.TaskViewActivity;
import com.lorvavo.mobile.gm.domain.LoginUser;
import com.lorvavo.mobile.gm.domain.Task;
import com.lorvavo.mobile.gm.map.MapPoint;
import com.lorvavo.mobile.gm.map.arcgismap.ArcGisMap;
import com.lorvavo.mobile.gm.service.RouteService;
import com.lorvavo.mobile.gm.service.TaskService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route view (RouteActivity) and the task on the map (TaskViewActivity), each started with extra "task". */
public class TaskMapTest extends SharedBackendTest {
	/** Seed task 1 (route 11, nodes 东线入口/瞭望塔/水源林) as TaskService downloads and stores it for ranger1. */
	static Task downloadedTask() throws Exception {
		// The user is stored under the key "loginUser", so the download runs for ranger1 with id
		// 1.
		AppPrefs.putSharedObject(RuntimeEnvironment.getApplication(), "loginUser", new LoginUser(JSON.parseObject(
				"{\"id\":1,\"login_name\":\"ranger1\",\"real_name\":\"张林\",\"unit_code\":\"440100\",\"dept_id\":101}")));
		// A one-element array lets the anonymous Handler write the reply. Zero means no reply yet,
		// so the wait below only ends on a non-zero message code.
		final int[] reply = {0};
		// The Handler is bound to the main looper, so handleMessage runs only when Waits.until
		// idles that looper.
		new TaskService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				reply[0] = msg.what;
			}
		}).download(10, 0, new RouteService(RuntimeEnvironment.getApplication()));
		Waits.until(() -> reply[0] != 0);
		// Only this exact reply code passes. Any other code reaching the handler fails the test
		// here, before the task is read.
		assertEquals(2097190, reply[0]);
		return new TaskService(RuntimeEnvironment.getApplication()).findById(1);
	}

	/** The intent as the started activity gets it: the host passes the extras parcelled. */
	private static Intent start(Class<? extends Activity> screen, Task task) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("task", task);
		// The intent is written into the Parcel and read back, as in a real start, so the task
		// extra arrives as a copy rather than the same object.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// The position is rewound to 0 before reading; without the rewind, createFromParcel would
		// start at the end of the written data.
		parcel.setDataPosition(0);
		Intent received = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return received;
	}

	static List<Graphic> graphics(Activity screen) {
		List<Graphic> all = new ArrayList<>();
		// Only GraphicsLayer layers count. The list follows layer order, then each layer's
		// graphic-id order.
		for (Layer layer : ((MapView) screen.findViewById(R.id.mapView)).getLayers()) {
			if (layer instanceof GraphicsLayer) {
				GraphicsLayer g = (GraphicsLayer) layer;
				for (int id : g.getGraphicIDs()) {
					all.add(g.getGraphic(id));
				}
			}
		}
		return all;
	}

	/** One line through the three route points in the given colour, a picture and a name at each node. */
	private static void assertRouteDrawn(List<Graphic> graphics, int colour) {
		List<Polyline> lines = new ArrayList<>();
		List<String> labels = new ArrayList<>();
		int pictures = 0;
		for (Graphic g : graphics) {
			if (g.getGeometry() instanceof Polyline) {
				lines.add((Polyline) g.getGeometry());
				// Every polyline graphic is expected to use a SimpleLineSymbol of the given
				// colour; any other symbol type fails the cast.
				assertEquals(colour, ((SimpleLineSymbol) g.getSymbol()).getColor());
			} else if (g.getSymbol() instanceof TextSymbol) {
				labels.add(((TextSymbol) g.getSymbol()).getText());
			} else if (g.getSymbol() instanceof PictureMarkerSymbol) {
				pictures++;
			}
		}
		assertEquals(1, lines.size());
		Polyline line = lines.get(0);
		assertEquals(3, line.getPointCount());
		// The expected end points are the seed coordinates converted with
		// ArcGisMap.mercatorFromGCJ. Each is compared within 1 map unit, while the middle node is
		// checked only through the point count of 3.
		Point start = ArcGisMap.mercatorFromGCJ(new MapPoint(113.5807, 23.5506));
		Point end = ArcGisMap.mercatorFromGCJ(new MapPoint(113.5897, 23.5557));
		assertEquals(start.getX(), line.getPoint(0).getX(), 1);
		assertEquals(start.getY(), line.getPoint(0).getY(), 1);
		assertEquals(end.getX(), line.getPoint(2).getX(), 1);
		assertEquals(end.getY(), line.getPoint(2).getY(), 1);
		assertEquals(3, pictures);
		// Labels must appear in this node order, since they are collected in the order of the
		// graphics list.
		assertEquals(Arrays.asList("东线入口", "瞭望塔", "水源林"), labels);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void routeViewDrawsTheRouteLineAndNamedNodeMarkers() throws Exception {
		// The activity receives the intent from start(), carrying the parcelled task 1.
		RouteActivity route = Robolectric.buildActivity(RouteActivity.class, start(RouteActivity.class, downloadedTask()))
				.setup().get();
		// drawn once the map view reports it has loaded
		Waits.until(() -> !graphics(route).isEmpty());

		// The header shows the task's name.
		assertEquals("流溪河东线日常巡护", text(route, R.id.headTitle));
		// The route view draws the line in 0xaa1309d5, while the task view uses 0xAAFF2828.
		assertRouteDrawn(graphics(route), 0xaa1309d5);
	}

	@Test
	public void taskViewShowsTheTaskWithItsRouteAndNodes() throws Exception {
		TaskViewActivity view = Robolectric.buildActivity(TaskViewActivity.class,
				start(TaskViewActivity.class, downloadedTask())).setup().get();

		assertEquals("任务:流溪河东线日常巡护", text(view, R.id.title));
		assertEquals("路线:流溪河东线", text(view, R.id.route));
		// seed times are in seconds: 1704038400 and 1924876800, shown in the device's time zone
		SimpleDateFormat shown = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// The seed times are seconds, so they are multiplied by 1000 for Date. The expected text
		// is formatted with the default time zone, like the screen.
		assertEquals("时间:" + shown.format(new Date(1704038400000L)) + " ~ " + shown.format(new Date(1924876800000L)),
				text(view, R.id.patrolTime));
		// seed route 11 is 1080.5 m long
		assertEquals("总里程:1.08km", text(view, R.id.distance));
		assertEquals("巡检点:3个", text(view, R.id.nodes));
		assertEquals("巡检人:张林", text(view, R.id.person));
		// No wait precedes this check, unlike in the route view, so the task view's graphics must
		// already exist once setup returns.
		assertRouteDrawn(graphics(view), 0xAAFF2828);
	}

	@Test
	public void deletingTheOnlyTaskOfARouteRemovesTaskRouteAndNodesAndFinishesWith49() throws Exception {
		TaskViewActivity view = Robolectric.buildActivity(TaskViewActivity.class,
				start(TaskViewActivity.class, downloadedTask())).setup().get();

		// The delete button opens an alert dialog, and the deletion only happens through its
		// confirm button.
		view.findViewById(R.id.head_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_comfirm).performClick();

		// The screen finishes with result code 49.
		assertEquals(49, shadowOf(view).getResultCode());
		assertTrue(view.isFinishing());
		TaskService tasks = new TaskService(RuntimeEnvironment.getApplication());
		RouteService routes = new RouteService(RuntimeEnvironment.getApplication());
		// Task 1 was the only task on route 11, so the task, the route and the route's nodes are
		// all gone.
		assertNull(tasks.findById(1));
		assertNull(routes.findById(11));
		assertTrue(routes.getNodes(11).isEmpty());
		// task 2 on its own route stays
		assertNotNull(tasks.findById(2));
		assertEquals(3, routes.getNodes(12).size());
	}
}
