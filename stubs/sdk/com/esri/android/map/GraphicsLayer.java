// Stand-in for the ArcGIS Android SDK 10.x (not served here): a layer of client-side graphics keyed by int ids.
package com.esri.android.map;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.MultiPath;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.MarkerSymbol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GraphicsLayer extends Layer {
	private final LinkedHashMap<Integer, Graphic> graphics = new LinkedHashMap<Integer, Graphic>();
	private int nextId = 1;

	public GraphicsLayer() {
		initLayer();
	}

	/** Adds the graphic on top and returns its id. */
	public int addGraphic(Graphic graphic) {
		int id;
		synchronized (this) {
			id = nextId++;
			graphics.put(id, graphic);
		}
		refresh();
		return id;
	}

	/** Replaces the graphic with this id, keeping its place; nothing happens for an unknown id. */
	public void updateGraphic(int id, Graphic graphic) {
		synchronized (this) {
			if (!graphics.containsKey(id)) return;
			graphics.put(id, graphic);
		}
		refresh();
	}

	public void removeGraphic(int id) {
		synchronized (this) {
			graphics.remove(id);
		}
		refresh();
	}

	public void removeGraphics(int[] ids) {
		synchronized (this) {
			for (int id : ids) graphics.remove(id);
		}
		refresh();
	}

	public void removeAll() {
		synchronized (this) {
			graphics.clear();
		}
		refresh();
	}

	/** The graphic with this id, or null. */
	public synchronized Graphic getGraphic(int id) { return graphics.get(id); }

	/** All ids, bottom to top. */
	public synchronized int[] getGraphicIDs() {
		int[] ids = new int[graphics.size()];
		int i = 0;
		for (Integer id : graphics.keySet()) ids[i++] = id;
		return ids;
	}

	public synchronized int getNumberOfGraphics() { return graphics.size(); }

	/** Graphics snapshot, bottom to top. */
	synchronized List<Graphic> snapshot() { return new ArrayList<Graphic>(graphics.values()); }

	/**
	 * Ids of the graphics within tolerance pixels of screen point (x, y), topmost first: points
	 * (plus half the marker size), lines and polygon edges by distance, polygons also when the point
	 * is inside. Empty while the layer is in no map view.
	 */
	public int[] getGraphicIDs(float x, float y, int tolerance) {
		MapView mv = mapView;
		if (mv == null) return new int[0];
		List<Map.Entry<Integer, Graphic>> entries;
		synchronized (this) {
			entries = new ArrayList<Map.Entry<Integer, Graphic>>(graphics.entrySet());
		}
		List<Integer> hits = new ArrayList<Integer>();
		for (int i = entries.size() - 1; i >= 0; i--) {
			Graphic g = entries.get(i).getValue();
			if (g != null && hits(mv, g, x, y, tolerance)) hits.add(entries.get(i).getKey());
		}
		int[] out = new int[hits.size()];
		for (int i = 0; i < out.length; i++) out[i] = hits.get(i);
		return out;
	}

	private static boolean hits(MapView mv, Graphic g, float x, float y, int tol) {
		Geometry geo = g.getGeometry();
		if (geo == null || geo.isEmpty()) return false;
		if (geo instanceof Point) {
			Point s = mv.toScreenPoint((Point) geo);
			double r = tol + (g.getSymbol() instanceof MarkerSymbol ? ((MarkerSymbol) g.getSymbol()).getSize() / 2 : 0);
			return Math.hypot(s.getX() - x, s.getY() - y) <= r;
		}
		if (geo instanceof Envelope) {
			Envelope e = (Envelope) geo;
			Polygon p = new Polygon();
			p.startPath(e.getXMin(), e.getYMin());
			p.lineTo(e.getXMin(), e.getYMax());
			p.lineTo(e.getXMax(), e.getYMax());
			p.lineTo(e.getXMax(), e.getYMin());
			geo = p;
		}
		if (!(geo instanceof MultiPath)) return false;
		MultiPath mp = (MultiPath) geo;
		boolean closed = mp instanceof Polygon, inside = false;
		for (int k = 0; k < mp.getPathCount(); k++) {
			int s = mp.getPathStart(k), e = mp.getPathEnd(k);
			Point prev = mv.toScreenPoint(mp.getPoint(closed ? e - 1 : s));
			for (int i = closed ? s : s + 1; i < e; i++) {
				Point cur = mv.toScreenPoint(mp.getPoint(i));
				if (segmentDistance(x, y, prev, cur) <= tol) return true;
				if (closed && ((cur.getY() > y) != (prev.getY() > y))
						&& x < (prev.getX() - cur.getX()) * (y - cur.getY()) / (prev.getY() - cur.getY()) + cur.getX())
					inside = !inside;
				prev = cur;
			}
			if (!closed && e - s == 1 && Math.hypot(prev.getX() - x, prev.getY() - y) <= tol) return true;
		}
		return inside;
	}

	private static double segmentDistance(double x, double y, Point a, Point b) {
		double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
		double len2 = dx * dx + dy * dy;
		double t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / len2));
		return Math.hypot(a.getX() + t * dx - x, a.getY() + t * dy - y);
	}
}
