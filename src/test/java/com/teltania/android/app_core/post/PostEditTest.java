package com.teltania.android.app_core.post;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.post.activity.PostEditActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.service.PostUploadService;
import com.teltania.android.app_core.util.PostFiles;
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

import backend.Store;

/** Composing a post (a picked picture, text and a held-down voice note, saved and then uploaded); the avatar upload. */
@RunWith(RobolectricTestRunner.class)
public class PostEditTest {

    static void touch(View v, int action, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    @Test
    public void postWithPictureAndVoiceIsSavedThenUploaded() throws Exception {
        Store store = TestSupport.backend();
        Application app = RuntimeEnvironment.getApplication();
        File pic = PostFixtures.picture("market.png");
        PostFixtures.gallery(pic);
        PostEditActivity edit = Robolectric.buildActivity(PostEditActivity.class).setup().get();

        edit.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
        PostFixtures.login(store, "composer@mail.example");
        edit.findViewById(R.id.buttonSubmit).performClick();
        assertEquals("请选择至少一张图片", ShadowToast.getTextOfLatestToast());

        GridView grid = edit.findViewById(R.id.gridview);
        TestSupport.await("add cell", () -> grid.getChildCount() == 1);
        grid.getChildAt(0).performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        PicturePickerActivity picker = Robolectric.buildActivity(PicturePickerActivity.class, pick).setup().get();
        TestSupport.await("gallery shown", () -> !PicturePickerTest.boxes(picker).isEmpty());
        PicturePickerTest.boxes(picker).get(0).performClick();
        picker.findViewById(R.id.btnFinish).performClick();
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        TestSupport.await("picture in the grid", () -> grid.getChildCount() == 2);

        edit.findViewById(R.id.textViewAddText).performClick();
        String text = "Spice market " + store.newId();
        ((EditText) edit.findViewById(R.id.editText)).setText(text);

        // Hold the record button for more than a second while the microphone fills the file.
        View record = edit.findViewById(R.id.imageButtonRecord);
        touch(record, MotionEvent.ACTION_DOWN, 100);
        byte[] voice = "#!AMR-WB\n voice".getBytes();
        Files.write(PostFiles.getRecordingFile().toPath(), voice);
        Thread.sleep(2100);
        touch(record, MotionEvent.ACTION_UP, 100);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.buttonAudio).getVisibility());

        edit.findViewById(R.id.buttonSubmit).performClick();
        assertTrue(edit.isFinishing());
        Post saved = shadowOf(edit).getResultIntent().getParcelableExtra("post");
        assertEquals(0, saved.getId());
        assertEquals(2, saved.getAudio().getAudioLength());

        Data input = new Data.Builder().putInt("POST_LOCAL_ID", saved.getLocalId()).build();
        Worker worker = (Worker) TestListenableWorkerBuilder.from(app, PostUploadWorker.class).setInputData(input).build();
        assertEquals(ListenableWorker.Result.success(), worker.doWork());
        JSONObject sent = null;
        synchronized (store) {
            for (JSONObject p : store.posts.values()) if (text.equals(p.optString("CONTENT"))) sent = p;
        }
        // The copy is sent, its EXIF orientation cleared.
        assertTrue(store.objects.get(sent.getJSONArray("IMAGES").getJSONObject(0).getString("STORAGE_KEY")).length > 0);
        JSONObject audio = sent.getJSONArray("AUDIOS").getJSONObject(0);
        assertArrayEquals(voice, store.objects.get(audio.getString("STORAGE_KEY")));
        assertEquals(2, audio.getInt("AUDIO_LENGTH_IN_SECS"));
    }

    @Test
    public void avatarIsUploadedAndTheServerTakesItsKey() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "avatar-owner@mail.example");
        byte[] face = Files.readAllBytes(PostFixtures.picture("face.png").toPath());
        Files.write(ResourcePaths.getCurrentUserAvatarFile().toPath(), face);
        Intent upload = new Intent().setAction("com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_AVATAR");
        Robolectric.buildService(PostUploadService.class, upload).create().startCommand(0, 1);
        TestSupport.await("avatar stored", () -> {
            synchronized (store) { return !store.users.get((long) user.getUserId()).optString("AVATAR").isEmpty(); }
        });
        String key;
        synchronized (store) { key = store.users.get((long) user.getUserId()).getString("AVATAR"); }
        assertArrayEquals(face, store.objects.get(key));
        TestSupport.await("user updated", () -> key.equals(AppContext.getInstance().getUser().getAvatar()));
    }
}
