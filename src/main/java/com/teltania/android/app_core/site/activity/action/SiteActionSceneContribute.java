/*
 * Lets the signed-in user write a post about a scene. start shows the login dialog to a guest. It
 * returns silently when no site meta is stored for the scene's site id. Otherwise it remembers the
 * scene and the callback, then opens CreateSceneCommentActivity with the site and the scene. When
 * that screen answers 1, the result handler marks the scene as contributed and reports its site id
 * and scene id. register must be called before start.
 */
package com.teltania.android.app_core.site.activity.action;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.site.activity.CreateSceneCommentActivity;
import com.teltania.android.app_core.site.activity.meta.MetaSite;
import com.teltania.android.app_core.site.activity.state.SceneStatus;
import com.teltania.android.app_core.site.model.Scene;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Lets the signed-in user post text and photos about a scene (CreateSceneCommentActivity). A post
 * marks the scene as contributed.
 */
public class SiteActionSceneContribute {
    private final AppCompatActivity activity;
    private ActivityResultLauncher<Intent> launcher;
    /**
     * This is the scene from the latest launched start, and the result handler reads it, so a
     * result is always credited to that scene.
     */
    private Scene scene;
    private Function2<Integer, Integer, Unit> onResult;

    public SiteActionSceneContribute(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** Call in onCreate. */
    public void register() {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // CreateSceneCommentActivity answers 1 with the saved post
            if (result.getResultCode() == 1 && scene != null && onResult != null) {
                // The status is set before the callback runs, so the callback already sees the
                // scene as contributed.
                SceneStatus.setContributed(scene.getType(), scene.getId());
                onResult.invoke(scene.getType(), scene.getId());
            }
        });
    }

    public void start(Scene scene, Function2<Integer, Integer, Unit> onResult) {
        if (AppContext.getInstance().getUser() == null) {
            DialogFactory.createLoginDialog(activity).show();
            return;
        }
        // The scene's type is used as the site id; a missing meta ends the action without any
        // message.
        MetaSite meta = MetaSite.get(scene.getType());
        if (meta == null) {
            return;
        }
        this.scene = scene;
        this.onResult = onResult;
        Intent intent = new Intent(activity, CreateSceneCommentActivity.class);
        Bundle bundle = new Bundle();
        // The site object sent is the one stored in the meta, since start receives only the scene.
        bundle.putParcelable("SITE", meta.site);
        bundle.putParcelable("SCENE", scene);
        intent.putExtra("bundle", bundle);
        launcher.launch(intent);
    }
}
