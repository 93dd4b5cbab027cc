// Stand-in for the AMap SDK (com.amap.api; AMap's servers are not reachable here): the district
// table that the geocoding and location stand-ins answer from. Not an AMap class.
package com.amap.api.services.geocoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provinces, cities, counties and towns from districts.csv (beside this class on the class path):
 * code, name, centre (GCJ-02), a rough radius, and the names and codes of the places above each.
 */
public final class Districts {

    public static final class Place {
        public final String code, name, level, province, city, district, township, adcode, towncode, citycode;
        public final double lng, lat, radiusKm;
        final int depth;

        Place(String[] f, Map<String, String[]> rows) {
            code = f[0];
            name = f[1];
            lng = Double.parseDouble(f[2]);
            lat = Double.parseDouble(f[3]);
            radiusKm = Double.parseDouble(f[4]);
            depth = code.length() == 12 ? 3 : code.endsWith("0000") ? 0 : code.endsWith("00") ? 1 : 2;
            level = new String[] {"省", "市", "区县", "乡镇"}[depth];
            province = name(rows, code.substring(0, 2) + "0000", 0);
            city = name(rows, code.substring(0, 4) + "00", 1);
            district = name(rows, code.substring(0, 6), 2);
            township = depth == 3 ? name : "";
            adcode = code.substring(0, 6);
            towncode = depth == 3 ? code : "";
            String[] c = rows.get(code.substring(0, 4) + "00");
            citycode = depth > 0 && c != null && c.length > 5 ? c[5] : "";
        }

        private String name(Map<String, String[]> rows, String key, int d) {
            return depth >= d && rows.containsKey(key) ? rows.get(key)[1] : "";
        }

        public String formatAddress() {
            return province + city + district + township;
        }
    }

    private static List<Place> places;

    private Districts() {
    }

    private static synchronized List<Place> places() {
        if (places != null) {
            return places;
        }
        Map<String, String[]> rows = new HashMap<>();
        List<String[]> order = new ArrayList<>();
        try (InputStream in = Districts.class.getResourceAsStream("districts.csv")) {
            if (in == null) {
                throw new IllegalStateException("districts.csv is not on the class path");
            }
            BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            for (String line; (line = r.readLine()) != null; ) {
                String[] f = line.split(",", -1);
                if (!line.startsWith("#") && f.length >= 5 && f[0].matches("\\d{6}|\\d{12}")) {
                    rows.put(f[0], f);
                    order.add(f);
                }
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        List<Place> all = new ArrayList<>();
        for (String[] f : order) {
            all.add(new Place(f, rows));
        }
        return places = all;
    }

    /** The most specific place whose circle holds the GCJ-02 point (the nearest one of that level), or null. */
    public static Place locate(double lng, double lat) {
        Place best = null;
        double bestKm = 0;
        for (Place p : places()) {
            double km = km(lng, lat, p.lng, p.lat);
            if (km <= p.radiusKm && (best == null || p.depth > best.depth || p.depth == best.depth && km < bestKm)) {
                best = p;
                bestKm = km;
            }
        }
        return best;
    }

    /**
     * Places whose name contains the keyword (or that the keyword ends with, as "广州市从化区"), in
     * table order; within the city (name, adcode or citycode) when one is given.
     */
    public static List<Place> find(String keyword, String city) {
        List<Place> found = new ArrayList<>();
        String k = keyword == null ? "" : keyword.trim(), c = city == null ? "" : city.trim();
        for (Place p : places()) {
            boolean named = !k.isEmpty() && (p.name.contains(k) || k.endsWith(p.name));
            boolean inCity = c.isEmpty() || !p.city.isEmpty() && (p.city.startsWith(c) || c.startsWith(p.city)
                    || c.equals(p.citycode) || c.equals(p.code.substring(0, 4) + "00"));
            if (named && inCity) {
                found.add(p);
            }
        }
        return found;
    }

    private static double km(double lng1, double lat1, double lng2, double lat2) {
        double x = Math.toRadians(lng2 - lng1) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        double y = Math.toRadians(lat2 - lat1);
        return Math.sqrt(x * x + y * y) * 6371.0;
    }

    /** WGS-84 to GCJ-02 (the published formula; points outside China are left as they are). */
    public static double[] wgsToGcj(double lng, double lat) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new double[] {lng, lat};
        }
        double a = 6378245.0, ee = 0.00669342162296594323, x = lng - 105.0, y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = lat / 180.0 * Math.PI, magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * Math.sqrt(magic)) * Math.PI);
        dLng = (dLng * 180.0) / (a / Math.sqrt(magic) * Math.cos(radLat) * Math.PI);
        return new double[] {lng + dLng, lat + dLat};
    }
}
