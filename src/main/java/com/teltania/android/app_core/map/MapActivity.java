/*
 * Shows the scenes of a city or a site as markers on an osmdroid map, clusters them by zoom level,
 * and drives a bottom scene pager and audio playback from marker taps and from the device
 * location. onCreate reads the mode from the Bundle under the intent's "bundle" extra and loads
 * scenes. It builds the overlay folders, then posts the first zoom, marker build and location
 * update until after layout. Zoom events call getMarkers, which caches one cluster list per zoom
 * level, and then updateMarkers, which rebuilds markers only when that list instance changes.
 * Location fixes move the my-location marker and, while following, queue unheard nearby scenes for
 * auto play; unlock and purchase callbacks enable every scene and rebuild the markers through
 * refreshScenes.
 */
package com.teltania.android.app_core.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SceneDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.dialog.SendRedpackDialog;
import com.teltania.android.app_core.map.marker.AccuracyCircleDrawable;
import com.teltania.android.app_core.map.marker.DotDrawable;
import com.teltania.android.app_core.map.marker.GrayRingDrawable;
import com.teltania.android.app_core.map.marker.LabelDrawable;
import com.teltania.android.app_core.map.marker.PulseDrawable;
import com.teltania.android.app_core.map.marker.PulseMarkerDrawable;
import com.teltania.android.app_core.map.marker.PulsingMarkerDrawable;
import com.teltania.android.app_core.map.marker.StaticMarkerDrawable;
import com.teltania.android.app_core.map.scene.SceneActionListener;
import com.teltania.android.app_core.model.RedpackShare;
import com.teltania.android.app_core.sceneaudio.SceneAudioListener;
import com.teltania.android.app_core.sceneaudio.SceneAudioManager;
import com.teltania.android.app_core.service.SceneAudioPlayerService;
import com.teltania.android.app_core.sitemedia.CityUnlockTask;
import com.teltania.android.app_core.sitemedia.CityUnlockTask.UnlockListener;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.DensityUtils;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.LocalPurchaseCleaner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.FolderOverlay;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * The activity passes itself to the audio listener manager, the scene pager and CityUnlockTask, so
 * audio, scene action and unlock callbacks all arrive on these methods.
 */
public class MapActivity extends BaseAppCompatActivity implements SceneAudioListener, SceneActionListener, UnlockListener {
    /**
     * These keys are read from the Bundle stored under the intent extra "bundle", not from the
     * intent's own extras.
     */
    public static String EXTRA_TYPE = "TYPE";
    public static String EXTRA_CITY = "CITY";
    public static String EXTRA_SITE_ID = "SITE_ID";
    /**
     * EXTRA_LOCK defaults to true when absent; in site mode it sets unlockedByPurchase, and a
     * purchased region then clears it again.
     */
    public static String EXTRA_LOCK = "LOCK";

    //Display all scenes in a city
    public static int TYPE_CITY = 0x01;
    //Display all scenes in a site
    public static int TYPE_SITE = 0x02;


    MapView mapView;

    MapSceneViewPager sceneViewPager;
    //Scene markers
    StaticMarkerDrawable defaultOverlay;
    PulseMarkerDrawable selectedOverlay;
    DotDrawable visitedOverlay;
    //Gray ring drawable
    GrayRingDrawable cityOverlay;
    //Pulsing markers
    PulseDrawable pulseOverlay;
    //My location
    PulsingMarkerDrawable myLocationOverlay;
    //City or site info.
    City city;
    Site site = null;
    //All scenes.
    ArrayList<Scene> scenes = new ArrayList<>();
    /**
     * Scenes the pager reported as started. isPlayed matches against this list by type and id, so
     * auto play skips them; nothing in this class removes entries.
     */
    ArrayList<Scene> playedScenes = new ArrayList<>();

    /**
     * Non-null while an auto-play run is active. updateLocationOverlay looks for new nearby scenes
     * only while it is null; map taps, scene marker taps and the end of auto play reset it.
     */
    SceneIterator autoPlayList = null;

    //Nearby scenes based on current location.
    ArrayList<SceneCluster> nearbyItems = null;
    /**
     * Markers currently shown on the map. The set of markers may differ with the zoom level.
     * Refers to one value of {@link #markerCache}
     */
    ArrayList<SceneCluster> currentMarkers = null;
    /**
     * Pre-calculated markers cache by the key of the zoom level. Avoding calculat the distance over and over.
     */
    Hashtable<Integer, ArrayList<SceneCluster>> markerCache = new Hashtable<Integer, ArrayList<SceneCluster>>();
    //Current selected marker.
    Marker selectedMarker = null;

    //Button to center on 'my location'.
    View myLocationButton = null;

    //My location marker.
    Marker myLocationMarker = null;
    //Nearby area.
    FolderOverlay nearbyGroup = null;
    //Circles of nearby clusters.
    FolderOverlay nearbyAreaGroup = null;

    //Markers of scenes with a non-zero scene id.
    FolderOverlay visitedGroup = null;
    //Markers of scenes with scene id 0.
    FolderOverlay defaultGroup = null;
    //Cluster markers.
    FolderOverlay clusterGroup = null;

    FolderOverlay myLocationGroup = null;
    FolderOverlay cityGroup = null;

    //Whether auto center to current location
    boolean followLocation = false;

    //Lock mode. Can move current location by tapping on map.
    boolean lockMode = false;

    //Whether only the first scenes are unlocked.
    boolean unlockedByPurchase = false;
    /**
     * Scene markers only, not cluster markers, keyed by "type_id". For example, type 2 and id 15
     * give "2_15". updateMarkers rebuilds this map and selectScene reads it.
     */
    Hashtable<String, Marker> markersByKey = new Hashtable<String, Marker>();

