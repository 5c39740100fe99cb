/*
 * Lets a signed-in user compose a comment on a site, and optionally a scene, from text, up to nine
 * pictures and an optional map location, then saves it as a post and hands it back to the caller.
 * onCreate reads the Site and Scene from the launching intent and wires up the picture grid, the
 * location views and two submit buttons. Pictures come back from the album picker, the camera or
 * the picture detail screen through onActivityResult and land in PictureAdapter, whose pictures
 * list is what submitComment later reads. The album and camera permission requests reuse the
 * activity request codes, so onRequestPermissionsResult can resume the same action once access is
 * granted.
 */
package com.teltania.android.app_core.site.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.albumpicker.PicturePickerDetailActivity;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.map.LocateInMapActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PermissionUtils;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.filter.WavFormatException;
import com.teltania.android.app_core.view.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.osmdroid.util.GeoPoint;

public class CreateSceneCommentActivity extends AppCompatActivity {
    final static String TAG = "CreateSceneCommentActivity";

    /**
     * These request codes are used for startActivityForResult, and the album and camera codes also
     * serve as permission request codes.
     */
    static final int REQUEST_CODE_FROM_ALBUM = 0;
    static final int REQUEST_CODE_CAMERA = 1;
    static final int REQUEST_CODE_DETAIL_PICTURE  = 3;
    static final int REQUEST_CODE_LOCATE = 4;
    /**
     * Sent back with the saved post under the "POST" extra. onCreate first sets RESULT_CANCELED,
     * so leaving without submitting reports a cancel.
     */
    static final int RESULT_CODE_NEW_COMMENT = 1;

    Site site;
    Scene scene;

    PictureAdapter pictureAdapter;
    View contentLayout;
    EditText contentEdit;

    GridView gridView;
    View locateLayout;
    ImageView locationImageView;
    Button submitButton;
    Button menuSubmitButton;

    /**
     * Null means the user picked no location, and submitComment then falls back to the sync
     * manager's latest fix. When set, it is also the starting point passed to the map.
     */
    GeoPoint pickedLocation = null;

