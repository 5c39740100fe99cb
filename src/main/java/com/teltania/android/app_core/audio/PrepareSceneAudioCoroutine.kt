/*
 * Prepares scene audio in one pass. It starts an album art load, picks either a decrypted local
 * file or a remote URL as the data source, and prepares the player synchronously. Between steps
 * the scope is checked for cancellation. After prepare it compares the request with
 * service.prepareRequest: the current request gets the player, duration metadata and listeners,
 * and a superseded request has its player released. Each path ends by setting request.state to
 * Prepared, Cancelled or Failed, and the service's mediaSession and mediaMetaBuilder are shared
 * with AlbumArtTarget.
 */
package com.teltania.android.app_core.audio

import android.media.MediaPlayer
import android.support.v4.media.session.PlaybackStateCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.teltania.android.app_core.dao.SiteDao
import com.teltania.android.app_core.site.model.Scene
import com.teltania.android.app_core.util.Crypto
import com.teltania.android.app_core.util.Logger as AppLogger
import com.teltania.android.app_core.util.PostFiles
import com.teltania.android.app_core.util.ResourcePaths
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * 为场景音频创建并准备MediaPlayer，仍是当前请求时交给服务播放，否则释放。
 */
 suspend fun prepareSceneAudio(service: SceneAudioPlaybackService, scene: Scene, request : SceneAudioPlaybackService.SceneAudio, scope: CoroutineScope) {
    AppLogger.debug("SceneAudioPlaybackService", "mediaPlayer.create")
    // Created before the try so the catch block can release it whichever step fails.
    val mediaPlayer = MediaPlayer()
    try {
        // ensureActive throws CancellationException once the scope is cancelled, which the catch
        // below records as Cancelled.
        scope.ensureActive()

        //异步加载专辑图
        Glide.with(service)
            .asBitmap()
            .load(ResourcePaths.getScenePicUrl(scene.address, 3600))
            .apply(RequestOptions.centerCropTransform())
            .into(
                AlbumArtTarget(service, request, scope)
            )

        scope.ensureActive()

        // Downloaded sites (rating 10) play an encrypted local file; all others stream from a
        // signed URL.
        val site = SiteDao.getSite(scene.type)
        if (site != null && site.rating == 10) {
            val audioFile = ResourcePaths.getLocalAudioFile(site, scene.region)
            // Any exception thrown here ends in the catch with the state Failed.
            if (null == audioFile || !audioFile.exists() || !audioFile.isFile()) throw Exception("local scene audio file not exist:" + audioFile!!.absolutePath)

            //本地音频文件需先解密到缓存文件
            val tmpAudioFile = File(PostFiles.getCacheDir(), "kdcache.dat")
            // The cache file name is fixed, so every local prepare decrypts to the same path.
            val ret: Boolean = Crypto.decryptFile(audioFile, tmpAudioFile)
            if (!ret) throw Exception("error decrypting local audio file")
            if (!tmpAudioFile.exists()) throw Exception("can't find decrypted local audio file")

            val filename = File(PostFiles.getCacheDir(), "kdcache.dat")
            scope.ensureActive()
            AppLogger.debug(
                "SceneAudioPlaybackService",
                "scene audio resource: " + filename.absolutePath
            )
            mediaPlayer.setDataSource(filename.absolutePath)
        } else {
            scope.ensureActive()
            val audioUri = ResourcePaths.getAudioUrl(
                scene.type,
                scene.id,
                3600
            )
            AppLogger.debug(
                "SceneAudioPlaybackService",
                "scene audio resource: " + audioUri
            )
            mediaPlayer.setDataSource(audioUri)
        }
        scope.ensureActive()
        // prepare() blocks until the source is ready or throws, which makes it the slowest step
        // and the widest window for a newer request to replace this one.
        mediaPlayer.prepare()

        scope.ensureActive()
        // Compared again after the blocking work, because prepareRequest may now point to a newer
        // request.
        if (request.requestId == service.prepareRequest?.requestId ?: "") {
            val mediaSession = service.mediaSession
            val mediaMetaBuilder = service.mediaMetaBuilder
            // MediaPlayer reports duration in milliseconds as an Int, which is widened here for
            // the metadata key.
            mediaMetaBuilder.putLong("android.media.metadata.DURATION", mediaPlayer.duration.toLong())
            mediaSession.setMetadata(mediaMetaBuilder.build())

            mediaPlayer.setOnCompletionListener(service.onCompletionListener)
            mediaPlayer.setOnErrorListener(service.onErrorListener)
            mediaPlayer.setOnInfoListener(service.onInfoListener)

            // From here the service holds the player, and this function no longer releases it.
            service.sceneMediaPlayer = mediaPlayer
            request.state = SceneAudioPlaybackService.SceneAudio.PrepareOutcome.Prepared

            //会话处于连接中状态时，准备完成后开始播放
            if (service.mediaSession.controller.playbackState.state == PlaybackStateCompat.STATE_CONNECTING) {
                // The play command is posted to the main thread instead of being sent from the
                // preparing coroutine.
                scope.launch(Dispatchers.Main) {
                    service.mediaSession.controller.transportControls.play()
                }
            }
        } else {
            mediaPlayer.setOnCompletionListener(null)
            mediaPlayer.setOnErrorListener(null)
            mediaPlayer.setOnInfoListener(null)

            AppLogger.debug("SceneAudioPlaybackService", "mediaPlayer.release")
            // A superseded request never hands its player to the service, so the player is
            // released here.
            mediaPlayer.release()

            request.state = SceneAudioPlaybackService.SceneAudio.PrepareOutcome.Cancelled
        }
    } catch (e: Exception) {
        AppLogger.debug("SceneAudioPlaybackService", "prepare scene audio failed, $e")
        // Runs however far setup got, so the player is released even if no data source was set.
        mediaPlayer.setOnCompletionListener(null)
        mediaPlayer.setOnErrorListener(null)
        mediaPlayer.setOnInfoListener(null)

        AppLogger.debug("SceneAudioPlaybackService", "mediaPlayer.release")
        mediaPlayer.release()

        // Cancellation raised by ensureActive lands here too, so it is split out and not recorded
        // as a failure.
        if (e is CancellationException) {
            request.state = SceneAudioPlaybackService.SceneAudio.PrepareOutcome.Cancelled
        } else {
            request.state = SceneAudioPlaybackService.SceneAudio.PrepareOutcome.Failed
            // Only the current request can move the session into the error state, so a failing
            // superseded request leaves playback state alone.
            if (service.prepareRequest?.requestId == request.requestId) {
                //当前请求准备失败且会话处于连接中状态时，更新为错误状态
                if (service.mediaSession.controller.playbackState.state == PlaybackStateCompat.STATE_CONNECTING) {
                    scope.launch(Dispatchers.Main) {
                        service.updatePlaybackStatus(PlaybackStateCompat.STATE_ERROR)
                    }
                }
            }
        }
    }
}
