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
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.map.LocateInMapActivity;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.site.activity.CreateSceneCommentActivity;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.worker.PostUploadWorker;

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

/** Writing a site comment: picture from the gallery picker, local draft, upload through object storage, the list. */
@RunWith(RobolectricTestRunner.class)
public class SceneCommentTest {

    static Post draft(String text) {
        for (Post p : PostHelper.loadLocalPosts()) if (text.equals(p.getContent())) return p;
        return null;
    }

    @Test
    public void commentWithAPickedPictureIsADraftFirstThenUploadedAndListed() throws Exception {
        Store store = TestSupport.backend();
        PostFixtures.login(store, "scene-writer@mail.example");
        File pic = PostFixtures.picture("lake.png");
        PostFixtures.gallery(pic);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Site site = new Site();
        site.setSiteId(103);
        Intent open = new Intent(app, SiteCommentActivity.class).putExtra("SITE_ID", 103).putExtra("SITE", site);
        SiteCommentActivity list = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();

        list.findViewById(R.id.layoutCompose).performClick();
        Intent compose = shadowOf(list).getNextStartedActivity();
        CreateSceneCommentActivity write = Robolectric.buildActivity(CreateSceneCommentActivity.class, compose).setup().get();
        TestSupport.await("add cell", () -> ((GridView) write.findViewById(R.id.gridview)).getChildCount() == 1);
        ((GridView) write.findViewById(R.id.gridview)).getChildAt(0).performClick();
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.buttonAlbum).performClick();
        Intent pick = shadowOf(write).getNextStartedActivity();
        PicturePickerActivity picker = Robolectric.buildActivity(PicturePickerActivity.class, pick).setup().get();
        TestSupport.await("gallery shown", () -> !PicturePickerTest.boxes(picker).isEmpty());
        PicturePickerTest.boxes(picker).get(0).performClick();
        picker.findViewById(R.id.btnFinish).performClick();
        shadowOf(write).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestSupport.await("picture in the grid", () -> ((GridView) write.findViewById(R.id.gridview)).getChildCount() == 2);

        String text = "Reeds by the lake " + store.newId();
        ((EditText) write.findViewById(R.id.editText)).setText(text);
        store.reachable = false;
        write.findViewById(R.id.buttonSubmit).performClick();
        assertTrue(write.isFinishing());

        // Saved here before any upload, queued for upload, and on top of the list.
        Post draft = draft(text);
        assertEquals(0, draft.getId());
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("workerPostUploader").get();
        assertFalse(work.isEmpty());
        shadowOf(list).receiveResult(compose, shadowOf(write).getResultCode(), shadowOf(write).getResultIntent());
        ((RecyclerView) list.findViewById(R.id.recyclerView)).scrollToPosition(0);
        TestSupport.await("draft listed", () -> !PostFixtures.shown(list.getWindow().getDecorView(), text).isEmpty());
        TestSupport.await("no upload running", () -> {
            try {
                return WorkManager.getInstance(app).getWorkInfosForUniqueWork("workerPostUploader").get().stream()
                        .noneMatch(w -> w.getState() == WorkInfo.State.RUNNING);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        store.reachable = true;
        Data input = new Data.Builder().putInt("POST_LOCAL_ID", draft.getLocalId()).build();
        Worker worker = (Worker) TestListenableWorkerBuilder.from(app, PostUploadWorker.class).setInputData(input).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());

        JSONObject sent = null;
        synchronized (store) {
            for (JSONObject p : store.posts.values()) if (text.equals(p.optString("CONTENT"))) sent = p;
        }
        assertEquals(103, sent.getInt("SITE_ID"));
        String key = sent.getJSONArray("IMAGES").getJSONObject(0).getString("STORAGE_KEY");
        assertArrayEquals(Files.readAllBytes(pic.toPath()), store.objects.get(key));
        assertEquals(sent.getInt("ID"), draft(text).getId());

        SiteCommentActivity again = Robolectric.buildActivity(SiteCommentActivity.class, open).setup().get();
        TestSupport.await("published post listed", () -> !PostFixtures.shown(again.getWindow().getDecorView(), text).isEmpty());

        // The start clears what has been uploaded: its row and its copied files.
        File copy = ResourcePaths.getNewPostFileByName(new LocalPostDao(AppContext.getInstance().getDatabase(1)).getImages(draft.getLocalId()).get(0).getImageUri());
        assertTrue(copy.isFile());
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
        AppContext.getInstance().getSyncManager().updateLocation(here);
        Site site = new Site();
        site.setSiteId(101);
        Bundle bundle = new Bundle();
        bundle.putParcelable("SITE", site);
        Intent open = new Intent(app, CreateSceneCommentActivity.class).putExtra("bundle", bundle);
        CreateSceneCommentActivity write = Robolectric.buildActivity(CreateSceneCommentActivity.class, open).setup().get();
        write.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("请输入您需要分享的内容", ShadowToast.getTextOfLatestToast());

        write.findViewById(R.id.layoutLocate).performClick();
        Intent locate = shadowOf(write).getNextStartedActivity();
        LocateInMapActivity map = Robolectric.buildActivity(LocateInMapActivity.class, locate).setup().get();
        map.findViewById(R.id.buttonOk).performClick();
        shadowOf(write).receiveResult(locate, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        assertEquals(View.VISIBLE, write.findViewById(R.id.imageViewLocation).getVisibility());
        write.findViewById(R.id.buttonSubmit).performClick();
        Post sent = shadowOf(write).getResultIntent().getParcelableExtra("POST");
        assertEquals(45.4656, sent.getLatitude(), 1e-3);
        assertEquals(9.1866, sent.getLongitude(), 1e-3);
        assertEquals(0, sent.getLocationTs());
    }
}
