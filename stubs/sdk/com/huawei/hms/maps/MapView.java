// Stand-in for HMS Map Kit's MapView (not served by any registry): an empty view that owns the
// HuaweiMap and hands it to getMapAsync callers on the main thread; it draws no map.
package com.huawei.hms.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final HuaweiMap map;
    boolean created = false;
    boolean started = false;
    boolean resumed = false;
    boolean destroyed = false;

    public MapView(Context context, HuaweiMapOptions options) {
        super(context);
        map = new HuaweiMap(options != null ? options.camera : null);
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
    }

    public void onStart() {
        started = true;
    }

    public void onResume() {
        resumed = true;
    }

    public void onPause() {
        resumed = false;
    }

    public void onStop() {
        started = false;
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }
}
