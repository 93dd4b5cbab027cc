// Stand-in for the ArcGIS Android SDK 10.x (not served here): projection WGS-84 <-> Web Mercator and geodesic measures.
package com.esri.core.geometry;

/**
 * Projection: spherical Web Mercator, R = 6378137 m, latitudes clamped to +-85.0511287798 deg.
 * Length: Vincenty's inverse formula on the WGS-84 ellipsoid (haversine, R = 6371008.8 m, if it does not converge).
 * Area: vertices mapped to authalic latitude on the WGS-84 ellipsoid, then exact spherical excess
 * of the great-circle polygon on the authalic sphere (R = 6371007.18 m).
 * Inputs in Web Mercator (102100, 102113, 3857, 900913) are unprojected to WGS-84 first.
 */
public class GeometryEngine {
	private static final double R_MERC = 6378137.0;
	private static final double MAX_LAT = 85.0511287798;
	private static final double A = 6378137.0, F = 1 / 298.257223563, B = A * (1 - F);
	private static final double E2 = F * (2 - F), E = Math.sqrt(E2);
	private static final double QP = q(Math.PI / 2);
	private static final double R_AUTHALIC = A * Math.sqrt(QP / 2);
	private static final double R_MEAN = 6371008.8;

	private GeometryEngine() {
	}

	// ---- projection

	/** 0 = geographic WGS-84 (also for null), 1 = Web Mercator. */
	private static int kind(SpatialReference sr) {
		if (sr == null || sr.getID() == 4326) return 0;
		if (sr.isAnyWebMercator()) return 1;
		// Only WGS-84 (or a null reference) and the Web Mercator ids are accepted, and any other
		// spatial reference throws IllegalArgumentException here. So project, geodesicDistance and
		// geodesicArea can fail for it in this stub, unlike the SDK, whose projection engine
		// handles general coordinate systems.
		throw new IllegalArgumentException("unsupported spatial reference " + sr);
	}

