package com.teltania.android.app_core.site.activity.state;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.cache.DataCache;
import com.teltania.android.app_core.util.filter.ContentFlags;

/**
 * The per-scene marks that the scene page shows (favorite, check-in, contribution, report),
 * kept in the app's DataCache, but for the favorite, which is ContentFlags' one (the site page's
 * filter reads it). The scene page has no city at hand, so the city part of the cache key is 0.
 */
public class SceneStatus {
    private static DataCache cache() {
        return AppContext.getInstance().getDispatcher();
    }

    private static boolean isTrue(Boolean b) {
        return b != null && b;
    }

    public static boolean isLiked(int siteId, int sceneId) {
        return ContentFlags.isFavorite(siteId, sceneId);
    }

    public static void toggleLiked(int siteId, int sceneId) {
        ContentFlags.toggleFavorite(siteId, sceneId);
    }

    public static boolean isCheckedIn(int siteId, int sceneId) {
        return isTrue(cache().getSceneCheckIn(siteId, 0, sceneId));
    }

    public static void setCheckedIn(int siteId, int sceneId) {
        cache().putSceneCheckIn(siteId, 0, sceneId, true);
    }

    public static boolean isContributed(int siteId, int sceneId) {
        return isTrue(cache().getSceneContribute(siteId, 0, sceneId));
    }

    public static void setContributed(int siteId, int sceneId) {
        cache().putSceneContribute(siteId, 0, sceneId, true);
    }

    public static boolean isReported(int siteId, int sceneId) {
        return isTrue(cache().getSceneReported(siteId, 0, sceneId));
    }

    public static void setReported(int siteId, int sceneId) {
        cache().putSceneReported(siteId, 0, sceneId, true);
    }
}
