/*
 * Resumes playback by sending play through the service session's transport controls.
 */
package com.teltania.android.app_core.audio

class ResumePlaybackCoroutine(private val service: SceneAudioPlaybackService) {
    suspend operator fun invoke () {
        service.mediaSession.controller.transportControls.play()
    }
}
