package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.service.AudioFilePlayerService;
import com.teltania.android.app_core.site.activity.SiteMapPictureViewActivity;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.share2.PostLauncher;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.view.DragImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/** The full-screen viewer: the pictures of a post not yet uploaded, read from this device, and its voice. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    static ImageViewActivity viewer(Intent intent) {
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        TestSupport.await("picture decoded", () -> ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.layoutLoadError).getVisibility());
        return viewer;
    }

    @Test
    public void unsentPostPicturesShowFromTheDeviceWithTheirVoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File saved = ResourcePaths.createUniqueNewPostFile("png");
        Files.copy(PostFixtures.picture("dusk.png").toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        File voice = ResourcePaths.createUniqueNewPostFile("amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        Post draft = new Post();
        draft.setContent("Unsent dusk");
        PostImage image = new PostImage();
        image.setImageUri(saved.getName());
        draft.addImage(image);

        // From the post screen.
        PostViewActivity post = Robolectric.buildActivity(PostViewActivity.class, new Intent(app, PostViewActivity.class).putExtra("POST", draft)).setup().get();
        post.findViewById(R.id.layoutPostContent).findViewById(R.id.imageView).performClick();
        viewer(shadowOf(post).getNextStartedActivity());

        // From a list, with the recorded voice.
        PostAudio audio = new PostAudio();
        audio.setUri(voice.getName());
        draft.setAudio(audio);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostLauncher.openPost(host, draft, null, false);
        ImageViewActivity viewer = viewer(shadowOf(host).getNextStartedActivity());
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.textview)).getText().toString());
        viewer.findViewById(R.id.imageButtonPlay).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioFilePlayerService.class.getName(), play.getComponent().getClassName());
        assertEquals(voice.getAbsolutePath(), play.getStringExtra(AudioFilePlayerService.EXTRA_AUDIO_PATH));
    }

    @Test
    public void siteMapPicturesPageForwardAndBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Files.copy(PostFixtures.picture("mapA.png").toPath(), ResourcePaths.getSiteMapImageFile("mapA").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Site site = new Site();
        site.setSiteId(101);
        Intent open = new Intent(app, SiteMapPictureViewActivity.class).putExtra("SITE", site)
                .putStringArrayListExtra("SITE_MAP_PIC_LIST", new ArrayList<>(List.of("mapA", "mapB")));
        SiteMapPictureViewActivity maps = Robolectric.buildActivity(SiteMapPictureViewActivity.class, open).setup().get();
        TestSupport.await("first map", () -> ((DragImageView) maps.findViewById(R.id.imageView)).getDrawable() != null);
        TextView index = maps.findViewById(R.id.textViewPicIdx);
        assertEquals("1/2", index.getText().toString());
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.imageButtonPrev).getVisibility());
        maps.findViewById(R.id.imageButtonNext).performClick();
        assertEquals("2/2", index.getText().toString());
        assertEquals(View.INVISIBLE, maps.findViewById(R.id.imageButtonNext).getVisibility());
        maps.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals("1/2", index.getText().toString());
    }
}
