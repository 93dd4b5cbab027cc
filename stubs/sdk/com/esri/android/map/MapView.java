// Stand-in for the ArcGIS Android SDK 10.x (not served here): a view that keeps layers, graphics and the view state (centre, resolution, rotation) and converts screen <-> map.
package com.esri.android.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.esri.android.map.event.OnPanListener;
import com.esri.android.map.event.OnPinchListener;
import com.esri.android.map.event.OnSingleTapListener;
import com.esri.android.map.event.OnStatusChangedListener;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.map.event.OnZoomListener;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.FillSymbol;
import com.esri.core.symbol.MarkerSymbol;
import com.esri.core.symbol.PictureMarkerSymbol;
import com.esri.core.symbol.SimpleLineSymbol;
import com.esri.core.symbol.SimpleMarkerSymbol;
import com.esri.core.symbol.Symbol;
import com.esri.core.symbol.TextSymbol;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scale = resolution (map units per pixel) x 96 dpi / 0.0254 m per inch. Screen y grows downward;
 * the map turns counter-clockwise by the rotation angle. Until the view state is set (centerAt,
 * setScale, setExtent, restoreState...) it shows the first layer's initial extent. Before layout the
 * display size stands in for the view size. INITIALIZED is reported once, on the main thread, after
 * the view is attached and laid out; then LAYER_LOADED for each initialized layer.
 */
public class MapView extends ViewGroup {
	private static final double SCALE_PER_RESOLUTION = 96 / 0.0254;
	private static final double MERCATOR_HALF_WORLD = 20037508.342789244;
	private static final SpatialReference DEFAULT_SR = SpatialReference.create(102100);

