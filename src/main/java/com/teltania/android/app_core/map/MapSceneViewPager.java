/*
 * Shows a list of scenes as swipeable pages and links page changes to scene audio playback and to
 * an auto-play sequence. A page change, from a swipe or from selectScene, tells the
 * ActionListener, stops audio and may start playback. Once setSceneAudioPlayerListenerManager
 * registers this view, the audio callbacks drive auto-play: when a scene plays to its end the
 * pager moves to the next page, and it reports the end after the last page. The end is also
 * reported when playback stops or fails and no new playback starts within 3 seconds. The context
 * must be a FragmentActivity.
 */
package com.teltania.android.app_core.map;

import android.graphics.Color;
import android.util.AttributeSet;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.teltania.android.app_core.map.scene.SceneActionListener;
import com.teltania.android.app_core.service.SceneAudioPlayerService;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sceneaudio.SceneAudioListener;
import com.teltania.android.app_core.sceneaudio.SceneAudioManager;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MapSceneViewPager extends ViewPager implements SceneAudioListener, SceneActionListener {
    FragmentManager fragmentManager;

    SceneAudioManager sceneAudioListenerManager = null;
    // 自动播放标记
    boolean autoPlay = false;
    /**
     * Copied from autoPlay at the end of selectScene. Unlike autoPlay, stops and errors don't
     * clear it, so it keeps re-arming the end-of-auto-play timer until the next selectScene.
     */
    boolean autoPlayPending = false;
    /**
     * Replaced by a fresh adapter on each setScenes call.
     */
    ScenePagerAdapter sceneAdapter = null;
    ActionListener actionListener = null;
    // 延迟通知自动播放结束的timer
    Timer autoPlayTimer = null;

    interface ActionListener {
        /**
         * 滑动到某个scene后触发
         */
        void onSceneSelected(Scene scene);
        //! 开始播放一个scene后触发
        void onSceneStarted(Scene scene);

        //! 自动播放结束后触发
        void onAutoPlayEnd();
    }

    public void setActionListener(ActionListener listener) {
        actionListener = listener;
    }


    public MapSceneViewPager(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.TRANSPARENT);

        // The cast throws ClassCastException unless the view is inflated in a FragmentActivity.
        fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
        // This first adapter holds no scenes until setScenes replaces it.
        sceneAdapter = new ScenePagerAdapter(fragmentManager);
        setAdapter(sceneAdapter);


        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                Scene scene = sceneAdapter.getScene(position);
                MapSceneViewPager.this.notifySceneSelected(scene);

                // Every page change stops the current audio, which is why onPlayToEnd changes page
                // before it starts the next scene.
                SceneAudioPlayerService.stop();

                if (autoPlayPending)
                    scheduleAutoPlay();
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }


    void notifySceneStarted(Scene scene) {
        if (actionListener != null)
            actionListener.onSceneStarted(scene);
    }

    void notifySceneSelected(Scene scene) {
        if (actionListener != null)
            actionListener.onSceneSelected(scene);
    }

    public void selectScene(int index, boolean smoothScroll, boolean play, boolean autoPlay) {
        // Cancelling first keeps a timer from an earlier sequence from reporting the end after
        // this new selection.
        cancelAutoPlayTimer();

        if (sceneAdapter.getCount() <= 0) return;//没有定义场景

        // Clamp into range: with 5 scenes, an index of 7 becomes 4 and -2 becomes 0.
        if (index < 0) {
            index = 0;
        } else if (index >= sceneAdapter.getCount()) {
            index = sceneAdapter.getCount() - 1;
        }
        Scene scene = sceneAdapter.getScene(index);
        // ViewPager fires no page-change callback when the same page is selected again, so the
        // listener is told directly and every call reports a selection.
        if (index == getCurrentItem()) {
            notifySceneSelected(scene);
        } else {
            setCurrentItem(index, smoothScroll);
        }

        // autoPlay is set before playback starts, so onPlayToEnd sees the new value when this
        // scene finishes.
        this.autoPlay = autoPlay;
        if (play) {
            notifySceneStarted(scene);
            SceneAudioPlayerService.startPlayback(scene.getType(), scene.getId(), true);
        }
        autoPlayPending = this.autoPlay;
    }


    /**
     * Replaces any running countdown with a new Timer. After 3000 ms it reports the end of
     * auto-play unless onStartPreparing or onStartPlaying cancels it first.
     */
    void scheduleAutoPlay() {
        if (autoPlayTimer != null) {
            autoPlayTimer.cancel();
        }
        final Timer timer = new Timer();
        autoPlayTimer = timer;
        autoPlayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The task cancels its own local Timer, which ends that Timer's thread, because
                // autoPlayTimer may already point to a newer one. The callback is posted so the
                // listener runs on the UI thread and not on the timer thread.
                timer.cancel();
                post(new Runnable() {
                    @Override
                    public void run() {
                        notifyAutoPlayEnd();
                    }
                });

            }
        }, 3000);
    }

    void cancelAutoPlayTimer() {
        if (autoPlayTimer != null) {
            autoPlayTimer.cancel();
            autoPlayTimer = null;
        }
    }

    void notifyAutoPlayEnd() {
        if (actionListener != null) {
            actionListener.onAutoPlayEnd();
        }
    }

    public ArrayList<Scene> getSceneList() {
        return sceneAdapter.getScenes();
    }

    /**
     * Builds a new adapter instead of refilling the old one. It passes the current audio manager,
     * which is null until setSceneAudioPlayerListenerManager has run.
     */
    public void setScenes(ArrayList<Scene> scenes, SceneActionListener listener) {
        // 清除自动播放
        cancelAutoPlayTimer();
        sceneAdapter = new ScenePagerAdapter(fragmentManager);
        sceneAdapter.setListener(sceneAudioListenerManager);
        sceneAdapter.setScenes(scenes, listener);

        sceneAdapter.setViewPager(this);
        setAdapter(sceneAdapter);

        sceneAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPlayError(int playlistId, int sessionId) {
        // A failed play ends chained advancing. If auto-play was requested, the 3-second countdown
        // to onAutoPlayEnd starts.
        this.autoPlay = false;
        if (autoPlayPending)
            scheduleAutoPlay();
    }

    @Override
    public void onStop2(int playlistId, int sessionId) {
        // Same handling as an error: chained advancing stops, and the countdown is armed if
        // auto-play was requested.
        this.autoPlay = false;
        if (autoPlayPending)
            scheduleAutoPlay();
    }


    @Override
    public void onStartPreparing(int playlistId, int sessionId, boolean scene) {
        // New playback is starting, so any pending end-of-auto-play report is dropped.
        cancelAutoPlayTimer();
    }

    @Override
    public void onScenePlay(Site poi, Scene scene) {

    }

    @Override
    public void onPlayToEnd(int playlistId, int sessionId) {
        // Example: with 4 scenes at index 2, page 3 is selected and played. At index 3, the end is
        // reported at once.
        if (autoPlay) {
            int index = getCurrentItem();
            if (index < sceneAdapter.getCount() - 1) {
                index++;
                final int nextIndex = index;

                // The page change must run on the UI thread, and setCurrentItem must come before playback
                // starts, because the page change stops audio.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setCurrentItem(nextIndex, true);
                        Scene scene = sceneAdapter.getScene(nextIndex);
                        // A missing scene ends the chain instead of starting playback.
                        if (scene != null) {
                            notifySceneStarted(scene);
                            SceneAudioPlayerService.startPlayback(scene.getType(), scene.getId(), true);
                        } else {
                            autoPlay = false;
                        }
                    }
                });
            } else {
                notifyAutoPlayEnd();
            }
        }
    }


    @Override
    public void onSceneClick(Site poi, Scene scene) {

    }

    @Override
    public void onSceneDoubleClick(Site poi, Scene scene) {

    }

    @Override
    public void onStartPlaying(int playlistId, int sceneId, int sessionId) {
        // Playback has begun, so the countdown is cancelled in case preparing was not reported.
        cancelAutoPlayTimer();
    }


    @Override
    public void onPosition(int playlistId, int sceneId, int position, int duration) {

    }

    /**
     * Without this registration no audio callbacks arrive, so auto-play never advances. The stored
     * manager is handed to the adapter on the next setScenes.
     */
    public void setSceneAudioPlayerListenerManager(SceneAudioManager manager) {
        sceneAudioListenerManager = manager;
        manager.addListener(this);
    }
}
