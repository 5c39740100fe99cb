/*
 * Receives scene audio playback events, each naming a site id and scene id, from preparing through
 * playing and position updates to stop, error or end.
 */
package com.teltania.android.app_core.sceneaudio;

public interface SceneAudioListener {
    void onStartPreparing(int siteId, int sceneId, boolean isLocal);
    void onPlayError(int siteId, int sceneId);
    void onStop2(int siteId, int sceneId);
    void onStartPlaying(int siteId, int sceneId, int duration);
    void onPlayToEnd(int siteId, int sceneId);
    void onPosition(int siteId, int sceneId, int position, int duration);
}
