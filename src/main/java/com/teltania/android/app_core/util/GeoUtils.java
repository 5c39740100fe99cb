package com.teltania.android.app_core.util;

import android.content.Context;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.site.model.City;

import java.util.List;

public class GeoUtils {

    /** A city counts as the located one within this many meters of its centre. */
    static final double CITY_RADIUS_METERS = 100000;
    /** A site counts as nearby (the user is in its city) within this many meters. */
    static final double NEARBY_METERS = 50000;
    /** The map's locate button is offered within this many meters of the site's scenes. */
    static final double RANGE_METERS = 20000;

    /** Great-circle distance in meters. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    public static double distanceBetween(double lat1, double lng1, double lat2, double lng2) {
        return distance(lat1, lng1, lat2, lng2);
    }

    /** The nearest city within CITY_RADIUS_METERS of location, or null. */
    public static City locateCity(Location location, List<City> cities) {
        if (location == null || cities == null) return null;
        City nearest = null;
        double best = CITY_RADIUS_METERS;
        for (City c : cities) {
            double d = distance(location.getLatitude(), location.getLongitude(), c.getLatitude(), c.getLongitude());
            if (d <= best) {
                best = d;
                nearest = c;
            }
        }
        return nearest;
    }

    public static City findNearestCity(Location location, List<City> cities) {
        return locateCity(location, cities);
    }

    /** "mcc+mnc" of the serving network, or "n/a". */
    public static String getCellInfo() {
        try {
            Context ctx = AppContext.getInstance().getApp();
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm == null ? null : tm.getNetworkOperator();
            return (op == null || op.length() == 0) ? "n/a" : op;
        } catch (RuntimeException e) {
            return "n/a";
        }
    }

    /** Negative distances mean unknown. */
    public static boolean isValidDistance(float distance) {
        return distance >= 0;
    }

    public static boolean isNearby(float distance) {
        return distance >= 0 && distance <= NEARBY_METERS;
    }

    public static boolean isReachable(float distance) {
        return isNearby(distance);
    }

    public static boolean isWithinRange(double distance) {
        return distance >= 0 && distance <= RANGE_METERS;
    }

    public static boolean isChina(String country) {
        if (country == null) return false;
        String c = country.trim();
        return c.equals("中国") || c.equalsIgnoreCase("China") || c.equalsIgnoreCase("CN");
    }

    /** Speed in m/s as km/h text, e.g. 10 gives "36.0km/h". */
    public static String formatSpeed(float metersPerSecond) {
        return String.format(java.util.Locale.US, "%.1fkm/h", metersPerSecond * 3.6f);
    }
}
