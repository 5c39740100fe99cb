/*
 * Shows a correction dialog for a scene. On confirm it turns the user's note into a "scene_report"
 * event carrying the site id, scene id and user id. The event is queued and an upload of pending
 * events is requested. The scene is then marked as reported and the callback gets the ids. Cancel
 * does nothing. Unlike check-in and contribute, this needs no sign-in: a guest report carries user
 * id 0. register is empty because no result launcher is involved.
 */
package com.teltania.android.app_core.site.activity.action;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.site.activity.state.SceneStatus;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.userevent.UserEventManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Reports a mistake in a scene: the user's note goes out as a "scene_report" event and the
 * scene is marked as reported.
 */
public class SiteActionSceneReport {
    private final AppCompatActivity activity;

    public SiteActionSceneReport(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** Nothing to register: the report is a dialog. */
    public void register() {
    }

    public void start(Scene scene, Function2<Integer, Integer, Unit> onResult) {
        // The view is inflated without a parent and attached to the dialog through setView.
        View view = View.inflate(activity, R.layout.layout_alertdialog_scene_list_activity_report_new_confirm, null);
        EditText editText = view.findViewById(R.id.editText);
        new AlertDialog.Builder(activity)
                .setTitle("纠错")
                .setView(view)
                .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserEvent event = new UserEvent();
                        event.setEventName("scene_report");
                        // Scene.type holds the site id
                        event.setTarget(scene.getType());
                        event.setTarget2(scene.getId());
                        User user = AppContext.getInstance().getUser();
                        // A guest has no user object, so 0 stands in for the user id.
                        event.setTarget3(user == null ? 0 : user.getUserId());
                        // The text is read when confirm is tapped, so it holds whatever was typed;
                        // an untouched field gives an empty string.
                        event.setExtra(editText.getText().toString());
                        UserEventManager.getInstance().addEvent(event);
                        // The event is added before the upload is requested so that this upload
                        // includes it.
                        UserEventManager.getInstance().uploadPending();
                        SceneStatus.setReported(scene.getType(), scene.getId());
                        // The callback fires only on confirm, after the status has been updated.
                        onResult.invoke(scene.getType(), scene.getId());
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }
}
