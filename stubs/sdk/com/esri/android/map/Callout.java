// Stand-in for the ArcGIS Android SDK 10.x (not served here): the map view's single info window, a content view anchored at a map point.
package com.esri.android.map;

import android.view.View;
import android.view.ViewGroup;

import com.esri.core.geometry.Point;

public class Callout {
	private final MapView mapView;
	private View content;
	private Point coordinates;
	private boolean showing;
	private int offsetX;
	private int offsetY;
	private int maxWidth;
	private int maxHeight;

	Callout(MapView mapView) {
		this.mapView = mapView;
	}

	/** Shows view above the map point location. */
	public void show(Point location, View view) {
		setContent(view);
		show(location);
	}

	public void show(Point location) {
		setCoordinates(location);
		show();
	}

	public void show() {
		showing = true;
		mapView.attachCallout(content);
	}

	public void hide() {
		showing = false;
		mapView.detachCallout(content);
	}

	public boolean isShowing() { return showing; }

	public void setContent(View view) {
		if (view == content) return;
		if (showing) mapView.detachCallout(content);
		content = view;
		if (view != null && view.getParent() instanceof ViewGroup && view.getParent() != mapView)
			((ViewGroup) view.getParent()).removeView(view);
		if (showing) mapView.attachCallout(content);
	}

	public View getContent() { return content; }

	public void setCoordinates(Point location) {
		coordinates = location == null ? null : location.copy();
		mapView.relayout();
	}

	public Point getCoordinates() { return coordinates == null ? null : coordinates.copy(); }

	/**
	 * Nothing in this stub sets the offsets or maximum sizes, so these always give 0; the SDK's
	 * Callout lets them be set.
	 */
	public int getOffsetX() { return offsetX; }

	public int getOffsetY() { return offsetY; }

	public int getMaxWidth() { return maxWidth; }

	public int getMaxHeight() { return maxHeight; }
}
