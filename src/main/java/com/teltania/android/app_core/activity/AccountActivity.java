/*
 * Shows the logged-in user's profile and lets them edit gender, display name and signature, change
 * the avatar, open the point, commission, QR and post pages, and log out. Each edit changes the
 * shared User held by AppContext right away and then submits it with a UserUpdateTask, whose
 * onUserUpdated callback closes the progress dialog. The progressDialog field is shared by every
 * edit and by logout, and each new operation overwrites the reference to any earlier dialog.
 * Avatar changes run as a chain of activity results: an image pick (request 0) is forwarded to a
 * crop activity, and its bitmap (request 2) is saved and uploaded.
 */
package com.teltania.android.app_core.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.task.UserLogoutTask;
import com.teltania.android.app_core.task.UserUpdateTask;
import com.teltania.android.app_core.user.DefaultAvatarSource;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.WebNavigator;

import java.io.File;

/**
 * Acts as the listener for both task types it starts, passing itself into each task's constructor.
 */
public class AccountActivity extends BaseAppCompatActivity implements UserUpdateTask.UserUpdateListener, UserLogoutTask.UserLogoutListener {
    TextView nickView;
    TextView genderView;
    TextView slogonView;
    ImageView avatarView;
    TextView pointView, commissionView;
    /**
     * Modal dialog shown while a logout or update task runs; each start overwrites this reference
     * and the task callbacks dismiss whatever it holds at that moment.
     */
    ProgressDialog progressDialog;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);
        ActionBar ab = getSupportActionBar();

        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Each row is made clickable and wired to its own dialog or screen; the label TextViews
        // are looked up separately so the dialogs can rewrite them after an edit.
        ViewGroup genderLayout = (ViewGroup) findViewById(R.id.layoutGender);
        genderLayout.setClickable(true);
        genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.this.showGenderDialog();
            }
        });
        genderView = (TextView)findViewById(R.id.textViewGender);


        ViewGroup nickLayout = (ViewGroup) findViewById(R.id.layoutNick);
        nickLayout.setClickable(true);
        nickLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.this.showNickDialog();
            }
        });
        nickView = (TextView)findViewById(R.id.textViewNick);

        ViewGroup slogonLayout = (ViewGroup) findViewById(R.id.layoutSlogon);
        slogonLayout.setClickable(true);
        slogonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AccountActivity.this.showSlogonDialog();
            }
        });
        slogonView = (TextView)findViewById(R.id.textViewSlogon);

        avatarView = (ImageView)findViewById(R.id.imageViewAvatar);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picks any image through the system chooser; request code 0 is handled in
                // onActivityResult, which forwards the returned URI to cropping.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 0);
            }
        });

        
        ViewGroup myQRCodeLayout = (ViewGroup) findViewById(R.id.layoutMyQR);
        myQRCodeLayout.setClickable(true);
        myQRCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, MyQRActivity.class);
                AccountActivity.this.startActivity(intent);
            }
        });

        ViewGroup myPointLayout = (ViewGroup) findViewById(R.id.layoutMyPoint);
        myPointLayout.setClickable(true);
        myPointLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is read fresh at tap time; with no user this tap does nothing.
                User user = AppContext.getInstance().getUser();

                if (user != null) {
                    WebNavigator.openPointStatement(AccountActivity.this, user.getLoginToken());
                }
            }
        });

        ViewGroup mySiteSceneCommentLayout = (ViewGroup) findViewById(R.id.layoutMySiteSceneComment);
        mySiteSceneCommentLayout.setClickable(true);
        mySiteSceneCommentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                User user = AppContext.getInstance().getUser();
                if (user != null) {
                    Intent intent = new Intent(AccountActivity.this, MyPostActivity.class);
                    AccountActivity.this.startActivity(intent);
                }
            }
        });

        ViewGroup commissionLayout = (ViewGroup)findViewById(R.id.layoutCommission);
        commissionLayout.setClickable(true);
        commissionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the point row, a missing user here shows a login toast instead of doing
                // nothing.
                User user = AppContext.getInstance().getUser();
                if (user != null) {
                    WebNavigator.openCommissionPage(AccountActivity.this, user.getLoginToken());
                } else {
                    Toast.makeText(AccountActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });


        pointView = (TextView)findViewById(R.id.textViewMyPoint);
        commissionView = (TextView)findViewById(R.id.textViewCommission);

        // The avatar is loaded at 80x80, bypassing the loader's cache, with no animation and no
        // rotation.
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.skipCache = true;
        options.width = 80;
        options.height = 80;
        options.animate = false;
        options.rotation = 0;

        ImageLoader.getInstance().loadWithOptions(avatarView, new DefaultAvatarSource(), null, options);
        
        // No null check here: the screen assumes a logged-in user, and a null user would throw a
        // NullPointerException at getDisplayName.
        final User user = AppContext.getInstance().getUser();

        nickView.setText(user.getDisplayName());
        // Gender codes: 1 is male, 0 is female, and any other value shows as unknown; the gender
        // dialog uses the same mapping.
        if (user.getGender() == 0) {
            genderView.setText("女");
        } else if (user.getGender() == 1) {
            genderView.setText("男");
        } else {
            genderView.setText("未知");
        }
        slogonView.setText(user.getNotes());


        final Button logoutButton = (Button) findViewById(R.id.buttonLogout);
        
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is indeterminate and the button is disabled so a second tap can't
                // start another logout while the first runs; either logout callback then closes
                // the screen.
                progressDialog = ProgressDialog.show(AccountActivity.this, "", "正在退出登录， 请稍后...", true);
                logoutButton.setEnabled(false);

                final User user = AppContext.getInstance().getUser();

                if (user != null) {
                    UserLogoutTask logoutTask = new UserLogoutTask(AccountActivity.this);
                    logoutTask.execute(user);
                } else {
                    // With no user there is nothing to log out, so the screen just closes.
                    finish();
                }
            }
        });
        
        // Shown points are the stored balance (the Integer first element of the prefs pair) plus
        // points still pending for this user, e.g. 120 stored and 5 pending display as "125枚".
        int points = ((Integer) AppContext.getInstance().getPrefs().getTimedPair().first).intValue()
                + PointStatementStore.getInstance().getPendingPoints(user);
        float commission = AppContext.getInstance().getPrefs().getFloatA();

        pointView.setText(String.format("%1$d枚", points));
        // 保留两位小数
        commissionView.setText(Math.round(commission*100.0f)/100.0f+"元");
    }

    /**
     * Single-choice list where index 0 is male (gender 1) and index 1 is female (gender 0); an
     * unknown gender preselects index 0. Tapping an item applies and submits it at once, so the OK
     * and Cancel buttons only close the dialog.
     */
    private void showGenderDialog() {
        final User user = AppContext.getInstance().getUser();
        
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("性别");
        d.setCancelable(true);
        String[] genders = {"男", "女"};
        int checkedItem = 0;
        if (user.getGender() == 1) {
            checkedItem = 0;
        } else if (user.getGender() == 0) {
            checkedItem = 1;
        }
        d.setSingleChoiceItems(genders, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                final User user = AppContext.getInstance().getUser();
                
                if (which==0) {
                    user.setGender(1);
                    genderView.setText("男");
                } else if (which==1) {
                    user.setGender(0);
                    genderView.setText("女");
                } else {
                    user.setGender(-1);
                    genderView.setText("未知");
                }
                // The edited User is stored back into AppContext before submission begins.
                AppContext.getInstance().setUser(user);
                progressDialog = ProgressDialog.show(AccountActivity.this, "", "提交中， 请稍后...", true);
                UserUpdateTask task = new UserUpdateTask(AccountActivity.this);
                task.execute(user);
            }
        });
        d.setPositiveButton("确定", null);
        d.setNegativeButton("取消", null);
        d.create().show();
    }
    
    
    

    /**
     * Name editor limited to 20 characters on a single line; the later setCancelable(false)
     * overrides the earlier true, so only the buttons close it.
     */
    private void showNickDialog() {
        final User user = AppContext.getInstance().getUser();

        final EditText input = new EditText(this);
        input.setText(user.getDisplayName());
        input.setSingleLine(true);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("名字");
        d.setCancelable(true);
        d.setView(input);
        d.setCancelable(false);
        d.setPositiveButton("确定", null);
        d.setNegativeButton("取消", null);

        final AlertDialog adialog = d.create();
        adialog.show();
        // The positive button's listener is replaced after show(), because getButton returns null
        // before the dialog is shown and a listener set this way does not auto-dismiss; this keeps
        // the dialog open when the name is empty.
        Button positiveButton = adialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nick = input.getText().toString();
                if (TextUtils.isEmpty(nick)) {
                    Toast.makeText(AccountActivity.this, "请输入昵称", Toast.LENGTH_SHORT).show();
                } else {
                    // The label is updated before the server call, so it shows the new name while
                    // the request is in flight.
                    nickView.setText(nick);

                    final User user = AppContext.getInstance().getUser();
                    user.setNickname(nick);
                    AppContext.getInstance().setUser(user);
                    adialog.dismiss();
                    
                    
                    progressDialog = ProgressDialog.show(AccountActivity.this, "", "提交中， 请稍后...", true);
                    UserUpdateTask task = new UserUpdateTask(AccountActivity.this);
                    task.execute(user);
                }
            }
        });
    }

    /**
     * Signature editor: multi-line, up to 249 characters, and unlike the name an empty value is
     * accepted and submitted.
     */
    private void showSlogonDialog() {
        final User user = AppContext.getInstance().getUser();

        final EditText input = new EditText(this);
        input.setText(user.getNotes());
        input.setSingleLine(false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(249)});
        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setTitle("个性签名");
        d.setCancelable(true);
        d.setView(input);
        d.setCancelable(false);
        d.setPositiveButton("确定", null);
        d.setNegativeButton("取消", null);
        final AlertDialog adialog = d.create();
        adialog.show();
        Button positiveButton = adialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Replaces the default dismissing listener with one that applies the text, closes the
        // dialog itself and then starts the update.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String slogon = input.getText().toString();
                slogonView.setText(slogon);

                final User user = AppContext.getInstance().getUser();
                user.setNotes(slogon);
                AppContext.getInstance().setUser(user);
                adialog.dismiss();

                progressDialog = ProgressDialog.show(AccountActivity.this, "", "提交中， 请稍后...", true);
                UserUpdateTask task = new UserUpdateTask(AccountActivity.this);
                task.execute(user);
            }
        });
    }

    /**
     * Both logout outcomes do the same thing: close the progress dialog, finish the screen and
     * show the logged-out toast through the application context, which outlives this finishing
     * activity.
     */
    @Override
    public void onLogoutFailed(User user) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
        Toast.makeText(AppContext.getInstance().getApp(), "您已经退出登录", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLogoutSucceeded(User user) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        finish();
        Toast.makeText(AppContext.getInstance().getApp(), "您已经退出登录", Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears the field after dismissing, so a later callback finds null and does nothing.
     */
    @Override
    public void onUserUpdated(User user) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 returns a picked image URI in data, which must be non-null. Request 1 uses the
        // avatar cache file. Both go to cropping. The crop result (request 2) becomes the user's
        // avatar file, which PostUploadService uploads.
        if (requestCode == 0) {
            // Any result other than cancel is treated as a pick, and data.getData() supplies the
            // image URI.
            if (resultCode != RESULT_CANCELED) {
                Uri uri = data.getData();
                startPhotoCrop(uri);
            }
        } else if (requestCode == 1) {
            if (resultCode != RESULT_CANCELED) {
                File file = ResourcePaths.getKdAvatarCacheFile();
                Uri uri = null;

                if (Build.VERSION.SDK_INT > 23) {
                    uri = FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", file);

                } else {
                    uri = Uri.fromFile(file);
                }

                Logger.log("AccountActivity", "crop image:" + uri.toString());

                // Grants the package named com.android.camera read and write access to the URI so
                // it can open the file for cropping.
                grantUriPermission("com.android.camera", uri,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startPhotoCrop(uri);
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK && data != null && data.getParcelableExtra("data") != null) {
            android.graphics.Bitmap bitmap = data.getParcelableExtra("data");
            File file = ResourcePaths.getCurrentUserAvatarFile();
            // Parent directories are created first, since FileOutputStream fails when the folder
            // is absent; the bitmap is then written as JPEG at quality 90.
            file.getParentFile().mkdirs();
            try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
                bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            } catch (java.io.IOException e) {
                Logger.error("AccountActivity", "save avatar failed", e);
                // On a write failure the view keeps its old image and no upload starts; this
                // return also skips the super call at the end.
                return;
            }
            avatarView.setImageBitmap(bitmap);
            startService(new Intent(this, com.teltania.android.app_core.service.PostUploadService.class)
                    .setAction(com.teltania.android.app_core.service.PostUploadService.ACTION_UPLOAD_AVATAR));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Launches the crop action on the given image with a 1:1 box scaled to 320x320 pixels, and
     * asks for the result back as a bitmap extra under request code 2.
     */
    public void startPhotoCrop(Uri uri) {
        Logger.log("AccountActivity", "start photo zoom:" + uri.toString());
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 320);
        intent.putExtra("outputY", 320);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 2);
    }

    /**
     * The Up button closes the screen; the call still falls through to the superclass and returns
     * its result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }
}
