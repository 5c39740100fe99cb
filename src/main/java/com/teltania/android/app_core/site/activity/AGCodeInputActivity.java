/*
 * Lets the user type a numeric code on an on-screen keypad, looks it up in the scene list passed
 * in by the caller, and returns the chosen scene. searchAgCode collects the scenes with a positive
 * id whose hasCategory accepts the code. Matches are shown in a SceneScanMatchPickerDialog, and a
 * pick is returned to the caller by returnSelectedScene through setResult and finish. When nothing
 * matches, or the picker is cancelled, a "searchAGCode" user event is logged, and if app flags 2
 * and 12 are set and the site is nearby, the user is invited to photograph the missing item. That
 * branch builds a type 9 Post in createMissingScenePost, opens the camera with request code 1,
 * adds the resized photo in onActivityResult, asks once for a second photo, and saves the post
 * through submitPost. The post field holds this draft across the asynchronous camera and dialog
 * steps and is set back to null once it is saved or dropped.
 */
package com.teltania.android.app_core.site.activity;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.scenematch.SceneScanMatchPickerDialog;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.BitmapLoader;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.GeoUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PermissionUtils;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AGCodeInputActivity extends BaseAppCompatActivity implements SceneScanMatchPickerDialog.ScenePickListener {

    /**
     * Both this dialog and addInfoDialog start createMissingScenePost with the code as typed at
     * the moment of the click; they differ only in their message.
     */
    AlertDialog notFoundDialog=null;
    AlertDialog addInfoDialog = null;

    /**
     * Shown after the first photo is attached. Its positive button takes another photo. Any way of
     * cancelling (the negative button, back, or a touch outside) runs the cancel listener, which
     * submits the post with the single photo it has.
     */
    AlertDialog photoRequiredDialog = null;

    /**
     * Clickable overlay made visible while the picker is open so that taps do not reach the keypad
     * underneath; onPickCancelled hides it again.
     */
    View maskView;
    /**
     * Draft post for a missing-code report; null when no report is in progress, and
     * onActivityResult ignores camera results while it is null.
     */
    Post post = null;
    /**
     * Camera output target created in requestCameraPhoto and read back in onActivityResult.
     */
    File photoFile = null;
    /**
     * Scenes supplied by the caller; searchAgCode indexes it without a null check, so the launch
     * intent must provide it.
     */
    ArrayList<Scene> sceneList ;

    Site site;
    TextView codeTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agcode_input);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        //获取参数
        Intent intent = getIntent();
        // The launch intent must carry this "bundle" extra, because the next lines read from it
        // without checking for null.
        Bundle bundle = intent.getBundleExtra("bundle");


        sceneList = bundle.getParcelableArrayList("SCENE_LIST");
        site = bundle.getParcelable("SITE");


        // Digits are appended as text, so leading zeros are kept: pressing 0 then 7 gives the code
        // "07".
        codeTextView = (TextView)findViewById(R.id.editTextAGCode);
        Button buttonOk = (Button)findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchAgCode();
            }
        });


        Button buttonNum0 = (Button)findViewById(R.id.buttonNum0);
        buttonNum0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"0");
            }
        });

        Button buttonNum1 = (Button)findViewById(R.id.buttonNum1);
        buttonNum1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"1");
            }
        });


        Button buttonNum2 = (Button)findViewById(R.id.buttonNum2);
        buttonNum2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"2");
            }
        });

        Button buttonNum3 = (Button)findViewById(R.id.buttonNum3);
        buttonNum3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"3");
            }
        });

        Button buttonNum4 = (Button)findViewById(R.id.buttonNum4);
        buttonNum4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"4");
            }
        });

        Button buttonNum5 = (Button)findViewById(R.id.buttonNum5);
        buttonNum5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"5");
            }
        });

        Button buttonNum6 = (Button)findViewById(R.id.buttonNum6);
        buttonNum6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"6");
            }
        });


        Button buttonNum7 = (Button)findViewById(R.id.buttonNum7);
        buttonNum7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"7");
            }
        });

        Button buttonNum8 = (Button)findViewById(R.id.buttonNum8);
        buttonNum8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"8");
            }
        });

        Button buttonNum9 = (Button)findViewById(R.id.buttonNum9);
        buttonNum9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeTextView.setText(codeTextView.getText()+"9");
            }
        });

        Button buttonNumDel = (Button)findViewById(R.id.buttonNumDel);
        buttonNumDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = codeTextView.getText().toString();
                // On empty text the delete key does nothing; otherwise it drops only the last
                // character.
                if (text.length()>0)
                    codeTextView.setText(text.substring(0, text.length()-1));
            }
        });


        // dialog for sceen-not-found
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("非常抱歉，目前APP内没有收录这个展品编号，您可以将展品拍照告诉我们，帮助我们完善信息，同时您也会获得袋币奖励哦");
        builder.setIcon(R.drawable.icon_camera_scene_activity_purple);
        builder.setTitle("没有找到对应展品 :(");

        builder.setCancelable(true);
        builder.setPositiveButton("点击拍摄展品照片告诉我们", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String code = codeTextView.getText().toString();
                // Builds the draft and goes straight to the camera; the dialog closes by itself
                // after a positive button is clicked.
                createMissingScenePost(code);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        notFoundDialog = builder.create();


        // dialog for adding scene info
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        builder3.setMessage("您可以将展品拍照告诉我们，帮助我们完善信息，同时您也会获得袋币奖励哦");
        builder3.setIcon(R.drawable.icon_camera_scene_activity_purple);
        builder3.setTitle("信息补充");

        builder3.setCancelable(true);
        builder3.setPositiveButton("点击拍摄展品照片告诉我们", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String code = codeTextView.getText().toString();
                createMissingScenePost(code);
            }
        });
        builder3.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        addInfoDialog = builder3.create();

        // dialog for require-photo
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2.setMessage("麻烦您再拍一张展品铭牌的照片，以帮助我们进一步完善信息");
        builder2.setIcon(R.drawable.icon_camera_scene_activity_purple);
        builder2.setTitle("信息补充");

        builder2.setCancelable(true);
        builder2.setPositiveButton("点击拍摄", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                takePhoto();
            }
        });
        builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // cancel() is used instead of dismiss() so that the OnCancelListener below runs
                // and the partial post is still submitted.
                dialogInterface.cancel();
            }
        });
        builder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                // Submits with whatever photos the draft already has, which at this point is the
                // first one.
                submitPost();
            }
        });
        photoRequiredDialog = builder2.create();


        maskView = findViewById(R.id.viewMask);
        maskView.setClickable(true);
        // Hidden at start; it is shown only while the scene picker is on screen.
        maskView.setVisibility(View.GONE);
    }

    /**
     * Called when the user answers none of the above in the picker. It logs the search with the
     * site id as target and 0 as target2, then offers addInfoDialog under the same flag, distance
     * and scene-list checks as the not-found path, but shows no toast when those checks fail.
     */
    @Override
    public void onPickCancelled(List<Scene> scenes) {
        maskView.setVisibility(View.GONE);

        //写入用户事件
        String code = codeTextView.getText().toString().trim();

        UserEvent userEvent = new UserEvent();
        userEvent.setEventName("searchAGCode");
        userEvent.setTarget(site.getSiteId());
        userEvent.setTarget2(0);
        userEvent.setTarget3(code);
        UserEventManager.getInstance().addEvent(userEvent);

        //发送代码，展品编号未收录，也未识别到展品

        if (AppContext.getInstance().isFlagSet(2)) {
            if (AppContext.getInstance().isFlagSet(12)) {

                // The result depends on the distance stored in the Site object that was passed in;
                // this method does not read a fresh location.
                if (GeoUtils.isNearby(site.getDistance()))
                {


                    // A non-empty scene list is needed because createMissingScenePost takes the
                    // site id from its first scene.
                    if ((sceneList!=null) && (sceneList.size()>0)) {

                        addInfoDialog.show();
                    }
                }
            }
        }
    }

    @Override
    public void onScenePicked(List<Scene> scenes, int position, Scene scene) {
        returnSelectedScene(scenes, position);
    }

    /**
     * Handles only request code 1, the camera request. Trace: the first photo leaves one image in
     * the post and opens photoRequiredDialog. Taking a second photo leaves two images and falls
     * through to submitPost. Cancelling the second camera run leaves one image, so the post is
     * also submitted. Cancelling the first run leaves no image and the draft is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (post == null) return ;
            if (resultCode == Activity.RESULT_OK) {
                // If the camera reported success but wrote no file, no image is added and
                // execution falls through to submitPost with the images already present.
                if (photoFile.exists()) {
                    File orignFile = photoFile;
                    String fileName = FileUtils.getFileName(orignFile);

                    // The resized copy goes to a unique post file, so the camera file can be
                    // reused by the next capture.
                    File targetFile = ResourcePaths.createUniqueNewPostFile(fileName);

                    if (! BitmapLoader.resizeAndSaveImage(orignFile, targetFile, 960))
                    {
                        // On a resize failure the draft stays in post and is not submitted; a
                        // later camera result can still continue it.
                        Logger.error("AGCodeInputActivity", "Error copy and resize image");
                        Toast.makeText(this, "照片保存失败， 请稍后再试", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes decodeFile fill in only the width and height,
                    // without loading the pixels, so the saved image's size is read cheaply.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(targetFile.getPath(), options);
                    int height = options.outHeight;
                    int width = options.outWidth;

                    //添加照片到Post中
                    String serverFileName = targetFile.getName();
                    PostImage postImage = new PostImage();
                    // The image and thumbnail both point at the local file name of the resized
                    // copy.
                    postImage.setImageUri(serverFileName);
                    postImage.setThumbnailUri(serverFileName);
                    postImage.setRotation(0);
                    postImage.setWidth(width);
                    postImage.setHeight(height);

                    // 照片的GPS
                    Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
                    // Without a known location the image keeps its default coordinates.
                    if (location != null) {
                        postImage.setLatitude(location.getLatitude());
                        postImage.setLongitude(location.getLongitude());
                    }

                    post.addImage(postImage);

                    // Only the first photo triggers the request for a second one; the early return
                    // keeps the post unsaved until that dialog is answered.
                    if (post.getImages().size()==1)
                    {
                        photoRequiredDialog.show();
                        return ;
                    }
                }
            } else {
                //照片没有添加成功，如果没有照片，用户可能取消了拍照，那么此刻就不写入post信息了
                if (post.getImages()==null || post.getImages().size()<=0)
                {
                    post = null;
                    return ;
                }
            }
            if (post != null) {
                submitPost();
            }
        }
    }

    /**
     * Stamps the draft with the latest known location, saves it through PostHelper and clears
     * post, so a second call, such as a late cancel, does nothing.
     */
    private void submitPost()
    {
        if (post == null) return ;

        Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
        if (location != null) {
            post.setLatitude(location.getLatitude());
            post.setLongitude(location.getLongitude());
            post.setLocationAccuracy(location.getAccuracy());
            post.setLocationTs(location.getTime());
        } else {
            location = AppContext.getInstance().getSyncManager().getLatestLocation();
            if (location != null) {
                post.setLatitude(location.getLatitude());
                post.setLongitude(location.getLongitude());
                post.setLocationAccuracy(location.getAccuracy());
                post.setLocationTs(location.getTime());
            }
        }

        // If no location is known, the post is saved without coordinates.
        PostHelper.savePost(post);
        Toast toast = Toast.makeText(getApplicationContext(), "提交成功，感谢!", Toast.LENGTH_SHORT);
        toast.show();
        post = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow finishes without setResult, so the caller receives RESULT_CANCELED and no
        // scene.
        if (item.getItemId() == android.R.id.home) {

            finish();
            return true;

        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Code 1 is the key that requestCameraPhoto passes to PermissionUtils.checkPermission,
            // so a grant here retries the same camera request.
            case 1:
                //If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestCameraPhoto(1);
                } else {
                    Toast.makeText(this, "对不起，没有权限访问您的相机", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Created on the first search and reused for later ones.
     */
    SceneScanMatchPickerDialog sceneSelectDialog = null;

    /**
     * The first call creates and shows the picker with a prompt and a none-of-the-above label.
     * Later calls dismiss it, swap in the new scenes and show it again, hiding the
     * online-suggestion option each time.
     */
    void showSceneChoices(List<Scene> scenes)
    {
        if (sceneSelectDialog==null) {
            sceneSelectDialog = SceneScanMatchPickerDialog.showPicker(this, site, scenes, AGCodeInputActivity.this, "为您找到以下展品\n请点击相应的展品图片播放讲解", "以上都不是");
            sceneSelectDialog.setSuggestOnlineVisible(false);


        }
        else
        {
            sceneSelectDialog.dismiss();

            sceneSelectDialog.showScenes(scenes);
            sceneSelectDialog.setSuggestOnlineVisible(false);

            sceneSelectDialog.show();
        }
    }

    /**
     * Logs the successful search with the scene's type as target and its id as target2, then
     * returns the scene to the caller. SCENE_IDX is the position in the original sceneList that
     * searchAgCode stored with setIndex, not the position in the picker: if only sceneList[2]
     * matches, position is 0 but SCENE_IDX is 2. SITE_ID carries the scene's type.
     */
    void returnSelectedScene(List<Scene> scenes, int position)
    {
        String searchCode = codeTextView.getText().toString().trim();

        Scene selectedScene = scenes.get(position);
        //记录用户找到正确的展品行为
        UserEvent userEvent = new UserEvent();
        userEvent.setEventName("searchAGCode");
        userEvent.setTarget(selectedScene.getType());
        userEvent.setTarget2(selectedScene.getId());
        userEvent.setTarget3(searchCode);
        UserEventManager.getInstance().addEvent(userEvent);

        //返回父Activity
        Intent returnIntent = new Intent();

        returnIntent.putExtra("SCENE_IDX", selectedScene.getIndex());
        returnIntent.putExtra("SCENE_ID", selectedScene.getId());
        returnIntent.putExtra("SITE_ID", selectedScene.getType());
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    void requestCameraPhoto(int key)
    {
        // When the permission is not yet granted, this returns at once; the flow continues in
        // onRequestPermissionsResult with the same key.
        if (! PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, "需要访问您手机的摄像头权限以便进行拍照， 请在设置中打开相应权限", key))
        {
            return ;
        }

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // resolveActivity returns null when no app can handle the capture intent, and starting it
        // in that case would throw.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            photoFile = ResourcePaths.newCameraFile();
            Uri photoURI =  Build.VERSION.SDK_INT> Build.VERSION_CODES.M?FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile):Uri.fromFile(photoFile);

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, key);
        }
        else
        {
            Toast.makeText(this, "启动相机失败", Toast.LENGTH_SHORT).show();
        }
    }

    void createMissingScenePost(String code)
    {
        // With an empty scene list no draft is created and the camera is not opened, so the
        // dialog's button does nothing.
        if ((sceneList!=null) && (sceneList.size()>0)) {
            Scene scene = sceneList.get(0);
            User user = AppContext.getInstance().getUser();
            post = new Post();
            // The post is tied to the site taken from the first scene's type and to scene id 0,
            // and the typed code is recorded in its tags; an anonymous user is stored as poster 0.
            post.setType(9);
            if (user != null) {
                post.setPosterId(user.getUserId());
                post.setPosterNickname(user.getNickname());
                post.setPosterAvatar(user.getAvatarUrl());
                post.setPosterAvatar(user.getAvatar());
            } else {
                post.setPosterId(0);
            }
            post.setTimestamp(System.currentTimeMillis());
            post.setNumLikes(0);
            post.setTags(String.format("缺失展品编号：%1$s", code));
            post.setContent("");
            post.setSiteId(scene.getType());
            post.setSceneId(0);
            // Request code 1 routes the photo to onActivityResult and any permission answer to
            // onRequestPermissionsResult.
            requestCameraPhoto(1);
        }
    }

    /**
     * Reached from photoRequiredDialog; it reuses the existing draft, so the second photo is added
     * to the same post.
     */
    void takePhoto()
    {
        requestCameraPhoto(1);
    }
    void searchAgCode()
    {
        // Surrounding spaces are trimmed before matching and logging, so " 12 " searches for "12".
        String searchCode = codeTextView.getText().toString().trim();
        if (searchCode.isEmpty()==false) {
            // After the loop this holds the type of the last scene in the list, or 0 if the list
            // is empty; it is used only in the not-found event.
            int siteId=0;
            //根据AG Code查找
            ArrayList<Scene> localScenes = new ArrayList<>();
            for (int i = 0; i < sceneList.size(); i++) {
                Scene scene = sceneList.get(i);
                siteId = scene.getType();
                // Scenes with a non-positive id are never offered. setIndex changes the shared
                // Scene object, so its index survives into returnSelectedScene.
                if (scene.getId()>0 && scene.hasCategory(searchCode)) {
                    scene.setIndex(i);
                    localScenes.add(scene);
                }
            }
            if (localScenes.size()==0)
            {


                //展品编号没有找到
                //记录用户行为
                UserEvent userEvent = new UserEvent();
                userEvent.setEventName("searchAGCode");
                userEvent.setTarget(siteId);
                userEvent.setTarget2(0);
                userEvent.setTarget3(searchCode);
                UserEventManager.getInstance().addEvent(userEvent);
                // Only when flags 2 and 12 are both set and the site is nearby is the photo offer
                // shown; every other case gets the not-found toast. In the nearby case with an
                // empty scene list, nothing is shown at all.
                if (AppContext.getInstance().isFlagSet(2)) {
                    if (AppContext.getInstance().isFlagSet(12)) {

                        if (GeoUtils.isNearby(site.getDistance()))
                        {

                            if ((sceneList!=null) && (sceneList.size()>0)) {
                                notFoundDialog.show();
                            }
                        }
                        else
                        {
                            Toast toast = Toast.makeText(getApplicationContext(), R.string.activity_agcode_not_found, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0, 0);
                            toast.show();
                        }
                    }
                    else
                    {
                        Toast toast = Toast.makeText(getApplicationContext(), R.string.activity_agcode_not_found, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0, 0);
                        toast.show();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(getApplicationContext(), R.string.activity_agcode_not_found, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0, 0);
                    toast.show();
                }

                return ;

            }
            else
            {
                // The mask is shown before the picker so the keypad is blocked while a choice is
                // pending.
                maskView.setVisibility(View.VISIBLE);
                showSceneChoices(localScenes);
            }

        }
        else
        {
            // An empty or all-space entry only shows a hint; no event is logged.
            Toast toast = Toast.makeText(getApplicationContext(), R.string.activity_agcode_empty_input, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0, 0);
            toast.show();

        }
    }
}
