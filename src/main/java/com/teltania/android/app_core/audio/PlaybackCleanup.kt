/*
 * Asks the service to start its queued scene as a suspendable step.
 */
package com.teltania.android.app_core.audio

internal suspend fun runCoroutine(service: SceneAudioPlaybackService) {
    service.playQueuedScene()
}