	private final List<Layer> layers = new CopyOnWriteArrayList<Layer>();
	private final Callout callout = new Callout(this);
	private SpatialReference spatialReference;
	/**
	 * Only restoreState changes rotation in this stub; the SDK's MapView also sets it through
	 * setRotationAngle.
	 */
	private double centerX, centerY, resolution, rotation;
	private boolean centerSet, resolutionSet;
	/**
	 * Only maxScale has a setter in this stub, so minScale stays 0 and zoom-out is never limited;
	 * the SDK's MapView also has setMinScale.
	 */
	private double minScale, maxScale;
	private boolean initialized, initPosted, paused, recycled, wrapAround;
	private OnStatusChangedListener statusListener;
	private OnPanListener panListener;
	private OnPinchListener pinchListener;
	private OnSingleTapListener singleTapListener;
	/**
	 * Nothing in this stub sets or calls zoomListener, so no OnZoomListener hears of a zoom; the
	 * SDK's MapView calls its OnZoomListener before and after each zoom.
	 */
	private OnZoomListener zoomListener;
	private View.OnTouchListener touchListener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		setWillNotDraw(false);
		setOnTouchListener(new MapOnTouchListener(context, this));
	}

	// ---- layers

	public int addLayer(Layer layer) { return addLayer(layer, layers.size()); }

	/** Inserts at index (clamped to the layer count); returns the index used. */
	public int addLayer(Layer layer, int index) {
		if (layer == null) return -1;
		index = Math.max(0, Math.min(index, layers.size()));
		layers.add(index, layer);
		layer.mapView = this;
		if (initialized && layer.isInitialized()) postStatus(layer, STATUS.LAYER_LOADED);
		postInvalidate();
		return index;
	}

	/** Removes every layer. */
	public void removeAll() {
		for (Layer l : layers) l.mapView = null;
		layers.clear();
		postInvalidate();
	}

	public Layer[] getLayers() { return layers.toArray(new Layer[0]); }

	/** The layer at index, or null. */
	public Layer getLayer(int index) { return index >= 0 && index < layers.size() ? layers.get(index) : null; }

	/** The layer with this id, or null. */
	public Layer getLayerByID(long id) {
		for (Layer l : layers) if (l.getID() == id) return l;
		return null;
	}

	void layerInitialized(Layer layer) {
		if (initialized && layers.contains(layer)) postStatus(layer, STATUS.LAYER_LOADED);
	}

	/** The first layer's spatial reference once a layer has one, Web Mercator (102100) until then. */
	public SpatialReference getSpatialReference() {
		if (spatialReference == null) {
			for (Layer l : layers) {
				if (l.getSpatialReference() != null) {
					spatialReference = l.getSpatialReference();
					break;
				}
			}
		}
		return spatialReference != null ? spatialReference : DEFAULT_SR;
	}

	private Envelope baseExtent() {
		for (Layer l : layers) {
			Envelope e = l.getInitialExtent();
			if (e != null && !e.isEmpty()) return e;
		}
		return null;
	}

	// ---- status

	public boolean isLoaded() { return initialized && !recycled; }

	public void setOnStatusChangedListener(OnStatusChangedListener l) { statusListener = l; }

	private void postStatus(final Object source, final STATUS status) {
		post(new Runnable() {
			@Override
			public void run() {
				OnStatusChangedListener l = statusListener;
				if (l != null && !recycled) l.onStatusChanged(source, status);
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (initialized || initPosted || recycled) return;
		initPosted = true;
		post(new Runnable() {
			@Override
			public void run() {
				if (recycled || initialized) return;
				// fix the view state shown so far, so later size changes keep centre and scale
				Point c = getCenter();
				centerX = c.getX();
				centerY = c.getY();
				resolution = getResolution();
				centerSet = resolutionSet = true;
				initialized = true;
				OnStatusChangedListener l = statusListener;
				if (l != null) l.onStatusChanged(MapView.this, STATUS.INITIALIZED);
				for (Layer layer : layers) {
					l = statusListener;
					if (l != null && layer.isInitialized() && !recycled) l.onStatusChanged(layer, STATUS.LAYER_LOADED);
				}
				invalidate();
			}
		});
	}

	// ---- view state

	private int viewWidth() { return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels; }

	private int viewHeight() { return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels; }

	public Point getCenter() {
		if (centerSet) return new Point(centerX, centerY);
		Envelope e = baseExtent();
		return e != null ? e.getCenter() : new Point(0, 0);
	}

	/**
	 * The animated flag is ignored here and the view jumps at once; the SDK's MapView animates the
	 * move when it is true.
	 */
	public void centerAt(Point center, boolean animated) {
		if (center == null || center.isEmpty()) return;
		setCenter(center.getX(), center.getY());
	}

	private void setCenter(double x, double y) {
		if (wrapAround && getSpatialReference().isAnyWebMercator()) {
			double w = 2 * MERCATOR_HALF_WORLD;
			x = x - w * Math.floor((x + MERCATOR_HALF_WORLD) / w);
		}
		centerX = x;
		centerY = y;
		centerSet = true;
		changed();
	}

	/** Map units per screen pixel. */
	public double getResolution() {
		if (resolutionSet) return resolution;
		Envelope e = baseExtent();
		if (e == null) return clampResolution(1);
		return clampResolution(Math.max(e.getWidth() / viewWidth(), e.getHeight() / viewHeight()));
	}

	public void setResolution(double res) {
		if (!(res > 0)) return;
		resolution = clampResolution(res);
		resolutionSet = true;
		changed();
	}

	private double clampResolution(double res) {
		double scale = res * SCALE_PER_RESOLUTION;
		if (maxScale > 0 && scale < maxScale) scale = maxScale;
		if (minScale > 0 && scale > minScale) scale = minScale;
		return scale / SCALE_PER_RESOLUTION;
	}

	public double getScale() { return getResolution() * SCALE_PER_RESOLUTION; }

	public void setScale(double scale) { setResolution(scale / SCALE_PER_RESOLUTION); }

	/**
	 * As in centerAt, animated is ignored in this stub, unlike the SDK, which animates the zoom.
	 */
	public void setScale(double scale, boolean animated) { setScale(scale); }

	/** The largest scale denominator allowed (farthest zoom out); 0 for no limit. */
	public double getMinScale() { return minScale; }

	/** The smallest scale denominator allowed (farthest zoom in); 0 for no limit. */
	public double getMaxScale() { return maxScale; }

	public void setMaxScale(double scale) {
		maxScale = scale;
		if (resolutionSet) setResolution(resolution);
	}

	public void enableWrapAround(boolean enable) { wrapAround = enable; }

	/** Zooms by factor keeping the map point under screen (sx, sy) in place. */
	void zoomAbout(float sx, float sy, double factor) {
		Point pivot = toMapPoint(sx, sy);
		setResolution(getResolution() / factor);
		Point moved = toMapPoint(sx, sy);
		Point c = getCenter();
		setCenter(c.getX() + pivot.getX() - moved.getX(), c.getY() + pivot.getY() - moved.getY());
	}

	/** Moves the view by (dx, dy) screen pixels. */
	void panBy(float dx, float dy) {
		Point a = toMapPoint(0, 0), b = toMapPoint(dx, dy);
		Point c = getCenter();
		setCenter(c.getX() + b.getX() - a.getX(), c.getY() + b.getY() - a.getY());
	}

	public void setExtent(Geometry geometry) { setExtent(geometry, 0, false); }

	public void setExtent(Geometry geometry, int padding) { setExtent(geometry, padding, false); }

	/**
	 * Centres on the geometry's envelope and picks the resolution that fits it inside the view less
	 * padding pixels on each side (never less than a quarter of the view); a point only recentres.
	 */
	public void setExtent(Geometry geometry, int padding, boolean animated) {
		// animated is ignored in this stub, so the view jumps to the new extent; the SDK's MapView
		// animates there when it is true.
		if (geometry == null || geometry.isEmpty()) return;
		Envelope env = new Envelope();
		geometry.queryEnvelope(env);
		int w = viewWidth(), h = viewHeight();
		double uw = Math.max(w - 2.0 * padding, w / 4.0), uh = Math.max(h - 2.0 * padding, h / 4.0);
		if (env.getWidth() > 0 || env.getHeight() > 0) setResolution(Math.max(env.getWidth() / uw, env.getHeight() / uh));
		setCenter(env.getCenterX(), env.getCenterY());
	}

	public Point toMapPoint(float x, float y) {
		double res = getResolution(), t = Math.toRadians(rotation);
		double sx = (x - viewWidth() / 2.0) * res, sy = (viewHeight() / 2.0 - y) * res;
		Point c = getCenter();
		return new Point(c.getX() + sx * Math.cos(t) + sy * Math.sin(t), c.getY() - sx * Math.sin(t) + sy * Math.cos(t));
	}

	public Point toMapPoint(Point screenPoint) {
		return toMapPoint((float) screenPoint.getX(), (float) screenPoint.getY());
	}

	public Point toScreenPoint(Point mapPoint) {
		if (mapPoint == null || mapPoint.isEmpty()) return null;
		double res = getResolution(), t = Math.toRadians(rotation);
		Point c = getCenter();
		double dx = mapPoint.getX() - c.getX(), dy = mapPoint.getY() - c.getY();
		double sx = (dx * Math.cos(t) - dy * Math.sin(t)) / res, sy = (dx * Math.sin(t) + dy * Math.cos(t)) / res;
		return new Point(viewWidth() / 2.0 + sx, viewHeight() / 2.0 - sy);
	}

	/** "MapViewState:x,y,resolution,rotation". */
	public String retainState() {
		Point c = getCenter();
		return String.format(Locale.ROOT, "MapViewState:%s,%s,%s,%s", Double.toString(c.getX()), Double.toString(c.getY()),
				Double.toString(getResolution()), Double.toString(rotation));
	}

	/** Applies a retainState() string; anything else is ignored. */
	public void restoreState(String state) {
		if (state == null || !state.startsWith("MapViewState:")) return;
		String[] v = state.substring("MapViewState:".length()).split(",");
		if (v.length != 4) return;
		try {
			double x = Double.parseDouble(v[0]), y = Double.parseDouble(v[1]);
			double res = Double.parseDouble(v[2]), rot = Double.parseDouble(v[3]);
			rotation = rot;
			setResolution(res);
			setCenter(x, y);
		} catch (NumberFormatException ignored) {
			// not a state string
		}
	}

	private void changed() {
		if (callout.isShowing()) relayout();
		postInvalidate();
	}

	/** requestLayout from any thread. */
	void relayout() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			requestLayout();
		} else {
			post(new Runnable() {
				@Override
				public void run() { requestLayout(); }
			});
		}
	}

	// ---- lifecycle

	public void pause() { paused = true; }

	/**
	 * pause and unpause only set a flag that nothing in this stub reads; in the SDK they pause and
	 * resume the map's rendering, as an activity's onPause and onResume need.
	 */
	public void unpause() { paused = false; }

	/** Releases the layers; the view is not usable afterwards. */
	public void recycle() {
		recycled = true;
		for (Layer l : layers) l.recycle();
		layers.clear();
		statusListener = null;
	}

	// ---- listeners

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		touchListener = l;
		super.setOnTouchListener(l);
	}

	public void setOnPanListener(OnPanListener l) { panListener = l; }

	public OnPanListener getOnPanListener() { return panListener; }

	public void setOnPinchListener(OnPinchListener l) { pinchListener = l; }

	public OnPinchListener getOnPinchListener() { return pinchListener; }

	/**
	 * No method of this stub sets singleTapListener, so this always gives null; the SDK's MapView
	 * sets it through setOnSingleTapListener.
	 */
	public OnSingleTapListener getOnSingleTapListener() { return singleTapListener; }

	// ---- callout

	public Callout getCallout() { return callout; }

	void attachCallout(View content) {
		if (content == null) return;
		if (content.getParent() != this) addView(content);
		relayout();
	}

	void detachCallout(View content) {
		if (content != null && content.getParent() == this) removeView(content);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		int w = getDefaultSize(getSuggestedMinimumWidth(), widthSpec);
		int h = getDefaultSize(getSuggestedMinimumHeight(), heightSpec);
		setMeasuredDimension(w, h);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == callout.getContent()) {
				int mw = callout.getMaxWidth() > 0 ? Math.min(w, callout.getMaxWidth()) : w;
				int mh = callout.getMaxHeight() > 0 ? Math.min(h, callout.getMaxHeight()) : h;
				child.measure(MeasureSpec.makeMeasureSpec(mw, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(mh, MeasureSpec.AT_MOST));
			} else {
				child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			}
		}
	}

	/** Other children fill the view; the callout content sits centred just above its anchor point. */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child == callout.getContent()) {
				Point anchor = callout.getCoordinates() == null ? null : toScreenPoint(callout.getCoordinates());
				if (anchor == null) anchor = new Point((r - l) / 2.0, (b - t) / 2.0);
				int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
				int left = (int) Math.round(anchor.getX()) - cw / 2 + callout.getOffsetX();
				int top = (int) Math.round(anchor.getY()) - ch + callout.getOffsetY();
				child.layout(left, top, left + cw, top + ch);
			} else {
				child.layout(0, 0, r - l, b - t);
			}
		}
	}

	// ---- drawing (display only)

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a flat background and the graphics of visible GraphicsLayers are drawn in this
		// stub; any other kind of layer shows nothing, while the SDK's MapView also renders tiled
		// and dynamic service layers.
		canvas.drawColor(Color.rgb(0xE8, 0xEC, 0xE4));
		for (Layer layer : layers) {
			if (!layer.isVisible() || !(layer instanceof GraphicsLayer)) continue;
			for (Graphic g : ((GraphicsLayer) layer).snapshot()) drawGraphic(canvas, g);
		}
	}

	private void drawGraphic(Canvas canvas, Graphic g) {
		Geometry geo = g.getGeometry();
		Symbol sym = g.getSymbol();
		if (geo == null || geo.isEmpty() || sym == null) return;
		if (geo instanceof MultiPath) {
			MultiPath mp = (MultiPath) geo;
			Path path = new Path();
			for (int k = 0; k < mp.getPathCount(); k++) {
				for (int i = mp.getPathStart(k); i < mp.getPathEnd(k); i++) {
					Point s = toScreenPoint(mp.getPoint(i));
					if (i == mp.getPathStart(k)) path.moveTo((float) s.getX(), (float) s.getY());
					else path.lineTo((float) s.getX(), (float) s.getY());
				}
				if (geo instanceof Polygon) path.close();
			}
			SimpleLineSymbol line = null;
			if (sym instanceof FillSymbol) {
				FillSymbol fill = (FillSymbol) sym;
				paint.setStyle(Paint.Style.FILL);
				paint.setColor((fill.getColor() & 0xFFFFFF) | (fill.getAlpha() << 24));
				canvas.drawPath(path, paint);
				line = fill.getOutline();
			} else if (sym instanceof SimpleLineSymbol) {
				line = (SimpleLineSymbol) sym;
			}
			if (line != null) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(line.getColor());
				paint.setStrokeWidth(line.getWidth());
				canvas.drawPath(path, paint);
			}
			return;
		}
		if (!(geo instanceof Point) || !(sym instanceof MarkerSymbol)) return;
		MarkerSymbol m = (MarkerSymbol) sym;
		Point s = toScreenPoint((Point) geo);
		float x = (float) s.getX() + m.getOffsetX(), y = (float) s.getY() - m.getOffsetY();
		canvas.save();
		canvas.rotate(m.getAngle(), x, y);
		if (sym instanceof PictureMarkerSymbol) {
			Drawable d = ((PictureMarkerSymbol) sym).getDrawable();
			if (d != null) {
				int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
				d.setBounds((int) x - w / 2, (int) y - h / 2, (int) x + (w + 1) / 2, (int) y + (h + 1) / 2);
				d.draw(canvas);
			}
		} else if (sym instanceof SimpleMarkerSymbol) {
			SimpleMarkerSymbol sm = (SimpleMarkerSymbol) sym;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(sm.getColor());
			canvas.drawCircle(x, y, sm.getSize() / 2, paint);
			if (sm.getOutline() != null) {
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(sm.getOutline().getColor());
				paint.setStrokeWidth(sm.getOutline().getWidth());
				canvas.drawCircle(x, y, sm.getSize() / 2, paint);
			}
		} else if (sym instanceof TextSymbol && ((TextSymbol) sym).getText() != null) {
			TextSymbol ts = (TextSymbol) sym;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(ts.getColor());
			paint.setTextSize(ts.getSize());
			paint.setTextAlign(ts.getHorizontalAlignment() == TextSymbol.HorizontalAlignment.LEFT ? Paint.Align.LEFT
					: ts.getHorizontalAlignment() == TextSymbol.HorizontalAlignment.RIGHT ? Paint.Align.RIGHT : Paint.Align.CENTER);
			canvas.drawText(ts.getText(), x, y, paint);
		}
		canvas.restore();
	}
}
