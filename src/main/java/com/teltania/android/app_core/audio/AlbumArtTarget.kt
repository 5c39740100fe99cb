/*
 * Receives a 200x200 bitmap from a Glide load and, if the request that started the load is still
 * the service's current prepare request, adds it to the session metadata as album art. Clears and
 * failures do nothing.
 */
package com.teltania.android.app_core.audio

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import com.bumptech.glide.request.target.CustomTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlbumArtTarget(
    private val service: SceneAudioPlaybackService,
    private val request: SceneAudioPlaybackService.SceneAudio,
    private val scope: CoroutineScope
) : CustomTarget<Bitmap>(200,200) {
    override fun onResourceReady(
        resource: Bitmap,
        transition: com.bumptech.glide.request.transition.Transition<in Bitmap>?
    ) {
        //只有仍是当前请求时，才把专辑图片写入MediaSession的元数据
        if (service.prepareRequest?.requestId == request.requestId) {
            scope.launch(Dispatchers.Main) {
                // Checked again on the main thread because prepareRequest can be replaced between
                // scheduling this block and running it.
                if (service.prepareRequest?.requestId != request.requestId) return@launch
                val mediaSession = service.mediaSession
                val mediaMetaBuilder = service.mediaMetaBuilder
                // The builder belongs to the service and is shared, so metadata built later, such
                // as the duration set after prepare, still carries this bitmap.
                mediaMetaBuilder.putBitmap("android.media.metadata.ALBUM_ART", resource)
                mediaSession.setMetadata(mediaMetaBuilder.build())
            }
        }
    }

    override fun onLoadCleared(drawable: Drawable?) {
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
    }
}
