package com.teltania.android.app_core.site.activity.meta;

import java.util.HashMap;

/**
 * The like / dislike given to scenes in this run, by scene id.
 */
public class Favorites {
    private static final Favorites instance = new Favorites();

    public final HashMap<Integer, Boolean> likes = new HashMap<>();

    public static Favorites getInstance() {
        return instance;
    }
}
