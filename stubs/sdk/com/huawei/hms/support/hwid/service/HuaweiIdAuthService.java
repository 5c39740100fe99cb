// Stand-in for HMS Account's HuaweiIdAuthService (not served by any registry): the sign-in intent
// is a plain intent with action SIGN_IN_ACTION; whoever answers it returns the account in the
// extras that HuaweiIdAuthManager.parseAuthResultFromIntent reads.
package com.huawei.hms.support.hwid.service;

import android.content.Intent;

public class HuaweiIdAuthService {
    public static final String SIGN_IN_ACTION = "com.huawei.hms.account.signIn";

    public Intent getSignInIntent() {
        return new Intent(SIGN_IN_ACTION);
    }
}
