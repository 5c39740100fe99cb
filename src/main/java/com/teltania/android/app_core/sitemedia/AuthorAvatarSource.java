/*
 * Supplies the remote URL and local cache file for an author's avatar to the image loader. The URL
 * is built from the author's avatar key and kept after the first successful build, while the file
 * path comes from the avatar file name instead.
 */
package com.teltania.android.app_core.sitemedia;

import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.site.model.Author;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AuthorAvatarSource implements ImageSource {
    Author author;
    URL url;

    public AuthorAvatarSource(Author author) {
        this.author = author;
    }

    @Override
    public URL getUrl() {
        if (url != null) {
            return url;
        }

        URL result = null;
        try {
            result = new URL(ResourcePaths.getPeopleThumbnailUrl(author.getAvatarKey(), 3600));
            url = result;
        } catch (MalformedURLException e) {
            Logger.error("SceneAuthorAvatarFileURLGenerator", "error getting scene author image url", e);
        }

        return result;
    }

    @Override
    public File getFile() {
        return ResourcePaths.getSceneAuthorAvatarFile(author.getAvatarFileName());
    }
}
