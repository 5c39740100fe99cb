// Stand-in for Alibaba UTDID (com.ut.device, not served by any registry): the device id that
// RestApiBase.getDeviceId reads. Here it is the platform's ANDROID_ID (null when there is none,
// and the caller then falls back to a random UUID).
package com.ut.device;

import android.content.Context;
import android.provider.Settings;

public class UTDevice {
    public static String getUtdid(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
