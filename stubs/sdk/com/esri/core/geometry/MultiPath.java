// Stand-in for the ArcGIS Android SDK 10.x (not served here): vertices grouped in paths (Polyline, Polygon).
package com.esri.core.geometry;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiPath extends Geometry {
	private static final long serialVersionUID = 1L;
	private final List<double[]> pts = new ArrayList<double[]>();
	private final List<Integer> starts = new ArrayList<Integer>();

	public void startPath(double x, double y) {
		starts.add(pts.size());
		pts.add(new double[] { x, y });
	}

	public void startPath(Point p) { startPath(p.getX(), p.getY()); }

	/** Adds a vertex to the current path; starts a path when there is none. */
	public void lineTo(double x, double y) {
		if (starts.isEmpty()) startPath(x, y);
		else pts.add(new double[] { x, y });
	}

	public void lineTo(Point p) { lineTo(p.getX(), p.getY()); }

	public int getPointCount() { return pts.size(); }

	public Point getPoint(int i) {
		double[] p = pts.get(i);
		return new Point(p[0], p[1]);
	}

	public void setPoint(int i, Point p) { pts.set(i, new double[] { p.getX(), p.getY() }); }

	public int getPathCount() { return starts.size(); }

	public int getPathStart(int path) { return starts.get(path); }

	/** Index after the last vertex of the path. */
	public int getPathEnd(int path) { return path + 1 < starts.size() ? starts.get(path + 1) : pts.size(); }

	@Override
	public boolean isEmpty() { return pts.isEmpty(); }

	@Override
	public void setEmpty() {
		pts.clear();
		starts.clear();
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		for (double[] p : pts) env.merge(new Point(p[0], p[1]));
	}

	protected <T extends MultiPath> T copyInto(T target) {
		for (int i = 0; i < starts.size(); i++) {
			for (int j = getPathStart(i); j < getPathEnd(i); j++) {
				double[] p = pts.get(j);
				if (j == getPathStart(i)) target.startPath(p[0], p[1]);
				else target.lineTo(p[0], p[1]);
			}
		}
		return target;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || o.getClass() != getClass()) return false;
		MultiPath m = (MultiPath) o;
		if (!starts.equals(m.starts) || pts.size() != m.pts.size()) return false;
		for (int i = 0; i < pts.size(); i++)
			if (!java.util.Arrays.equals(pts.get(i), m.pts.get(i))) return false;
		return true;
	}

	@Override
	public int hashCode() { return 31 * starts.hashCode() + pts.size(); }
}
