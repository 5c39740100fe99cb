/*
 * Puts the given bitmap into the service's shared metadata builder as album art, then publishes
 * the rebuilt metadata on the media session.
 */
package com.teltania.android.app_core.audio

import android.graphics.Bitmap
import android.support.v4.media.MediaMetadataCompat

internal suspend fun runCoroutine(service: SceneAudioPlaybackService, bitmap: Bitmap) {
    service.mediaSession.let { s ->
        service.mediaMetaBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
        s.setMetadata(service.mediaMetaBuilder.build())
    }
}
