/*
 * Keeps app data in memory. Indexes, authors, named flags and the city list sit in plain
 * Hashtables that never drop entries. Bitmaps, per-city scene lists, counts and per-scene booleans
 * sit in LruCaches that evict the least recently used entries once their size budget is reached.
 * Per-scene booleans are stored under string keys built from site, city and scene ids, and the
 * getters return null on a miss (getCount returns -1). The constructor sets the bitmap budget from
 * the VM heap and device memory state, and putBitmap re-checks memory on every insert.
 */
package com.teltania.android.app_core.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.site.model.Author;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Scene;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 缓存数据。通过Hashtable和LruCache叠加，LruCache中最久没有使用的一些数据可以被自动清除。
 */
public class DataCache {
    /**
     * Maps a site id to an index. Entries can be removed one at a time or all at once.
     */
    private Hashtable<Integer, Integer> indexById = new Hashtable<Integer, Integer>();

    /**
     * Maps a string key to an index. Nothing here ever removes entries.
     */
    private Hashtable<String, Integer> keyIndex = new Hashtable<String, Integer>();
    /**
     * Its capacity and sizeOf are both in kilobytes, so the budget is the total bitmap memory, not
     * a count of images.
     */
    private LruCache<String, Bitmap> bitmapCache;

    /**
     * Only touched inside synchronized methods, which makes get, put and clear atomic with respect
     * to each other.
     */
    private Hashtable<String, Boolean> flags = new Hashtable<String, Boolean>();

    /**
     * Stays null until setCities is called, and getCities hands back the same list object.
     */
    private ArrayList<City> cities = null;
    /**
     * The 500 limit counts scenes, not cities, because sizeOf returns each list's length.
     */
    private LruCache<Integer, ArrayList<Scene>> sceneLists;
    private Hashtable<String, Author> authors = new Hashtable<String, Author>();

    private LruCache<String, Integer> countCache;
    private LruCache<String, Boolean> favoriteCache;
    private LruCache<String, Object> flagCache;

    /**
     * Upper bound for the bitmap cache in KB: one eighth of the maximum heap. For example, a 256
     * MB heap is 262144 KB, which gives 32768.
     */
    private int memoryLimit;
    /**
     * The capacity the bitmap cache was last resized to. It is compared before resizing so resize
     * is only called when the target changes.
     */
    private int bitmapCacheSize;

    public synchronized void clearFlags() {
        flags.clear();
    }

    public void clearIndexById() {
        indexById.clear();
    }

    public Author getAuthor(String id) {
        return authors.get(id);
    }

    public Bitmap getBitmap(String key) {
        return bitmapCache.get(key);
    }

