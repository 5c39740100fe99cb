/*
 * Keeps the Context passed at construction so subclasses such as LoginNavigator can start
 * activities.
 */
package com.teltania.android.app_core.navigation;

import android.content.Context;

public abstract class ContextHolder {
    Context context;
    public ContextHolder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return this.context;
    }
}
