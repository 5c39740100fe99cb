/*
 * Opens the login screen by starting LoginActivity through an explicit intent sent from the
 * Context held by ContextHolder.
 */
package com.teltania.android.app_core.navigation;

import android.content.Context;
import android.content.Intent;

import com.teltania.android.app_core.activity.LoginActivity;

public class LoginNavigator extends ContextHolder {
    public LoginNavigator(Context context) {
        super(context);
    }

    public void openLogin() {
        Intent intent = new Intent(getContext(), LoginActivity.class);
        getContext().startActivity(intent);
    }
}
