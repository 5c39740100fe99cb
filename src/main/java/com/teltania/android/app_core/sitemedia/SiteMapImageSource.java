/*
 * Supplies one map image of a site, named by mapKey, to the image loader: a remote URL built from
 * the key and cached after its first success, and a local file chosen by the site's rating.
 */
package com.teltania.android.app_core.sitemedia;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class SiteMapImageSource implements ImageSource {
    Site site;
    URL url;
    String mapKey;

    public SiteMapImageSource(Site site, String mapKey) {
        this.site = site;
        this.mapKey = mapKey;
    }

    @Override
    public URL getUrl() {
        if (url != null) {
            return url;
        }

        URL result = null;
        try {
            result = new URL(ResourcePaths.getSiteMapPicUrl(mapKey, 3600));
            url = result;
        } catch (MalformedURLException e) {
            // On failure null is returned and the next call retries.
            Logger.error("SiteMapImageFileURLGenerator", "error getting site image url", e);
        }

        return result;
    }

    @Override
    public File getFile() {
        // Rating 10 reads the map from the site's own resources; otherwise the shared map image
        // path for the key is used.
        if (site.getRating() == 10) {
            return ResourcePaths.getSitemapResourceFile(site, mapKey);
        } else {
            return ResourcePaths.getSiteMapImageFile(mapKey);
        }
    }
}
