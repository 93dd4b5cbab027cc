package com.lorvavo.mobile.gm.util;

import com.lorvavo.mobile.gm.geo.CalResult;
import com.lorvavo.mobile.gm.map.MapPoint;

/**
 * 经纬度计算: 两点距离、方位角、周边范围
 *
 * Coordinates are decimal degrees (longitude, latitude); distances are metres on the WGS-84
 * ellipsoid (Vincenty's inverse formula, with the great-circle distance as fallback where it does
 * not converge, i.e. for nearly antipodal points). Angles are bearings in degrees clockwise from
 * north, 0 to 360, the same convention as MapPoint.getDirection.
 */
public class GeoUtils {

	/** WGS-84 semi-major axis, metres */
	private static final double WGS84_A = 6378137.0;
	/** WGS-84 flattening */
	private static final double WGS84_F = 1 / 298.257223563;
	/** WGS-84 semi-minor axis, metres */
	private static final double WGS84_B = WGS84_A * (1 - WGS84_F);
	/** mean earth radius, metres */
	private static final double EARTH_RADIUS = 6371008.8;

	/**
	 * The order matters: entry i covers the bearings around i * 45 degrees, clockwise from north.
	 */
	private static final String[] DIRECTIONS = { "北", "东北", "东", "东南", "南", "西南", "西", "西北" };

	private GeoUtils() {
	}

	/**
	 * Distance in metres between two points. Returns 0 when either point or one of its
	 * coordinates is missing.
	 */
	public static double distance(MapPoint p1, MapPoint p2) {
		if (p1 == null || p2 == null || p1.lng == null || p1.lat == null || p2.lng == null
				|| p2.lat == null) {
			return 0;
		}
		return distance(p1.lng, p1.lat, p2.lng, p2.lat);
	}

	/**
	 * Distance in metres between (lng1, lat1) and (lng2, lat2), in degrees.
	 */
	public static double distance(double lng1, double lat1, double lng2, double lat2) {
		double[] r = inverse(lng1, lat1, lng2, lat2);
		return r[0];
	}

	/**
	 * Distance (metres) and initial bearing (degrees, 0-360 clockwise from north) from the first
	 * point to the second.
	 */
	public static CalResult calDistanceAngle(double lng1, double lat1, double lng2, double lat2) {
		double[] r = inverse(lng1, lat1, lng2, lat2);
		return new CalResult(r[0], r[1]);
	}

	/**
	 * The compass direction of a bearing in degrees, one of eight: 北, 东北, 东, 东南, 南, 西南,
	 * 西, 西北. Each covers 45 degrees centred on its heading (北 is 337.5 to 22.5); negative
	 * angles and angles past 360 are wrapped first.
	 */
	public static String getDirection(double angle) {
		if (Double.isNaN(angle) || Double.isInfinite(angle)) {
			return "";
		}
		// Java's % keeps the sign of the dividend. For example, -30 % 360 is -30, which becomes
		// 330 below.
		double a = angle % 360;
		if (a < 0) {
			a += 360;
		}
		// Adding 22.5 makes each sector start at a multiple of 45. For example, 350 gives
		// floor(372.5 / 45) = 8, and % 8 turns that into 0 (北); 100 gives 2 (东).
		int index = (int) Math.floor((a + 22.5) / 45) % 8;
		return DIRECTIONS[index];
	}

	/**
	 * The latitude/longitude box around a point that reaches radius metres to each side:
	 * {minLat, minLng, maxLat, maxLng}.
	 */
	public static double[] getAround(double lat, double lng, int radius) {
		// For example, 1000 m gives about 0.008993 degrees of latitude. At latitude 60, where cos
		// is 0.5, it gives twice that in longitude.
		double dLat = Math.toDegrees(radius / EARTH_RADIUS);
		double cosLat = Math.cos(Math.toRadians(lat));
		// At a pole cos is about 0. 180 then spans every longitude instead of dividing by nearly
		// zero.
		double dLng = cosLat < 1e-12 ? 180 : Math.toDegrees(radius / (EARTH_RADIUS * cosLat));
		double minLat = Math.max(-90, lat - dLat);
		double maxLat = Math.min(90, lat + dLat);
		// Longitudes are not wrapped. Near ±180, minLng can fall below -180 and maxLng can exceed
		// 180.
		double minLng = lng - dLng;
		double maxLng = lng + dLng;
		return new double[] { minLat, minLng, maxLat, maxLng };
	}

