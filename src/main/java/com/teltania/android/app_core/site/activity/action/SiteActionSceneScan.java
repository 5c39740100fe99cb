/*
 * Finds a scene from a camera photo and hands its site id and scene id to a caller's callback.
 * start runs the shared lock check from SiteActionAGCode with a scan-specific message. It then
 * requires camera permission, stores the callback and opens ScanSceneActivity with the site and
 * its full scene list. Unlike the exhibit-code lookup, the result handler reads the ids from a
 * nested "bundle" extra of the returned intent. register must run in onCreate, before start.
 */
package com.teltania.android.app_core.site.activity.action;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.site.activity.ScanSceneActivity;
import com.teltania.android.app_core.site.activity.meta.MetaSite;
import com.teltania.android.app_core.site.model.Site;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Finds a scene from a photo (ScanSceneActivity) and hands back its site and scene ids.
 * A locked site gets the unlock prompt instead; "立即解锁" calls onUnlock.
 */
public class SiteActionSceneScan {
    private final AppCompatActivity activity;
    private ActivityResultLauncher<Intent> launcher;
    /**
     * Stays null until a launch happens; results that arrive while it is null are ignored.
     */
    private Function2<Integer, Integer, Unit> onResult;

    public SiteActionSceneScan(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** Call in onCreate. */
    public void register() {
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK && data != null && onResult != null) {
                Bundle bundle = data.getBundleExtra("bundle");
                // A result without the nested bundle is dropped, and the callback is not called.
                if (bundle == null) {
                    return;
                }
                // Bundle.getInt returns 0 for a missing key, so an absent id arrives as 0.
                int siteId = bundle.getInt("SITE_ID");
                int sceneId = bundle.getInt("SCENE_ID");
                onResult.invoke(siteId, sceneId);
            }
        });
    }

    public void start(int cityId, Site site, Function2<Integer, Integer, Unit> onResult, Function0<Unit> onUnlock) {
        MetaSite meta = SiteActionAGCode.unlockedMeta(activity, site, R.string.activity_scene_alert_scene_scan_need_purchase, onUnlock);
        if (meta == null) {
            return;
        }
        // The lock check comes first, so a locked site shows the unlock prompt without asking for
        // the camera.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // start returns after asking, and nothing in this class reacts to the grant, so the
            // scan opens only on a later start call.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1237);
            return;
        }
        // The callback is stored only when the scan screen is really launched.
        this.onResult = onResult;
        Intent intent = new Intent(activity, ScanSceneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SITE", site);
        bundle.putParcelableArrayList("SCENE_LIST", meta.allScenes);
        intent.putExtra("bundle", bundle);
        launcher.launch(intent);
    }
}
