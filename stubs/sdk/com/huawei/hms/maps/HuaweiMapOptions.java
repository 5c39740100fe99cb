// Stand-in for HMS Map Kit's HuaweiMapOptions (not served by any registry): keeps the options.
package com.huawei.hms.maps;

import com.huawei.hms.maps.model.CameraPosition;

/**
 * Only camera is ever read (by MapView); the other options are stored but change nothing, unlike
 * Map Kit.
 */
public final class HuaweiMapOptions {
    boolean compassEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean zoomGesturesEnabled = true;
    CameraPosition camera;

    public HuaweiMapOptions compassEnabled(boolean enabled) {
        this.compassEnabled = enabled;
        return this;
    }

    public HuaweiMapOptions zoomControlsEnabled(boolean enabled) {
        this.zoomControlsEnabled = enabled;
        return this;
    }

    public HuaweiMapOptions scrollGesturesEnabled(boolean enabled) {
        this.scrollGesturesEnabled = enabled;
        return this;
    }

    public HuaweiMapOptions zoomGesturesEnabled(boolean enabled) {
        this.zoomGesturesEnabled = enabled;
        return this;
    }

    public HuaweiMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }
}
