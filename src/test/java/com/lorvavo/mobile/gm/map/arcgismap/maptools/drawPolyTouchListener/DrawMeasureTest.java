package com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.esri.android.map.MapView;
import com.esri.core.geometry.Point;
import com.lorvavo.mobile.gm.AppTest;
import com.lorvavo.mobile.gm.Host;
import com.lorvavo.mobile.gm.MainActivity;
import com.lorvavo.mobile.gm.R;
import com.lorvavo.mobile.gm.Waits;
import com.lorvavo.mobile.gm.map.arcgismap.maptools.drawPolyTouchListener.DrawPolyOnTouchEvent.EditMode;
import com.lorvavo.mobile.gm.widget.PopupWindowMeasure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The measuring tool on the main screen's map, started from the measure popup as README shows.
 * The map is centred on 0°E 0°N at 1000 m (Web Mercator) per pixel, so the taps land on A (0°, 0°),
 * B (100 km east of A in Web Mercator: 0.8983153°E on the equator) and C (100 km north of B:
 * 0.8982785°N). Reference values from GeographicLib (WGS-84): AB 100000.000 m along the equator,
 * BC 99326.574 m along the meridian, triangle ABC 4966532187.33 m².
 */
public class DrawMeasureTest extends AppTest {
	/**
	 * These are Web Mercator metres: A is the origin, B is 100 km east of A, and C is 100 km north
	 * of B.
	 */
	private static final Point A = new Point(0, 0), B = new Point(100000, 0), C = new Point(100000, 100000);

	private BackendServer server;
	private MainActivity main;
	private MapView mapView;
	private DrawPolYOnTouchListener tool;
	private PopupWindowMeasure popup;
	/** The map labels the tool writes, in the order it writes them. */
	private final List<TextView> labels = new ArrayList<>();

	@Before
	public void openTheMeasurePopupOnTheMainMap() throws Exception {
		server = startBackend();
		Host.runLocationService();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		mapView = main.findViewById(R.id.mapView);
		// The map is centred and scaled only after it has loaded.
		Waits.until(mapView::isLoaded);
		mapView.centerAt(A, false);
		// At 1000 m per pixel, 100 km is 100 px, so the taps below land 100 px apart on screen.
		mapView.setResolution(1000);
		// the labels are views rendered to pictures: keep each text view the screen inflates from now on
		main.getLayoutInflater().setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
				// The parent is not needed, so both variants share one path.
				return onCreateView(name, context, attrs);
			}

			@Override
			public View onCreateView(String name, Context context, AttributeSet attrs) {
				// Returning null leaves every other view to the inflater's default handling.
				if (!"TextView".equals(name)) {
					return null;
				}
				TextView view = new TextView(context, attrs);
				// Only text views with id tv_content are measure labels, and they are kept in
				// inflation order.
				if (view.getId() == R.id.tv_content) {
					labels.add(view);
				}
				return view;
			}
		});

		// README: the measure popup on the main screen, its distance and area entries start the draw tool
		tool = new DrawPolYOnTouchListener(main, mapView);
		popup = new PopupWindowMeasure(main, new PopupWindowMeasure.OnCallBackListener() {
			public void distance() {
				tool.clear();
				tool.setEditMode(EditMode.POLYLINE);
				mapView.setOnTouchListener(tool);
			}

			public void area() {
				tool.clear();
				tool.setEditMode(EditMode.POLYGON);
				tool.setTag(2);
				mapView.setOnTouchListener(tool);
			}

			public void coverage() {
			}

			public void discern() {
			}

			public void animalDiscern() {
			}

			public void cutting() {
			}
		});
		// The popup is anchored to the btn_lm button of the main screen.
		popup.showPopupWindow(main.findViewById(R.id.btn_lm));
		assertTrue(popup.isShowing());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theDistanceEntryLabelsEachSegmentWithItsGeodesicLength() {
		popup.getContentView().findViewById(R.id.ll_distance).performClick();
		final List<DrawPolyOnTouchEvent> drawn = new ArrayList<>();
		tool.addEventListener(drawn::add);
		tap(A);
		tap(B);
		// The tool rewrites every segment label on each tap. After clearing, the tap at C yields
		// labels for both AB and BC.
		labels.clear();
		tap(C);
		// Each label shows the reference length to two decimals, followed by "m".
		assertEquals(Arrays.asList("100000.00m", "99326.57m"), texts());
		// The last event carries every vertex in tap order.
		assertEquals(Arrays.asList(A, B, C), drawn.get(drawn.size() - 1).getPoints());
	}

	@Test
	public void theAreaEntryLabelsThePolygonWithItsGeodesicArea() {
		popup.getContentView().findViewById(R.id.ll_area).performClick();
		tap(A);
		tap(B);
		tap(C);
		// The label is the number followed by the two characters "m²". The tolerance 4967 is about
		// 4966532187.33 × 10⁻⁶.
		String label = labels.get(labels.size() - 1).getText().toString();
		assertTrue(label, label.endsWith("m\u00b2"));
		// within one part in a million of the reference
		assertEquals(4966532187.33, Double.parseDouble(label.substring(0, label.length() - 2)), 4967);
	}

	@Test
	public void aTapOnASegmentsMidpointThenElsewhereInsertsAVertexThere() {
		popup.getContentView().findViewById(R.id.ll_distance).performClick();
		tap(A);
		tap(C);
		// (50000, 50000) is the midpoint of A–C. Tapping it and then B places a vertex at B
		// between A and C.
		tap(new Point(50000, 50000));
		labels.clear();
		tap(B);
		assertEquals(Arrays.asList("100000.00m", "99326.57m"), texts());
	}

	private List<String> texts() {
		List<String> texts = new ArrayList<>();
		for (TextView label : labels) {
			texts.add(label.getText().toString());
		}
		return texts;
	}

	private void tap(Point mapPoint) {
		// The map point is turned into screen pixels at the current centre and resolution.
		Point at = mapView.toScreenPoint(mapPoint);
		long t = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.getX(), (float) at.getY(), 0));
		// The up event comes 50 ms after the down, which makes a tap and not a long press.
		mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (float) at.getX(), (float) at.getY(), 0));
		// a single tap is confirmed once the double-tap time has passed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}
}
