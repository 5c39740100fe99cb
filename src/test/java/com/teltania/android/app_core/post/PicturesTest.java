/*
 * Exercises the picture screens under Robolectric against the in-process backend Store: my album
 * and its pager's saved copy, the full-screen viewer for unsent posts with a recorded voice,
 * double-tap zoom, site map paging, and the gallery picker with its detail pager. The helpers
 * chain in order. publishGreenPhoto puts a JPEG into the store and publishes a post that refers to
 * it. pagerSavingACopy then reads the album, resets the MediaStore provider through
 * PostFixtures.gallery, opens the pager and taps download. unsentWithPicture and
 * listViewerWithVoice build a device-only draft and open the viewer on it through PostLauncher.
 * The saved-copy lists are static in PostFixtures.Gallery and are reset only by each gallery()
 * call.
 */
package com.teltania.android.app_core.post;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.album.AlbumPhotoViewActivity;
import com.teltania.android.app_core.album.MyAlbumActivity;
import com.teltania.android.app_core.album.SingleAlbumPhotoViewActivity;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.albumpicker.PicturePickerDetailActivity;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.activity.PostViewActivity;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.service.AudioFilePlayerService;
import com.teltania.android.app_core.share.PostLauncher;
import com.teltania.android.app_core.site.activity.SiteMapPictureViewActivity;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.view.DragImageView;
import com.teltania.android.app_core.view.MatrixImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import backend.Store;

