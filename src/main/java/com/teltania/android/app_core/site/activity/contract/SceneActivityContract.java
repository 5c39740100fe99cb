package com.teltania.android.app_core.site.activity.contract;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.teltania.android.app_core.site.activity.meta.MetaSite;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;

import java.util.ArrayList;

/**
 * What SceneActivity reads from the intent that starts it, and what it hands back.
 * The callers put a "bundle" extra with SITE, SCENE_LIST, SCENE_ID, AUTOPLAY, PLAY_AFTER_OPEN,
 * LOCKED and (from the maps) DISABLE_CONTROL.
 */
public class SceneActivityContract {
    /** Result code that SceneListActivity answers by starting the city unlock. */
    public static final int RESULT_UNLOCK = 100;

    public static class SceneInput {
        /** The notification intents carry no extras: they reopen the scenes opened last. */
        private static SceneInput last = null;

        public int siteId;
        public int sceneId;
        /** DISABLE_CONTROL: the page shows the scenes only, without the toolbar. */
        public boolean isPurchased;
        public boolean playScene;
        public boolean autoPlay;

        public static SceneInput fromIntent(Intent intent) {
            Bundle bundle = intent == null ? null : intent.getBundleExtra("bundle");
            if (bundle == null) {
                if (last == null) {
                    throw new IllegalStateException("start SceneActivity without bundle");
                }
                SceneInput input = new SceneInput();
                input.siteId = last.siteId;
                input.sceneId = last.sceneId;
                input.isPurchased = last.isPurchased;
                return input;
            }
            Site site = bundle.getParcelable("SITE");
            ArrayList<Scene> scenes = bundle.getParcelableArrayList("SCENE_LIST");
            MetaSite.put(new MetaSite(site, scenes, bundle.getBoolean("LOCKED", false)));

            SceneInput input = new SceneInput();
            input.siteId = site.getSiteId();
            input.sceneId = bundle.getInt("SCENE_ID", 0);
            input.isPurchased = bundle.getBoolean("DISABLE_CONTROL", false);
            input.playScene = bundle.getBoolean("PLAY_AFTER_OPEN", false);
            input.autoPlay = bundle.getBoolean("AUTOPLAY", false);
            last = input;
            return input;
        }
    }

    public static class SceneResult {
        private final boolean unlock;

        public SceneResult(boolean unlock) {
            this.unlock = unlock;
        }

        public void applyTo(Activity activity) {
            activity.setResult(unlock ? RESULT_UNLOCK : Activity.RESULT_CANCELED);
        }
    }
}
