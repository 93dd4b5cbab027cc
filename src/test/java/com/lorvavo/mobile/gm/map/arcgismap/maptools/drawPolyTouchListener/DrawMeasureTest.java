package com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.esri.core.geometry.Point;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.MapHostActivity;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener.DrawPolyOnTouchEvent.EditMode;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * D8: the measuring tool on the map. The map is centred on 0°E 0°N at 1000 m (Web Mercator) per pixel,
 * so the taps land on A (0°, 0°), B (100 km east of A in Web Mercator: 0.8983153°E on the equator) and
 * C (100 km north of B: 0.8982785°N). Reference values from GeographicLib (WGS-84): AB 100000.000 m along
 * the equator, BC 99326.574 m along the meridian, triangle ABC 4966532187.33 m².
 */
public class DrawMeasureTest extends AppTest {
	private static final Point A = new Point(0, 0), B = new Point(100000, 0), C = new Point(100000, 100000);

	private MapHostActivity host;
	private DrawPolYOnTouchListener tool;

	@Before
	public void setUp() {
		host = Robolectric.buildActivity(MapHostActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		host.mapView.centerAt(A, false);
		host.mapView.setResolution(1000);
		tool = new DrawPolYOnTouchListener(host, host.mapView);
		host.mapView.setOnTouchListener(tool);
	}

	@Test
	public void tapsDrawAPolylineLabelledWithEachSegmentsGeodesicLength() {
		tool.setEditMode(EditMode.POLYLINE);
		final List<DrawPolyOnTouchEvent> drawn = new ArrayList<>();
		tool.addEventListener(drawn::add);
		tap(A);
		tap(B);
		host.labels.clear();
		tap(C);
		assertEquals(Arrays.asList("100000.00m", "99326.57m"), host.labels);
		assertEquals(Arrays.asList(A, B, C), drawn.get(drawn.size() - 1).getPoints());
	}

	@Test
	public void tapsDrawAPolygonLabelledWithItsGeodesicArea() {
		tool.setEditMode(EditMode.POLYGON);
		tool.setTag(2);
		tap(A);
		tap(B);
		tap(C);
		String label = host.labels.get(host.labels.size() - 1);
		assertTrue(label, label.endsWith("m\u00b2"));
		// within one part in a million of the reference
		assertEquals(4966532187.33, Double.parseDouble(label.substring(0, label.length() - 2)), 4967);
	}

	@Test
	public void aTapOnASegmentsMidpointThenElsewhereInsertsAVertexThere() {
		tool.setEditMode(EditMode.POLYLINE);
		tap(A);
		tap(C);
		tap(new Point(50000, 50000));
		host.labels.clear();
		tap(B);
		assertEquals(Arrays.asList("100000.00m", "99326.57m"), host.labels);
	}

	private void tap(Point mapPoint) {
		Point at = host.mapView.toScreenPoint(mapPoint);
		long t = SystemClock.uptimeMillis();
		host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
		host.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
		// a single tap is confirmed once the double-tap time has passed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
