package com.teltania.android.app_core.location;

import android.location.Location;
import android.location.LocationListener;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.map.SceneCluster;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.util.GeoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * Tracks one scene list for a caller. Close scenes go to the callback, and registered scenes are
 * skipped on later fixes.
 */
public class SceneLocationRequest {
    ArrayList<Scene> scenes = new ArrayList<Scene>(); // The scenes to check for location
    Hashtable<String, Scene> scenesByKey = new Hashtable<>(); // The scenes already found, hash table key of combination of scene type and scene id
    ArrayList<SceneCluster> proximityHints = null; // Hints for sites in proximity, if known
    SceneLocationCallback callback = null;
    boolean paused = false;
    boolean preferNear = false;
    boolean skipUnranked = false;
    boolean ignoreHints = false;
    boolean useAlternateFix = false;
    Scene lastReported = null;

    /**
     * @param preferNear  true，没有足够近的 scene 时，报告最近的 scene
     */
    SceneLocationRequest(ArrayList<Scene> initialScenes, SceneLocationCallback callback, boolean preferNear, boolean useAlternateFix, boolean ignoreHints) {
        this.scenes = initialScenes;
        this.callback = callback;
        this.preferNear = preferNear;
        this.ignoreHints = ignoreHints;
        this.useAlternateFix = useAlternateFix;

        // With a null or empty list, proximityHints stays null and matchLocation scans the plain
        // scene list instead.
        if ((initialScenes != null) && (initialScenes.size() > 0))  {
            if (!this.ignoreHints) {
                this.proximityHints = SceneCluster.clusterScenes(scenes, 500L, true);
                if (this.proximityHints != null) {
                    // Extend proximity test radius in Hints, so that nearby scenes are not missed
                    for (SceneCluster hint : proximityHints) {
                        // Widens each cluster radius. A radius of 300 becomes 1300 with
                        // preferNear, else 500.
                        if (preferNear)
                            hint.radius += 1000; // 1 公里范围内找
                        else
                            hint.radius += 200;
                    }
                }
            }
        }
    }