/**
 * Pictures: the gallery picker and its pager, my album from the stand-in with one photo and the pager's watermarked copy
 * into the gallery, the full-screen viewer, site map pictures. Native graphics draw the watermark; set on the class, so
 * that all its tests share one sandbox and one backend.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest {
    /**
     * Removes the user's login token from the store, so the album's first request is made with a
     * token the backend no longer knows. The album must then finish itself, and the app's current
     * user must end up null.
     */
    @Test
    public void expiredLoginSignsOutAndClosesTheAlbum() {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "album-expired@mail.example");
        // The token map is edited under the store's monitor, as every direct edit of store maps in
        // these tests is.
        synchronized (store) { store.tokens.remove(user.getLoginToken()); }

        MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
        TestSupport.await("album closed", album::isFinishing);
        assertNull(AppContext.getInstance().getUser());
    }

    /**
     * Publishes one photo tied to site 101. Tapping the first list cell must start
     * SingleAlbumPhotoViewActivity. A copy is then saved through the pager, and its pixels are
     * checked for the watermark.
     */
    @Test
    public void albumListsMyPhotosOpensOneAndTheirPagerSavesACopy() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "album-download@mail.example");
        publishGreenPhoto(store, user, "Meadow at noon", 101);

        MyAlbumActivity album = Robolectric.buildActivity(MyAlbumActivity.class).setup().get();
        // The album fills its list after setup returns, so the cell is clicked only once the
        // post's text is shown.
        TestSupport.await("photo listed", () -> !PostFixtures.shown(album.getWindow().getDecorView(), "Meadow at noon").isEmpty());
        // findViewById on the recycler returns the first imageView in depth-first order, which is
        // the picture of the first row.
        album.findViewById(R.id.recyclerView).findViewById(R.id.imageView).performClick();
        Intent one = shadowOf(album).getNextStartedActivity();
        assertEquals(SingleAlbumPhotoViewActivity.class.getName(), one.getComponent().getClassName());
        Robolectric.buildActivity(SingleAlbumPhotoViewActivity.class, one).setup();

        // The pager (reached by its manifest entry) saves a copy into the gallery.
        AlbumPhotoViewActivity pager = pagerSavingACopy(user, "Meadow at noon");
        View root = pager.getWindow().getDecorView();
        // Index 0 is the first save since gallery() cleared the list. Its file is saved0.jpg in
        // the cache, the file the registered output stream for row 0 writes.
        Bitmap saved = BitmapFactory.decodeFile(PostFixtures.Gallery.SAVED.get(0).getPath());
        // The published bitmap is 400×300, so the copy keeps the photo's full width.
        assertEquals(400, saved.getWidth());
        // Marked along its foot (native graphics draw it): the site's name in white and the site's QR code.
        int white = 0, dark = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 200; y < 300; y++) {
                int p = saved.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200) white++;
                if (Color.red(p) < 60 && Color.green(p) < 60 && Color.blue(p) < 60) dark++;
            }
        }
        assertTrue(white > 50 && dark > 50);
        // listFiles returns null when the public Pictures directory does not exist, so both an
        // absent directory and an empty one pass. Either way, no file may be written there beside
        // the MediaStore row.
        File[] strays = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue(strays == null || strays.length == 0);

        // A tap on the photo closes the pager.
        View photo = PostFixtures.shown(root, "Meadow at noon").get(0).getRootView().findViewById(R.id.imageView);
        // A down and an up at the same spot make a tap. Idling the main looper for 700 ms runs
        // handlers posted with delays up to that time before isFinishing is checked.
        PostWritingTest.touch(photo, MotionEvent.ACTION_DOWN, 100);
        PostWritingTest.touch(photo, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(pager.isFinishing());
    }

    /**
     * Site id 0 stands for no site. The saved copy must then carry the logo in the lower half and
     * nothing in the upper half.
     */
    @Test
    public void aPhotoWithoutASiteGetsTheLogoAlongItsFootInTheSavedCopy() throws Exception {
        Store store = TestSupport.backend();
        User user = PostFixtures.login(store, "album-logo@mail.example");
        publishGreenPhoto(store, user, "Field with no site", 0);

        pagerSavingACopy(user, "Field with no site");
        Bitmap saved = BitmapFactory.decodeFile(PostFixtures.Gallery.SAVED.get(0).getPath());
        // No text and no QR code: the grey-blue logo sits in the band along the foot, the top stays clear.
        int top = 0, foot = 0;
        for (int x = 0; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                int p = saved.getPixel(x, y);
                // The green background has red 20 and blue 40, so it never passes this test. Only
                // the grey-blue logo does. Each match counts by row: y 120 goes to top, y 180 to
                // foot. More than 1000 foot pixels equals, for example, a 100×10 patch.
                if (Color.red(p) > 140 && Color.blue(p) > 160) {
                    if (y < 150) top++; else foot++;
                }
            }
        }
        assertEquals(0, top);
        assertTrue(foot > 1000);
    }

    /** Publishes a post of the user's with one green 400×300 photo (site 0: none). */
    static void publishGreenPhoto(Store store, User user, String content, int siteId) throws Exception {
        Bitmap shot = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.rgb(20, 160, 40));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        shot.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A fresh id from store.newId() is appended to the key. The same key is put on the
        // PostImage, so the published image points at these bytes.
        String key = "ugc/postpic/photo" + store.newId();
        synchronized (store) { store.objects.put(key, jpeg.toByteArray()); }
        Post post = new Post();
        post.setContent(content);
        post.setSiteId(siteId);
        PostImage image = new PostImage();
        image.setRemoteKey(key);
        post.addImage(image);
        PostApi.publishPost(post, user.getLoginToken());
    }

    /** Opens the album pager on the user's first photo and taps download; returns once the copy is saved into the gallery. */
    static AlbumPhotoViewActivity pagerSavingACopy(User user, String content) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ArrayList<AlbumPhoto> photos = new ArrayList<>();
        PostApi.getUserAlbumPhotos(user.getLoginToken(), 0, photos);
        PostFixtures.gallery();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent open = new Intent(app, AlbumPhotoViewActivity.class).putParcelableArrayListExtra("IMAGE_LIST", photos).putExtra("IMAGE_INDEX", 0);
        AlbumPhotoViewActivity pager = Robolectric.buildActivity(AlbumPhotoViewActivity.class, open).setup().get();
        View root = pager.getWindow().getDecorView();
        TestSupport.await("photo page", () -> !PostFixtures.shown(root, content).isEmpty());
        // Every string contains the empty string, so shown(root, "") returns every shown TextView.
        // Button is a TextView subclass, so the download button is among them and is picked out by
        // its id.
        PostFixtures.shown(root, "").stream().filter(v -> v.getId() == R.id.buttonDownload).findFirst().get().performClick();

        TestSupport.await("saved to the gallery", () -> !PostFixtures.Gallery.SAVED_VALUES.isEmpty()
                && !PostFixtures.Gallery.SAVED_VALUES.get(0).getAsBoolean(MediaStore.Images.Media.IS_PENDING));
        return pager;
    }

    /**
     * Builds the viewer from the intent and waits until its imageView holds a drawable. It then
     * asserts the load-error layout stayed INVISIBLE, so every caller gets a viewer whose picture
     * decoded.
     */
    static ImageViewActivity viewer(Intent intent) {
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, intent).setup().get();
        TestSupport.await("picture decoded", () -> ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null);
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.layoutLoadError).getVisibility());
        return viewer;
    }

    /** An unsent post with one picture saved on the device. */
    static Post unsentWithPicture(String picture, String content) throws Exception {
        // Only the file's name, not its path, is put into setImageUri. REPLACE_EXISTING lets the
        // copy overwrite the target if createUniqueNewPostFile has already created it.
        File saved = ResourcePaths.createUniqueNewPostFile("png");
        Files.copy(PostFixtures.picture(picture).toPath(), saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Post draft = new Post();
        draft.setContent(content);
        PostImage image = new PostImage();
        image.setImageUri(saved.getName());
        draft.addImage(image);
        return draft;
    }

    /** The viewer that a list opens on the draft with the recorded voice attached. */
    static ImageViewActivity listViewerWithVoice(Post draft, File voice) {
        PostAudio audio = new PostAudio();
        audio.setUri(voice.getName());
        draft.setAudio(audio);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostLauncher.openPost(host, draft, null, false);
        return viewer(shadowOf(host).getNextStartedActivity());
    }

    /**
     * The same draft is opened twice. First it opens from the post screen by tapping its picture.
     * Then it opens from the list path with the voice attached, where the play button must start
     * AudioFilePlayerService.
     */
    @Test
    public void unsentPostPicturesShowFromTheDeviceWithTheirVoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File voice = ResourcePaths.createUniqueNewPostFile("amr");
        // Three bytes are enough here: the test checks only the service intent, not any playback.
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        Post draft = unsentWithPicture("dusk.png", "Unsent dusk");

        // From the post screen.
        PostViewActivity post = Robolectric.buildActivity(PostViewActivity.class, new Intent(app, PostViewActivity.class).putExtra("POST", draft)).setup().get();
        post.findViewById(R.id.layoutPostContent).findViewById(R.id.imageView).performClick();
        viewer(shadowOf(post).getNextStartedActivity());

        // From a list, with the recorded voice.
        ImageViewActivity viewer = listViewerWithVoice(draft, voice);
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.textview)).getText().toString());
        assertTrue(viewer.findViewById(R.id.imageButtonPlay).isShown());
        viewer.findViewById(R.id.imageButtonPlay).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        assertEquals(AudioFilePlayerService.class.getName(), play.getComponent().getClassName());
        // The audio was stored by file name alone, yet the service must receive the absolute path
        // of the file.
        assertEquals(voice.getAbsolutePath(), play.getStringExtra(AudioFilePlayerService.EXTRA_AUDIO_PATH));
    }

    /**
     * Starts playback once, then broadcasts the end-of-play report for the same absolute path. The
     * next tap must again start the service with ACTION_PLAY.
     */
    @Test
    public void aVoiceThatPlayedToItsEndPlaysAgainOnTheNextTap() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File voice = ResourcePaths.createUniqueNewPostFile("amr");
        Files.write(voice.toPath(), new byte[]{1, 2, 3});
        Post draft = unsentWithPicture("dawn.png", "Unsent dawn");
        ImageViewActivity viewer = listViewerWithVoice(draft, voice);
        viewer.findViewById(R.id.imageButtonPlay).performClick();
        assertEquals(AudioFilePlayerService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());

        // The player reports the end of the voice; the next tap plays it again.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(AudioFilePlayerService.ACTION_REPORT_AUDIOFILE_PLAY_TO_END)
                .putExtra(AudioFilePlayerService.EXTRA_AUDIO_PATH, voice.getAbsolutePath()));
        // LocalBroadcastManager.sendBroadcast hands delivery to a main-looper handler, so the
        // looper is idled before the next tap to let the viewer hear the report.
        shadowOf(Looper.getMainLooper()).idle();
        viewer.findViewById(R.id.imageButtonPlay).performClick();
        assertEquals(AudioFilePlayerService.ACTION_PLAY, shadowOf(app).getNextStartedService().getAction());
    }

    /**
     * controller.recreate() destroys the viewer and builds a new instance, as a configuration
     * change does. controller.get() then returns that new instance, which must still close on a
     * tap.
     */
    @Test
    public void aViewerRecreatedOnRotationStillClosesOnATap() throws Exception {
        Post draft = unsentWithPicture("turn.png", "Unsent turn");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PostLauncher.openPost(host, draft, null, false);
        ActivityController<ImageViewActivity> controller = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        controller.recreate();
        ImageViewActivity viewer = controller.get();
        TestSupport.await("picture decoded", () -> ((ImageView) viewer.findViewById(R.id.imageView)).getDrawable() != null);

        View photo = viewer.findViewById(R.id.imageView);
        PostWritingTest.touch(photo, MotionEvent.ACTION_DOWN, 100);
        PostWritingTest.touch(photo, MotionEvent.ACTION_UP, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(viewer.isFinishing());
    }

    /**
     * Shows a 200×100 bitmap in a MatrixImageView and records the image matrix after layout. It
     * then sends two taps 100 ms apart. The X scale must end at twice the fitted scale within
     * 0.01.
     */
    @Test
    public void aDoubleTapZoomsAMatrixImageToTwiceItsScale() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        MatrixImageView view = new MatrixImageView(host, null);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        host.setContentView(view);
        // Idling the looper runs the layout pass that sets the fitted matrix. Without it, fitted
        // would hold the matrix from before layout.
        shadowOf(Looper.getMainLooper()).idle();
        float[] fitted = new float[9];
        view.getImageMatrix().getValues(fitted);
        for (int tap = 0; tap < 2; tap++) {
            PostWritingTest.touch(view, MotionEvent.ACTION_DOWN, 50);
            PostWritingTest.touch(view, MotionEvent.ACTION_UP, 50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        assertEquals(2 * fitted[Matrix.MSCALE_X], values[Matrix.MSCALE_X], 0.01f);
    }

    /**
     * Only mapA is copied to its site-map file; mapB has none. The index label must still follow
     * next and previous across both names, reading 1/2, 2/2, then 1/2 again, right after each
     * click.
     */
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
        maps.findViewById(R.id.imageButtonNext).performClick();
        assertEquals("2/2", index.getText().toString());
        maps.findViewById(R.id.imageButtonPrev).performClick();
        assertEquals("1/2", index.getText().toString());
    }

    /**
     * Ten pictures fall on two days, five each, and the picker must show two day headers. It must
     * refuse a tenth check with a toast. The detail pager's clockwise turn and its unchecking must
     * both reach the picker's result. The tall screen lets all ten cells be laid out, because
     * collect keeps only shown views.
     */
    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void picturesAreGroupedByDayNineAtMostAndTheDetailPagerReportsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File[] files = new File[10];
        Calendar day = Calendar.getInstance();
        day.set(2026, Calendar.MAY, 1, 12, 0);
        for (int i = 0; i < 10; i++) {
            files[i] = PostFixtures.picture("g" + i + ".png");
            // Pictures 5 to 9 move one day later (86400000 ms). Each picture also gets i seconds,
            // so no two share a time. For example, g7 is base + 86400000 + 7000, and g9 is the
            // newest.
            files[i].setLastModified(day.getTimeInMillis() + (i < 5 ? 0 : 86400000L) + i * 1000);
        }
        PostFixtures.gallery(files);
        Intent pick = new Intent(app, PicturePickerActivity.class).putParcelableArrayListExtra("PICLIST", new ArrayList<LocalPicture>());
        PicturePickerActivity picker = Robolectric.buildActivity(PicturePickerActivity.class, pick).setup().get();
        TestSupport.await("gallery shown", () -> PostFixtures.boxes(picker).size() == 10);
        View root = picker.getWindow().getDecorView();
        assertFalse(PostFixtures.shown(root, "2026年5月1日").isEmpty());
        assertFalse(PostFixtures.shown(root, "2026年5月2日").isEmpty());

        // All ten boxes are clicked in tree order. Only nine stay checked, and the latest toast is
        // the picker's nine-picture limit.
        for (CheckBox box : PostFixtures.boxes(picker)) box.performClick();
        assertEquals("最多选择9张照片", ShadowToast.getTextOfLatestToast());
        assertEquals(9, PostFixtures.boxes(picker).stream().filter(CheckBox::isChecked).count());
        assertEquals("完成(9)", ((Button) picker.findViewById(R.id.btnFinish)).getText().toString());

        // The newest picture (first cell) opened in the pager, turned, then unchecked there.
        List<View> cells = new ArrayList<>();
        PostFixtures.collect(picker.findViewById(R.id.listView), View.class, cells);
        // The provider sorts by date descending when asked, so the first imageView cell is g9, the
        // newest picture.
        cells.stream().filter(v -> v.getId() == R.id.imageView).findFirst().get().performClick();
        Intent detailIntent = shadowOf(picker).getNextStartedActivity();
        assertEquals(PicturePickerDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        PicturePickerDetailActivity detail = Robolectric.buildActivity(PicturePickerDetailActivity.class, detailIntent).setup().get();
        TestSupport.await("pager page", () -> true);
        detail.findViewById(R.id.buttonRotateCW).performClick();
        TestSupport.await("rotation reported", () -> true);
        // The result intent is read after finish is clicked. The first picked entry must be g9's
        // file, with its width field reading 90 after the one clockwise turn made in the detail
        // pager.
        picker.findViewById(R.id.btnFinish).performClick();
        ArrayList<LocalPicture> picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("PICLIST");
        assertEquals(9, picked.size());
        assertEquals(files[9].getAbsolutePath(), picked.get(0).getDescription());
        assertEquals(90, picked.get(0).getWidth());

        ((CheckBox) detail.findViewById(R.id.checkbox)).performClick();
        TestSupport.await("unselection reported", () -> PostFixtures.boxes(picker).stream().filter(CheckBox::isChecked).count() == 8);
        picker.findViewById(R.id.btnFinish).performClick();
        picked = shadowOf(picker).getResultIntent().getParcelableArrayListExtra("PICLIST");
        assertEquals(8, picked.size());
        assertTrue(picked.stream().noneMatch(p -> p.getDescription().equals(files[9].getAbsolutePath())));
    }

    @Test
    public void aPictureCheckedInTheDetailPagerIsCountedOnTheFinishButton() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PostFixtures.gallery(PostFixtures.picture("lone.png"));
        Intent pick = new Intent(app, PicturePickerActivity.class).putParcelableArrayListExtra("PICLIST", new ArrayList<LocalPicture>());
        PicturePickerActivity picker = Robolectric.buildActivity(PicturePickerActivity.class, pick).setup().get();
        TestSupport.await("gallery shown", () -> PostFixtures.boxes(picker).size() == 1);
        List<View> cells = new ArrayList<>();
        PostFixtures.collect(picker.findViewById(R.id.listView), View.class, cells);
        cells.stream().filter(v -> v.getId() == R.id.imageView).findFirst().get().performClick();
        PicturePickerDetailActivity detail = Robolectric.buildActivity(PicturePickerDetailActivity.class, shadowOf(picker).getNextStartedActivity()).setup().get();
        TestSupport.await("pager page", () -> true);

        ((CheckBox) detail.findViewById(R.id.checkbox)).performClick();
        TestSupport.await("selection reported", () -> PostFixtures.boxes(picker).get(0).isChecked());
        assertEquals("完成(1)", ((Button) picker.findViewById(R.id.btnFinish)).getText().toString());
    }
}
