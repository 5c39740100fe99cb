/*
 * Image source for the logged-in user's avatar. getUrl builds the URL from the user's avatar name
 * through ResourcePaths, or uses a fixed default image when the name is empty. getFile returns the
 * current user's avatar file from ResourcePaths. With no user, getUrl returns null.
 */
package com.teltania.android.app_core.user;

import android.text.TextUtils;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class DefaultAvatarSource implements ImageSource {
    @Override
    public URL getUrl() {
        User user = AppContext.getInstance().getUser();
        if (user == null) {
            return null;
        }
        URL retUrl = null;
        try {
            if (TextUtils.isEmpty(user.getAvatar())) {
                retUrl = new URL("http://static.tourapp.example/app/images/default_avatar.jpg");
            } else {
                retUrl = new URL(ResourcePaths.getUserAvatarBigUrl(user.getAvatar()));
            }
        }
        catch (MalformedURLException e2) {
            // A malformed URL also yields null, the same result as having no user, so callers
            // cannot tell the two cases apart.
            retUrl = null;
        }
        return retUrl;
    }

    @Override
    public File getFile() {
        return ResourcePaths.getCurrentUserAvatarFile();
    }
}