    /**
     * Check if the Scene is already found
     *
     * @return true, if found
     */
    private boolean hasScene(Scene scene) {
        if (scene == null) return false;
        // Same key format as register(). Two scenes with equal type and id count as one.
        String key = scene.getType() + "_" + scene.getId();
        if (scenesByKey.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Register a new scene in locate requests
     */
    public void register(Scene scene) {
        // Nothing in this class removes keys, so a registered scene is never reported again by
        // this request.
        String key = scene.getType() + "_" + scene.getId();
        scenesByKey.put(key, scene);
    }

    /**
     * Pick the one with short distance from two scenes. Keep resiliency when distance calculation is not yet completed
     */
    Scene pickNearer(Scene sc1, Scene sc2) {
        // A negative distance means not yet computed, and such a scene loses to any scene with a
        // distance. If both are negative or equal, sc2 wins.
        if ((sc1 == null) && (sc2 == null)) return null;
        if ((sc1 != null) && (sc2 != null)) {
            if (sc1.getDistance() < 0) {
                return sc2;
            } else if (sc2.getDistance() < 0) {
                return sc1;
            } else {
                if (sc1.getDistance() < sc2.getDistance()) return sc1;
                else return sc2;
            }
        } else if (sc1 == null) {
            return sc2;
        } else {
            return sc1;
        }

    }

    // Check if Scene is close enough
    boolean isCloseEnough(Scene scene) {

        // false: when skipping unranked scenes (id <= 0)
        if (skipUnranked && scene.getId() <= 0) {
            // A negative id passes neither test below, so it is never close enough.
            return false;
        }

        // scenes with a positive id must be within 50 m, scenes with id 0 within 200 m
        return ((scene.getId() == 0 ) && (scene.getDistance() <= 200) || (scene.getId() > 0 ) && (scene.getDistance() <= 50));
    }

    /**
     * Match the location against the scenes not yet registered.
     * 足够近的 scene 通过 onLocationsMatched 报告; 否则若 preferNear，通过 onSceneMatched 报告最近的 scene
     * @return the listener returned by the callback, or null
     */
    LocationListener matchLocation(final Location location) {
        // Returns before any distance is updated, so scenes keep their previous distances while
        // paused.
        if (paused) {
            // If paused, then no locations will be passed to application
            return null;
        }

        if ((location != null) && (callback != null) && (scenes != null)) {
            ArrayList<Scene> matchedScenes = new ArrayList<Scene>();
            Scene nearestScene = null; // The nearest scene that is not close enough

            // With hints, only scenes in clusters whose widened radius contains the fix are
            // checked. An empty hint list returns null at once.
            if (proximityHints != null) {
                if (proximityHints.size() > 0) {
                    ArrayList<SceneCluster> inRadius = new ArrayList<SceneCluster>();
                    for (SceneCluster hint : proximityHints) {
                        double d = GeoUtils.distance(location.getLatitude(), location.getLongitude(), hint.latitude, hint.longitude);
                        if (d <= hint.radius) {
                            inRadius.add(hint);
                        }
                    }

                    for (SceneCluster hint : inRadius) {
                        // A cluster references either one scene, or a list of scenes
                        Object link = hint.payload;
                        // The payload must be a Scene or an ArrayList<Scene>; any other type fails
                        // the cast below.
                        if (link instanceof Scene) {
                            Scene scene = (Scene) link;
                            // Registered scenes are skipped before the update, so their distance
                            // stays stale. The no-hint branch below updates every scene first.
                            if ((scene != null) && (! hasScene(scene))) {
                                if (useAlternateFix) {
                                    scene.updateBearing(location);
                                } else {
                                    scene.updateDistance(location);
                                }

                                if (isCloseEnough(scene)) {
                                    matchedScenes.add(scene);
                                } else {
                                    // Scenes skipped as unranked also fail isCloseEnough and land
                                    // here, so this keeps them out of nearestScene as well.
                                    if (skipUnranked && scene.getId() <= 0) continue;
                                    nearestScene = pickNearer(nearestScene, scene);
                                }

                            }
                        } else {
                            ArrayList<Scene> hintScenes = (ArrayList<Scene>) link;
                            for (Scene scene : hintScenes) {
                                if (! hasScene(scene)) {
                                    if (useAlternateFix) {
                                        scene.updateBearing(location);
                                    } else {
                                        scene.updateDistance(location);
                                    }
                                    if (isCloseEnough(scene)) {
                                        matchedScenes.add(scene);
                                    } else {
                                        if (skipUnranked && scene.getId() <= 0) continue;
                                        nearestScene = pickNearer(nearestScene, scene);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    return null;
                }
            } else {
                for (Scene scene : scenes) {
                    if (useAlternateFix) {
                        scene.updateBearing(location);
                    } else {
                        scene.updateDistance(location);
                    }
                    if (! hasScene(scene)) {
                        if (isCloseEnough(scene)) {
                            matchedScenes.add(scene);
                        } else {
                            if (skipUnranked && scene.getId() <= 0) continue;
                            nearestScene = pickNearer(nearestScene, scene);
                        }
                    }
                }
            }

            // Return the scenes that are already close enough
            if (matchedScenes.size() > 0) {
                // Known distances come first in ascending order, then unknown (negative) ones.
                // Ties and pairs of unknowns are ordered by getNameCn.
                Collections.sort(matchedScenes, new Comparator<Scene>() {
                    @Override
                    public int compare(Scene lhs, Scene rhs) {

                        if (lhs.getDistance() < 0 && rhs.getDistance() < 0)
                            return lhs.getNameCn().compareTo(rhs.getNameCn());
                        if (lhs.getDistance() < 0) return 1;
                        if (rhs.getDistance() <0) return -1;
                        if (lhs.getDistance() < rhs.getDistance()) return -1;
                        else
                        if (lhs.getDistance() > rhs.getDistance())
                            return 1;
                        else
                            return lhs.getNameCn().compareTo(rhs.getNameCn());
                    }
                });
                // The returned listener is left out of this fix in
                // LocationTracker.dispatchLocation.
                return callback.onLocationsMatched(matchedScenes);
            }

            // If not, report the nearest scene
            if ((nearestScene != null) && preferNear) {
                // This is an identity check. The same scene is reported again once a different one
                // was reported in between.
                if (nearestScene != lastReported) { // Do not report the same scene twice in a row
                    lastReported = nearestScene;
                    return callback.onSceneMatched(nearestScene);
                }
            }
        }
        return null;
    }

    public void setSkipUnranked(boolean skipUnranked) {
        this.skipUnranked = skipUnranked;
    }

    public interface SceneLocationCallback {
        // The returned listener does not receive this location update afterwards. Return null to let all listeners receive it
        LocationListener onLocationsMatched(ArrayList<Scene> locations);

        LocationListener onSceneMatched(Scene location);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        // After resume, rematch location via historical last location
        Location lastKnownLocation = AppContext.getInstance().getSyncManager().getLatestLocation();
        // The returned listener is dropped here. A null last location reports nothing.
        matchLocation(lastKnownLocation);
    }
}
