// Stand-in for HMS Map Kit's HuaweiMap (not served by any registry): a renderer that draws
// nothing. It keeps the markers, the camera, the my-location flag and the marker click listener
// that the app sets.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;
import com.huawei.hms.maps.model.LatLng;
import com.huawei.hms.maps.model.LatLngBounds;
import com.huawei.hms.maps.model.Marker;
import com.huawei.hms.maps.model.MarkerOptions;

import java.util.ArrayList;

public final class HuaweiMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    final ArrayList<Marker> markers = new ArrayList<>();
    final UiSettings uiSettings = new UiSettings();
    OnMarkerClickListener markerClickListener;
    boolean myLocationEnabled = false;
    CameraPosition camera;

    HuaweiMap(CameraPosition camera) {
        this.camera = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 1, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update == null) return;
        LatLng target = camera.target;
        float zoom = camera.zoom;
        LatLngBounds bounds = update.bounds;
        // A bounds update only centres the camera on the box's midpoint and keeps the zoom,
        // ignoring padding, unlike Map Kit, which zooms to fit the bounds.
        if (bounds != null) {
            target = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
                    (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        } else if (update.target != null) {
            target = update.target;
        }
        if (update.zoom >= 0) {
            zoom = update.zoom;
        }
        camera = new CameraPosition(target, zoom, camera.tilt, camera.bearing);
    }

    /**
     * Jumps at once with no animation, unlike Map Kit.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }
}
