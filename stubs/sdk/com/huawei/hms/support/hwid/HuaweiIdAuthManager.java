// Stand-in for HMS Account's HuaweiIdAuthManager (not served by any registry): plain sign-in. The
// result intent carries extras "openId", "unionId", "displayName", "avatarUri"; no intent or no
// openId means the sign-in was cancelled (status 2012).
package com.huawei.hms.support.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;

public class HuaweiIdAuthManager {

    public static HuaweiIdAuthService getService(Activity activity, HuaweiIdAuthParams params) {
        return new HuaweiIdAuthService();
    }

    public static Task<AuthHuaweiId> parseAuthResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra("openId") == null) {
            return new Task<AuthHuaweiId>(null, new ApiException(2012));
        }
        return new Task<AuthHuaweiId>(new AuthHuaweiId(data.getStringExtra("openId"),
                data.getStringExtra("unionId"), data.getStringExtra("displayName"),
                data.getStringExtra("avatarUri")), null);
    }
}
