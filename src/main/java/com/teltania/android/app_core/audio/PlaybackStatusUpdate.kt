/*
 * Turns a PlaybackStateCompat state code into updates to the service's media session, its
 * foreground notification and its audio focus. Each handled state writes a state, position, speed,
 * allowed actions and extras into the service's reused state builder and publishes the result.
 * Paused, playing, buffering and connecting also rebuild the notification buttons and post the
 * notification in the foreground. Stopped and error give up audio focus, and they leave the
 * foreground only when the scene queue is empty. Any code not listed in the when falls through
 * with no effect.
 */
package com.teltania.android.app_core.audio

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.media.AudioManagerCompat
import androidx.media.session.MediaButtonReceiver

import com.teltania.android.app_core.R

import com.teltania.android.app_core.util.Logger

@Suppress("DEPRECATION")
internal suspend fun runCoroutine(service: SceneAudioPlaybackService, state: Int, bundle: Bundle?) {
    Logger.debug("SceneAudioPlaybackService", "doPostPlaybackStatus, state: ${state}, thread: (${Thread.currentThread().id},${Thread.currentThread().name},${Thread.currentThread().threadGroup})")
    when (state) {
        PlaybackStateCompat.STATE_STOPPED -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_STOPPED")
            service.mediaSession.let {
                // The state builder is shared and reused, so every branch sets state, actions and
                // extras again; otherwise values from an earlier call would leak into this one.
                service.stateBuilder.setState(PlaybackStateCompat.STATE_STOPPED, 0, 0F)
                // Once stopped, play is the only action the session advertises.
                service.stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY)
                service.stateBuilder.setExtras(bundle)
                it.setPlaybackState(service.stateBuilder.build())
            }
            // Releases focus only if a request is held; with no request, nothing is abandoned.
            service.audioFocusRequest?.let {
                Logger.debug("SceneAudioPlaybackService", "AudioManagerCompat.abandonAudioFocusRequest")
                // Any exception from the audio manager is swallowed, so the field below is still
                // cleared and the state change goes ahead.
                try {
                    val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
                } catch (e: Exception) {
                    //Ignore
                }
                // Clearing the request marks that focus is no longer held, so a repeated stop
                // finds nothing to abandon.
                service.audioFocusRequest = null
            }
            // While scenes remain queued the service stays in the foreground and its notification
            // is not removed; it only drops out once the queue is empty.
            if (service.autoPlayState.sceneQueue.isEmpty()) {
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
        }
        PlaybackStateCompat.STATE_PAUSED -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_PAUSED")
            // With no player, this branch does nothing at all: neither the session state nor the
            // notification is updated.
            service.sceneMediaPlayer?.let { player ->
                service.mediaSession.let {
                    // The position comes from the player in milliseconds, and the speed is 0
                    // because playback is halted.
                    service.stateBuilder.setState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition().toLong(), 0F)
                    service.stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE)
                    service.stateBuilder.setExtras(bundle)
                    it.setPlaybackState(service.stateBuilder.build())
                }

                service.notificationBuilderScenePlay.let {
                    // The notification builder is reused, so old buttons are cleared first;
                    // otherwise each update would add more buttons.
                    it.clearActions()
                    it.addAction(NotificationCompat.Action(R.drawable.icon_play_white, service.getString(R.string.audio_play), MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                    // Every branch posts under the same id, 10000, so each post replaces the
                    // previous notification instead of adding a new one.
                    service.startForeground(10000, it.build())
                }
            }
        }
        PlaybackStateCompat.STATE_PLAYING -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_PLAYING")
            service.sceneMediaPlayer?.let { player ->
                service.mediaSession.let {
                    // Playback params are read only on Android M and later; older versions always
                    // report a speed of 1.0.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        service.stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition().toLong(), player.playbackParams.speed)
                    } else {
                        service.stateBuilder.setState(PlaybackStateCompat.STATE_PLAYING, player.getCurrentPosition().toLong(), 1.0f)

                    }
                    // The allowed actions are bit flags combined with or, so pause, fast forward
                    // and rewind are all offered together.
                    service.stateBuilder.setActions(PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_FAST_FORWARD or PlaybackStateCompat.ACTION_REWIND)
                    service.stateBuilder.setExtras(bundle)
                    it.setPlaybackState(service.stateBuilder.build())
                }
                service.notificationBuilderScenePlay.let {
                    it.clearActions()
                    // The buttons appear in the order added: rewind, pause, fast forward. Each
                    // sends its media-button action back to the service.
                    it.addAction(NotificationCompat.Action(R.drawable.icon_backward_white, service.getString(R.string.audio_backward), MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_REWIND)))
                    it.addAction(NotificationCompat.Action(R.drawable.icon_pause_white, service.getString(R.string.audio_pause), MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_PAUSE)))
                    it.addAction(NotificationCompat.Action(R.drawable.icon_forward_white, service.getString(R.string.audio_forward), MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_FAST_FORWARD)))
                    service.startForeground(10000, it.build())
                }
            }
        }
        PlaybackStateCompat.STATE_BUFFERING -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_BUFFERING")
            service.sceneMediaPlayer?.let { player ->
                service.mediaSession.let {
                    // Buffering reports the current position with speed 0 and allows only stop.
                    service.stateBuilder.setState(PlaybackStateCompat.STATE_BUFFERING, player.getCurrentPosition().toLong(), 0F)
                    service.stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP)
                    service.stateBuilder.setExtras(bundle)
                    it.setPlaybackState(service.stateBuilder.build())
                }
                service.notificationBuilderScenePlay.let {
                    it.clearActions()
                    it.addAction(NotificationCompat.Action(R.drawable.icon_stop_white, service.getString(R.string.audio_stop), MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                        PlaybackStateCompat.ACTION_STOP)))
                    service.startForeground(10000, it.build())
                }
            }
        }
        PlaybackStateCompat.STATE_ERROR -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_ERROR")
            // Error follows the same steps as stop: the session advertises play, focus is released
            // and the foreground ends only if the queue is empty.
            service.mediaSession.let {
                service.stateBuilder.setState(PlaybackStateCompat.STATE_ERROR, 0, 0F)
                service.stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY)
                service.stateBuilder.setExtras(bundle)
                it.setPlaybackState(service.stateBuilder.build())
            }
            service.audioFocusRequest?.let {
                Logger.debug("SceneAudioPlaybackService", "AudioManagerCompat.abandonAudioFocusRequest")
                try {
                    val audioManager = service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    AudioManagerCompat.abandonAudioFocusRequest(audioManager, it)
                } catch (e: Exception) {
                    //Ignore
                }
                service.audioFocusRequest = null
            }
            if (service.autoPlayState.sceneQueue.isEmpty()) {
                ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
            }
        }
        // Unlike paused, playing and buffering, connecting does not need a player; it reports
        // position 0 and offers only stop.
        PlaybackStateCompat.STATE_CONNECTING -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_CONNECTING")
            service.mediaSession.let {
                service.stateBuilder.setState(PlaybackStateCompat.STATE_CONNECTING, 0, 0F)
                service.stateBuilder.setActions(PlaybackStateCompat.ACTION_STOP)
                service.stateBuilder.setExtras(bundle)
                it.setPlaybackState(service.stateBuilder.build())
            }
            service.notificationBuilderScenePlay.let {
                it.clearActions()
                it.addAction(NotificationCompat.Action(R.drawable.icon_stop_white, service.getString(R.string.audio_stop), MediaButtonReceiver.buildMediaButtonPendingIntent(service,
                    PlaybackStateCompat.ACTION_STOP)))

                service.startForeground(10000, it.build())
            }
        }
        // Skipping only updates the session state; it leaves the notification, audio focus and
        // foreground status as they were.
        PlaybackStateCompat.STATE_SKIPPING_TO_NEXT -> {
            Logger.debug("SceneAudioPlaybackService", "PlaybackStateCompat.STATE_SKIPPING_TO_NEXT")
            service.mediaSession.let {
                service.stateBuilder.setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, 0, 0F)
                service.stateBuilder.setActions(PlaybackStateCompat.ACTION_PLAY)
                service.stateBuilder.setExtras(bundle)
                it.setPlaybackState(service.stateBuilder.build())
            }
        }
    }
}
