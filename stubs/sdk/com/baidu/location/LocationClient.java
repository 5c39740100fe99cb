// Stand-in for the Baidu Location SDK's LocationClient (not served by any registry): takes its
// fixes from Android's GPS provider, converts them to BD-09 when the option asks for "bd09ll",
// and hands them to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.util.ArrayList;

public final class LocationClient {
    private final Context context;
    private LocationClientOption option = new LocationClientOption();
    private final ArrayList<BDAbstractLocationListener> listeners = new ArrayList<>();
    private BDLocation lastLocation;
    private boolean started = false;

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = toBDLocation(location);
            for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
                listener.onReceiveLocation(lastLocation);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (started) return;
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return;
        try {
            Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) {
                lastLocation = toBDLocation(last);
            }
            // A scanSpan below 1000 still gives continuing updates at least 1000 ms apart here,
            // whereas the Baidu SDK then locates only once.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 1000), 0,
                    gpsListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No location permission or no GPS provider: no fixes.
        }
    }

    public void stop() {
        if (!started) return;
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(gpsListener);
        }
    }

    public BDLocation getLastKnownLocation() {
        return lastLocation;
    }

    private BDLocation toBDLocation(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        // Only "bd09ll" is converted, so with the default "gcj02" the raw GPS (WGS-84) coordinates
        // pass through, whereas the Baidu SDK returns GCJ-02 for that type.
        if ("bd09ll".equalsIgnoreCase(option.coorType)) {
            LatLng converted = new CoordinateConverter().from(CoordinateConverter.CoordType.GPS)
                    .coord(new LatLng(lat, lng)).convert();
            lat = converted.latitude;
            lng = converted.longitude;
        }
        return new BDLocation(lat, lng, location.getAccuracy(), location.hasBearing() ? location.getBearing() : -1);
    }
}
