/*
 * Supplies a site's main picture to the image loader, keyed by the site's introduction value. The
 * remote URL is built from that value and cached after the first success, and the local file is a
 * hashed path from the site id plus that value.
 */
package com.teltania.android.app_core.sitemedia;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class SiteImageSource implements ImageSource {
    Site site;
    URL url;

    public SiteImageSource(Site site) {
        this.site = site;
    }

    @Override
    public URL getUrl() {
        if (url != null) {
            return url;
        }

        URL result = null;
        try {
            result = new URL(ResourcePaths.getSitePicUrl(site.getIntroduction(), 3600));
            url = result;
        } catch (MalformedURLException e) {
            // Null is returned on failure and the next call retries.
            Logger.error("SiteImageFileURLGenerator", "error getting site image url", e);
        }

        return result;
    }

    @Override
    public File getFile() {
        return ResourcePaths.getHashedFile(site.getSiteId(), site.getIntroduction());
    }
}
