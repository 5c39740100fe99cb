package com.teltania.android.app_core.map.scene;

import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

public interface SceneActionListener {
    // Middle area of the scene item double clicked
    void onSceneDoubleClick(Site site, Scene scene);

    /**
     * Single tap on the middle area.
     */
    void onSceneClick(Site site, Scene scene);

    /**
     * Play icon, or a single tap on a disabled item.
     */
    void onScenePlay(Site site, Scene scene);

}
