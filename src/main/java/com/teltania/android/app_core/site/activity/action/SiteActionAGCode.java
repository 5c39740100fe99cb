/*
 * Looks up a scene by its exhibit code and hands its site id and scene id to a caller's callback.
 * start first checks the site through unlockedMeta, then stores the callback and opens
 * AGCodeInputActivity with the site and its full scene list. The launcher that register creates
 * passes the returned ids to the stored callback. register must run before start, because start
 * launches through that launcher. SiteActionSceneScan reuses unlockedMeta for its own lock check.
 */
package com.teltania.android.app_core.site.activity.action;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.dialog.DialogFactory;
import com.teltania.android.app_core.site.activity.AGCodeInputActivity;
import com.teltania.android.app_core.site.activity.meta.MetaSite;
import com.teltania.android.app_core.site.model.Site;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Finds a scene by its exhibit code (AGCodeInputActivity) and hands back its site and scene ids.
 * A locked site gets the unlock prompt instead; "立即解锁" calls onUnlock.
 */
public class SiteActionAGCode {
    private final AppCompatActivity activity;
    private ActivityResultLauncher<Intent> launcher;
    /**
     * Stays null until a start call passes the lock check; the result handler skips results while
     * it is null.
     */
    private Function2<Integer, Integer, Unit> onResult;

    public SiteActionAGCode(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** Call in onCreate. */
    public void register() {
        // androidx requires registerForActivityResult to be called before the activity is started,
        // which is why register belongs in onCreate.
        launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            Intent data = result.getData();
            if (result.getResultCode() == Activity.RESULT_OK && data != null && onResult != null) {
                // A result without these extras reads as 0 for that id.
                int siteId = data.getIntExtra("SITE_ID", 0);
                int sceneId = data.getIntExtra("SCENE_ID", 0);
                onResult.invoke(siteId, sceneId);
            }
        });
    }

    public void start(int cityId, Site site, Function2<Integer, Integer, Unit> onResult, Function0<Unit> onUnlock) {
        // A null answer covers both a site with no stored meta and a locked site; in the locked
        // case the unlock dialog is already showing.
        MetaSite meta = unlockedMeta(activity, site, R.string.activity_scene_alert_agcode_need_purchase, onUnlock);
        if (meta == null) {
            return;
        }
        // The callback is stored only after the lock check, so a blocked start keeps the earlier
        // callback.
        this.onResult = onResult;
        Intent intent = new Intent(activity, AGCodeInputActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SITE", site);
        // The whole scene list in the caller's order is sent, not the preview list.
        bundle.putParcelableArrayList("SCENE_LIST", meta.allScenes);
        intent.putExtra("bundle", bundle);
        // If register was never called, launcher is still null and this call throws a
        // NullPointerException.
        launcher.launch(intent);
    }

    /** The site's meta when it is open; null when it is missing or locked, the unlock prompt shown with messageId. */
    static MetaSite unlockedMeta(AppCompatActivity activity, Site site, int messageId, Function0<Unit> onUnlock) {
        // The map holds a site only after a scene page input stored it; an unknown site returns
        // null with no dialog.
        MetaSite meta = MetaSite.get(site.getSiteId());
        if (meta == null || !meta.isLocked) {
            return meta;
        }
        AlertDialog dialog = DialogFactory.createUnlockDialog(activity, false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // Only the positive button starts the unlock; any other button just closes the
                // dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    onUnlock.invoke();
                }
            }
        });
        // The message is set after the dialog is built so each caller can pass its own text, for
        // example the exhibit-code or scan purchase string.
        dialog.setMessage(activity.getString(messageId));
        dialog.show();
        return null;
    }
}
