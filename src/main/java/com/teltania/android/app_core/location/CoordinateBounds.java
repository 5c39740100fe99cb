/*
 * Grows a latitude/longitude bounding box one point at a time through include, and exposes its
 * four edges through getters; before any point is included, every edge reads 0.
 */
package com.teltania.android.app_core.location;

public class CoordinateBounds {
    private double minLat = 0;
    private double minLng = 0;
    private double maxLat = 0;
    private double maxLng = 0;

    public void include(double lat, double lng)
    {
        // While all four edges are still zero, the box counts as empty and the point becomes both
        // corners. For example, include(10,20) then include(5,30) gives lat 5..10 and lng 20..30.
        if ((maxLat == 0) && (maxLng ==0) && (minLat == 0) && (minLng == 0)) {
            maxLat = minLat = lat;
            maxLng = minLng = lng;
        } else {
            minLat = Math.min(minLat, lat);
            maxLat = Math.max(maxLat, lat);
            minLng = Math.min(minLng, lng);
            maxLng = Math.max(maxLng, lng);
        }
    }

    public double getMaxLat() {
        return maxLat;
    }

    public double getMinLat() {
        return minLat;
    }

    public double getMaxLng() {
        return maxLng;
    }

    public double getMinLng() {
        return minLng;
    }
}
