package com.teltania.android.app_core.map;

import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.util.GeoUtils;

import org.osmdroid.views.overlay.Marker;

import java.util.ArrayList;

/**
 * A group of scenes shown or tested as one place. payload is the Scene itself for a group of one,
 * or an ArrayList of Scene for more. latitude/longitude is the group's centre and radius, in
 * metres, reaches its farthest scene from there (0 for a single scene).
 */
public class SceneCluster {
    public Object payload = null;
    public double latitude = 0;
    public double longitude = 0;
    public double radius = 0;
    // The map marker that shows this cluster, if any.
    public Marker marker = null;

    /**
     * One cluster per scene, in list order.
     */
    public static ArrayList<SceneCluster> toSingleClusters(ArrayList<Scene> scenes) {
        ArrayList<SceneCluster> clusters = new ArrayList<SceneCluster>();
        if (scenes == null) return clusters;
        for (Scene scene : scenes) {
            SceneCluster cluster = new SceneCluster();
            cluster.payload = scene;
            cluster.latitude = scene.getLatitude();
            cluster.longitude = scene.getLongitude();
            clusters.add(cluster);
        }
        return clusters;
    }

    /**
     * Groups the scenes greedily in list order: the first scene not yet taken starts a group, and
     * every later scene not yet taken within maxDistance metres of it joins.
     *
     * @param centroid true puts the group's centre at the mean of its scenes' positions, false
     *                 keeps it on the scene that started the group.
     */
    public static ArrayList<SceneCluster> clusterScenes(ArrayList<Scene> scenes, long maxDistance, boolean centroid) {
        ArrayList<SceneCluster> clusters = new ArrayList<SceneCluster>();
        if (scenes == null) return clusters;
        boolean[] taken = new boolean[scenes.size()];
        for (int i = 0; i < scenes.size(); i++) {
            if (taken[i]) continue;
            Scene seed = scenes.get(i);
            taken[i] = true;
            ArrayList<Scene> members = new ArrayList<Scene>();
            members.add(seed);
            for (int j = i + 1; j < scenes.size(); j++) {
                if (taken[j]) continue;
                Scene other = scenes.get(j);
                if (GeoUtils.distance(seed.getLatitude(), seed.getLongitude(), other.getLatitude(), other.getLongitude()) <= maxDistance) {
                    taken[j] = true;
                    members.add(other);
                }
            }

            SceneCluster cluster = new SceneCluster();
            cluster.latitude = seed.getLatitude();
            cluster.longitude = seed.getLongitude();
            if (centroid) {
                double lat = 0, lon = 0;
                for (Scene member : members) {
                    lat += member.getLatitude();
                    lon += member.getLongitude();
                }
                cluster.latitude = lat / members.size();
                cluster.longitude = lon / members.size();
            }
            for (Scene member : members) {
                double d = GeoUtils.distance(cluster.latitude, cluster.longitude, member.getLatitude(), member.getLongitude());
                if (d > cluster.radius) cluster.radius = d;
            }
            cluster.payload = members.size() == 1 ? seed : members;
            clusters.add(cluster);
        }
        return clusters;
    }
}
