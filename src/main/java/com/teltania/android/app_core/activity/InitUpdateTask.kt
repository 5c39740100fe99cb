/*
 * Calling an instance only calls the activity's showNetworkError().
 */
package com.teltania.android.app_core.activity

internal class InitUpdateTask(private val activity: MainActivity) {
    operator fun invoke() {
        activity.showNetworkError()
    }
}
