package com.teltania.android.app_core.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.dialog.DialogFactory;

/**
 * Runtime permissions: asks for one permission (explaining why first when the system says so),
 * or sends the user to the app's settings page to grant them there.
 */
public class PermissionUtils {

    /**
     * true when the permission is held. Otherwise it is asked for and false is returned; the
     * outcome arrives later in the activity's onRequestPermissionsResult under requestCode.
     */
    public static boolean checkPermission(final Activity activity, final String permission, String reason, final int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            final AlertDialog dialog = DialogFactory.createOkDialog(activity);
            dialog.setTitle("使用受限");
            dialog.setMessage(reason);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                }
            });
            dialog.show();
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
        return false;
    }

    /**
     * Opens this app's page in the system settings, where its permissions can be granted.
     */
    public static void requestPermission(Fragment fragment) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", fragment.getContext().getPackageName(), null));
        fragment.startActivity(intent);
    }
}
