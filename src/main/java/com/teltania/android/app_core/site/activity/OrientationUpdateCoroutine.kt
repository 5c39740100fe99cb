/*
 * Publishes an orientation triple to the view model on the first call, or when azimuth or pitch
 * differs by more than 5 degrees from the last published value. A roll change alone never
 * publishes.
 */
package com.teltania.android.app_core.site.activity

import kotlin.math.abs

class OrientationUpdateCoroutine(
    private val activity: SceneActivity,
    private val azimuth: Float,
    private val pitch: Float,
    private val roll: Float) {
    suspend fun invokeCoroutine() {
        activity.viewModel.let {
            val v = it.orientationLiveData.value
            if (v == null) {
                it.orientationLiveData.value = Triple<Float, Float, Float>(azimuth, pitch, roll)
            } else if (abs(v.first - azimuth) > 5f || abs(v.second - pitch) > 5f) {
                // 角度有一定的改变才设置变量，避免总是刷新
                it.orientationLiveData.value = Triple<Float, Float, Float>(azimuth, pitch, roll)
            }

        }
    }
}