    /**
     * Created on the main looper in onCreate; audio callbacks post message codes 2 to 6 to it.
     */
    MessageHandler messageHandler = null;

    /**
     * At most one dialog exists at a time, because every unlock callback dismisses and clears it
     * before doing anything else.
     */
    ProgressDialog progressDialog;

    //Scene audio play listener manager.
    SceneAudioManager audioListenerManager = new SceneAudioManager();

    /**
     * Bound to the looper passed in, the main one, so handleMessage and its toast run on the UI
     * thread.
     */
    class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            {
                // Only code 4, sent by onPlayError, has an effect; codes 2, 3, 5 and 6 are
                // delivered and ignored.
                if (msg.what == 4) {
                    // Play fail
                    Toast.makeText(MapActivity.this, R.string.activity_map_audio_play_fail, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Attached to cluster markers, whose payload is the list of scenes they stand for. It zooms
     * with animation to the box around those scenes and returns true so the tap is consumed.
     */
    Marker.OnMarkerClickListener clusterClickListener = new Marker.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker, MapView mapView) {
            // Click on cluster, zoom map to show scenes inside.
            SceneCluster cluster = (SceneCluster) marker.getRelatedObject();
            if (cluster == null) return true;

            if (cluster != null && cluster.payload != null && cluster.payload instanceof ArrayList) {
                //Calculat scene positions.
                ArrayList<Scene> list = (ArrayList<Scene>) cluster.payload;
                // Integer sentinels widened to double start the min/max search, and the first
                // scene replaces them. For example, scenes at latitudes 30.1 and 30.3 give minLat
                // 30.1 and maxLat 30.3.
                double maxLat = Integer.MIN_VALUE;
                double maxLon = Integer.MIN_VALUE;
                double minLat = Integer.MAX_VALUE;
                double minLon = Integer.MAX_VALUE;
                for (Scene scene : list) {
                    if (scene.getLatitude() < minLat)
                        minLat = scene.getLatitude();
                    if (scene.getLatitude() > maxLat)
                        maxLat = scene.getLatitude();

                    if (scene.getLongitude() < minLon)
                        minLon = scene.getLongitude();
                    if (scene.getLongitude() > maxLon)
                        maxLon = scene.getLongitude();
                }
                //Use bounding box to zoom to scene locations.
                BoundingBox bbox = new BoundingBox(maxLat, maxLon, minLat, minLon);
                MapActivity.this.mapView.zoomToBoundingBox(bbox, true);
            }
            return true;
        }
    };



    /**
     * Click listener for a single scene marker.
     */
    Marker.OnMarkerClickListener sceneClickListener = new Marker.OnMarkerClickListener() {

        @Override
        public boolean onMarkerClick(Marker marker,
                         MapView mapView) {

            // Only markers whose cluster holds a single Scene get past these checks; every other
            // case still consumes the tap by returning true.
            Object object = marker.getRelatedObject();
            if (object == null) return true;
            if (!(object instanceof SceneCluster)) return true;

            SceneCluster sceneCluster = (SceneCluster) object;

            Object clusterObject = sceneCluster.payload;
            if (clusterObject == null) return true;
            if (!(clusterObject instanceof Scene)) return true;

            //Clear auto play list.
            autoPlayList = null;

                /*
                 Determine select scene and remainin scene list.
                 */
            Scene selectedScene = (Scene) clusterObject;
            // indexOf uses equals against the full scenes list, so the index is valid only once
            // the pager shows that same list.
            int currentIndex = scenes.indexOf(selectedScene);

            ArrayList<Scene> sceneList = sceneViewPager.getSceneList();
            // This is a reference check. While an auto-play list is showing, the pager holds a
            // different list, so it is switched back to all scenes before selecting; otherwise the
            // existing list is kept and selectScene gets true as its second argument.
            if (sceneList != scenes) {
                sceneViewPager.setScenes(scenes, MapActivity.this);
                sceneViewPager.selectScene(currentIndex, false, false, false);
            } else {
                sceneViewPager.selectScene(currentIndex, true, false, false);
            }
            sceneViewPager.setVisibility(View.VISIBLE);
            return true;
        }
    };

