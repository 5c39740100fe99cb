/*
 * Sets the view model's location LiveData to the given location; assigning value must happen on
 * the main thread.
 */
package com.teltania.android.app_core.site.activity

import android.location.Location

class SetLocationCoroutine(private val activity : SceneActivity, private val location : Location) {
    suspend fun invokeCoroutine() {
        activity.viewModel.locationLiveData.value = location
    }
}
