/*
 * Stops the current session playback, stores the given scene as the current one, then issues a
 * skip-to-next command.
 */
package com.teltania.android.app_core.audio

import com.teltania.android.app_core.site.model.Scene

internal suspend fun runCoroutine(service: SceneAudioPlaybackService, scene: Scene) {
    service.mediaSession.let {
        it.controller.transportControls.stop()
    }
    // The scene is stored between the stop and the skip, so it is already set when the skip
    // command is sent.
    service.autoPlayState.currentScene = scene
    service.mediaSession.let {
        it.controller.transportControls.skipToNext()
    }
}
