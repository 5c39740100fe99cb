// Stand-in for the Baidu Location SDK's LocationClientOption (not served by any registry).
package com.baidu.location;

public class LocationClientOption {
    boolean openGps = false;
    String coorType = "gcj02";
    int scanSpan = 0;

    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