    public Integer getKeyIndex(String key) {
        return keyIndex.get(key);
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    /**
     * Returns null when the city's scenes were never stored or have been evicted.
     */
    public ArrayList<Scene> getScenes(int cityId) {
        return sceneLists.get(cityId);
    }

    public Boolean getSceneCheckIn(int siteId, int cityId, int sceneId) {
        // Produces a key such as "siteSceneCheckIn_3_10_42". Check-in, contribute and reported
        // keys share flagCache, and the different prefixes keep them apart.
        String key = "siteSceneCheckIn_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        Boolean value = (Boolean) flagCache.get(key);
        return value == null ? null : value.booleanValue();
    }

    public Boolean getSceneContribute(int siteId, int cityId, int sceneId) {
        String key = "siteSceneContribute_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        Boolean value = (Boolean) flagCache.get(key);
        return value == null ? null : value.booleanValue();
    }

    public Boolean getSceneFavorite(int siteId, int cityId, int sceneId) {
        String key = "siteSceneFavorite_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        // Favorites live in their own 2000-entry cache, so heavy use of the other scene flags
        // cannot evict them.
        Boolean value = (Boolean) favoriteCache.get(key);
        return value == null ? null : value.booleanValue();
    }

    public int getCount(int siteId, int type) {
        String key = Integer.toString(siteId) + "_" + Integer.toString(type);
        Integer value = (Integer) countCache.get(key);
        // A miss returns -1, so callers can tell "unknown" apart from a real count of 0.
        return value == null ? -1 : value.intValue();
    }

    public Boolean getSceneReported(int siteId, int cityId, int sceneId) {
        String key = "siteSceneReported_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        Boolean value = (Boolean) flagCache.get(key);
        return value == null ? null : value.booleanValue();
    }

    public synchronized Boolean getFlag(String name) {
        return flags.get(name);
    }

    public Integer getIndexById(int siteId) {
        return indexById.get(siteId);
    }

    public void putAuthor(String key, Author author) {
        authors.put(key, author);
    }

    /**
     * Before each insert it re-reads the system memory state and resizes the cache, so its
     * capacity follows the current memory state.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        Context context = AppContext.getInstance().getApp();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            // While the system reports low memory, capacity is capped at 20*256 = 5120 KB.
            // Shrinking with resize trims the least recently used bitmaps at once.
            if (memoryInfo.lowMemory) {
                int newCacheSize = Math.min(memoryLimit, 20*256);
                if (bitmapCacheSize != newCacheSize) {
                    bitmapCache.resize(newCacheSize);
                    bitmapCacheSize = newCacheSize;
                }
            } else {
                // Once memory recovers, capacity returns to memoryLimit. If ActivityManager is
                // unavailable, the size is left as it was.
                if (bitmapCacheSize != memoryLimit) {
                    bitmapCache.resize(memoryLimit);
                    bitmapCacheSize = memoryLimit;
                }
            }
        }

        bitmapCache.put(key, bitmap);
    }

    public void putKeyIndex(String key, int index) {
        keyIndex.put(key, index);
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }

    public void putScenes(int cityId, ArrayList<Scene> scenes) {
        // Android's LruCache rejects null values, so a null list is treated as a request to drop
        // the city's entry.
        if (scenes == null) {
            sceneLists.remove(cityId);
        } else {
            sceneLists.put(cityId, scenes);
        }
    }

    public void putSceneCheckIn(int siteId, int cityId, int sceneId, boolean checkedIn) {
        String key = "siteSceneCheckIn_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        flagCache.put(key, new Boolean(checkedIn));
    }
    public void putSceneContribute(int siteId, int cityId, int sceneId, boolean contributed) {
        String key = "siteSceneContribute_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        flagCache.put(key, new Boolean(contributed));
    }
    public void putSceneFavorite(int siteId, int cityId, int sceneId, boolean favorite) {
        String key = "siteSceneFavorite_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        favoriteCache.put(key, new Boolean(favorite));
    }
    public void putSceneReported(int siteId, int cityId, int sceneId, boolean reported) {
        String key = "siteSceneReported_" + siteId +
                "_" + cityId +
                "_" + sceneId;
        flagCache.put(key, new Boolean(reported));
    }

    public synchronized void putFlag(String flag, boolean value) {
        flags.put(flag, new Boolean(value));
    }

    public void putIndexById(int siteId, int index) {
        indexById.put(siteId, index);
    }

    public void removeIndexById(int siteId) {
        indexById.remove(siteId);
    }

    public DataCache() {

        // An empty list counts as 0 toward the 500-scene budget.
        sceneLists = new LruCache<Integer, ArrayList<Scene> >(500) {
            @Override
            protected int sizeOf(Integer key, ArrayList<Scene> value) {
                if (value == null) {
                    return 1;
                }
                return value.size();
            }
        };

        countCache = new LruCache<String, Integer>(2000) {
            @Override
            protected int sizeOf(String key, Integer value) {
                    return 1;
            }
        };

        favoriteCache = new LruCache<String, Boolean>(2000) {
            @Override
            protected int sizeOf(String key, Boolean value) {
                return 1;
            }
        };

        flagCache = new LruCache<String, Object>(2000) {
            @Override
            protected int sizeOf(String key, Object value) {
                return 1;
            }
        };

        // maxMemory is in bytes, so dividing by 1024 gives KB, and the further division by 8 gives
        // the one-eighth share.
        memoryLimit = (int)(Runtime.getRuntime().maxMemory() / 1024 / 8);
        Context context = AppContext.getInstance().getApp();
        bitmapCacheSize = memoryLimit;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            boolean isLowMemoryDevice = false;
            // isLowRamDevice exists only from KitKat on. Older devices are treated as not low-RAM.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                 isLowMemoryDevice = activityManager.isLowRamDevice();
            }

            if (isLowMemoryDevice) {
                // On a low-RAM device the cap becomes permanent: memoryLimit itself is lowered, so
                // putBitmap can never grow the cache past 5120 KB.
                bitmapCacheSize = memoryLimit = Math.min(memoryLimit, 20 * 256);
            } else {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                // A temporary low-memory state lowers only the starting size. putBitmap can later
                // raise it back to memoryLimit.
                if (memoryInfo.lowMemory) {
                    bitmapCacheSize = Math.min(memoryLimit, 20*256);
                } else {
                    bitmapCacheSize = memoryLimit;
                }
            }
        }

        // Entries are weighed in KB to match memoryLimit. For example, a 1000x1000 ARGB_8888
        // bitmap is 4,000,000 bytes, which counts as 3906.
        bitmapCache = new LruCache<String, Bitmap>(bitmapCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

}
