// Stand-in for HMS Map Kit's UiSettings (not served by any registry): keeps the setting.
package com.huawei.hms.maps;

public final class UiSettings {
    boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        this.myLocationButtonEnabled = enabled;
    }
}