	public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
		if (geometry == null) return null;
		int from = kind(inputSR), to = kind(outputSR);
		Geometry g = geometry.copy();
		if (from == to) return g;
		return transform(g, to == 1);
	}

	private static Geometry transform(Geometry g, boolean toMercator) {
		if (g instanceof Point) {
			Point p = (Point) g;
			if (!p.isEmpty()) {
				double[] r = toMercator ? toMercator(p.getX(), p.getY()) : toGeographic(p.getX(), p.getY());
				p.setXY(r[0], r[1]);
			}
			return p;
		}
		if (g instanceof MultiPath) {
			MultiPath m = (MultiPath) g;
			for (int i = 0; i < m.getPointCount(); i++) m.setPoint(i, (Point) transform(m.getPoint(i), toMercator));
			return m;
		}
		if (g instanceof Envelope) {
			Envelope e = (Envelope) g;
			if (e.isEmpty()) return e;
			Point a = (Point) transform(new Point(e.getXMin(), e.getYMin()), toMercator);
			Point b = (Point) transform(new Point(e.getXMax(), e.getYMax()), toMercator);
			return new Envelope(a.getX(), a.getY(), b.getX(), b.getY());
		}
		if (g instanceof Line) {
			Line l = (Line) g;
			Line r = new Line();
			r.setStart((Point) transform(l.getStartPoint(), toMercator));
			r.setEnd((Point) transform(l.getEndPoint(), toMercator));
			return r;
		}
		// This throw is reached only when a projection is actually needed, because a geometry
		// whose input and output kinds match is returned as a copy before this point. Multipoints
		// and any other type not handled above then make project throw in this stub, unlike the
		// SDK, which projects them.
		throw new IllegalArgumentException("unsupported geometry " + g.getType());
	}

	private static double[] toMercator(double lon, double lat) {
		lat = Math.max(-MAX_LAT, Math.min(MAX_LAT, lat));
		double x = R_MERC * Math.toRadians(lon);
		double y = R_MERC * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
		return new double[] { x, y };
	}

	private static double[] toGeographic(double x, double y) {
		double lon = Math.toDegrees(x / R_MERC);
		double lat = Math.toDegrees(2 * Math.atan(Math.exp(y / R_MERC)) - Math.PI / 2);
		return new double[] { lon, lat };
	}

	private static Point geographic(Point p, SpatialReference sr) {
		return kind(sr) == 0 ? p : (Point) transform(p.copy(), false);
	}

	// ---- length

	/** Geodesic distance between two points given in sr, in unit (metres when unit is null). */
	public static double geodesicDistance(Geometry geometry1, Geometry geometry2, SpatialReference sr, LinearUnit unit) {
		if (!(geometry1 instanceof Point) || !(geometry2 instanceof Point))
			throw new IllegalArgumentException("geodesicDistance takes two points");
		Point a = geographic((Point) geometry1, sr), b = geographic((Point) geometry2, sr);
		double m = vincenty(a.getX(), a.getY(), b.getX(), b.getY());
		return unit == null ? m : unit.convertFromBase(m);
	}

	/** Vincenty inverse on WGS-84, degrees in, metres out. */
	static double vincenty(double lon1, double lat1, double lon2, double lat2) {
		double L = Math.toRadians(lon2 - lon1);
		double U1 = Math.atan((1 - F) * Math.tan(Math.toRadians(lat1)));
		double U2 = Math.atan((1 - F) * Math.tan(Math.toRadians(lat2)));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1), sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);
		double lambda = L, prev;
		double sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM;
		int iter = 0;
		do {
			double sinL = Math.sin(lambda), cosL = Math.cos(lambda);
			sinSigma = Math.sqrt(Math.pow(cosU2 * sinL, 2) + Math.pow(cosU1 * sinU2 - sinU1 * cosU2 * cosL, 2));
			if (sinSigma == 0) return 0;
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosL;
			sigma = Math.atan2(sinSigma, cosSigma);
			double sinAlpha = cosU1 * cosU2 * sinL / sinSigma;
			cos2Alpha = 1 - sinAlpha * sinAlpha;
			cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
			double C = F / 16 * cos2Alpha * (4 + F * (4 - 3 * cos2Alpha));
			prev = lambda;
			lambda = L + (1 - C) * F * sinAlpha
					* (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - prev) > 1e-12 && ++iter < 200);
		if (iter >= 200) return haversine(lon1, lat1, lon2, lat2);
		double u2 = cos2Alpha * (A * A - B * B) / (B * B);
		double bigA = 1 + u2 / 16384 * (4096 + u2 * (-768 + u2 * (320 - 175 * u2)));
		double bigB = u2 / 1024 * (256 + u2 * (-128 + u2 * (74 - 47 * u2)));
		double dSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		return B * bigA * (sigma - dSigma);
	}

	private static double haversine(double lon1, double lat1, double lon2, double lat2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dp / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 2 * R_MEAN * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	// ---- area

	/** Geodesic area of a polygon (or envelope) in unit (square metres when unit is null); 0 for other geometries. */
	public static double geodesicArea(Geometry geometry, SpatialReference sr, AreaUnit unit) {
		if (geometry instanceof Envelope) geometry = envelopeToPolygon((Envelope) geometry);
		if (!(geometry instanceof Polygon)) return 0;
		Polygon poly = (Polygon) geometry;
		double total = 0, firstSign = 0;
		for (int k = 0; k < poly.getPathCount(); k++) {
			int s = poly.getPathStart(k), e = poly.getPathEnd(k);
			if (e - s < 3) continue;
			double excess = 0;
			for (int i = s; i < e; i++) {
				Point a = geographic(poly.getPoint(i), sr);
				Point b = geographic(poly.getPoint(i + 1 < e ? i + 1 : s), sr);
				excess += edgeExcess(a.getX(), a.getY(), b.getX(), b.getY());
			}
			// rings wound like the first ring add, rings wound the other way (holes) subtract
			if (firstSign == 0) firstSign = Math.signum(excess);
			total += excess * firstSign;
		}
		double m2 = Math.abs(total) * R_AUTHALIC * R_AUTHALIC;
		return unit == null ? m2 : unit.convertFromBase(m2);
	}

	/** Signed excess between a great-circle edge and the equator on the authalic sphere. */
	private static double edgeExcess(double lon1, double lat1, double lon2, double lat2) {
		double dl = Math.toRadians(lon2 - lon1);
		dl = Math.atan2(Math.sin(dl), Math.cos(dl));
		double t1 = Math.tan(authalic(lat1) / 2), t2 = Math.tan(authalic(lat2) / 2);
		return 2 * Math.atan2(Math.tan(dl / 2) * (t1 + t2), 1 + t1 * t2);
	}

	private static double q(double phi) {
		double s = Math.sin(phi);
		return (1 - E2) * (s / (1 - E2 * s * s) - 1 / (2 * E) * Math.log((1 - E * s) / (1 + E * s)));
	}

	private static double authalic(double latDeg) {
		double r = q(Math.toRadians(latDeg)) / QP;
		return Math.asin(Math.max(-1, Math.min(1, r)));
	}

	private static Polygon envelopeToPolygon(Envelope e) {
		Polygon p = new Polygon();
		if (e.isEmpty()) return p;
		p.startPath(e.getXMin(), e.getYMin());
		p.lineTo(e.getXMin(), e.getYMax());
		p.lineTo(e.getXMax(), e.getYMax());
		p.lineTo(e.getXMax(), e.getYMin());
		return p;
	}

	// ---- JSON

	/** Esri JSON of the geometry, with a spatialReference member when sr is given. */
	public static String geometryToJson(SpatialReference sr, Geometry geometry) {
		StringBuilder sb = new StringBuilder("{");
		if (geometry instanceof Point) {
			Point p = (Point) geometry;
			sb.append("\"x\":").append(num(p.getX())).append(",\"y\":").append(num(p.getY()));
		} else if (geometry instanceof Envelope) {
			Envelope e = (Envelope) geometry;
			sb.append("\"xmin\":").append(num(e.getXMin())).append(",\"ymin\":").append(num(e.getYMin()))
					.append(",\"xmax\":").append(num(e.getXMax())).append(",\"ymax\":").append(num(e.getYMax()));
		} else if (geometry instanceof MultiPath) {
			MultiPath m = (MultiPath) geometry;
			boolean ring = geometry instanceof Polygon;
			sb.append(ring ? "\"rings\":[" : "\"paths\":[");
			for (int k = 0; k < m.getPathCount(); k++) {
				if (k > 0) sb.append(',');
				sb.append('[');
				int s = m.getPathStart(k), e = m.getPathEnd(k);
				for (int i = s; i < e; i++) {
					if (i > s) sb.append(',');
					xy(sb, m.getPoint(i));
				}
				if (ring && e > s && !m.getPoint(s).equals(m.getPoint(e - 1))) xy(sb.append(','), m.getPoint(s));
				sb.append(']');
			}
			sb.append(']');
		} else if (geometry instanceof Line) {
			Line l = (Line) geometry;
			xy(xy(sb.append("\"paths\":[["), l.getStartPoint()).append(','), l.getEndPoint()).append("]]");
		}
		if (sr != null) {
			if (sb.length() > 1) sb.append(',');
			sb.append("\"spatialReference\":");
			if (sr.getID() > 0) sb.append("{\"wkid\":").append(sr.getID()).append('}');
			else sb.append("{\"wkt\":\"").append(sr.getText().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"}");
		}
		return sb.append('}').toString();
	}

	private static StringBuilder xy(StringBuilder sb, Point p) {
		return sb.append('[').append(num(p.getX())).append(',').append(num(p.getY())).append(']');
	}

	private static String num(double v) {
		return Double.isNaN(v) || Double.isInfinite(v) ? "null" : Double.toString(v);
	}
}
