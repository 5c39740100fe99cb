// Stand-in for the Baidu Map SDK's MapView (not served by any registry): an empty view that owns
// the BaiduMap and tells it when it has been laid out; it draws no map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

public final class MapView extends FrameLayout {
    private final BaiduMap map;
    boolean destroyed = false;
    boolean paused = false;

    public MapView(Context context) {
        super(context);
        map = new BaiduMap(this);
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!map.loaded && !destroyed) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (!map.loaded && !destroyed) {
                        map.onLoaded();
                    }
                }
            });
        }
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void onDestroy() {
        destroyed = true;
    }
}
