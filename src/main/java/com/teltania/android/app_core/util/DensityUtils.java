package com.teltania.android.app_core.util;

import android.content.res.Resources;

public class DensityUtils {

    /** Pixels of dp density-independent pixels on this screen, rounded. */
    public static int dpToPx(float dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
