// Stand-in for the Baidu Map SDK's Overlay (not served by any registry): an item the map keeps
// until it is removed.
package com.baidu.mapapi.map;

public abstract class Overlay {
    BaiduMap map;
    boolean removed = false;

    public void remove() {
        removed = true;
        if (map != null) {
            map.overlays.remove(this);
        }
    }
}
