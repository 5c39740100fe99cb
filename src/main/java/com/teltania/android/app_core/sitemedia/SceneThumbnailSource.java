/*
 * Supplies a scene's thumbnail to the image loader as a remote URL, built from the scene address
 * and cached after the first success, and a local file chosen by the site's rating.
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

public class SceneThumbnailSource implements ImageSource {
    Site site;
    Scene scene;
    URL url;

    public SceneThumbnailSource(Site site, Scene scene) {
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
            result = new URL(ResourcePaths.getSceneThumbnailUrl(scene.getAddress(), 3600));
            url = result;
        } catch (MalformedURLException e) {
            // On failure null is returned and the next call retries.
            Logger.error("SceneThumbnailImageFileURLGenerator", "error getting site image url", e);
        }

        return result;
    }

    @Override
    public File getFile() {
        // Rating 10 reuses the same file inside the site's resources as the full-size scene
        // source; other ratings use the shared scene image path with the flag set to true.
        if (site.getRating() == 10) {
            return ResourcePaths.getSceneFileInSite(site, scene.getAddress());
        } else {
            return ResourcePaths.getSceneImageFile(scene.getAddress(), true);
        }
    }
}