    /**
     * Created lazily on first use and then reused.
     */
    AddPicPopup addPicPopup = null;
    /**
     * Set just before the camera is launched so the result handler knows where the photo was
     * written. It is cleared after a successful capture.
     */
    File cameraFile = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_FROM_ALBUM) {
            if (resultCode == Activity.RESULT_OK) {
                // The picker was given the current selection and returns the full new one, so
                // addPictures replaces the list rather than appending.
                ArrayList<LocalPicture> pictureList = data.getParcelableArrayListExtra("PICLIST");
                addPictures(pictureList);
            }
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            // Without a pending file there is nothing to add, so the result is ignored.
            if (resultCode == Activity.RESULT_OK && cameraFile != null) {
                LocalPicture picture = new LocalPicture();
                // Description and path both point at the captured file, so the photo serves as its
                // own thumbnail. submitComment copies the description as the full image and the
                // path as the thumbnail.
                picture.setDescription(cameraFile.getAbsolutePath());
                picture.setPath(cameraFile.getAbsolutePath());
                // The photo is tagged with the latest known device location when there is one.
                Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
                if (location != null) {
                    picture.setLocation(location.getLatitude(), location.getLongitude());
                }
                // Unlike album results, a camera shot is appended to the existing pictures.
                pictureAdapter.addPicture(picture);
                pictureAdapter.notifyDataSetChanged();
                cameraFile = null;
            }
        } else if (requestCode == REQUEST_CODE_DETAIL_PICTURE) {
            if (resultCode ==  Activity.RESULT_OK) {
                ArrayList<LocalPicture> pictureList = data.getParcelableArrayListExtra("PICLIST");
                addPictures(pictureList);
            }
        } else if (requestCode == REQUEST_CODE_LOCATE) {
            // The map screen reports success with its own result code, not RESULT_OK.
            if (resultCode == LocateInMapActivity.RESULT_OK_CODE) {
                // A missing coordinate extra reads as 0.
                double lat = data.getDoubleExtra(LocateInMapActivity.LATITUDE_KEY, 0);
                double lon = data.getDoubleExtra(LocateInMapActivity.LONGITUDE_KEY, 0);
                Bitmap bitmap = (Bitmap) data.getParcelableExtra(LocateInMapActivity.BITMAP_KEY);


                // A coordinate of exactly 0 in either field clears the pick. For example, lat 31.2
                // with lon 0 leaves pickedLocation null.
                if (lat != 0 && lon != 0) {
                    pickedLocation = new GeoPoint(lat, lon);
                } else {
                    pickedLocation = null;
                }
                // With a map snapshot, the snapshot replaces the locate prompt. Without one, the
                // prompt is shown again even if coordinates were stored.
                if (bitmap != null) {
                    locationImageView.setImageBitmap(bitmap);
                    locationImageView.setVisibility(View.VISIBLE);
                    locateLayout.setVisibility(View.GONE);
                } else {
                    locationImageView.setVisibility(View.GONE);
                    locateLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_scene_comment);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Any exit that does not go through a successful submit reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        contentLayout = findViewById(R.id.layoutContent);
        contentEdit = findViewById(R.id.editText);

        Intent intent = getIntent();
        // The launching intent must carry a "bundle" extra holding the site. The scene may be
        // absent.
        Bundle bundle = intent.getBundleExtra("bundle");

        site = bundle.getParcelable("SITE");
        scene = bundle.getParcelable("SCENE");

        gridView = findViewById(R.id.gridview);
        pictureAdapter = new PictureAdapter();
        gridView.setAdapter(pictureAdapter);

        locateLayout = findViewById(R.id.layoutLocate);
        locateLayout.setClickable(true);
        locateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocateMap();
            }
        });
        locationImageView = findViewById(R.id.imageViewLocation);
        locationImageView.setClickable(true);
        locationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocateMap();
            }
        });
        // The snapshot stays hidden until the map returns a bitmap.
        locationImageView.setVisibility(View.GONE);

        // Both buttons run submitComment, which disables both while it works.
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });
        menuSubmitButton = (Button) findViewById(R.id.buttonMenuSubmit);
        menuSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitComment();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(requestCode == REQUEST_CODE_FROM_ALBUM){
            // An empty grantResults array, as when the request is interrupted, counts as a denial
            // and shows a toast.
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openAlbumPicker();
            } else {
                Toast.makeText(this, "对不起，没有权限访问您的相册", Toast.LENGTH_SHORT).show();
            }
        } else if(requestCode == REQUEST_CODE_CAMERA) {
            if (grantResults.length > 0  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                Toast.makeText(this, "对不起，没有权限访问您的相机", Toast.LENGTH_SHORT).show();
            }
        }
    }

    void showAddPicPopup() {
        if (addPicPopup == null) {
            addPicPopup = new AddPicPopup();
        }
        // Shown at the bottom over the content layout. If the text box has focus, the keyboard is
        // hidden and focus cleared so the keyboard does not stay open behind the popup.
        addPicPopup.showAtLocation(contentLayout, Gravity.BOTTOM, 0, 0);
        if (contentEdit.isFocused()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                View view = getCurrentFocus();
                if (view != null)
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            contentEdit.clearFocus();
        }
    }

    void openAlbumPicker() {
        Intent intent = new Intent(this, PicturePickerActivity.class);
        // The current pictures are passed so the picker can start from the existing selection.
        intent.putParcelableArrayListExtra("PICLIST", pictureAdapter.getPictures());
        startActivityForResult(intent, REQUEST_CODE_FROM_ALBUM);
    }

    void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // The capture is written to a fresh file that is remembered in cameraFile.
        File localFile = ResourcePaths.newCameraFile();
        cameraFile = localFile;

        // Above API 23 the file is shared through a FileProvider content Uri with the authority
        // "<package>.fileprovider". On API 23 and below a plain file Uri is used.
        Uri imageUri = (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) ? FileProvider.getUriForFile(this, this.getPackageName() + ".fileprovider", localFile) : Uri.fromFile(localFile);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(intent, REQUEST_CODE_CAMERA);
    }

    void openLocateMap() {
        Intent intent = new Intent(this, LocateInMapActivity.class);
        // Only a previous pick is sent as the map's starting point. Otherwise the intent carries
        // no bundle.
        if (pickedLocation != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble(LocateInMapActivity.LATITUDE_KEY, pickedLocation.getLatitude());
            bundle.putDouble(LocateInMapActivity.LONGITUDE_KEY, pickedLocation.getLongitude());
            intent.putExtra("bundle", bundle);
        }

        startActivityForResult(intent, REQUEST_CODE_LOCATE);
    }

    /**
     * Replaces the adapter's whole selection. A null collection leaves the grid unchanged.
     */
    void addPictures(Collection<LocalPicture> newPics) {
        if (newPics != null) {
            pictureAdapter.setPictures(newPics);
            pictureAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Validates the input, builds a Post from the user, site, scene, text and location, copies
     * each picture into new post files, saves the post through PostHelper and returns it to the
     * caller.
     */
    void submitComment() {
        User user = AppContext.getInstance().getUser();
        if (user == null) {
            Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        if (site == null) {
            Toast.makeText(this, "提交失败,请稍后重试", Toast.LENGTH_SHORT).show();
            return;
        }
        String content = contentEdit.getText().toString();
        // Submission is rejected only when text, pictures and location are all empty. For example,
        // no text and no pictures but a picked location is accepted.
        if (TextUtils.isEmpty(content) && pictureAdapter.getPictures().size() <= 0 && pickedLocation == null) {
            Toast.makeText(this, "请输入您需要分享的内容", Toast.LENGTH_SHORT).show();
            return;
        }
        // Both buttons are disabled to block a second submit. They are re-enabled only when a
        // picture copy fails.
        menuSubmitButton.setEnabled(false);
        submitButton.setEnabled(false);

        ArrayList<LocalPicture> local_pics = pictureAdapter.getPictures();
        if (local_pics.size() > 0) {
            Logger.debug(TAG, "pic selected");
            for (LocalPicture pic : local_pics) {
                // The width field is logged as the rotation.
                Logger.debug(TAG, "local pic:" + pic.getDescription() + ",rot:" + pic.getWidth());
            }
        } else {
            Logger.debug(TAG, "no pic selected");
        }

        Post post = new Post();
        post.setType(6);
        post.setPosterId(user.getUserId());
        post.setPosterNickname(user.getDisplayName());
        post.setPosterAvatar(user.getAvatar());
        post.setPosterAvatar(user.getAvatarUrl());
        post.setTimestamp(System.currentTimeMillis());
        post.setLocalId(0);
        post.setContent(content);
        post.setAddress("");
        post.setSiteId(site.getSiteId());
        // Without a scene the post's scene id is 0.
        if (scene != null )
            post.setSceneId(scene.getId());
        else
            post.setSceneId(0);

        // A location picked on the map has accuracy and timestamp 0. The fallback device fix
        // supplies its own accuracy and time. If there is neither, no coordinates are set.
        if (pickedLocation != null) {
            post.setLatitude(pickedLocation.getLatitude());
            post.setLongitude(pickedLocation.getLongitude());
            post.setLocationAccuracy(0);
            post.setLocationTs(0);
        } else {
            Location location = AppContext.getInstance().getSyncManager().getLatestLocation();
            if (location != null) {
                post.setLatitude(location.getLatitude());
                post.setLongitude(location.getLongitude());
                post.setLocationAccuracy(location.getAccuracy());
                post.setLocationTs(location.getTime());
            }
        }

        // For each picture, the full image (description) and the thumbnail (path) are copied to
        // new unique files with the same extensions. Only the file names are stored as the image
        // and thumbnail URIs. A failed copy aborts the submit before anything is saved.
        for (LocalPicture localPicture: pictureAdapter.getPictures()) {
            File srcPic = new File(localPicture.getDescription());
            File destPic = ResourcePaths.createUniqueNewPostFile(FileUtils.getExtension(srcPic));
            try {
                FileUtils.copyFile(srcPic, destPic);
            } catch (WavFormatException e) {
                Logger.error(TAG, "Error copy post pic file" , e);
                Toast.makeText(this, "发表评论失败,请稍后重试", Toast.LENGTH_SHORT).show();
                menuSubmitButton.setEnabled(true);
                submitButton.setEnabled(true);
                return;
            }
            String remoteUri = destPic.getName();
            BitmapFactory.Options option = new BitmapFactory.Options();
            // Decodes only the image bounds, so no pixels are allocated. If the file cannot be
            // decoded, outWidth and outHeight come back as -1.
            option.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(destPic.getPath(), option);
            int pictureHeight = option.outHeight;
            int pictureWidth = option.outWidth;

            File srcThumnail = new File(localPicture.getPath());
            File destThumnail = ResourcePaths.createUniqueNewPostFile(FileUtils.getExtension(srcThumnail));
            try {
                FileUtils.copyFile(srcThumnail, destThumnail);
            } catch (WavFormatException e) {
                Logger.error(TAG, "Error copy pic thumbnail file" , e);
                Toast.makeText(this, "发表评论失败,请稍后重试", Toast.LENGTH_SHORT).show();
                menuSubmitButton.setEnabled(true);
                submitButton.setEnabled(true);
                return;
            }


            String remoteThumbnail = destThumnail.getName();

            PostImage image = new PostImage();
            image.setImageUri(remoteUri);
            image.setThumbnailUri(remoteThumbnail);
            // The width field is passed on as the rotation. The actual dimensions come from the
            // copied file.
            image.setRotation(localPicture.getWidth());
            image.setWidth(pictureWidth);
            image.setHeight(pictureHeight);
            image.setLatitude(localPicture.getLatitude());
            image.setLongitude(localPicture.getLongitude());
            post.addImage(image);
        }
        PostHelper.savePost(post);

        Intent intent = new Intent();
        intent.putExtra("POST", post);
        // The caller receives the saved post under "POST" with result code
        // RESULT_CODE_NEW_COMMENT.
        setResult(RESULT_CODE_NEW_COMMENT, intent);

        finish();
    }
    /**
     * Bottom sheet offering album, camera and cancel. Because it is focusable and
     * outside-touchable, a tap outside closes it.
     */
    public class AddPicPopup extends PopupWindow {
        AddPicPopup() {
            View contentView = View.inflate(CreateSceneCommentActivity.this, R.layout.layout_popup_add_pic, null);
            setOutsideTouchable(true);
            setContentView(contentView);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            setFocusable(true);
            ColorDrawable dw=new ColorDrawable(0xffeeeeee);
            setBackgroundDrawable(dw);
            setAnimationStyle(R.style.share_pop_animation);
            Button cancelButton = (Button) contentView.findViewById(R.id.buttonCancel);
            View.OnClickListener btnClickListener = new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            };

            cancelButton.setOnClickListener(btnClickListener);
            Button albumButton = (Button) contentView.findViewById(R.id.buttonAlbum);
            albumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The request code matches the one onRequestPermissionsResult handles, so a
                    // later grant still opens the picker. A true result opens it right away.
                    if (PermissionUtils.checkPermission(CreateSceneCommentActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE,
                            "我们需要访问您手机的存储权限以便从您的相册中选取照片， " +
                                    "请在设置中打开相应权限", REQUEST_CODE_FROM_ALBUM)) {
                        CreateSceneCommentActivity.this.openAlbumPicker();
                    }
                    // The popup closes whether or not permission was already held.
                    dismiss();
                }
            });
            Button cameraButton = (Button) contentView.findViewById(R.id.buttonCamera);
            cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PermissionUtils.checkPermission(CreateSceneCommentActivity.this, Manifest.permission.CAMERA,
                            "我们需要访问您手机的摄像头权限以便进行拍照， " +
                                    "请在设置中打开相应权限", REQUEST_CODE_CAMERA)) {
                        CreateSceneCommentActivity.this.openCamera();
                    }
                    dismiss();
                }
            });
        }
    }


    /**
     * Backs the picture grid. items holds the picture cells in order, followed by one add-button
     * cell while there are fewer than nine pictures. pictures and picturePaths run in parallel
     * with the picture cells. Each picture's height field holds its index, which is later sent to
     * the detail screen.
     */
    class PictureAdapter extends BaseAdapter {
        ArrayList<AdapterItem> items;
        ArrayList<LocalPicture> pictures;
        ArrayList<String> picturePaths;

        PictureAdapter() {
            super();
            items = new ArrayList<AdapterItem>();
            pictures = new ArrayList<>();
            picturePaths = new ArrayList<>();

            AdapterItem item = new AdapterItem();
            item.type = ADAPTER_ITEM_TYPE_ADD_BUTTON;
            items.add(item);
        }

        void addPicture(LocalPicture picture) {
            // The new picture goes just before the trailing add button. For example, with two
            // pictures plus the button there are 3 items, so count becomes 2: the picture is
            // inserted at 2, its height is set to 2, and the button moves to 3.
            int count = items.size();
            if (count > 0)
                count = count - 1;
            picture.setHeight(count);

            AdapterItem item0 = new AdapterItem();
            item0.data = picture;
            item0.type = ADAPTER_ITEM_TYPE_PICTURE;
            items.add(count, item0);

            pictures.add(picture);
            picturePaths.add(picture.getDescription());
            // When the ninth picture is added, the trailing add button is removed, leaving exactly
            // nine cells.
            if (pictures.size() >= 9 && items.size() > 0) {
                AdapterItem lastItem = items.get(items.size() - 1);
                if (lastItem.type == ADAPTER_ITEM_TYPE_ADD_BUTTON) {
                    items.remove(items.size() - 1);
                }
            }
        }

        ArrayList<LocalPicture> getPictures() {
            // Returns the adapter's own list, not a copy. setPictures swaps in a new list, so
            // callers should not keep the reference.
            return pictures;
        }

        /**
         * Rebuilds all three lists from scratch and renumbers each picture's height from 0 to n-1.
         * The add button is appended only when fewer than nine pictures remain.
         */
        void setPictures(Collection<LocalPicture> pics) {
            ArrayList<AdapterItem> newItems = new ArrayList<AdapterItem> ();
            ArrayList<LocalPicture> newPics = new ArrayList<LocalPicture>();
            ArrayList<String> newPicPath = new ArrayList<String>();
            int index = 0;
            Iterator<LocalPicture> it = pics.iterator();
            while(it.hasNext()) {
                LocalPicture pic = it.next();
                pic.setHeight(index);
                newPics.add(pic);
                newPicPath.add(pic.getDescription());

                AdapterItem item = new AdapterItem();
                item.data = pic;
                item.type = ADAPTER_ITEM_TYPE_PICTURE;
                newItems.add(item);
                index ++;
            }
            pictures = newPics;
            picturePaths = newPicPath;
            if (newPics.size() < 9) {
                AdapterItem item = new AdapterItem();
                item.type = ADAPTER_ITEM_TYPE_ADD_BUTTON;
                newItems.add(item);
            }
            this.items = newItems;
        }

        class AdapterItem {
            Object data;
            /**
             * A new item defaults to a picture cell. The add button overrides this type.
             */
            int type = ADAPTER_ITEM_TYPE_PICTURE;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int id) {
            return id;
        }

        final static int ADAPTER_ITEM_TYPE_PICTURE = 0;
        final static int ADAPTER_ITEM_TYPE_ADD_BUTTON = 1;

        @Override
        public int getViewTypeCount() {
            // Two view types let the grid recycle picture cells and add-button cells separately,
            // so a convertView always matches the item's type.
            return 2; // Count of different layouts
        }

        @Override
        public int getItemViewType(int position) {
            return items.get(position).type;
        }

        OnClickListener itemClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {

                // A null tag marks the add button, because getView clears that cell's tag.
                if (view.getTag() == null) {
                    showAddPicPopup();
                } else if (view.getTag() instanceof AdapterItem) {
                    AdapterItem item = (AdapterItem) view.getTag();
                    if (item.type == ADAPTER_ITEM_TYPE_PICTURE) {
                        LocalPicture localPicture = (LocalPicture)item.data;
                        Intent intent = new Intent(CreateSceneCommentActivity.this, PicturePickerDetailActivity.class);
                        // The picture's height field is the index into PICTURES. The detail
                        // screen's PICLIST result then replaces the selection through addPictures.
                        intent.putExtra("INDEX", localPicture.getHeight());
                        intent.putParcelableArrayListExtra("PICTURES", PictureAdapter.this.pictures);
                        intent.putExtra("SELECTION", PictureAdapter.this.picturePaths);
                        startActivityForResult(intent, REQUEST_CODE_DETAIL_PICTURE);
                    } else {
                        showAddPicPopup();
                    }
                } else {
                    showAddPicPopup();
                }

            }
        };

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AdapterItem item = (AdapterItem)getItem(position);
            if (item.type == ADAPTER_ITEM_TYPE_PICTURE) {
                if (convertView == null) {
                    SquareImageView v = new SquareImageView(AppContext.getInstance().getApp());
                    v.setClickable(true);
                    v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    v.setOnClickListener(itemClickListener);
                    convertView = v;
                }
                convertView.setTag(item);
                ImageView imageView = (ImageView)convertView;
                LocalPicture localPic = (LocalPicture) item.data;
                // Each cell is requested as a square one column wide. For example, 1080 px across
                // 4 columns gives 270×270.
                int w = AppContext.getInstance().getDisplayMetrics().widthPixels/gridView.getNumColumns();

                // Clearing the bitmap first keeps a recycled cell from showing its old picture
                // while the new one loads.
                imageView.setImageBitmap(null);
                ImageLoader.getInstance().loadFile(imageView, new File(localPic.getPath()),
                        w, w, localPic.getWidth());
            } else if (item.type == ADAPTER_ITEM_TYPE_ADD_BUTTON) {
                if (convertView == null) {
                    SquareImageView v = new SquareImageView(AppContext.getInstance().getApp());
                    v.setClickable(true);
                    v.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    v.setOnClickListener(itemClickListener);
                    convertView = v;
                }
                convertView.setTag(item);
                ImageView imageView = (ImageView)convertView;
                imageView.setBackgroundColor(Color.TRANSPARENT);
                // This overrides the tag set above, so clicks on this cell take the listener's
                // null-tag branch and open the popup.
                imageView.setTag(null);

                ImageLoader.getInstance().setPlaceholder(imageView, R.drawable.post_add_pic);
            }

            return convertView;
        }
    }
}
