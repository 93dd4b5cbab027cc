// Stand-in for the ArcGIS Android SDK 10.x (not served here): a single straight segment.
package com.esri.core.geometry;

public class Line extends Geometry {
	private static final long serialVersionUID = 1L;
	private Point start = new Point();
	private Point end = new Point();

	public void setStart(Point p) { start = p.copy(); }

	public void setEnd(Point p) { end = p.copy(); }

	public Point getStartPoint() { return start.copy(); }

	public Point getEndPoint() { return end.copy(); }

	public double getStartY() { return start.getY(); }

	public double getEndY() { return end.getY(); }

	@Override
	public Type getType() { return Type.LINE; }

	@Override
	public boolean isEmpty() { return start.isEmpty() || end.isEmpty(); }

	@Override
	public void setEmpty() { start.setEmpty(); end.setEmpty(); }

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		if (isEmpty()) return;
		env.merge(start);
		env.merge(end);
	}

	@Override
	public Line copy() {
		Line l = new Line();
		l.start = start.copy();
		l.end = end.copy();
		return l;
	}
}
