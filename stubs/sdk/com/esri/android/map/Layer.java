// Stand-in for the ArcGIS Android SDK 10.x (not served here): base of map layers (id, visibility, extents, status).
package com.esri.android.map;

import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

import java.util.concurrent.atomic.AtomicLong;

public abstract class Layer {
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);

	/** The layer's id; given at construction, so getID() is never 0. */
	protected long nativeHandle;
	private volatile boolean visible = true;
	private volatile boolean initialized;
	private volatile STATUS status;
	private float opacity = 1f;
	private String name;
	private SpatialReference defaultSpatialReference;
	private Envelope fullExtent;
	private Envelope initialExtent;
	private OnStatusChangedListener statusListener;
	/** The map view the layer is in, or null. */
	volatile MapView mapView;

	protected Layer() {
		nativeHandle = create();
	}

	/** A new unique handle. */
	protected long create() {
		return NEXT_HANDLE.getAndIncrement();
	}

	public long getID() { return nativeHandle; }

	/** Marks the layer initialized; subclasses set their extents and spatial reference first. */
	protected void initLayer() {
		changeStatus(STATUS.INITIALIZED);
	}

	protected void changeStatus(STATUS newStatus) {
		status = newStatus;
		if (newStatus == STATUS.INITIALIZED) initialized = true;
		OnStatusChangedListener l = statusListener;
		if (l != null) l.onStatusChanged(this, newStatus);
		MapView mv = mapView;
		if (mv != null && newStatus == STATUS.INITIALIZED) mv.layerInitialized(this);
	}

	public boolean isInitialized() { return initialized; }

	public STATUS getStatus() { return status; }

	public void setOnStatusChangedListener(OnStatusChangedListener l) { statusListener = l; }

	public boolean isVisible() { return visible; }

	public void setVisible(boolean visible) {
		this.visible = visible;
		refresh();
	}

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public SpatialReference getDefaultSpatialReference() { return defaultSpatialReference; }

	protected void setDefaultSpatialReference(SpatialReference sr) { defaultSpatialReference = sr; }

	public SpatialReference getSpatialReference() { return defaultSpatialReference; }

	public Envelope getFullExtent() { return fullExtent == null ? null : fullExtent.copy(); }

	protected void setFullExtent(Envelope extent) { fullExtent = extent == null ? null : extent.copy(); }

	/** The initial extent, or the full extent when none was set. */
	public Envelope getInitialExtent() { return initialExtent != null ? initialExtent.copy() : getFullExtent(); }

	/** Redraws the map view the layer is in. */
	protected void refresh() {
		MapView mv = mapView;
		if (mv != null) mv.postInvalidate();
	}

	public void recycle() {
		mapView = null;
		statusListener = null;
	}
}
