package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.content.Intent;
import android.view.View;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.album.AlbumPhotoViewActivity;
import com.teltania.android.app_core.album.MyAlbumActivity;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.album.SingleAlbumPhotoViewActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;

import backend.Store;

/** My album: the stand-in's photos of my posts, one photo opened; an expired login signs out. */
@RunWith(RobolectricTestRunner.class)
public class AlbumTest {

    @Test
    public void albumListsMyPhotosAndOpensOne() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "album-owner@mail.example");
        Post post = new Post();
        post.setContent("Harbour cranes");
        post.setSiteId(103);
        PostImage image = new PostImage();
        image.setRemoteKey("ugc/postpic/cranes");
        post.addImage(image);
        PostApi.publishPost(post, user.getLoginToken());

        MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
        View root = album.getWindow().getDecorView();
        TestSupport.await("photo listed", () -> !PostFixtures.shown(root, "Harbour cranes").isEmpty());
        root.findViewById(R.id.recyclerView).findViewById(R.id.imageView).performClick();
        Intent opened = shadowOf(album).getNextStartedActivity();
        assertEquals(SingleAlbumPhotoViewActivity.class.getName(), opened.getComponent().getClassName());
        Robolectric.buildActivity(SingleAlbumPhotoViewActivity.class, opened).setup();
    }

    @Test
    public void expiredLoginSignsOutAndClosesTheAlbum() {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "album-expired@mail.example");
        synchronized (store) { store.tokens.remove(user.getLoginToken()); }

        MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
        TestSupport.await("album closed", album::isFinishing);
        assertNull(AppContext.getInstance().getUser());
    }

    @Test
    public void photoPagerDownloadsACopyIntoTheGallery() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        User user = PostFixtures.login(store, "album-download@mail.example");
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(20, 160, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        String key = "ugc/postpic/meadow" + store.newId();
        synchronized (store) { store.objects.put(key, jpeg.toByteArray()); }
        Post post = new Post();
        post.setContent("Meadow at noon");
        post.setSiteId(101);
        PostImage image = new PostImage();
        image.setRemoteKey(key);
        post.addImage(image);
        PostApi.publishPost(post, user.getLoginToken());
        ArrayList<AlbumPhoto> photos = new ArrayList<>();
        PostApi.getUserAlbumPhotos(user.getLoginToken(), 0, photos);

        PostFixtures.gallery();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(app, AlbumPhotoViewActivity.class).putParcelableArrayListExtra("IMAGE_LIST", photos).putExtra("IMAGE_INDEX", 0);
        AlbumPhotoViewActivity pager = Robolectric.buildActivity(AlbumPhotoViewActivity.class, open).setup().get();
        View root = pager.getWindow().getDecorView();
        TestSupport.await("photo page", () -> !PostFixtures.shown(root, "Meadow at noon").isEmpty());
        PostFixtures.shown(root, "").stream().filter(v -> v.getId() == R.id.buttonDownload).findFirst().get().performClick();

        TestSupport.await("saved to the gallery", () -> !PostFixtures.Gallery.SAVED_VALUES.isEmpty()
                && !PostFixtures.Gallery.SAVED_VALUES.get(0).getAsBoolean(MediaStore.Images.Media.IS_PENDING));
        Bitmap saved = BitmapFactory.decodeFile(PostFixtures.Gallery.SAVED.get(0).getPath());
        assertEquals(400, saved.getWidth());
        File[] strays = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue(strays == null || strays.length == 0);
    }
}