    /**
     * Return true if a specific scene is listened.
     */
    boolean isPlayed(Scene scene) {
        if (scene == null)
            return false;

        // Compares type and id rather than identity, so a scene counts as played even when it
        // comes from another list instance.
        for (Scene s : playedScenes) {
            if (s.getType() == scene.getType()
                    && s.getId() == scene.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Move map center to a point and zoom level.
     *
     * @param scene Point to move to. null means do not move.
     * @param zoom  The zoom level to apply. 0 or less means do not adjust zoom.
     */
    void moveMapTo(GeoPoint scene, int zoom) {
        if (scene == null)
            return;
        IMapController controller = mapView.getController();
        // The zoom is set before animating, so the animation runs at the final level. A zoom of 0,
        // or one equal to the current level, leaves the level alone.
        if (zoom > 0 && zoom != mapView.getZoomLevel()) {
            controller.setZoom(zoom);
        }
        controller.animateTo(scene);
        mapView.invalidate();
    }

    /**
     * Cancel current marker selection.
     */
    void deselectMarker() {
        //Cancel previous selected scene.
        if (selectedMarker != null) {
            // Restores the resting icon with the same rules updateMarkers uses: the static marker
            // for id 0, the dot for enabled scenes and the gray ring for disabled ones.
            SceneCluster cluster = (SceneCluster) selectedMarker.getRelatedObject();
            if (cluster != null && cluster.payload != null && cluster.payload instanceof Scene) {
                Scene scene = (Scene) cluster.payload;
                if (scene.getId() == 0) {
                    selectedMarker.setIcon(defaultOverlay);
                } else {
                    if (scene.isEnabled())
                        selectedMarker.setIcon(visitedOverlay);
                    else
                        selectedMarker.setIcon(cityOverlay);
                }
            }
            // The two pulse drawables are single shared instances, so stopping them below ends the
            // animation on whichever marker was using them.
            selectedMarker = null;
        }
        //Stop pulsing.
        pulseOverlay.stop();
        //Stop pulsing.
        selectedOverlay.stop();
    }


    /**
     * Unlock all scenes and reload the markers.
     */
    void refreshScenes() {
        // Enabling every scene turns gray rings into dots once the markers are rebuilt.
        for (Scene scene : scenes) {
            scene.setEnabled(true);
        }
        // Clearing the cache makes getMarkers build a new list instance, which gets past the
        // identity check in updateMarkers and forces the rebuild.
        markerCache.clear();

        //Force refresh
        ArrayList<SceneCluster> clusters = getMarkers();
        updateMarkers(clusters);
        // A visible pager is given its own list again and reselected at its current index, so its
        // pages reflect the new enabled state.
        if (sceneViewPager.getVisibility() == View.VISIBLE) {
            int currentIndex = sceneViewPager.getCurrentItem();
            sceneViewPager.setScenes(sceneViewPager.getSceneList(), MapActivity.this);
            sceneViewPager.selectScene(currentIndex, false, false, false);
        }
    }

    void centerOnMyLocation() {
        // Updates the my-location marker from the sync manager's latest fix without moving the
        // map; a null fix hides the marker.
        Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
        updateMyLocation(location);
    }


    /**
     * Update my location marker.
     */
    void updateMyLocation(Location location) {
        if (location != null) {
            // The fix's accuracy becomes the drawn circle radius; with no fix, a null point with
            // radius 1 hides the marker instead.
            updateLocationOverlay(new GeoPoint(location.getLatitude(), location.getLongitude()), location.getAccuracy(), location.getBearing());
        } else {
            updateLocationOverlay(null, 1, 0);
        }
    }

    void moveToPoint(GeoPoint geopoint, float radius) {
        // Used by lock-mode taps with a 2 m radius and a bearing of -1.
        updateLocationOverlay(geopoint, radius, -1);
    }

    void updateLocationOverlay(GeoPoint geopoint, float accuracy, float bearing) {
        if (geopoint != null) {
            myLocationMarker.setPosition(geopoint);

            // While following, the circle is drawn at a fixed 20 instead of the fix accuracy.
            if (followLocation) {
                //Fixed accuracy.
                myLocationOverlay.setRadius(20);
            } else {
                myLocationOverlay.setRadius(accuracy);
            }
            myLocationMarker.setEnabled(true);

            mapView.invalidate();

            // Auto play is searched for only while following and while no run is active, so a new
            // fix never replaces a list that is already playing.
            if (followLocation) {
                //Update nearby area.
                if (autoPlayList == null) {
                    if (geopoint != null) {
                        updateNearbyOverlay(geopoint);

                        //Find scenes that are within nearby area.
                        ArrayList<SceneCluster> nearbyScenes = findNearbyItems(geopoint);

                        // Every nearbyItems entry has radius 100, so nearbyScenes holds scenes
                        // within 100 m; the tighter per-id limits are applied below.
                        ArrayList<Scene> notListened = new ArrayList<Scene>();

                        for (SceneCluster cluster : nearbyScenes) {
                            Object payload = cluster.payload;
                            if (payload instanceof Scene) {
                                Scene scene = (Scene) payload;
                                //If the scene already listened just skip.
                                if (scene != null && !isPlayed(scene)) {
                                    // The distance is stored on the scene so the comparator below
                                    // can sort by it.
                                    scene.setDistance(
                                            (float) new GeoPoint(scene.getLatitude(), scene.getLongitude()).distanceToAsDouble(
                                                    geopoint));
                                    //Only scenes close enough.
                                    if ((scene.getId() == 0 && scene.getDistance() <= 100)
                                            || (scene.getId() > 0 && scene.getDistance() <= 20)) {
                                        // Thresholds by id: id 0 within 100 m, positive ids within
                                        // 20 m. For example, a scene with id 7 at 35 m is skipped,
                                        // while one with id 0 at 35 m is queued.
                                        notListened.add(scene);
                                    }
                                }
                            } else {
                                // Any payload that is not a Scene is cast to a scene list and
                                // filtered with the same played and distance rules.
                                ArrayList<Scene> notListenedInCluster = (ArrayList<Scene>) payload;
                                for (Scene scene : notListenedInCluster) {
                                    //If the scene already listened just skip.
                                    if (!isPlayed(scene)) {
                                        scene.setDistance(
                                                (float) new GeoPoint(scene.getLatitude(), scene.getLongitude()).distanceToAsDouble(
                                                        geopoint));
                                        //Only scenes close enough.
                                        if ((scene.getId() == 0 && scene.getDistance() <= 100)
                                                || (scene.getId() > 0 && scene.getDistance() <= 20)) {
                                            notListened.add(scene);
                                        }
                                    }
                                }
                            }
                        }

                        if (notListened.size() > 0) {

                            //Sort by distance.
                            Collections.sort(notListened, new Comparator<Scene>() {

                                @Override
                                public int compare(Scene scene1,
                                                   Scene scene2) {
                                    // Negative distances sort last, and equal distances or two
                                    // negatives fall back to nameCn order. For example, distances
                                    // 12, 5 and -1 sort as 5, 12, -1.
                                    if (scene1.getDistance() < 0 && scene2.getDistance() < 0) {
                                        return scene1.getNameCn().compareTo(scene2.getNameCn());
                                    } else if (scene1.getDistance() < 0)
                                        return 1;
                                    else if (scene2.getDistance() < 0)
                                        return -1;
                                    else if (scene1.getDistance() < scene2.getDistance())
                                        return -1;
                                    else if (scene1.getDistance() > scene2.getDistance())
                                        return 1;
                                    else
                                        return scene1.getNameCn().compareTo(scene2.getNameCn());
                                }

                            });
                            // Setting autoPlayList here blocks further searches until something
                            // resets it to null.
                            autoPlayList = new SceneIterator(notListened);
                            sceneViewPager.setScenes(notListened, MapActivity.this);
                            sceneViewPager.setVisibility(View.VISIBLE);
                            sceneViewPager.selectScene(0, false, true, true);
                            sceneViewPager.invalidate();

                            // The toast text includes the number of queued scenes.
                            Toast.makeText(this, "发现附近" + notListened.size() + "处讲解，正在为您自动播放", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        } else {
            // A null point only hides the marker; the nearby circles and auto-play state are left
            // as they were.
            myLocationMarker.setEnabled(false);

            mapView.invalidate();
        }
    }

    /**
     * Listener for current location updating.
     */
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            // In lock mode, real fixes are ignored so that the position set by tapping stays.
            if (lockMode)
                return;
            if (followLocation) {
                if (location != null) {
                    // While following, the map is recentred at its current zoom before the marker
                    // update.
                    moveToLocation(location, mapView.getZoomLevel());
                }
            }
            updateMyLocation(location);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }

    };

    /**
     * Move to current location.
     */
    void moveToLocation(Location location, int zoom) {
        if (location != null) {
            GeoPoint currentPoint = new GeoPoint(location.getLatitude(), location.getLongitude());
            moveMapTo(currentPoint, zoom);
        }
    }

    /**
     * Move mapview to fit in all scenes if more than one.
     */
    void zoomToScenes() {

        IMapController controller = mapView.getController();
        // Same sentinel min/max search as the cluster click; the bounds are used only when there
        // are two or more scenes.
        double maxLat = Integer.MIN_VALUE;
        double maxLon = Integer.MIN_VALUE;
        double minLat = Integer.MAX_VALUE;
        double minLon = Integer.MAX_VALUE;
        for (Scene scene : scenes) {
            if (scene.getLatitude() < minLat)
                minLat = scene.getLatitude();
            if (scene.getLatitude() > maxLat)
                maxLat = scene.getLatitude();

            if (scene.getLongitude() < minLon)
                minLon = scene.getLongitude();
            if (scene.getLongitude() > maxLon)
                maxLon = scene.getLongitude();
        }
        // There are three cases. With no scenes, the map goes to a fixed default center at zoom
        // 15; with one scene, it centres on that scene at zoom 20; otherwise it fits the box
        // around all scenes without animation.
        if (scenes.size() <= 0) {
            // Default map view.
            controller.setCenter(new GeoPoint(39.9166242183419, 116.39075434288));
            controller.setZoom(15);
        } else if (scenes.size() == 1) {
            Scene scene = scenes.get(0);
            controller.setCenter(
                    new GeoPoint(scene.getLatitude(), scene.getLongitude()));
            controller.setZoom(20);
        } else {
            BoundingBox bbox = new BoundingBox(maxLat, maxLon, minLat, minLon);
            mapView.zoomToBoundingBox(bbox, false);
        }
    }

    /**
     * Load scene markers into the marker groups.
     */
    void updateMarkers(ArrayList<SceneCluster> clusters) {
        //Markers are already added. do nothing.
        if (clusters == currentMarkers)
            return;

        // Identity, not content, decides whether to rebuild. getMarkers returns the same cached
        // list for the same zoom, so zoom events that stay on a cached level rebuild nothing, and
        // neither do moves between levels 18 and 20, which share one list.
        currentMarkers = clusters;
        //Clear previous markers.
        defaultGroup.getItems().clear();
        // Only the scene and cluster folders are cleared; the nearby circles and the my-location
        // marker live in other folders and stay.
        visitedGroup.getItems().clear();
        clusterGroup.getItems().clear();
        cityGroup.getItems().clear();
        markersByKey.clear();

        //Calculate cluster accuracy in meters.
        float mapWidthInPixels = DensityUtils.dpToPx(120) / 2;

        float mapWidthInMeters = mapView.getProjection().metersToPixels(100);

        int accuracyInMeters = Math.round(mapWidthInPixels / mapWidthInMeters * 100);

        //Selected
        Scene selectedScene = null;
        // The selected scene is remembered as an object, so the rebuilt marker for that same scene
        // can take over the selection.
        if (selectedMarker != null && selectedMarker.getRelatedObject() != null) {
            SceneCluster selectedCluster = (SceneCluster) selectedMarker.getRelatedObject();
            if (selectedCluster != null && (selectedCluster.payload instanceof Scene)) {
                selectedScene = (Scene) selectedCluster.payload;
            }
        }

        // One marker is made per cluster, and the cluster keeps a back reference to its marker.
        for (SceneCluster sceneCluster : clusters) {
            //All scenes that should be displayed on the map.
            Marker sceneMarker = new Marker(
                    mapView);
            GeoPoint position = new GeoPoint(sceneCluster.latitude, sceneCluster.longitude);
            sceneMarker.setPosition(position);
            sceneMarker.setAnchor(0.5f, 0.5f);

            //Store cluster info into marker.
            sceneMarker.setRelatedObject(sceneCluster);
            sceneCluster.marker = sceneMarker;
            Object payload = sceneCluster.payload;
            if (payload instanceof Scene) {
                Scene itemScene = (Scene) payload;

                // The selection icon moves to the new marker and selectedMarker is pointed at it,
                // so a later deselectMarker restores the marker that is actually on the map.
                if (selectedScene != null && selectedScene == itemScene) {
                    //Previously selected.
                    if (itemScene.getId() == 0) {
                        sceneMarker.setIcon(selectedOverlay);
                        selectedOverlay.setActive(false);
                        defaultGroup.add(sceneMarker);
                    } else {
                        sceneMarker.setIcon(pulseOverlay);
                        pulseOverlay.setActive(false);
                        visitedGroup.add(sceneMarker);
                    }
                    selectedMarker = sceneMarker;
                } else {
                    // Resting icons: the static marker for id 0 in defaultGroup; otherwise a dot
                    // if enabled or a gray ring if not, in visitedGroup.
                    if (itemScene.getId() == 0) {
                        sceneMarker.setIcon(defaultOverlay);
                        defaultGroup.add(sceneMarker);
                    } else {
                        if (itemScene.isEnabled()) {
                            sceneMarker.setIcon(visitedOverlay);
                        } else {
                            sceneMarker.setIcon(cityOverlay);
                        }
                        visitedGroup.add(sceneMarker);
                    }
                }
                //Related to the scene.
                sceneMarker.setOnMarkerClickListener(sceneClickListener);
                // The same "type_id" key format selectScene uses for lookup.
                markersByKey.put(Integer.toString(itemScene.getType()) + "_" + Integer.toString(itemScene.getId()), sceneMarker);
            } else {

                // Multi-scene clusters carry a scene list; the label shows how many scenes it
                // holds and is sized by the cluster radius.
                ArrayList<Scene> items = (ArrayList<Scene>) payload;

                LabelDrawable labelDrawable = new LabelDrawable(mapView, Integer.toString(items.size()), sceneCluster.radius);
                sceneMarker.setIcon(labelDrawable);
                clusterGroup.add(sceneMarker);

                sceneMarker.setOnMarkerClickListener(clusterClickListener);
            }
        }
    }

    /**
     * Return scene marker list for current zoom level. Since at different
     * level, some scenes may be clustered together.
     *
     * @return List of scenes.
     */
    ArrayList<SceneCluster> getMarkers() {
        // Looks up the cache by the current zoom level.
        ArrayList<SceneCluster> markers = markerCache
                .get(mapView.getZoomLevel());
        int zoomLevel = mapView.getZoomLevel();
        if (markers == null) {
            // At zoom 18 and above, every scene is its own cluster, and one list is stored under
            // 18, 19 and 20, so those levels share a single instance.
            if (zoomLevel >= 18) {
                //No clustering at the highest zoom levels.
                markers = SceneCluster.toSingleClusters(scenes);
                markerCache.put(18, markers);
                markerCache.put(19, markers);
                markerCache.put(20, markers);
            } else {
                //Find out cluster distance.
                float mapWidthInPixels = DensityUtils.dpToPx(120) / 2;

                // metersToPixels(100) is how many pixels 100 m covers at this zoom, so
                // accuracyInMeters is the ground distance spanned by half of 120 dp. For example,
                // a half width of 180 px and 90 px per 100 m give round(180 / 90 * 100) = 200 m.
                float mapWidthInMeters = mapView.getProjection().metersToPixels(100);
                int accuracyInMeters = Math.round(mapWidthInPixels / mapWidthInMeters * 100);

                // Below 18, the result is cached only under the current zoom level.
                markers = SceneCluster.clusterScenes(scenes, accuracyInMeters, false);
                markerCache.put(zoomLevel, markers);
            }
        }
        return markers;
    }

    /**
     * Hide scene viewer dialog.
     */
    void hideSceneViewer() {
        sceneViewPager.setVisibility(View.GONE);

        //Stop audio.
        SceneAudioPlayerService.stop();
    }


    /**
     * Return markers that are within nearby area.
     */
    ArrayList<SceneCluster> findNearbyItems(GeoPoint myLocation) {
        // Stays empty until the end of onCreate sets nearbyItems.
        ArrayList<SceneCluster> nearby = new ArrayList<SceneCluster>();
        if (nearbyItems == null)
            return nearby;

        for (SceneCluster cluster : nearbyItems) {
            GeoPoint clusterLocation = new GeoPoint(cluster.latitude, cluster.longitude);
            // The test is inclusive, so a scene exactly 100 m away counts as nearby.
            if (myLocation.distanceToAsDouble(clusterLocation)
                    <= cluster.radius)
                nearby.add(cluster);
        }
        return nearby;
    }


    /**
     * Load nearby scenes into nearby map. Check all scenes that is
     * nearby, every scene will have its own nearby circle area.
     *
     * @param geopoint Center point to check
     */
    void updateNearbyOverlay(GeoPoint geopoint) {
        // Old circles are cleared first, even when geopoint is null, so each call shows only the
        // current set.
        nearbyAreaGroup.getItems().clear();

        if (nearbyItems != null && geopoint != null) {

            ArrayList<SceneCluster> list = findNearbyItems(geopoint);

            // Each nearby cluster gets its own circle at its own radius.
            for (SceneCluster sceneCluster : list) {
                //For nearby scenes, add accuracy circle.
                AccuracyCircleDrawable circleDrawable = new AccuracyCircleDrawable(
                        mapView);

                GeoPoint position = new GeoPoint(sceneCluster.latitude, sceneCluster.longitude);
                circleDrawable.setRadius(sceneCluster.radius);
                circleDrawable.setColor(0xFF0000);

                Marker m = new Marker(
                        mapView);
                m.setPosition(position);
                m.setAnchor(0.5f, 0.5f);

                //Store cluster info into marker.
                m.setRelatedObject(sceneCluster);

                m.setIcon(circleDrawable);
                nearbyAreaGroup.add(m);
            }
        }
        mapView.invalidate();
    }

    @Override
    public void onSceneClick(Site site, Scene scene) {
        //Open the scene page with only this scene.
        ArrayList<Scene> list = new ArrayList<Scene>();
        // Opens SceneActivity with a one-element list, the site and the scene id, with
        // DISABLE_CONTROL set, all inside a Bundle under the "bundle" extra.
        list.add(scene);
        Intent intent = new Intent(this, SceneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("SCENE_LIST", list);
        bundle.putParcelable("SITE", site);
        bundle.putInt("SCENE_ID", scene.getId());
        bundle.putBoolean("DISABLE_CONTROL", true);
        intent.putExtra("bundle", bundle);
        startActivity(intent);
    }

    @Override
    public void onSceneDoubleClick(Site site, Scene scene) {
        if (scene != null) {
            // A scene at (0, 0) is treated as having no coordinates: the map stays put, but the
            // marker is still selected.
            if (scene.getLongitude() != 0 || scene.getLatitude() != 0) {
                GeoPoint geoPoint = new GeoPoint(scene.getLatitude(), scene.getLongitude());
                // The zoom is raised to at least 18, where scenes are unclustered. For example,
                // level 15 becomes 18 and 19 stays 19.
                moveMapTo(geoPoint, Math.max(18, mapView.getZoomLevel()));
            }
            selectScene(scene);
        }
    }

    void selectScene(Scene scene) {
        // Clustered scenes have no entry in markersByKey, so selecting one only clears the current
        // selection.
        Marker marker = markersByKey.get(Integer.toString(scene.getType()) + "_" + Integer.toString(scene.getId()));
        if (marker != null) {
            selectMarker(marker);
        } else {
            deselectMarker();
        }
    }

    @Override
    public void onStartPreparing(int siteId, int sceneId, boolean fromAuto) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(2);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onScenePlay(Site site, Scene scene) {
        // Each play looks up the city by the site's region and starts the unlock task with this
        // activity as listener; its progress and outcome come back through the unlock callbacks
        // further down.
        City city = CityDao.findCityByTitle(site.getRegion());
        CityUnlockTask.unlock(city, site, this);
    }

    @Override
    public void onStop2(int siteId, int sceneId) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(6);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onStartPlaying(int siteId, int sceneId, int sceneDuraction) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(3);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onPosition(int siteId, int sceneId, int scenePlayTime, int sceneDuration) {

    }

    @Override
    public void onPlayError(int siteId, int sceneId) {
        if (messageHandler != null) {
            // Code 4 is the one MessageHandler turns into the play-failed toast.
            Message msg = messageHandler.obtainMessage(4);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onPlayToEnd(int siteId, int sceneId) {
        if (messageHandler != null) {
            Message msg = messageHandler.obtainMessage(5);
            messageHandler.sendMessage(msg);
        }
    }

    void selectMarker(Marker marker) {
        SceneCluster cluster = (SceneCluster) marker.getRelatedObject();
        // Cluster markers and markers without a Scene payload cannot be selected.
        if (cluster == null || cluster.payload == null || (!(cluster.payload instanceof Scene)))
            return;

        // Reselecting the current marker skips deselection, so its icon is just set again and its
        // pulse reactivated.
        if (marker != selectedMarker) {
            deselectMarker();
        }

        // Id 0 scenes use the shared selected-marker pulse; all other scenes use the shared pulse
        // drawable.
        if (((Scene) cluster.payload).getId() == 0) {
            marker.setIcon(selectedOverlay);
            selectedOverlay.setActive(true);
        } else {
            marker.setIcon(pulseOverlay);
            pulseOverlay.setActive(true);
        }
        selectedMarker = marker;
        mapView.invalidate();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = getApplicationContext();
        // osmdroid's configuration is loaded before setContentView inflates the MapView, which
        // reads it when it is created.
        Configuration.getInstance().load(
                applicationContext,
                PreferenceManager.getDefaultSharedPreferences(applicationContext));

        setContentView(R.layout.activity_map);

        // Bound to the main looper, so audio callbacks from any thread end up on the UI thread.
        messageHandler = new MessageHandler(Looper.getMainLooper());

        //Close button
        View closeButton = findViewById(R.id.imageviewClose);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Locate my postion button.
        View locateMe = findViewById(R.id.imageViewMyLocation);
        locateMe.setClickable(true);
        locateMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Location location = AppContext.getInstance().getSyncManager().getLatestLocation();

                updateMyLocation(location);

                // Following turns on only when a fix exists; the map then recentres at its current
                // zoom and the my-location drawable starts pulsing.
                if (location != null) {
                    followLocation = true;
                    moveToLocation(location, mapView.getZoomLevel());

                    //pulse animation.
                    myLocationOverlay.startPulse();
                    Toast.makeText(MapActivity.this, R.string.activity_map_locate_to_my_position, Toast.LENGTH_SHORT).show();
                }

            }
        });
        myLocationButton = locateMe;


        mapView = (MapView) findViewById(R.id.map);
        // activity_map is shared with the site map screens, which leave this map hidden.
        mapView.setVisibility(View.VISIBLE);
        // Uses the app's own tile source instead of osmdroid's default.
        mapView.setTileSource(new KdMapTileSource());

        //Support multi-points touch.
        mapView.setMultiTouchControls(true);
        //Hide default controls.
        mapView.setBuiltInZoomControls(false);
        // The zoom range is 4 to 19; getMarkers still also stores the unclustered list under key
        // 20.
        mapView.setMaxZoomLevel(19.0);
        mapView.setMinZoomLevel(4.0);

        //Overlay drawables.
        selectedOverlay = new PulseMarkerDrawable(mapView);
        defaultOverlay = new StaticMarkerDrawable();
        pulseOverlay = new PulseDrawable(mapView);
        cityOverlay = new GrayRingDrawable();
        visitedOverlay = new DotDrawable();
        //My location.
        myLocationOverlay = new PulsingMarkerDrawable(mapView);

        IMapController mapController = mapView.getController();
        // A placeholder view until the posted zoomToScenes runs after layout.
        mapController.setCenter(new GeoPoint(0, 0));
        mapController.setZoom(16);

        //Map event listener.
        MapEventsReceiver mapEventsReceiver = new MapEventsReceiver() {

            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                // In lock mode, a tap moves the my-location marker to the tapped point instead of
                // clearing the selection.
                if (lockMode) {
                    //Move current location to point.
                    moveToPoint(p, 2);
                } else {
                    // Canncel selection.
                    deselectMarker();
                    hideSceneViewer();

                    // Cancel auto play list.
                    autoPlayList = null;
                }

                return true;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return true;
            }
        };
        // A centred scale bar, added first so it is drawn beneath every other overlay.
        ScaleBarOverlay touchOverlay = new ScaleBarOverlay(mapView);
        touchOverlay.setCentred(true);
        mapView.getOverlays().add(touchOverlay);
        MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(
                mapEventsReceiver);


        //Map layers.
        nearbyGroup = new FolderOverlay();
        visitedGroup = new FolderOverlay();
        defaultGroup = new FolderOverlay();
        //Cluster overlay.
        clusterGroup = new FolderOverlay();
        //My location overlay
        myLocationGroup = new FolderOverlay();
        //Nearby overlay.
        nearbyAreaGroup = new FolderOverlay();

        cityGroup = new FolderOverlay();
        // osmdroid draws overlays in list order and offers touch events to the last one first. So
        // the marker folders added after mapEventsOverlay get taps before the map tap handler, and
        // the my-location folder is drawn on top.
        mapView.getOverlays().add(nearbyGroup);
        mapView.getOverlays().add(nearbyAreaGroup);
        mapView.getOverlays().add(mapEventsOverlay);
        mapView.getOverlays().add(visitedGroup);
        mapView.getOverlays().add(clusterGroup);

        mapView.getOverlays().add(cityGroup);
        mapView.getOverlays().add(defaultGroup);

        //My location group
        mapView.getOverlays().add(myLocationGroup);

        // The marker starts disabled until a fix arrives, and its listener consumes taps so that
        // tapping it does nothing.
        myLocationMarker = new Marker(mapView);
        myLocationMarker.setAnchor(0.5f, 0.5f);
        myLocationMarker.setIcon(myLocationOverlay);
        myLocationMarker.setEnabled(false);
        myLocationMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                return true;
            }
        });

        myLocationGroup.add(myLocationMarker);

        // Every zoom change rebuilds the markers through the per-zoom cache; scrolls are ignored.
        mapView.setMapListener(new MapListener() {

            @Override
            public boolean onZoom(ZoomEvent event) {
                // Reload scene markers.
                updateMarkers(getMarkers());
                mapView.invalidate();
                return false;
            }

            @Override
            public boolean onScroll(ScrollEvent event) {
                return false;
            }

        });

        // Registers this activity both as a listener and with the manager, which the pager also
        // receives below; onDestroy unregisters it.
        audioListenerManager.addListener(this);
        audioListenerManager.register(this);

        sceneViewPager = (MapSceneViewPager) findViewById(R.id.layoutBottom);
        sceneViewPager.setActionListener(new MapSceneViewPager.ActionListener() {
            @Override
            public void onSceneSelected(Scene scene) {
                selectScene(scene);
            }

            @Override
            public void onSceneStarted(Scene scene) {
                if (scene != null) {
                    // Recording the scene here is what stops isPlayed from queuing it again on
                    // later fixes.
                    playedScenes.add(scene);
                    Log.d("MapActivity", "onAutoPlayNextScene, siteid:" + scene.getType() + ",sceneid:" + scene.getId());
                }
            }

            @Override
            public void onAutoPlayEnd() {
                deselectMarker();
                hideSceneViewer();

                // Cancel auto play list.
                autoPlayList = null;
            }
        });
        sceneViewPager.setSceneAudioPlayerListenerManager(audioListenerManager);

        //Listen for location updates.
        AppContext.getInstance().getSyncManager().addLocationListener(locationListener);

        //City list or site scene list.
        Bundle bundle = getIntent().getBundleExtra("bundle");

        if (bundle != null) {

            // Mode 0, the default, matches neither type, so the map starts with no scenes.
            int mode = bundle.getInt(EXTRA_TYPE, 0);
            city = (City) bundle.getParcelable(EXTRA_CITY);

            if (mode == TYPE_CITY) {
                site = null;
                scenes = SceneDao.listScenes(city.getId());


                // Posted so that zoomToScenes and the projection used by clustering run after the
                // map view has been laid out.
                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        zoomToScenes();
                        ArrayList<SceneCluster> clusters = getMarkers();
                        updateMarkers(clusters);
                        centerOnMyLocation();
                    }
                });
            } else if (mode == TYPE_SITE) {
                int siteid = bundle.getInt(EXTRA_SITE_ID);
                unlockedByPurchase = bundle.getBoolean(EXTRA_LOCK, true);

                site = SiteDao.getSite(siteid);
                // A purchased region overrides the lock extra and leaves every scene's enabled
                // state as loaded.
                if (LocalPurchaseCleaner.isPurchased(site.getRegion())) {
                    unlockedByPurchase = false;
                }

                scenes = DaoScene.getSceneList(site);


                //Only show when user is near scene area.
                Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
                // The my-location button is hidden without a fix or without scenes.
                if (location == null) {
                    myLocationButton.setVisibility(View.GONE);
                } else {
                    if (scenes.size() <= 0) {
                        myLocationButton.setVisibility(View.GONE);
                    } else {
                        Scene scene = scenes.get(0);
                        // Only the first scene is measured; the button shows when
                        // GeoUtils.isWithinRange accepts that distance in metres.
                        if (GeoUtils.isWithinRange(new GeoPoint(location.getLatitude(), location.getLongitude()).distanceToAsDouble(new GeoPoint(scene.getLatitude(), scene.getLongitude())))) {
                            myLocationButton.setVisibility(View.VISIBLE);
                        } else {
                            myLocationButton.setVisibility(View.GONE);
                        }
                    }
                }

                // Id 0 scenes are always enabled, and the first three scenes with other ids are
                // enabled too. For example, ids 0, 4, 7, 9, 12 leave only 12 disabled, because
                // freeCount drops only for non-zero ids.
                if (unlockedByPurchase) {
                    int freeCount = 3;
                    for (Scene scene : scenes) {
                        if (scene.getId() == 0)
                            scene.setEnabled(true);
                        else {
                            if (freeCount > 0)
                                scene.setEnabled(true);
                            else
                                scene.setEnabled(false);

                            freeCount--;
                        }
                    }
                }


                mapView.post(new Runnable() {
                    @Override
                    public void run() {
                        zoomToScenes();
                        ArrayList<SceneCluster> clusters = getMarkers();
                        updateMarkers(clusters);
                        centerOnMyLocation();
                    }
                });

                // Half a second later, the pager opens on the first scene with id 0, if there is
                // one. For example, ids 3, 0, 5 give index 1.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        int index = 0;
                        boolean found = false;
                        for (Scene scene : scenes) {
                            if (scene.getId() == 0) {
                                found = true;
                                break;
                            }
                            index++;
                        }
                        if (found) {
                            sceneViewPager.setScenes(scenes, MapActivity.this);
                            sceneViewPager.selectScene(index, false, false, false);
                            sceneViewPager.setVisibility(View.VISIBLE);
                        }
                    }
                }, 500);
            }
        }
        // Every scene is a nearby area of 100 m (scene 0's auto-play distance); the distance per id
        // is checked when a fix arrives.
        nearbyItems = SceneCluster.toSingleClusters(scenes);
        // Built after the mode branch so it covers the scenes just loaded; without a bundle the
        // list is empty and auto play never finds anything.
        for (SceneCluster cluster : nearbyItems) cluster.radius = 100;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the sync manager is stopped, so no fix reaches this
        // activity during teardown.
        AppContext.getInstance().getSyncManager().removeLocationListener(locationListener);
        AppContext.getInstance().getSyncManager().stopIfRunning();

        //Close audio player.
        SceneAudioPlayerService.stop();

        audioListenerManager.unregister(this);

        super.onDestroy();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads osmdroid's configuration from default preferences each time the activity
        // resumes.
        Configuration.getInstance()
                .load(this, PreferenceManager.getDefaultSharedPreferences(this));
    }

    @Override
    public void onUnlocked(int siteId, int sceneId) {
        // Unlock succeeded: the dialog is dismissed and refreshScenes enables every scene.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Toast.makeText(this, R.string.activity_map_unlock_city_already_purchased, Toast.LENGTH_SHORT).show();
        refreshScenes();
    }

    @Override
    public void onPriceReady(int requestId, String cityCode, int siteId, int price) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // Request code 2 here is the one onActivityResult checks for.
        Intent intent = AppContext.getInstance().getApp().getPurchaseIntent(this);
        Bundle bundle = new Bundle();
        bundle.putString("CITY", cityCode);
        bundle.putInt("SITE_ID", siteId);
        bundle.putInt("PRICE", price);
        intent.putExtra("bundle", bundle);
        //Request code 2: purchase.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onNoPrice(int siteId, int sceneId) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Shows a toast, then enables every scene just as a successful unlock does.
        Toast.makeText(this, R.string.activity_scenelist_unlock_city_free, Toast.LENGTH_SHORT).show();
        refreshScenes();
    }

    @Override
    public void onStart2() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Shows an indeterminate, non-cancelable dialog that only the other callbacks dismiss.
        progressDialog = ProgressDialog.show(this,
                getBaseContext().getString(R.string.activity_map_unlock_city_loading_title),
                getBaseContext().getString(R.string.activity_map_unlock_city_loading_message),
                true,
                false);
    }

    @Override
    public void onError(int siteId, int sceneId) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // On error only a toast is shown; scenes keep their enabled state.
        Toast.makeText(this, R.string.activity_map_unlock_city_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //Back from the purchase page.
        if (requestCode == 2 &&
                resultCode == RESULT_OK &&
                LocalPurchaseCleaner.isPurchased(city.getName())) {
            // Reached only for a successful purchase whose city is now recorded as purchased. The
            // optional REDPACK extra opens a share dialog unless both of its URLs are empty.
            RedpackShare redpack = data.getParcelableExtra("REDPACK");
            //Refresh scenes.
            refreshScenes();
            if (redpack != null && !redpack.isBothUrlsEmpty())
                SendRedpackDialog.create(this, redpack);
        }
    }
}
