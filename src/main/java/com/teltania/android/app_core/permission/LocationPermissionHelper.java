/*
 * Chains the fine location permission request and a location-enabled check before calling onReady.
 * register stores the activity and registers a permission launcher. request checks the permission:
 * if it is already granted it goes straight to the location check, otherwise it asks the system,
 * first showing the rationale dialog when one is due. The launcher's result leads to either the
 * location check or the denied dialog. The location check either calls onReady or offers the
 * system location settings. detach drops the launcher and the activity, after which request does
 * nothing.
 */
package com.teltania.android.app_core.permission;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.lifecycle.LifecycleOwner;

import com.teltania.android.app_core.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Makes sure that the fine location permission is granted and location is switched on, then
 * calls onReady. Each step that fails shows its own dialog (icon, title and text given by the
 * caller): the rationale before asking again, "not granted" after a refusal, "not enabled" with
 * a way to the system settings.
 */
public class LocationPermissionHelper {
    private final int iconRes;
    private final int rationaleTitle;
    private final int rationaleMessage;
    private final int deniedTitle;
    private final int deniedMessage;
    private final int disabledTitle;
    private final int disabledMessage;
    /**
     * Kotlin callback, invoked only once both the permission and location services are confirmed.
     */
    private final Function0<Unit> onReady;

    /**
     * Null before register and after detach. request checks this and returns early in either case.
     */
    private ComponentActivity activity;
    private ActivityResultLauncher<String> launcher;

    public LocationPermissionHelper(int iconRes, int rationaleTitle, int rationaleMessage, int deniedTitle, int deniedMessage, int disabledTitle, int disabledMessage, Function0<Unit> onReady) {
        this.iconRes = iconRes;
        this.rationaleTitle = rationaleTitle;
        this.rationaleMessage = rationaleMessage;
        this.deniedTitle = deniedTitle;
        this.deniedMessage = deniedMessage;
        this.disabledTitle = disabledTitle;
        this.disabledMessage = disabledMessage;
        this.onReady = onReady;
    }

    /** Call in onCreate, before the owner is started. */
    public void register(ComponentActivity activity, LifecycleOwner owner) {
        this.activity = activity;
        // The identity hash makes the key unique per helper, so two helpers in one activity do not
        // collide. The registry rejects a registration made once the owner has started, and it
        // unregisters the launcher when the owner is destroyed.
        launcher = activity.getActivityResultRegistry().register("location_permission_" + System.identityHashCode(this), owner,
                new ActivityResultContracts.RequestPermission(), granted -> {
                    if (granted) {
                        checkLocationEnabled();
                    } else {
                        // A refusal shows a dialog with only a confirm button, which just closes
                        // it.
                        showDialog(deniedTitle, deniedMessage, null);
                    }
                });
    }

    public void detach() {
        if (launcher != null) {
            launcher.unregister();
        }
        launcher = null;
        activity = null;
    }

    public void request() {
        if (activity == null || launcher == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationEnabled();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
            // The rationale is due when the user has refused before. Confirming the dialog
            // launches the request again, and cancelling ends the flow.
            showDialog(rationaleTitle, rationaleMessage, () -> launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION));
        } else {
            // This covers the first request and the case where asking is no longer allowed. In the
            // latter case the system may answer with a refusal at once, which leads to the denied
            // dialog.
            launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    private void checkLocationEnabled() {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as location being off.
        if (locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager)) {
            onReady.invoke();
        } else {
            // Coming back from the settings screen does not call onReady by itself, so request
            // must run again to continue.
            showDialog(disabledTitle, disabledMessage, () -> activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        }
    }

    private void showDialog(int title, int message, Runnable onConfirm) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(iconRes)
                .setTitle(title)
                .setMessage(message);
        // A null onConfirm means the dialog gets a single button that only closes it. Otherwise
        // confirm runs the action and cancel just dismisses.
        if (onConfirm != null) {
            builder.setPositiveButton(R.string.button_confirm, (DialogInterface d, int which) -> onConfirm.run())
                    .setNegativeButton(R.string.button_cancel, null);
        } else {
            builder.setPositiveButton(R.string.button_confirm, null);
        }
        builder.show();
    }
}
