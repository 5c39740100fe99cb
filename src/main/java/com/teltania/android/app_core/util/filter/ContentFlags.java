package com.teltania.android.app_core.util.filter;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.model.User;

/**
 * The signed-in user's marks on a scene (scene id 0 stands for the site itself), read from and
 * written to the DaoScene tables. With nobody signed in the user id is 0.
 */
public class ContentFlags {

    private static int userId() {
        User u = AppContext.getInstance().getUser();
        return u == null ? 0 : u.getUserId();
    }

    /** Whether the "favorite" badge shows: the user has favorited the scene. */
    public static boolean isVisible(int siteId, int sceneId) {
        return DaoScene.hasFavorite(siteId, sceneId, userId());
    }

    /** Whether the "check-in" badge shows: the user has checked in at the scene. */
    public static boolean isFavorited(int siteId, int sceneId) {
        return DaoScene.hasCheckin(siteId, sceneId, userId());
    }

    public static boolean hasFavoriteLabel(int siteId, int sceneId) {
        return DaoScene.hasFavorite(siteId, sceneId, userId());
    }

    public static boolean isFavorite(int siteId, int sceneId) {
        return DaoScene.hasFavorite(siteId, sceneId, userId());
    }

    /** Flips the favorite mark and returns the new state. */
    public static boolean toggleFavorite(int siteId, int sceneId) {
        return DaoScene.toggleFavorite(siteId, sceneId, userId());
    }
}
