package com.teltania.android.app_core.site.activity.meta;

import android.text.TextUtils;

import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A site with the scenes that its scene page shows, kept by site id while the app runs
 * (SceneActivityContract puts it there from the caller's bundle).
 */
public class MetaSite {
    private static final HashMap<Integer, MetaSite> sites = new HashMap<>();

    public final Site site;
    /** Scenes in the caller's order. */
    public final ArrayList<Scene> allScenes;
    public final ArrayList<Scene> sortedScenes;
    /** A locked site shows the scenes that the caller lets guests see. */
    public final ArrayList<Scene> previewScenes;
    public final boolean isLocked;
    public final boolean isSortScenes = false;
    /** Radar and auto play need scenes with a position. */
    public final boolean hasRadar;
    public final boolean hasAgCode;
    public final boolean hasScan;

    public MetaSite(Site site, ArrayList<Scene> scenes, boolean locked) {
        this.site = site;
        ArrayList<Scene> list = scenes == null ? new ArrayList<Scene>() : scenes;
        this.allScenes = new ArrayList<>(list);
        this.sortedScenes = new ArrayList<>(list);
        this.previewScenes = new ArrayList<>(list);
        this.isLocked = locked;
        boolean located = false;
        boolean agCode = false;
        for (Scene scene : list) {
            if (scene.getLatitude() != 0 || scene.getLongitude() != 0) {
                located = true;
            }
            // the AG_CODE column is read into the category
            if (!TextUtils.isEmpty(scene.getCategory())) {
                agCode = true;
            }
        }
        this.hasRadar = located;
        this.hasAgCode = agCode;
        this.hasScan = !list.isEmpty();
    }

    public static synchronized MetaSite get(int siteId) {
        return sites.get(siteId);
    }

    public static synchronized void put(MetaSite metaSite) {
        if (metaSite.site != null) {
            sites.put(metaSite.site.getSiteId(), metaSite);
        }
    }
}
