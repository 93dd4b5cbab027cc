// Stand-in for the ArcGIS Android SDK 10.x (not served here): an axis-aligned rectangle (empty while xmin is NaN).
package com.esri.core.geometry;

public class Envelope extends Geometry {
	private static final long serialVersionUID = 1L;
	private double xmin = Double.NaN, ymin = Double.NaN, xmax = Double.NaN, ymax = Double.NaN;

	public Envelope() {
	}

	/** Corners in any order; they are normalised so that min &lt;= max. */
	public Envelope(double x1, double y1, double x2, double y2) {
		setCoords(x1, y1, x2, y2);
	}

	public void setCoords(double x1, double y1, double x2, double y2) {
		xmin = Math.min(x1, x2);
		xmax = Math.max(x1, x2);
		ymin = Math.min(y1, y2);
		ymax = Math.max(y1, y2);
	}

	public double getXMin() { return xmin; }

	public double getYMin() { return ymin; }

	public double getXMax() { return xmax; }

	public double getYMax() { return ymax; }

	public double getWidth() { return isEmpty() ? 0 : xmax - xmin; }

	public double getHeight() { return isEmpty() ? 0 : ymax - ymin; }

	public double getCenterX() { return (xmin + xmax) / 2; }

	public double getCenterY() { return (ymin + ymax) / 2; }

	public Point getCenter() { return isEmpty() ? new Point() : new Point(getCenterX(), getCenterY()); }

	public void merge(Point p) {
		if (p == null || p.isEmpty()) return;
		if (isEmpty()) setCoords(p.getX(), p.getY(), p.getX(), p.getY());
		else setCoords(Math.min(xmin, p.getX()), Math.min(ymin, p.getY()), Math.max(xmax, p.getX()), Math.max(ymax, p.getY()));
	}

	public void merge(Envelope e) {
		if (e == null || e.isEmpty()) return;
		merge(new Point(e.xmin, e.ymin));
		merge(new Point(e.xmax, e.ymax));
	}

	public boolean contains(Point p) {
		return !isEmpty() && p != null && !p.isEmpty()
				&& p.getX() >= xmin && p.getX() <= xmax && p.getY() >= ymin && p.getY() <= ymax;
	}

	@Override
	public Type getType() { return Type.ENVELOPE; }

	@Override
	public boolean isEmpty() { return Double.isNaN(xmin); }

	@Override
	public void setEmpty() { xmin = ymin = xmax = ymax = Double.NaN; }

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		if (!isEmpty()) env.setCoords(xmin, ymin, xmax, ymax);
	}

	@Override
	public Envelope copy() {
		Envelope e = new Envelope();
		queryEnvelope(e);
		return e;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Envelope)) return false;
		Envelope e = (Envelope) o;
		return Double.compare(xmin, e.xmin) == 0 && Double.compare(ymin, e.ymin) == 0
				&& Double.compare(xmax, e.xmax) == 0 && Double.compare(ymax, e.ymax) == 0;
	}

	@Override
	public int hashCode() { return java.util.Arrays.hashCode(new double[] { xmin, ymin, xmax, ymax }); }

	@Override
	public String toString() { return "Envelope[" + xmin + ", " + ymin + ", " + xmax + ", " + ymax + "]"; }
}
