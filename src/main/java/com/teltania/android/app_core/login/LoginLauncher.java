/*
 * Contract for a login flow started from LoginActivity. login receives a request code and
 * callback, and onActivityResult gets the returned request code and Intent so the implementation
 * can report onSuccess or onFailure.
 */
package com.teltania.android.app_core.login;

import android.content.Intent;

import com.teltania.android.app_core.activity.LoginActivity;

public abstract class LoginLauncher {
    public interface LoginCallback {
        public void onSuccess();
        public void onFailure();
    }

    public abstract void login(LoginActivity activity, LoginCallback callback, int reqCode);

    public abstract void onActivityResult(int reqCode, Intent data);
}
