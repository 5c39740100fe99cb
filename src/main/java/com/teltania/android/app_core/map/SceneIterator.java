package com.teltania.android.app_core.map;

import com.teltania.android.app_core.site.model.Scene;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Walks a list of scenes queued for auto play, in list order.
 */
public class SceneIterator implements Iterator<Scene> {
    ArrayList<Scene> scenes;
    int next = 0;

    public SceneIterator(ArrayList<Scene> scenes) {
        this.scenes = scenes;
    }

    @Override
    public boolean hasNext() {
        return scenes != null && next < scenes.size();
    }

    @Override
    public Scene next() {
        return scenes.get(next++);
    }
}
