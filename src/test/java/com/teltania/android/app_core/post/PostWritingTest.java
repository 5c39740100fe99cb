/*
 * Robolectric tests that write comments, posts and an avatar, then check the local draft database,
 * the upload work queue and what the test backend `Store` received. A compose screen saves a local
 * post with id 0 and queues unique work named `workerPostUploader`. The upload is then driven
 * through `PostFixtures.upload` or by starting `PostUploadService` directly, and its result is
 * checked in `store.posts` and `store.objects`. `store.reachable` and token removal show how
 * uploads behave when the server is down or the login has expired.
 */
package com.teltania.android.app_core.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.map.LocateInMapActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostEditActivity;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.service.GeoCodingIntentService;
import com.teltania.android.app_core.service.PostUploadService;
import com.teltania.android.app_core.site.activity.CreateSceneCommentActivity;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import backend.Store;

/**
 * Writing: a site comment (picture from the gallery picker or the camera, local draft, upload through object storage,
 * the list; a map point), a post with voice and a typed address uploaded after the login expired, the avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class PostWritingTest {
    /**
     * Scans the local posts for exact content and returns the first match, or null when none
     * matches. The null case is what shows a post was removed after its upload.
     */
    static Post draft(String text) {
        for (Post p : PostHelper.loadLocalPosts()) if (text.equals(p.getContent())) return p;
        return null;
    }

    static List<WorkInfo> work(Application app) {
        try {
            // `getWorkInfosForUniqueWork` returns a future, and `get()` blocks until the list is
            // ready. Checked exceptions become `AssertionError` so that callers and the `await`
            // lambdas need not declare them.
            return WorkManager.getInstance(app).getWorkInfosForUniqueWork("workerPostUploader").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void commentWithAPickedPictureIsADraftFirstThenUploadedAndListed() throws Exception {
        Store store = TestSupport.backend();
        PostFixtures.login(store, "scene-writer@mail.example");
        File pic = PostFixtures.picture("lake.png");
        PostFixtures.gallery(pic);
        Application app = RuntimeEnvironment.getApplication();
        // Without the storage permission granted, the gallery pick would not reach the picker.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Site site = new Site();
        site.setSiteId(103);
        Intent open = new Intent(app, SiteCommentActivity.class).putExtra("SITE_ID", 103).putExtra("SITE", site);
        SiteCommentActivity list = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();

        // The compose button starts `CreateSceneCommentActivity`. That intent is taken back and
        // built here, so the list can later receive its result.
        list.findViewById(R.id.layoutCompose).performClick();
        Intent compose = shadowOf(list).getNextStartedActivity();
        CreateSceneCommentActivity write = Robolectric.buildActivity(CreateSceneCommentActivity.class, compose).setup().get();
        // The grid starts with one cell, the add cell. Clicking it opens a popup with album and
        // camera choices.
        TestSupport.await("add cell", () -> ((GridView) write.findViewById(R.id.gridview)).getChildCount() == 1);
        ((GridView) write.findViewById(R.id.gridview)).getChildAt(0).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonAlbum).performClick();
        // Chooses one picture, which adds a second grid cell next to the add cell.
        PostFixtures.pick(write, 1);
        TestSupport.await("picture in the grid", () -> ((GridView) write.findViewById(R.id.gridview)).getChildCount() == 2);

        String text = "Reeds by the lake " + store.newId();
        ((EditText) write.findViewById(R.id.editText)).setText(text);
        // With the server unreachable, submitting can only save the draft locally and queue it,
        // while the compose screen still finishes.
        store.reachable = false;
        write.findViewById(R.id.buttonSubmit).performClick();
        assertTrue(write.isFinishing());

        // Saved here before any upload, queued for upload, and on top of the list.
        Post draft = draft(text);
        // An id of 0 means the server has not yet given the post an id, so the draft exists only
        // on the device.
        assertEquals(0, draft.getId());
        assertFalse(work(app).isEmpty());
        // Feeds the compose screen's result code and intent to the list, as `onActivityResult`
        // would. This is what puts the draft at the top of the list.
        shadowOf(list).receiveResult(compose, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        ((RecyclerView) list.findViewById(R.id.recyclerView)).scrollToPosition(0);
        TestSupport.await("draft listed", () -> !PostFixtures.shown(list.getWindow().getDecorView(), text).isEmpty());
        // Waits until no queued upload is running, so the manual upload below does not race a
        // worker attempt.
        TestSupport.await("no upload running", () -> work(app).stream().noneMatch(w -> w.getState() == WorkInfo.State.RUNNING));

        store.reachable = true;
        // Uploads the draft by its local id once the server is reachable again, and returns the
        // post record the server stored.
        JSONObject sent = PostFixtures.upload(store, draft.getLocalId(), text);
        assertEquals(103, sent.getInt("SITE_ID"));
        String key = sent.getJSONArray("IMAGES").getJSONObject(0).getString("STORAGE_KEY");
        // The bytes stored under the image's key match the picked file byte for byte.
        assertArrayEquals(Files.readAllBytes(pic.toPath()), store.objects.get(key));
        // After the upload, the local draft carries the server's `ID` instead of 0.
        assertEquals(sent.getInt("ID"), draft(text).getId());

        // A freshly opened list loads the published post from the server, not from the draft.
        SiteCommentActivity again = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        TestSupport.await("published post listed", () -> !PostFixtures.shown(again.getWindow().getDecorView(), text).isEmpty());

        // The start clears what has been uploaded: its row and its copied files.
        File copy = ResourcePaths.getNewPostFileByName(new LocalPostDao(AppContext.getInstance().getDatabase(1)).getImages(draft.getLocalId()).get(0).getImageUri());
        // The picture was copied into the app's new-post files when the draft was made, and that
        // copy is the one checked here.
        assertTrue(copy.isFile());
        // Removes uploaded posts: the draft row goes away, and so does its copied file.
        PostHelper.removeUploadedPosts();
        assertNull(draft(text));
        assertFalse(copy.exists());
    }

    @Test
    public void aCommentNeedsSomethingAndAMapPointAloneWillDo() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        PostFixtures.login(store, "map-point@mail.example");
        Location here = new Location("gps");
        here.setLatitude(45.4656);
        here.setLongitude(9.1866);
        // The synced location is where the map opens. The point accepted with OK is checked to lie
        // within 1e-3 degrees of it.
        AppContext.getInstance().getSyncManager().updateLocation(here);
        Site site = new Site();
        site.setSiteId(101);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SITE", site);
        Intent open = new Intent(app, CreateSceneCommentActivity.class).putExtra("bundle", bundle);
        CreateSceneCommentActivity write = Robolectric.buildActivity(CreateSceneCommentActivity.class, open).setup().get();
        // Submitting with no text, picture or point shows a toast and sends nothing.
        write.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("请输入您需要分享的内容", ShadowToast.getTextOfLatestToast());

        write.findViewById(R.id.layoutLocate).performClick();
        Intent locate = shadowOf(write).getNextStartedActivity();
        LocateInMapActivity map = Robolectric.buildActivity(LocateInMapActivity.class, locate).setup().get();
        map.findViewById(R.id.buttonOk).performClick();
        // Hands the map's result back to the compose screen. The location icon becoming visible
        // shows that the point was taken in.
        shadowOf(write).receiveResult(locate, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(View.VISIBLE, write.findViewById(R.id.imageViewLocation).getVisibility());
        // Now the point alone is enough for a submit. The result intent's `POST` extra carries the
        // coordinates, with its location timestamp still 0.
        write.findViewById(R.id.buttonSubmit).performClick();
        Post sent = shadowOf(write).getResultIntent().getParcelableExtra("POST");
        assertEquals(45.4656, sent.getLatitude(), 1e-3);
        assertEquals(9.1866, sent.getLongitude(), 1e-3);
        assertEquals(0, sent.getLocationTs());
    }

    @Test
    public void aCameraShotJoinsTheComment() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        PostFixtures.login(store, "camera-writer@mail.example");
        // The camera choice needs this permission, or the capture intent would not be started.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Site site = new Site();
        site.setSiteId(102);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SITE", site);
        Intent open = new Intent(app, CreateSceneCommentActivity.class).putExtra("bundle", bundle);
        CreateSceneCommentActivity write = Robolectric.buildActivity(CreateSceneCommentActivity.class, open).setup().get();
        GridView grid = write.findViewById(R.id.gridview);
        TestSupport.await("add cell", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonCamera).performClick();

        // The camera writes its shot where the app asked.
        Intent shoot = shadowOf(write).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shoot.getAction());
        Uri out = shoot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is rebuilt from the `newCameraFile()` directory and the last segment of the
        // `EXTRA_OUTPUT` uri. The result data is null, so the app can only find the shot by the
        // path it chose itself.
        File shot = new File(ResourcePaths.newCameraFile().getParentFile(), out.getLastPathSegment());
        Files.copy(PostFixtures.picture("shot.png").toPath(), shot.toPath());
        shadowOf(write).receiveResult(shoot, Activity.RESULT_OK, null);
        TestSupport.await("shot in the grid", () -> grid.getChildCount() == 2);

        String text = "Snapshot at the clock " + store.newId();
        ((EditText) write.findViewById(R.id.editText)).setText(text);
        write.findViewById(R.id.buttonSubmit).performClick();
        // The draft holds exactly one image, the shot, and its copy exists among the new-post
        // files.
        List<PostImage> images = new LocalPostDao(AppContext.getInstance().getDatabase(1)).getImages(draft(text).getLocalId());
        assertEquals(1, images.size());
        assertTrue(ResourcePaths.getNewPostFileByName(images.get(0).getImageUri()).isFile());
    }

    static void touch(View v, int action, float y) {
        // Down time and event time are both now, with x fixed at 10 and meta state 0. Only the
        // action and y vary between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void postWithPictureAndVoiceIsSavedThenUploaded() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        File pic = PostFixtures.picture("market.png");
        PostFixtures.gallery(pic);
        PostEditActivity edit = Robolectric.buildActivity(PostEditActivity.class).setup().get();

        // The first submit comes before login and the second after, each with its own toast. So
        // the login check comes before the picture-count check.
        edit.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        User user = PostFixtures.login(store, "composer@mail.example");
        edit.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("请选择至少一张图片", ShadowToast.getTextOfLatestToast());

        GridView grid = edit.findViewById(R.id.gridview);
        TestSupport.await("add cell", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        PostFixtures.pick(edit, 1);
        TestSupport.await("picture in the grid", () -> grid.getChildCount() == 2);

        edit.findViewById(R.id.textViewAddText).performClick();
        String text = "Spice market " + store.newId();
        ((EditText) edit.findViewById(R.id.editText)).setText(text);

        // Hold the record button for more than a second while the microphone fills the file.
        View record = edit.findViewById(R.id.imageButtonRecord);
        // The press lasts about 2.1 s, with the file written during the press. The saved post
        // records 2 seconds, and the server's `AUDIO_LENGTH_IN_SECS` is also 2.
        touch(record, MotionEvent.ACTION_DOWN, 100);
        byte[] voice = "#!AMR-WB\n voice".getBytes();
        // Whatever bytes are in the recording file when the press ends are what the upload sends.
        // The server's copy is compared with them byte for byte.
        Files.write(PostFiles.getRecordingFile().toPath(), voice);
        Thread.sleep(2100);
        touch(record, MotionEvent.ACTION_UP, 100);
        // The play button appears only after a recording that is long enough.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.buttonAudio).getVisibility());

        // The geocoder finds no address here: the one typed into the field is the post's.
        Location here = new Location("gps");
        here.setLatitude(31.2304);
        here.setLongitude(121.4737);
        AppContext.getInstance().getSyncManager().updateLocation(here);
        // Clears the services started so far, so that `getNextStartedService()` returns the one
        // the locate click starts. That service is then run by hand with `startCommand`.
        shadowOf(app).clearStartedServices();
        edit.findViewById(R.id.imageViewLocate).performClick();
        Robolectric.buildService(GeoCodingIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        EditText address = edit.findViewById(R.id.editTextAddress);
        // The hint changes to the manual-entry text once the geocoder has found no address, which
        // makes the field ready for typing.
        TestSupport.await("address to type", () -> "无法获得地址， 你可以点击这里手工输入".equals(String.valueOf(address.getHint())));
        address.setText("Spice lane 5");

        edit.findViewById(R.id.buttonSubmit).performClick();
        assertTrue(edit.isFinishing());
        // The result intent carries the saved post under the key `post`. Id 0 means it has not
        // been uploaded yet.
        Post saved = shadowOf(edit).getResultIntent().getParcelableExtra("post");
        assertEquals(0, saved.getId());
        assertEquals(2, saved.getAudio().getAudioLength());
        assertEquals("Spice lane 5", saved.getAddress());

        // The login expires before the upload runs: the post still goes up, in its poster's name.
        synchronized (store) { store.tokens.remove(user.getLoginToken()); }
        // The poster's token has been removed from `store.tokens`, yet the server still records
        // the post under that user's id, with the typed address as its `LOCATION_TITLE`.
        JSONObject sent = PostFixtures.upload(store, saved.getLocalId(), text);
        assertEquals(user.getUserId(), sent.getLong("USER_ID"));
        assertEquals("Spice lane 5", sent.getString("LOCATION_TITLE"));
        // The copy is sent, its EXIF orientation cleared.
        assertTrue(store.objects.get(sent.getJSONArray("IMAGES").getJSONObject(0).getString("STORAGE_KEY")).length > 0);
        JSONObject audio = sent.getJSONArray("AUDIOS").getJSONObject(0);
        // The voice file is sent unchanged, unlike the picture, whose stored bytes are only
        // checked to be non-empty.
        assertArrayEquals(voice, store.objects.get(audio.getString("STORAGE_KEY")));
        assertEquals(2, audio.getInt("AUDIO_LENGTH_IN_SECS"));
    }

    @Test
    public void avatarIsUploadedAndTheServerTakesItsKey() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "avatar-owner@mail.example");
        byte[] face = Files.readAllBytes(PostFixtures.picture("face.png").toPath());
        // The avatar file must be in place before the service starts, since the service uploads
        // whatever that file holds.
        Files.write(ResourcePaths.getCurrentUserAvatarFile().toPath(), face);
        // Starts the service with the avatar action directly, without going through an activity.
        Intent upload = new Intent().setAction("com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_AVATAR");
        Robolectric.buildService(PostUploadService.class, upload).create().startCommand(0, 1);
        TestSupport.await("avatar stored", () -> {
            synchronized (store) { return !store.users.get((long) user.getUserId()).optString("AVATAR").isEmpty(); }
        });
        String key;
        // Read under the store's lock, as all the other store reads are. `AVATAR` holds the
        // object-storage key of the uploaded avatar.
        synchronized (store) { key = store.users.get((long) user.getUserId()).getString("AVATAR"); }
        assertArrayEquals(face, store.objects.get(key));
        // The app's current user takes the same key once the service has finished.
        TestSupport.await("user updated", () -> key.equals(AppContext.getInstance().getUser().getAvatar()));
    }

    @Test
    public void aPostSentAgainAfterItsPictureWentUpIsPublishedWithThatPicture() throws Exception {
        Store store = TestSupport.backend();
        PostFixtures.login(store, "pier-writer@mail.example");
        File pic = PostFixtures.picture("pier.png");
        com.teltania.android.app_core.LocalPicture picked = new com.teltania.android.app_core.LocalPicture();
        picked.setDescription(pic.getAbsolutePath());
        picked.setPath(pic.getAbsolutePath());
        String text = "Pier at dusk " + store.newId();
        // Builds a local post from one picture whose path and description are both the file's
        // absolute path.
        Post post = PostHelper.createPost(text, null, 0, "Pier 3", null, new java.util.ArrayList<>(List.of(picked)));

        // an earlier run put the picture up and kept its key, but did not publish
        LocalPostDao dao = new LocalPostDao(AppContext.getInstance().getDatabase(0));
        PostImage image = dao.getImages(post.getLocalId()).get(0);
        String key = "ugc/postpic/pier" + store.newId();
        // Gives the stored image a remote key ahead of time, as if its upload had already finished
        // without the post being published.
        dao.updateImageRemoteKey(image.getLocalId(), key);

        Intent upload = new Intent().setAction("com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_POST").putExtra("post", post);
        // Sends the post through the service's upload action, which publishes it.
        Robolectric.buildService(PostUploadService.class, upload).create().startCommand(0, 1);
        TestSupport.await("published", () -> {
            synchronized (store) { return store.posts.values().stream().anyMatch(p -> text.equals(p.optString("CONTENT"))); }
        });
        JSONObject sent;
        synchronized (store) { sent = store.posts.values().stream().filter(p -> text.equals(p.optString("CONTENT"))).findFirst().get(); }
        assertEquals(1, sent.getJSONArray("IMAGES").length());
        // The published post has exactly one image, and its key is the one preset above. So the
        // image already holding a key is published under that key.
        assertEquals(key, sent.getJSONArray("IMAGES").getJSONObject(0).getString("STORAGE_KEY"));
    }
}
