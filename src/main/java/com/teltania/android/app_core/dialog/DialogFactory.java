/*
 * Builds the app's AlertDialogs from static methods. Each method only configures and creates a
 * dialog and never shows it, so the caller must call show. Three builders route every button to
 * one listener supplied by the caller, which tells the buttons apart by the which argument. The
 * login and location builders handle clicks themselves and act only on the positive button, so
 * their negative button just closes the dialog.
 */
package com.teltania.android.app_core.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;

public class DialogFactory {
    /**
     * One listener serves both buttons. bHasCancelButon decides both whether the negative button
     * exists and whether back or an outside tap can cancel; when it is false, only the positive
     * button closes the dialog.
     */
    public static AlertDialog createCustomDialog(Activity activity, int iconId, String title, String description, View contentView, String positiveButtonTitle, boolean bHasCancelButon, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(iconId);
        builder.setTitle(title);
        builder.setView(contentView);
        builder.setMessage(description);
        builder.setCancelable(bHasCancelButon);

        builder.setPositiveButton(positiveButtonTitle, onClickListener);

        if (bHasCancelButon) {
            builder.setNegativeButton("取消", onClickListener);
        }
        AlertDialog d = builder.create();
        return d;
    }

    /**
     * Not cancellable, so the user must press one of the three buttons. The listener receives -1,
     * -3 or -2 for positive, neutral and negative (the DialogInterface BUTTON_ constants).
     */
    public static AlertDialog createThreeButtonDialog(Activity activity, int iconId, String title, View contentView, String positiveButtonTitle, String neutralButtonTitle, String negativeButtonTitle, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(iconId);
        builder.setView(contentView);
        builder.setTitle(title);
        builder.setCancelable(false);

        builder.setPositiveButton(positiveButtonTitle, onClickListener);
        builder.setNeutralButton(neutralButtonTitle, onClickListener);
        builder.setNegativeButton(negativeButtonTitle, onClickListener);


        AlertDialog d = builder.create();
        return d;

    }


    public static AlertDialog createLoginDialog(final Activity activity) {

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // -1 is DialogInterface.BUTTON_POSITIVE. Only that button opens LoginActivity; the
                // negative button and the back key just close the dialog.
                if (-1 == i) {
                    Intent intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setMessage("您需要登录之后才能使用此功能");
        builder.setTitle("提示");
        builder.setPositiveButton("立即登录", clickListener);
        builder.setNegativeButton("取消", clickListener);


        AlertDialog d = builder.create();
        return d;
    }

    /**
     * Has no title or message, so the caller sets them before showing. With a null listener the OK
     * button only dismisses.
     */
    public static AlertDialog createOkDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", null);
        AlertDialog d = builder.create();
        return d;
    }

    //创建一个解锁的对话框
    public static AlertDialog createUnlockDialog(final Activity activity, boolean bCanCancel, DialogInterface.OnClickListener clickListener) {

        // Always non-cancellable, whatever bCanCancel says. bCanCancel only adds the negative
        // button, so the neutral button is the plain way out in every case.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setIcon(R.drawable.lock);
        builder.setTitle("解锁提示");
        builder.setCancelable(false);

        builder.setPositiveButton("立即解锁", clickListener);
        if (bCanCancel) {
            builder.setNegativeButton("继续使用", clickListener);
        }
        builder.setNeutralButton("取消", clickListener);

        AlertDialog d = builder.create();
        return d;
    }

    /**
     * The positive button opens this app's page in system settings, addressed by a package: URI
     * built from the app's package name, where location access can be granted.
     */
    public static AlertDialog createLocationPermissionDialog(final Activity activity) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (-1 == i) {
                    //跳转到系统设置权限页面
                    Uri packageUri = Uri.parse("package:" + AppContext.getInstance().getApp().getPackageName());
                    Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);
                    activity.startActivity(settingsIntent);
                }

            }
        };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setIcon(R.drawable.icon_location_dark_blue);
        alertDialog.setTitle("定位权限没有打开");
        alertDialog.setMessage("您需要允许APP访问您的手机位置信息以使用此功能");
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("去设置", clickListener);
        alertDialog.setNegativeButton("取消", clickListener);

        return alertDialog.create();
    }
    /**
     * The positive button opens the system location-source settings, for when location is switched
     * off on the device rather than denied to the app.
     */
    public static AlertDialog createLocationServiceDialog(final Activity activity) {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (-1 == i) {
                    Intent settingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    activity.startActivity(settingsIntent);
                }

            }
        };
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setIcon(R.drawable.icon_location_dark_blue);
        alertDialog.setTitle("手机定位功能没有打开");
        alertDialog.setMessage("您需要在设置中打开手机定位功能以使用此功能");
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("去设置", clickListener);
        alertDialog.setNegativeButton("取消", clickListener);

        return alertDialog.create();
    }

}
