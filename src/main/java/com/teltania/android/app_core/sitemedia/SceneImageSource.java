/*
 * Supplies a scene's full-size image to the image loader as a remote URL, built from the scene
 * address and cached after the first success, and a local file chosen by the site's rating.
 */
package com.teltania.android.app_core.sitemedia;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class SceneImageSource implements ImageSource {
    Site site;
    Scene scene;
    URL url;

    public SceneImageSource(Site site, Scene scene) {
        this.site = site;
        this.scene = scene;
    }

    @Override
    public URL getUrl() {
        if (url != null) {
            return url;
        }

        URL result = null;
        try {
            result = new URL(ResourcePaths.getScenePicUrl(scene.getAddress(), 3600));
            url = result;
        } catch (MalformedURLException e) {
            // On failure null is returned and the next call retries.
            Logger.error("SceneImageFileURLGenerator", "error getting site image url", e);
        }

        return result;
    }

    @Override
    public File getFile() {
        // Rating 10 takes the file from inside the site's own resources; any other rating uses the
        // shared scene image path, with false where the thumbnail source passes true.
        if (site.getRating() == 10) {
            return ResourcePaths.getSceneFileInSite(site, scene.getAddress());
        } else {
            return ResourcePaths.getSceneImageFile(scene.getAddress(), false);
        }
    }
}
