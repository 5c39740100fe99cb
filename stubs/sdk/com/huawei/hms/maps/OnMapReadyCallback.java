// Stand-in for HMS Map Kit's OnMapReadyCallback (not served by any registry).
package com.huawei.hms.maps;

public interface OnMapReadyCallback {
    void onMapReady(HuaweiMap map);
}
