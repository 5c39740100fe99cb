/*
 * Supplies an image source for a scene. It gives a remote URL built through ResourcePaths with
 * 3600 as the second argument, and a local file looked up for the site.
 */
package com.teltania.android.app_core.share;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class SceneSource implements ImageSource {
    Scene scene;
    Site site;

    public SceneSource(Site site, Scene scene) {
        this.scene = scene;
        this.site = site;
    }

    @Override
    public URL getUrl() {
        URL url = null;
        try {
            // A scene id of 0 builds the URL from getOpeningHours and any other id from
            // getAddress; a malformed result yields null.
            if (scene.getId() == 0) url = new URL(ResourcePaths.getSitePicUrl(scene.getOpeningHours(), 3600));
            else url = new URL(ResourcePaths.getSitePicUrl(this.scene.getAddress(), 3600));
        } catch (MalformedURLException ex) {
            url = null;
        }
        return url;
    }

    @Override
    public File getFile() {
        // Always looked up by the scene's address, whatever its id.
        return ResourcePaths.getSceneFileInSite(site, this.scene.getAddress());
    }
}
