// Stand-in for the ArcGIS Android SDK 10.x (not served here): the map view's gesture handler (tap, double tap, long press, drag, pinch); subclasses override the callbacks.
package com.esri.android.map;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;

public class MapOnTouchListener implements View.OnTouchListener {
	private static final int NONE = 0, DRAG = 1, PINCH = 2, PINCH_DONE = 3;

	private final MapView map;
	private final GestureDetector detector;
	private int mode = NONE;
	private boolean longPressed;
	private MotionEvent down;
	private float lastX, lastY;
	private double pinchStartDist, pinchLastDist;

	public MapOnTouchListener(Context context, MapView view) {
		this.map = view;
		this.detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return true; }

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) { return onSingleTap(e); }

			@Override
			public boolean onDoubleTap(MotionEvent e) { return MapOnTouchListener.this.onDoubleTap(e); }

			@Override
			public void onLongPress(MotionEvent e) {
				if (mode != NONE) return;
				longPressed = true;
				MapOnTouchListener.this.onLongPress(e);
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mode == PINCH || mode == PINCH_DONE || e2.getPointerCount() > 1) return false;
				mode = DRAG;
				boolean r = onDragPointerMove(down != null ? down : e2, e2);
				lastX = e2.getX();
				lastY = e2.getY();
				return r;
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (down != null) down.recycle();
			down = MotionEvent.obtain(event);
			lastX = event.getX();
			lastY = event.getY();
			mode = NONE;
			longPressed = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			if (event.getPointerCount() == 2 && mode != PINCH) {
				mode = PINCH;
				pinchStartDist = pinchLastDist = spread(event);
				onPinchPointersDown(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == PINCH && event.getPointerCount() >= 2) onPinchPointersMove(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			if (mode == PINCH) {
				onPinchPointersUp(event);
				mode = PINCH_DONE;
			}
			break;
		default:
			break;
		}
		detector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP) {
			if (mode == DRAG) onDragPointerUp(down != null ? down : event, event);
			if (longPressed) onLongPressUp(event);
			mode = NONE;
			longPressed = false;
		} else if (action == MotionEvent.ACTION_CANCEL) {
			mode = NONE;
			longPressed = false;
		}
		return true;
	}

	/** A confirmed single tap: tells the map view's OnSingleTapListener. */
	public boolean onSingleTap(MotionEvent point) {
		// MapView in this stub cannot set its OnSingleTapListener, so l is always null and a tap
		// reaches no listener; in the SDK this calls the listener set through
		// MapView.setOnSingleTapListener.
		OnSingleTapListener l = map.getOnSingleTapListener();
		if (l != null) l.onSingleTap(point.getX(), point.getY());
		return true;
	}

	/** Zooms in twice about the tapped point. */
	public boolean onDoubleTap(MotionEvent point) {
		map.zoomAbout(point.getX(), point.getY(), 2);
		return true;
	}

	/**
	 * An empty body in this stub; the SDK class hands the press on to the map view's
	 * OnLongPressListener.
	 */
	public void onLongPress(MotionEvent point) {
	}

	/** The finger is lifted after a long press. */
	public boolean onLongPressUp(MotionEvent point) {
		return false;
	}

	/** Pans the map with the finger (from is the down event, to the current one). */
	public boolean onDragPointerMove(MotionEvent from, MotionEvent to) {
		OnPanListener l = map.getOnPanListener();
		float fx = lastX, fy = lastY, tx = to.getX(), ty = to.getY();
		if (l != null) l.prePointerMove(fx, fy, tx, ty);
		map.panBy(fx - tx, fy - ty);
		if (l != null) l.postPointerMove(fx, fy, tx, ty);
		return true;
	}

	public boolean onDragPointerUp(MotionEvent from, MotionEvent to) {
		OnPanListener l = map.getOnPanListener();
		if (l != null) {
			l.prePointerUp(from.getX(), from.getY(), to.getX(), to.getY());
			l.postPointerUp(from.getX(), from.getY(), to.getX(), to.getY());
		}
		return true;
	}

	public boolean onPinchPointersDown(MotionEvent event) {
		OnPinchListener l = map.getOnPinchListener();
		if (l != null) {
			l.prePointersDown(event.getX(0), event.getY(0), event.getX(1), event.getY(1), 1);
			l.postPointersDown(event.getX(0), event.getY(0), event.getX(1), event.getY(1), 1);
		}
		return true;
	}

	/** Zooms about the middle of the two fingers by the change of their spread. */
	public boolean onPinchPointersMove(MotionEvent event) {
		double dist = spread(event);
		double factor = pinchLastDist > 0 && dist > 0 ? dist / pinchLastDist : 1;
		OnPinchListener l = map.getOnPinchListener();
		float x1 = event.getX(0), y1 = event.getY(0), x2 = event.getX(1), y2 = event.getY(1);
		if (l != null) l.prePointersMove(x1, y1, x2, y2, factor);
		if (factor != 1) map.zoomAbout((x1 + x2) / 2, (y1 + y2) / 2, factor);
		pinchLastDist = dist;
		if (l != null) l.postPointersMove(x1, y1, x2, y2, factor);
		return true;
	}

	public boolean onPinchPointersUp(MotionEvent event) {
		OnPinchListener l = map.getOnPinchListener();
		if (l != null && event.getPointerCount() >= 2) {
			double factor = pinchStartDist > 0 ? spread(event) / pinchStartDist : 1;
			l.prePointersUp(event.getX(0), event.getY(0), event.getX(1), event.getY(1), factor);
			l.postPointersUp(event.getX(0), event.getY(0), event.getX(1), event.getY(1), factor);
		}
		return true;
	}

	private static double spread(MotionEvent e) {
		return e.getPointerCount() < 2 ? 0 : Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
	}
}
