/*
 * Builds and binds a list row for a playable scene: two titles, a thumbnail, a play/stop button,
 * and a middle area that tells single taps from double taps. The button toggles the local playing
 * flag and asks SceneAudioPlayerService to play or stop this scene. The SceneAudioListener
 * callbacks, filtered to the bound scene's site and id, keep the flag and icon in step with what
 * the player reports. A single tap on the middle area reports onSceneClick to every registered
 * listener after an 800 ms wait, while a second touch within that wait reports onSceneDoubleClick
 * instead. setData rebinds text, icon and thumbnail only when the scene changes.
 */
package com.teltania.android.app_core.map.scene;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.sceneaudio.SceneAudioListener;
import com.teltania.android.app_core.service.SceneAudioPlayerService;
import com.teltania.android.app_core.sitemedia.SceneThumbnailSource;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SceneViewHolder extends AbstractViewHolder<Scene> implements SceneAudioListener {

    TextView titleView;
    TextView subtitleView;
    ImageView picView;
    ImageView playView;

    Site site;
    Scene scene;

    /**
     * How many milliseconds a single tap waits before being reported; a second touch during this
     * time turns it into a double click.
     */
    int clickDelay = 800;

    /**
     * Filled only by addListeners, which appends without removing duplicates, so a listener added
     * twice hears each event twice.
     */
    ArrayList<SceneActionListener> listeners = new ArrayList<>();

    public SceneViewHolder(Context context){
        super(context);
    }

    public void addListeners(ArrayList<SceneActionListener> listeners) {
        this.listeners.addAll(listeners);
    }

    void notifyDoubleClick() {
        for (SceneActionListener l : listeners) {
            l.onSceneDoubleClick(site, scene);
        }
    }


    /**
     * Reports onSceneClick for a confirmed single tap on the middle area; the play button does not
     * go through this method.
     */
    void notifyPlayClick() {
        for (SceneActionListener l : listeners) {
            l.onSceneClick(site, scene);
        }
    }

    boolean pendingClick = false;
    boolean doubleClicked = false;
    Timer clickTimer = null;
    /**
     * Tracks whether this scene is believed to be playing. The button sets it at once, player
     * callbacks correct it, and setData resets it when a new scene is bound.
     */
    boolean playing = false;

    @Override
    protected View createView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.layout_map_scene, null);
        titleView = (TextView) rootView.findViewById(R.id.textViewTitle);
        subtitleView = (TextView) rootView.findViewById(R.id.textViewSubtitle);
        picView = (ImageView)rootView.findViewById(R.id.imageViewPic);
        playView = (ImageView)rootView.findViewById(R.id.imageViewPlay);
        playView.setClickable(true);
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon changes before the service answers, and onStartPlaying, onPlayError,
                // onStop2 or onPlayToEnd later confirm or revert it. A scene must already be bound
                // by setData, because scene is dereferenced here.
                if (playing) {
                    playing = false;

                    playView.setImageResource(R.drawable.icon_play_white);
                    // The scene type is passed as the site id, which matches the checks in the
                    // audio callbacks below.
                    SceneAudioPlayerService.stopScene(scene.getType(), scene.getId());
                } else {
                    playing = true;
                    playView.setImageResource(R.drawable.icon_stop_white);
                    SceneAudioPlayerService.play(scene.getType(), scene.getId());
                }
            }
        });

        View midView = rootView.findViewById(R.id.layoutMid);
        midView.setClickable(true);

        midView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click replaces the earlier timer, so only the latest tap can be reported as
                // a single click.
                if (clickTimer != null) {
                    clickTimer.cancel();
                }
                pendingClick = true;
                clickTimer = new Timer();
                // The task runs on the Timer's own thread. The lock guards pendingClick against
                // the touch listener, and the post hands the listener call back to the UI thread.
                clickTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (SceneViewHolder.this) {
                            if (pendingClick) {
                                pendingClick = false;
                                if (playView != null) {
                                    playView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            notifyPlayClick();
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, clickDelay);
            }
        });

        midView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // In a double tap, the first tap passes through and its click sets pendingClick;
                // the next down finds it still set, cancels the timer and reports
                // onSceneDoubleClick. For example, taps at 0 ms and 300 ms give one double click,
                // while taps at 0 ms and 900 ms give two single clicks, because the first timer
                // fires at 800 ms.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    synchronized (SceneViewHolder.this) {
                        if (pendingClick) {
                            Log.d("MapSceneViewHolder", "onDoubleClick");
                            pendingClick = false;
                            if (clickTimer != null) {
                                clickTimer.cancel();
                                clickTimer = null;
                            }
                            notifyDoubleClick();
                            doubleClicked = true;
                            // Consuming the down stops this tap from turning into a click that
                            // would start a new timer.
                            return true;
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // Swallows the up event that ends a double tap, then clears the flag for the
                    // next gesture.
                    if (doubleClicked) {
                        doubleClicked = false;
                        return true;
                    }
                }
                return false;
            }
        });


        return rootView;
    }

    @Override
    public void setData(Scene scene) {
        // Nothing is rebound when the same scene, matched by id and type, is set again, so the
        // playing state and icon survive a rebind of the same content.
        if ((this.scene == null) || (this.scene.getId() != scene.getId()) || (this.scene.getType() != scene.getType())) {
            titleView.setText(scene.getNameCn());
            subtitleView.setText(scene.getNameEn());
            // A reused row must not keep the previous scene's stop icon.
            playing = false;
            playView.setImageResource(R.drawable.icon_play_white);

            // The scene's type serves as the site id for this lookup.
            Site site = SiteDao.getSite(scene.getType());
            this.scene = scene;
            this.site = site;
            if (site != null) {
                Log.d("MapSceneViewHolder","site found, siteid:" + scene.getType());
                // The picture is cleared only when a site is found; otherwise the previous picture
                // stays.
                picView.setImageDrawable(null);
                ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                options.animate = true;
                // The thumbnail is requested at 300 by 300.
                options.width = 300;
                options.height= 300;
                options.scaleMode = 1;

                SceneThumbnailSource source = new SceneThumbnailSource(site, scene);
                ImageLoader.getInstance().loadWithOptions(picView, source, null, options);
            } else {
                Log.d("MapSceneViewHolder","no site found, siteid:" + scene.getType());
            }
        }
    }

    @Override
    public void onStartPreparing(int siteId, int sceneId, boolean success) {
        // Callbacks that arrive before any scene is bound are ignored.
        if (this.scene == null )
            return;
        // Only events for this row's scene, matched by type as the site id and by scene id, change
        // its state.
        if ((siteId != this.scene.getType())|| (sceneId != this.scene.getId())) {
            return;
        }

        // The success flag is not consulted, so any matching prepare start shows the stop icon.
        playing = true;
        if (playView != null) {
            // The flag is set directly, but the icon change is posted so that it runs on the
            // view's UI thread, whatever thread delivered the callback.
            playView.post(new Runnable() {
                @Override
                public void run() {
                    playView.setImageResource(R.drawable.icon_stop_white);
                }
            });
        }
    }

    @Override
    public void onPlayError(int siteId, int sceneId){
        if (this.scene == null )
            return;
        if ((siteId != this.scene.getType())|| (sceneId != this.scene.getId())) {
            return;
        }
        // A play error returns the row to its idle play icon.
        playing = false;
        if (playView != null) {
            playView.post(new Runnable() {
                @Override
                public void run() {
                    playView.setImageResource(R.drawable.icon_play_white);
                }
            });
        }

    }

    @Override
    public void onStop2(int siteId, int sceneId) {

        if (this.scene == null )
            return;
        if ((siteId != this.scene.getType())|| (sceneId != this.scene.getId())) {
            return;
        }
        // This is the same reset as for a play error or the end of playback.
        playing = false;
        if (playView != null) {
            playView.post(new Runnable() {
                @Override
                public void run() {
                    playView.setImageResource(R.drawable.icon_play_white);
                }
            });
        }

    }

    /**
     * Playback progress is not shown in this row.
     */
    @Override
    public void onPosition(int siteId, int sceneId, int pos, int max) {

    }

    @Override
    public void onPlayToEnd(int siteId, int sceneId) {
        if (this.scene == null )
            return;
        if ((siteId != this.scene.getType())|| (sceneId != this.scene.getId())) {
            return;
        }
        // Reaching the end of playback returns the row to its idle play icon.
        playing = false;
        if (playView != null) {
            playView.post(new Runnable() {
                @Override
                public void run() {
                    playView.setImageResource(R.drawable.icon_play_white);
                }
            });
        }
    }

    @Override
    public void onStartPlaying(int siteId, int sceneId, int duration) {
        if (this.scene == null )
            return;

        if ((siteId != this.scene.getType())|| (sceneId != this.scene.getId())) {
            return;
        }

        // Confirmed playback shows the stop icon, even if the button in this row was not pressed.
        playing = true;
        if (playView != null) {
            playView.post(new Runnable() {
                @Override
                public void run() {
                    playView.setImageResource(R.drawable.icon_stop_white);
                }
            });
        }
    }
}
