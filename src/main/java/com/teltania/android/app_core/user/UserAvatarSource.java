/*
 * Image source for a given avatar name. getUrl returns the large avatar URL from ResourcePaths, or
 * the default image when the name is empty. getFile maps the name to a cache file in a userAvatar
 * directory under the external cache root. The constructor turns null into "" so both methods can
 * rely on a non-null name.
 */
package com.teltania.android.app_core.user;

import android.text.TextUtils;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.util.Digests;
import com.teltania.android.app_core.imageloader.ImageSource;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class UserAvatarSource implements ImageSource {
    String avatarName;

    public UserAvatarSource(String avatar) {
        if (avatar == null) {
            avatarName = "";
        } else {
            avatarName = avatar;
        }
    }

    @Override
    public URL getUrl() {
        URL retUrl = null;
        try {
            if (TextUtils.isEmpty(avatarName)) {
                retUrl = new URL("http://static.tourapp.example/app/images/default_avatar.jpg");
            } else {
                retUrl = new URL(ResourcePaths.getUserAvatarBigUrl(avatarName));
            }
        } catch (MalformedURLException e2) {
            retUrl = null;
        }
        return retUrl;
    }

    @Override
    public File getFile() {
        // Only the directory is created here, and the mkdirs result is not checked. The returned
        // file may not exist yet.
        File dir = new File(PostFiles.getExternalCacheRoot(), "userAvatar");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file name is the digest of the avatar name, so the same avatar always maps to the
        // same cache file. The empty default name also maps to one fixed file.
        String md5 = Digests.digest(avatarName);
        File file = new File(dir, md5);
        return file;
    }
}
