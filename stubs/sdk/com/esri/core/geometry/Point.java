// Stand-in for the ArcGIS Android SDK 10.x (not served here): a 2D point; empty while x or y is NaN.
package com.esri.core.geometry;

public class Point extends Geometry {
	private static final long serialVersionUID = 1L;
	private double x = Double.NaN;
	private double y = Double.NaN;

	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() { return x; }

	public double getY() { return y; }

	public void setXY(double x, double y) { this.x = x; this.y = y; }

	@Override
	public Type getType() { return Type.POINT; }

	@Override
	public boolean isEmpty() { return Double.isNaN(x) || Double.isNaN(y); }

	@Override
	public void setEmpty() { x = Double.NaN; y = Double.NaN; }

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		if (!isEmpty()) env.setCoords(x, y, x, y);
	}

	@Override
	public Point copy() { return new Point(x, y); }

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof Point)) return false;
		Point p = (Point) o;
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		long h = Double.doubleToLongBits(x) * 31 + Double.doubleToLongBits(y);
		return (int) (h ^ (h >>> 32));
	}

	@Override
	public String toString() { return "Point[" + x + ", " + y + "]"; }
}