	/**
	 * Vincenty's inverse problem on WGS-84: {distance in metres, initial bearing in degrees}.
	 */
	private static double[] inverse(double lng1, double lat1, double lng2, double lat2) {
		// Identical points return at once with distance 0 and bearing 0.
		if (lng1 == lng2 && lat1 == lat2) {
			return new double[] { 0, 0 };
		}
		double L = Math.toRadians(lng2 - lng1);
		// Reduced latitudes on the auxiliary sphere.
		double U1 = Math.atan((1 - WGS84_F) * Math.tan(Math.toRadians(lat1)));
		double U2 = Math.atan((1 - WGS84_F) * Math.tan(Math.toRadians(lat2)));
		double sinU1 = Math.sin(U1), cosU1 = Math.cos(U1);
		double sinU2 = Math.sin(U2), cosU2 = Math.cos(U2);

		double lambda = L;
		double lambdaP;
		double sinLambda, cosLambda;
		double sinSigma, cosSigma, sigma, sinAlpha, cosSqAlpha, cos2SigmaM;
		// Caps the loop. Nearly antipodal points may never converge.
		int iter = 100;
		do {
			sinLambda = Math.sin(lambda);
			cosLambda = Math.cos(lambda);
			sinSigma = Math.sqrt((cosU2 * sinLambda) * (cosU2 * sinLambda)
					+ (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda)
					* (cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
			if (sinSigma == 0) {
				return new double[] { 0, 0 };
			}
			cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
			sigma = Math.atan2(sinSigma, cosSigma);
			sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
			cosSqAlpha = 1 - sinAlpha * sinAlpha;
			// both points on the equator
			cos2SigmaM = cosSqAlpha != 0 ? cosSigma - 2 * sinU1 * sinU2 / cosSqAlpha : 0;
			double C = WGS84_F / 16 * cosSqAlpha * (4 + WGS84_F * (4 - 3 * cosSqAlpha));
			lambdaP = lambda;
			lambda = L + (1 - C) * WGS84_F * sinAlpha
					* (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
		} while (Math.abs(lambda - lambdaP) > 1e-12 && --iter > 0);

		// iter reaches 0 only when the 100th pass still moved lambda by more than 1e-12 radians.
		if (iter == 0) {
			return greatCircle(lng1, lat1, lng2, lat2);
		}

		double uSq = cosSqAlpha * (WGS84_A * WGS84_A - WGS84_B * WGS84_B) / (WGS84_B * WGS84_B);
		double A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
		double B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
		double deltaSigma = B * sinSigma * (cos2SigmaM + B / 4
				* (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
				- B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
		double s = WGS84_B * A * (sigma - deltaSigma);

		// Uses the converged lambda, so the bearing is taken on the ellipsoid rather than the
		// sphere.
		double bearing = Math.toDegrees(Math.atan2(cosU2 * sinLambda, cosU1 * sinU2 - sinU1 * cosU2 * cosLambda));
		return new double[] { s, normalize(bearing) };
	}

	/**
	 * Haversine distance on the mean sphere and its initial bearing.
	 */
	private static double[] greatCircle(double lng1, double lat1, double lng2, double lat2) {
		double phi1 = Math.toRadians(lat1);
		double phi2 = Math.toRadians(lat2);
		double dPhi = phi2 - phi1;
		double dLambda = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
				+ Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
		// Rounding can push sqrt(h) slightly above 1, and asin of that would be NaN.
		double d = 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
		double y = Math.sin(dLambda) * Math.cos(phi2);
		double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLambda);
		return new double[] { d, normalize(Math.toDegrees(Math.atan2(y, x))) };
	}

	private static double normalize(double degrees) {
		double a = degrees % 360;
		if (a < 0) {
			a += 360;
		}
		return a;
	}
}
