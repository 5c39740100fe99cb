/*
 * Calling an instance makes the activity's Compose content render screenMain() through setContent.
 */
package com.teltania.android.app_core.activity

import androidx.activity.compose.setContent

internal class InitComposeTask(private val activity: MainActivity) {
    operator fun invoke() {
        activity.setContent {
            activity.screenMain()
        }
    }
}
