package com.teltania.android.app_core.site.activity.action;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.site.activity.state.SceneStatus;
import com.teltania.android.app_core.site.model.Scene;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Checks the signed-in user in at a scene (T_SITE_SCENE_CHECKIN) and marks the scene as checked in.
 */
public class SiteActionSceneCheckIn {
    private final AppCompatActivity activity;

    public SiteActionSceneCheckIn(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** Nothing to register: the check-in opens no other screen. */
    public void register() {
    }

    public void start(Scene scene, Function2<Integer, Integer, Unit> onResult) {
        User user = AppContext.getInstance().getUser();
        if (user == null) {
            DialogFactory.createLoginDialog(activity).show();
            return;
        }
        // Scene.type holds the site id
        DaoScene.addCheckin(scene.getType(), scene.getId(), user.getUserId());
        SceneStatus.setCheckedIn(scene.getType(), scene.getId());
        Toast.makeText(activity, "打卡成功", Toast.LENGTH_SHORT).show();
        onResult.invoke(scene.getType(), scene.getId());
    }
}
