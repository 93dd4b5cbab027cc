/*
 * Opens MainActivity before each test with a saved last position and the location service
 * bindable, then waits for the map to load. The tests check the restored position, how a GPS fix
 * is displayed, place search, the weather grid, basemap switching, zoom limits, the hub's logout
 * result, the nearby-event list, and EventBus posts for a task and a track. Map positions are
 * projected to WGS84 degrees before they are compared.
 */
package com.lorvavo.mobile.gm;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ListView;

import com.esri.android.map.Layer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.GeometryEngine;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.lorvavo.mobile.gm.action.EventNearbyListActivity;
import com.lorvavo.mobile.gm.action.SetActivity;
import com.lorvavo.mobile.gm.action.TrackViewActivity;
import com.lorvavo.mobile.gm.domain.Track;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap.GoogleMapLayer;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.googlemap.GoogleMapLayerTypes;
import com.lorvavo.mobile.gm.util.DataSynEventTask;
import com.lorvavo.mobile.gm.util.DataSynEventTrack;
import com.lorvavo.mobile.gm.domain.Event;
import com.lorvavo.mobile.gm.service.EventService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends SharedBackendTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void openMainScreen() throws Exception {
		// The last position is stored as strings before the activity is built, so the map can
		// centre on it when it opens.
		AppPrefs.putSharedString(RuntimeEnvironment.getApplication(), "lastLng", "113.5870");
		AppPrefs.putSharedString(RuntimeEnvironment.getApplication(), "lastLat", "23.5485");
		Host.runLocationService();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		MapView mapView = main.findViewById(R.id.mapView);
		// Later reads of the centre and scale need the map to be loaded first.
		Waits.until(mapView::isLoaded);
	}

	@Test
	public void theLastPositionIsRestoredOnTheMap() {
		MapView mapView = main.findViewById(R.id.mapView);
		// The map centre is in the map's own spatial reference. Projecting it to 4326 gives
		// degrees, which are compared within 0.01.
		Point center = (Point) GeometryEngine.project(mapView.getCenter(), mapView.getSpatialReference(), SpatialReference.create(4326));
		assertEquals(113.587, center.getX(), 0.01);
		assertEquals(23.5485, center.getY(), 0.01);
		assertEquals(R.drawable.signal, shadowOf(((ImageView) main.findViewById(R.id.net_status)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aGpsFixShowsTheRangersPosition() throws Exception {
		ShadowLocationManager gps = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// The GPS provider is enabled before the fix is simulated.
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(113.6012);
		fix.setLatitude(23.5623);
		fix.setTime(System.currentTimeMillis());
		gps.simulateLocation(fix);

		TextView lng = main.findViewById(R.id.txt_lng);
		// The labels update some time after the fix arrives. startsWith with three decimals
		// matches 113.6012 whatever further digits are shown.
		Waits.until(() -> lng.getText().toString().startsWith("经度:113.601"));
		assertTrue(((TextView) main.findViewById(R.id.txt_lat)).getText().toString().startsWith("纬度:23.562"));
	}

	@Test
	public void aPlaceSearchListsMatchesAndCentresTheMapOnThePick() throws Exception {
		((TextView) main.findViewById(R.id.txt_keywords)).setText("增城");
		main.findViewById(R.id.btn_mapsearch).performClick();
		ListView results = main.findViewById(R.id.mapsearchlist);
		// Results arrive from a request, so the test waits for the list to become visible.
		Waits.until(() -> results.getVisibility() == View.VISIBLE);

		// Picking the first result hides the list and centres the map within 0.1 degree of the
		// point checked below.
		results.performItemClick(null, 0, 0);
		assertEquals(View.GONE, results.getVisibility());
		MapView mapView = main.findViewById(R.id.mapView);
		Point center = (Point) GeometryEngine.project(mapView.getCenter(), mapView.getSpatialReference(), SpatialReference.create(4326));
		assertEquals(113.81, center.getX(), 0.1);
		assertEquals(23.26, center.getY(), 0.1);
	}

	@Test
	public void theWeatherControlShowsTheForecastGrid() throws Exception {
		main.findViewById(R.id.btn_weather).performClick();
		// The dialog appears after a request, so the wait holds until a dialog exists and contains
		// the grid.
		Waits.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.gv) != null);
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.gv);
		assertTrue(grid.getAdapter().getCount() > 1);
	}

	@Test
	public void theTypePanelShowsTheVectorMapOrTheImageMapWithItsAnnotation() {
		// At the start, only the vector basemap is visible.
		assertEquals(Arrays.asList(GoogleMapLayerTypes.VECTOR_GOOGLE_MAP), visibleBasemaps());
		main.findViewById(R.id.map_type).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.type_layout).getVisibility());
		List<Integer> image = Arrays.asList(GoogleMapLayerTypes.IMAGE_GOOGLE_MAP, GoogleMapLayerTypes.ANNOTATION_GOOGLE_MAP);
		main.findViewById(R.id.type_datellite).performClick();
		assertEquals(image, visibleBasemaps());
		// Pressing the image option a second time leaves the same two layers visible; the button
		// does not toggle.
		main.findViewById(R.id.type_datellite).performClick();
		assertEquals(image, visibleBasemaps());
		main.findViewById(R.id.type_normal).performClick();
		assertEquals(Arrays.asList(GoogleMapLayerTypes.VECTOR_GOOGLE_MAP), visibleBasemaps());
	}

	@Test
	public void eachZoomPressChangesTheScaleByALevelUntilAnEndOfTheRange() {
		MapView mapView = main.findViewById(R.id.mapView);
		View in = main.findViewById(R.id.btn_zoom_in), out = main.findViewById(R.id.btn_zoom_out);
		assertTrue(in.isEnabled() && out.isEnabled());
		double scale = mapView.getScale();
		in.performClick();
		// Each zoom-in halves the scale and each zoom-out doubles it. From scale s, one in and two
		// outs give 2s, within a relative tolerance of 1e-4.
		assertEquals(scale / 2, mapView.getScale(), scale * 1e-4);
		out.performClick();
		out.performClick();
		assertEquals(scale * 2, mapView.getScale(), scale * 1e-4);

		// The zoom-in button disables itself at the end of the range. The loop stops there and the
		// zoom-out button stays enabled.
		while (in.isEnabled()) {
			in.performClick();
		}
		// the map view zooms in no closer than 1:2000
		assertEquals(2000, mapView.getScale(), 1);
		assertTrue(out.isEnabled());
		while (out.isEnabled()) {
			out.performClick();
		}
		// level 0: the whole world in one 256-pixel tile
		assertTrue(mapView.getScale() >= 5.9e8);
		assertTrue(in.isEnabled());
	}
	@Test
	public void theSettingsControlOpensTheHubAndALogoutResultShowsTheLoggedOutBlock() {
		main.findViewById(R.id.btn_set).performClick();
		Intent hub = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(SetActivity.class.getName(), hub.getComponent().getClassName());

		// Result code 37 from the hub shows the logged-out block and hides the user block.
		shadowOf(main).receiveResult(hub, 37, new Intent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.before_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.after_login).getVisibility());
	}

	@Test
	public void theNearbyControlListsTheEventsAroundThePosition() throws Exception {
		Event event = new Event();
		event.setType(1);
		event.setTypeName("火情");
		event.setContent("林缘冒烟");
		event.setLng(113.5871);
		event.setLat(23.5486);
		event.setCreatetime(System.currentTimeMillis());
		// The event lies 0.0001 degree from the saved last position, close enough to be listed as
		// nearby.
		new EventService(main).save(event);

		main.findViewById(R.id.btn_nearby).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_comfirm).performClick();
		// the list opens when the search ends (logged in, after the department's contacts are fetched)
		Waits.until(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent nearby = shadowOf(main).getNextStartedActivity();
		assertEquals(EventNearbyListActivity.class.getName(), nearby.getComponent().getClassName());

		EventNearbyListActivity list = Robolectric.buildActivity(EventNearbyListActivity.class, nearby).setup().get();
		ListView rows = list.findViewById(R.id.listView);
		// Exactly the one saved event is listed.
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void aTaskOrTrackPickedInTheHubIsShownFromTheMap() throws Exception {
		// The assert follows the post directly, so the task's graphics must already be drawn when
		// post returns.
		int before = TaskMapTest.graphics(main).size();
		EventBus.getDefault().post(new DataSynEventTask(TaskMapTest.downloadedTask()));
		assertTrue(TaskMapTest.graphics(main).size() > before);

		Track track = new Track();
		// A posted track starts TrackViewActivity, carrying the same track under "loadTrack".
		EventBus.getDefault().post(new DataSynEventTrack(track));
		Intent replay = shadowOf(main).getNextStartedActivity();
		assertEquals(TrackViewActivity.class.getName(), replay.getComponent().getClassName());
		assertEquals(track.getId(), ((Track) replay.getSerializableExtra("loadTrack")).getId());
	}

	/**
	 * Types are collected in layer order, so the comparisons also check order: the image layer
	 * before the annotation layer.
	 */
	private List<Integer> visibleBasemaps() {
		List<Integer> visible = new ArrayList<>();
		for (Layer layer : ((MapView) main.findViewById(R.id.mapView)).getLayers()) {
			if (layer instanceof GoogleMapLayer && layer.isVisible()) {
				visible.add(((GoogleMapLayer) layer).getGoogleMapLayerType());
			}
		}
		return visible;
	}
}
