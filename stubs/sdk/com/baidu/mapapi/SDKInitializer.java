// Stand-in for the Baidu Map SDK's SDKInitializer (not served by any registry): keeps the context
// and the coordinate type that the app sets.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    static Context context;
    static CoordType coordType = CoordType.BD09LL;

    public static void initialize(Context ctx) {
        context = ctx;
    }

    public static void setCoordType(CoordType type) {
        coordType = type;
    }
}
