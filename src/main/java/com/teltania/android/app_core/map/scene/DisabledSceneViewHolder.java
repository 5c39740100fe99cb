/*
 * Builds and binds a list row for a scene shown as disabled: a thumbnail, a play icon, and a
 * middle area that tells single taps from double taps. Tapping the play icon tells every
 * registered SceneActionListener to play at once. A single tap on the middle area does the same
 * after a 500 ms wait, while a second touch within that wait reports a double click instead. The
 * click listener, a java.util.Timer thread and the touch listener share pendingClick,
 * doubleClicked and clickTimer. setData looks up the scene's site and loads a small thumbnail only
 * when the bound scene changes.
 */
package com.teltania.android.app_core.map.scene;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.sitemedia.SceneThumbnailSource;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DisabledSceneViewHolder extends AbstractViewHolder<Scene> {

    ImageView picView;
    ImageView playView;

    Site site;
    Scene scene;

    /**
     * The window in milliseconds within which a second touch counts as a double click instead of a
     * delayed single click.
     */
    int clickDelay = 500;

    /**
     * addListeners appends to this list without checking for duplicates, so a listener added twice
     * is notified twice.
     */
    ArrayList<SceneActionListener> listeners = new ArrayList<>();

    public DisabledSceneViewHolder(Context context){
        super(context);
    }

    public void addListeners(ArrayList<SceneActionListener> listeners) {
        this.listeners.addAll(listeners);
    }

    void notifyDoubleClick() {
        for (SceneActionListener l : listeners) {
            // site may be null here if setData found no site for the scene.
            l.onSceneDoubleClick(site, scene);
        }

    }


    void notifyPlayClick() {
        for (SceneActionListener l : listeners) {
            l.onScenePlay(site, scene);
        }

    }

    /**
     * Set by the first tap's click and cleared by whichever comes first: the timer reporting a
     * single click, or the next touch reporting a double click.
     */
    boolean pendingClick = false;
    /**
     * Marks that the current gesture's down event was consumed as a double click, so its matching
     * up event is swallowed as well.
     */
    boolean doubleClicked = false;
    Timer clickTimer = null;

    @Override
    protected View createView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.layout_map_scene_disable, null);

        picView = (ImageView)rootView.findViewById(R.id.imageViewPic);

        playView = (ImageView)rootView.findViewById(R.id.imageViewPlay);
        playView.setClickable(true);
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifyPlayClick();
            }
        });

        View midView = rootView.findViewById(R.id.layoutMid);
        midView.setClickable(true);

        midView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click restarts the wait, and the earlier timer is cancelled so that only
                // the latest one can report a single click.
                pendingClick = true;
                if (clickTimer != null) {
                    clickTimer.cancel();
                }
                // Timer runs its task on its own thread, which is why the task locks the holder
                // and posts back to the view.
                clickTimer = new Timer();
                clickTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (DisabledSceneViewHolder.this) {
                            if (pendingClick) {
                                pendingClick = false;
                                if (playView != null) {
                                    // Posting moves the listener call onto the view's UI thread.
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
                // In a double tap, the first down and up pass through and the click sets
                // pendingClick. The second down finds it still set, cancels the timer and reports
                // the double click.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    synchronized (DisabledSceneViewHolder.this) {
                        if (pendingClick) {
                            Log.d("MapSceneViewHolder", "onDoubleClick");
                            pendingClick = false;
                            if (clickTimer != null) {
                                clickTimer.cancel();
                                clickTimer = null;
                            }
                            notifyDoubleClick();
                            doubleClicked = true;
                            // Consuming the down keeps this touch from producing another click
                            // that would restart the timer.
                            return true;
                        }
                    }
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // The up event of the double-tap gesture is consumed too, and then the flag is
                    // reset for the next gesture.
                    if (doubleClicked) {
                        if (doubleClicked) {
                            doubleClicked = false;
                            return true;
                        }
                    }
                }
                // Unhandled events fall through so that the view's own click handling runs.
                return false;
            }
        });


        return rootView;
    }

    @Override
    public void setData(Scene scene) {
        // Rebinding the same scene id and type is skipped, so reused rows do not reload the
        // thumbnail. The scene type is used as the site id for the lookup.
        if ((this.scene == null) || (this.scene.getId() != scene.getId()) || (this.scene.getType() != scene.getType())) {
            Site site = SiteDao.getSite(scene.getType());
            this.scene = scene;
            this.site = site;
            if (site != null) {

                // Clearing first keeps the previous scene's picture from showing while the new one
                // loads. When no site is found this step is skipped, and the old picture stays.
                picView.setImageDrawable(null);
                ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                options.animate = true;
                // The thumbnail is requested at 10 by 10, much smaller than the 300 by 300 used
                // for playable rows.
                options.width = 10;
                options.height= 10;
                options.scaleMode = 1;

                SceneThumbnailSource source = new SceneThumbnailSource(site, scene);
                ImageLoader.getInstance().loadWithOptions(picView, source, null, options);
            } else {
                Log.d("MapSceneViewHolder","no site found, siteid:" + scene.getType());
            }
        }
    }
}
