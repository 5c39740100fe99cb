// Stand-in for the Tencent QQ Connect SDK (com.tencent.tauth / com.tencent.connect, not served by any registry):
// the get_user_info request: it answers with what the QQ client told at sign-in for this token, else onError.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                org.json.JSONObject profile = com.tencent.tauth.Tencent.profile(token.getAccessToken());
                if (profile != null) {
                    listener.onComplete(profile);
                    return;
                }
                listener.onError(new UiError(-1, "QQ is not available", null));
            }
        });
    }
}
