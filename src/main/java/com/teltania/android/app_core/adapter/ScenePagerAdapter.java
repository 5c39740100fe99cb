/*
 * Feeds a ViewPager with one SceneFragment per scene of a site, built on demand from the list
 * position. The adapter keeps the caller's list itself, not a copy, so sortByLocation reorders
 * that same list and then calls notifyDataSetChanged. Because getItemPosition reports every page
 * as gone, the pager then rebuilds all pages in the new order. indexOfSceneId and getScene map
 * between scene ids and pager positions.
 */
package com.teltania.android.app_core.adapter;

import android.location.Location;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.view.SceneFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ScenePagerAdapter extends FragmentStatePagerAdapter {
    Site site;
    ArrayList<Scene> scenes = new ArrayList<Scene>();

    public ScenePagerAdapter(FragmentManager fm, Site site, ArrayList<Scene> scenes) {
        super(fm);
        this.site = site;
        this.scenes = scenes;
    }

    @Override
    public int getCount() {
        return scenes.size();
    }

    // -2 forces every page to be rebuilt when the data changes
    @Override
    public int getItemPosition(Object object) {
        return -2;
    }

    @Override
    public Fragment getItem(int position) {
        Scene scene = scenes.get(position);
        Fragment fragment = SceneFragment.newInstance(site, scene);
        return fragment;
    }

    /**
     * Linear search by id; an unknown id falls back to 0, the first page, so callers cannot tell a
     * miss from a match at position 0.
     */
    public int indexOfSceneId(int sceneId) {
        for (int i=0;i<scenes.size();i++) {
            if (scenes.get(i).getId() == sceneId)
                return i;
        }
        return 0;
    }

    public Scene getScene(int index) {
        return scenes.get(index);
    }

    public void sortByLocation(Location location) {
        if (this.scenes==null || location==null) {
            return;
        }
        // Stores each scene's distance to the given location before sorting, since the comparator
        // reads only the stored value.
        for (Scene scene: scenes) {
            float d = (float)GeoUtils.distance(location.getLatitude(), location.getLongitude(), scene.getLatitude(), scene.getLongitude());
            scene.setDistance(d);
        }
        // Order: scenes with id 0 come first, then scenes with a non-negative distance, nearest
        // first, then scenes with a negative distance; ties go by getNameCn. Example: ids 0, 5, 7
        // with distances 9, -1, 3 sort as 0, 7, 5.
        Collections.sort(scenes, new Comparator<Scene>() {

            @Override
            public int compare(Scene o1, Scene o2) {

                if (o1.getId()==0 && o2.getId()>0) {
                    return -1;
                }
                else if (o1.getId()>0 && o2.getId()==0) {
                    return 1;
                }
                else {
                    if (o1.getDistance() < 0.0f && o2.getDistance() < 0.0f) {
                        return o1.getNameCn().compareTo(o2.getNameCn());
                    } else if (o1.getDistance() < 0.0f) {
                        return 1;
                    } else if (o2.getDistance() < 0.0f) {
                        return -1;
                    } else {
                        if (o1.getDistance() < o2.getDistance())
                            return -1;
                        else if (o1.getDistance() > o2.getDistance())
                            return 1;
                        else
                            return o1.getNameCn().compareTo(o2.getNameCn());
                    }
                }
            }
        });
        notifyDataSetChanged();
    }
}
