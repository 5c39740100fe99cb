/*
 * Base map screen for one site's scenes. Subclasses draw the map and handle the hooks
 * setupMapView, onSceneClicked, locateMe and onSceneRequested. onCreate loads the site and its
 * scenes from the intent bundle, sets the lock and each scene's enabled flag, and shows the locate
 * button only near the first scene. It then hands the container to setupMapView. Audio events from
 * SceneAudioManager are posted to a main-looper handler, which acts only on failure. The bottom
 * pager shows the scene chosen through showSceneAt and its variants, and hideSceneViewer hides it
 * and stops playback.
 */
package com.teltania.android.app_core.map;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.map.marker.DotDrawable;
import com.teltania.android.app_core.map.marker.GrayRingDrawable;
import com.teltania.android.app_core.map.marker.PulseDrawable;
import com.teltania.android.app_core.map.marker.PulseMarkerDrawable;
import com.teltania.android.app_core.map.marker.PulsingMarkerDrawable;
import com.teltania.android.app_core.map.marker.StaticMarkerDrawable;
import com.teltania.android.app_core.map.scene.SceneActionListener;
import com.teltania.android.app_core.sceneaudio.SceneAudioListener;
import com.teltania.android.app_core.sceneaudio.SceneAudioManager;
import com.teltania.android.app_core.service.SceneAudioPlayerService;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class AbstractSiteMapActivity extends BaseAppCompatActivity implements SceneAudioListener, SceneActionListener
{
    public static String CITY_KEY="CITY";
    /**
     * onCreate reads SITE_ID_KEY and LOCK_KEY from the Bundle stored under the "bundle" intent
     * extra.
     */
    public static String SITE_ID_KEY="SITE_ID";
    public static String LOCK_KEY="LOCK";

    /**
     * Stays null when the activity was started without a "bundle" extra, and setupMapView is still
     * called in that case.
     */
    protected Site site = null;

    GrayRingDrawable siteMarkerLayer;
    PulseMarkerDrawable markerLayer;
    PulseDrawable infoOverlay;

    DotDrawable sceneMarkerLayer;
    PulsingMarkerDrawable accuracyOverlay;

    boolean ready = false;
    boolean locked = false;

    MapMessageHandler handler = null;

    MapSceneViewPager sceneViewPager;

    StaticMarkerDrawable controlsOverlay;

    /**
     * showSceneAt compares the pager's list against this list by reference, so replacing this list
     * makes the next call reload the pager.
     */
    protected ArrayList<Scene> scenes = new ArrayList<>();
    Hashtable<Integer, ArrayList<SceneCluster>> sceneMarkers = new Hashtable<>();


    View locateButton = null;

    SceneAudioManager audioPlayerManager = new SceneAudioManager();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);


        // Bound to the main looper, so messages posted from the audio callbacks are handled on the
        // UI thread whatever thread sent them.
        handler = new MapMessageHandler(getMainLooper());
        // 关闭按钮
        View closeButton = findViewById(R.id.imageviewClose);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbstractSiteMapActivity.this.finish();
            }
        });

        // 定位按钮
        View locate= findViewById(R.id.imageViewMyLocation);
        locate.setClickable(true);
        locate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                locateMe();
            }
        });
        locateButton = locate;

        // The manager is unregistered in onDestroy, which pairs with this register call.
        audioPlayerManager.addListener(this);
        audioPlayerManager.register(this);

        sceneViewPager = (MapSceneViewPager) findViewById(R.id.layoutBottom);
        sceneViewPager.setActionListener(new MapSceneViewPager.ActionListener(){
            @Override
            public void onSceneSelected(Scene scene) {
                AbstractSiteMapActivity.this.onSceneClicked(scene);
            }

            @Override
            public void onSceneStarted(Scene scene)
            {

            }

            @Override
            public void onAutoPlayEnd()
            {

            }
        });
        // The pager shares this activity's audio manager, so both receive the same playback
        // events.
        sceneViewPager.setSceneAudioPlayerListenerManager(audioPlayerManager);
        Bundle bundle =getIntent().getBundleExtra("bundle");
        if (bundle!=null)
        {
            int siteId = bundle.getInt(AbstractSiteMapActivity.SITE_ID_KEY);
            // When the key is missing, the site counts as locked until the purchase check below
            // says otherwise.
            locked = bundle.getBoolean(LOCK_KEY,true);

            site = SiteDao.getSite(siteId);

            // 如果已购买，则解除锁定
            if (LocalPurchaseCleaner.isPurchased(site.getRegion()))
                locked = false;


            scenes = DaoScene.getSceneList(site);

            // 如果与第一个景点比较接近，允许用户点击定位按钮， 否则隐藏该按钮
            Location lastLocation = AppContext.getInstance().getSyncManager().getLatestLocation();
            // The locate button is hidden when there is no known location or no scene. Otherwise
            // it is shown only if GeoUtils.isWithinRange accepts the distance to the first scene.
            if (lastLocation == null)
            {
                locateButton.setVisibility(View.GONE);
            }
            else if (scenes.size() <=0 )
            {
                locateButton.setVisibility(View.GONE);
            }
            else
            {

                Scene firstScene = scenes.get(0);
                double distance  = GeoUtils.distanceBetween(lastLocation.getLatitude(),lastLocation.getLongitude(),
                        firstScene.getLatitude(),firstScene.getLongitude());
                if (GeoUtils.isWithinRange(distance))
                    locateButton.setVisibility(View.VISIBLE);
                else
                    locateButton.setVisibility(View.GONE);
            }

            // Scenes with id 0 are always enabled and don't use up the allowance. The next three
            // other scenes in list order are enabled and the rest are disabled. For example, ids
            // 0, 5, 6, 7, 8 leave only 8 disabled. When the site is unlocked, the enabled flags
            // stay as DaoScene returned them.
            if (locked)//如果是锁定状态，则默认为0-3号景点可用
            {
                int maxFreeSceneNumberCount = 3;

                for (Scene scene: scenes)
                {
                    if (scene.getId() == 0) {
                        scene.setEnabled(true);
                    }
                    else {
                        if (maxFreeSceneNumberCount > 0)
                            scene.setEnabled(true);
                        else
                            scene.setEnabled(false);

                        maxFreeSceneNumberCount--;
                    }
                }
            }
        }

        RelativeLayout layoutMapContainer = (RelativeLayout) findViewById(R.id.layoutMapContainer);
        // Runs last, so the subclass sees the site, scenes, lock state and locate button already
        // settled.
        setupMapView(savedInstanceState, layoutMapContainer);
    }

    @Override
    public void onSceneDoubleClick(Site site, Scene scene) {
        // A double click is routed straight to the subclass through onSceneRequested.
        onSceneRequested(site ,scene);
    }

    protected abstract void onSceneRequested(Site site, Scene scene);

    @Override
    protected void onDestroy() {

        // 停止景点讲解播放
        SceneAudioPlayerService.stop();


        // 取消监听
        audioPlayerManager.unregister(this);


        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    protected abstract void setupMapView(Bundle savedInstanceState, RelativeLayout layoutMapContainer);

    @Override
    public void onStartPreparing(int playerId, int scenseId, boolean fastSwitch) {

        if (handler != null) {
            Message msg = handler.obtainMessage(MapMessageHandler.MSG_AUDIO_PREPARING);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onStartPlaying(int playerId, int sceneId, int duration) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MapMessageHandler.MSG_AUDIO_PLAYING);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPosition(int playerId, int sceneId, int position, int duration) {

    }

    @Override
    public void onStop2(int playerId, int sceneId) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MapMessageHandler.MSG_AUDIO_STOPPED);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPlayToEnd(int playerId, int sceneId) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MapMessageHandler.MSG_AUDIO_FINISHED);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onPlayError(int playerId, int errorCode) {
        if (handler != null) {
            Message msg = handler.obtainMessage(MapMessageHandler.MSG_AUDIO_FAIL);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onScenePlay(Site site, Scene scene) {
        // Result code 100 tells the caller to play the scene after this map closes.
        setResult(100);
        finish();
    }

    @Override
    public void onSceneClick(Site site, Scene scene) {
        // Opens SceneActivity with a list holding only this scene, with DISABLE_CONTROL set to
        // true.
        ArrayList<Scene> sceneList = new ArrayList<>();
        sceneList.add(scene);
        Intent intent = new Intent(AbstractSiteMapActivity.this, SceneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("SCENE_LIST", sceneList);
        bundle.putParcelable("SITE", site);
        bundle.putInt("SCENE_ID", scene.getId());
        bundle.putBoolean("DISABLE_CONTROL", true);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    protected void showSceneAt(int sceneIdx)
    {
        // A negative index does nothing. If the pager isn't showing this activity's scene list,
        // the list is loaded first. The two selectScene calls differ only in their first boolean
        // argument.
        if (sceneIdx >= 0) {
            ArrayList<Scene> currentScenes = sceneViewPager.getSceneList();
            if (currentScenes != scenes) {
                sceneViewPager.setScenes(scenes, this);
                sceneViewPager.selectScene(sceneIdx, false, false, false);
            }
            else
            {
                sceneViewPager.selectScene(sceneIdx, true, false, false);
            }
            sceneViewPager.setVisibility(View.VISIBLE);
        }
    }


    protected void showScene(Scene theScene)
    {
        // indexOf matches through Scene.equals. A scene not in the list is ignored.
        int sceneIdx = scenes.indexOf(theScene);
        if (sceneIdx>=0)
        {
            showSceneAt(sceneIdx);
        }
    }
    protected void showSceneById(int sceneId)
    {
        // Shows the first scene whose id matches. If no id matches, nothing changes.
        for (int i=0;i<scenes.size();i++) {
            Scene scene = scenes.get(i);
            if (scene.getId() == sceneId)
            {
                showSceneAt(i);
                break;
            }
        }

    }

    protected abstract void onSceneClicked(Scene scene);

    protected abstract void locateMe();

    void hideSceneViewer()
    {
        sceneViewPager.setVisibility(View.GONE);
        // Hiding the viewer also stops any scene audio that is playing.
        SceneAudioPlayerService.stop();
    }

    protected boolean isLocateButtonVisible()
    {
        // True only while the button is VISIBLE. onCreate hides it with GONE when the location
        // check fails.
        if (locateButton.getVisibility() == View.VISIBLE)
            return true;
        else
            return false;
    }

    class MapMessageHandler extends Handler
    {

        public static final int MSG_AUDIO_PREPARING = 2;
        public static final int MSG_AUDIO_PLAYING = 3;
        public static final int MSG_AUDIO_FAIL = 4;
        public static final int MSG_AUDIO_FINISHED = 5;
        public static final int MSG_AUDIO_STOPPED = 6;


        public MapMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only MSG_AUDIO_FAIL has a visible effect, a short toast. The other codes fall
            // through without action.
            switch(msg.what)
            {
                case MSG_AUDIO_FAIL:
                    Toast.makeText(getBaseContext(), R.string.activity_map_audio_play_fail, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
