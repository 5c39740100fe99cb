/*
 * Robolectric tests of the exhibit scan on ScanSceneActivity and of SceneScanTask, run against the
 * backend Store that TestSupport.backend() returns. Most tests load the metadata for site 101 and
 * open the page with a bundle holding the site and a scene list. They then give it a blank 64x48
 * bitmap through processCapturedBitmap, called by reflection, as the still the camera would
 * deliver. PreviewSession replaces the page's captureSession field, so a test can count preview
 * restarts and see whether the session was closed. Results are read from the activity's result
 * intent, toasts, dialogs and the Store's scanTasks map, which is only read under the Store's
 * lock.
 */
package com.teltania.android.app_core.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.app.Dialog;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.Button;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.DaoScene;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.scenematch.SceneScanMatchPickerDialog;
import com.teltania.android.app_core.site.activity.ScanSceneActivity;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.task.SceneScanTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Store;

/** Exhibit scan: a photo goes to the stand-in's recognition, the page polls, and the matched scene comes back. */
@RunWith(RobolectricTestRunner.class)
public class SceneScanTest {

    @Test
    public void aPhotographedExhibitComesBackAsItsScene() throws Exception {
        // The Store is kept so the scan task that the page polled can be found after the page has
        // finished.
        Store store = TestSupport.backend();
        // The metadata is loaded in this order (global, then the city, then site 101), so that
        // SiteDao.getSite(101) and DaoScene.getSceneList have data to return.
        SiteApi.loadMetaV2();
        SiteApi.loadCityMeta(CityDao.findCityByTitle("Lumora"));
        SiteApi.loadSiteMeta(101, null);
        Site site = SiteDao.getSite(101);
        // The page reads its site and scene list from a Bundle passed as the intent extra
        // "bundle", under the keys SITE and SCENE_LIST.
        Bundle b = new Bundle();
        b.putParcelable("SITE", site);
        b.putParcelableArrayList("SCENE_LIST", DaoScene.getSceneList(site));
        // setup() takes the page through create, start and resume, so it is showing before the
        // photo arrives.
        ScanSceneActivity a = Robolectric.buildActivity(ScanSceneActivity.class, new Intent().putExtra("bundle", b)).setup().get();

        // The camera is a device: the still that it would deliver is handed to the page's own processing.
        java.lang.reflect.Method process = ScanSceneActivity.class.getDeclaredMethod("processCapturedBitmap", Bitmap.class);
        // setAccessible(true) lets the test call the declared method, which is not reachable from
        // this class otherwise.
        process.setAccessible(true);
        process.invoke(a, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        // The page finishes itself once a scene is picked, so isFinishing is the signal that the
        // scan has ended.
        TestSupport.await("the scene picked", a::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Bundle result = shadowOf(a).getResultIntent().getBundleExtra("bundle");
        assertEquals(101, result.getInt("SITE_ID"));
        int matched;
        // The backend writes scanTasks from other threads, so the map is read under the Store's
        // monitor, the same lock that every test here takes.
        synchronized (store) {
            // Keeps the last task for site 101 that was polled at least twice, because reduce((x,
            // y) -> y) returns the final element in iteration order. get() throws if there is
            // none, which fails the test. That task's "match" is the scene the backend recognised.
            matched = store.scanTasks.values().stream().filter(t -> t.optInt("site") == 101 && t.optInt("polls") >= 2)
                    .reduce((x, y) -> y).get().optInt("match");
        }
        assertEquals(matched, result.getInt("SCENE_ID"));
    }

    /** The camera's session, a device: it only counts the preview restarts that the page asks for; once closed it refuses them. */
    static class PreviewSession extends CameraCaptureSession {
        /**
         * Counts setRepeatingRequest calls that succeeded. The tests expect 1 when a failed or
         * empty scan restarts the preview, and 0 when the page was closed.
         */
        int previews = 0;
        /**
         * Set only by close(). After that, setRepeatingRequest throws instead of counting, so a
         * restart on a closed camera would surface as an exception.
         */
        boolean closed = false;
        /**
         * The other abstract methods are met with no-ops returning null, 0 or false. Only
         * setRepeatingRequest and close record anything.
         */
        public CameraDevice getDevice() { return null; }
        public void prepare(Surface surface) { }
        public void prepare(int max, Surface surface) { }
        public void tearDown(Surface surface) { }
        public void finalizeOutputConfigurations(List<OutputConfiguration> c) { }
        public int capture(CaptureRequest r, CaptureCallback c, Handler h) { return 0; }
        public int captureBurst(List<CaptureRequest> r, CaptureCallback c, Handler h) { return 0; }
        public int setRepeatingRequest(CaptureRequest r, CaptureCallback c, Handler h) {
            if (closed) throw new IllegalStateException("Session has been closed; further changes are illegal.");
            // Pre-increment returns the new count, so the first restart returns 1.
            return ++previews;
        }
        public int setRepeatingBurst(List<CaptureRequest> r, CaptureCallback c, Handler h) { return 0; }
        public void stopRepeating() { }
        public void abortCaptures() { }
        public boolean isReprocessable() { return false; }
        public Surface getInputSurface() { return null; }
        public void close() { closed = true; }
    }

    @Test
    public void aPhotoMatchingNoSceneOfThePageOffersToTakeAnotherOne() throws Exception {
        TestSupport.backend();
        SiteApi.loadMetaV2();
        SiteApi.loadCityMeta(CityDao.findCityByTitle("Lumora"));
        Bundle b = new Bundle();
        b.putParcelable("SITE", SiteDao.getSite(101));
        // An empty scene list means no recognised scene belongs to this page. The test expects
        // this to end in the match picker rather than a result.
        b.putParcelableArrayList("SCENE_LIST", new ArrayList<Scene>());
        ScanSceneActivity a = Robolectric.buildActivity(ScanSceneActivity.class, new Intent().putExtra("bundle", b)).setup().get();
        PreviewSession session = new PreviewSession();
        // The session is injected after setup(), so it replaces whatever the page stored in
        // captureSession while starting.
        java.lang.reflect.Field f = ScanSceneActivity.class.getDeclaredField("captureSession");
        f.setAccessible(true);
        f.set(a, session);
        java.lang.reflect.Method process = ScanSceneActivity.class.getDeclaredMethod("processCapturedBitmap", Bitmap.class);
        process.setAccessible(true);
        process.invoke(a, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));

        // The picker is shown asynchronously after recognition, so the test polls for the latest
        // dialog to be a SceneScanMatchPickerDialog.
        TestSupport.await("the picker", () -> ShadowDialog.getLatestDialog() instanceof SceneScanMatchPickerDialog);
        Dialog picker = ShadowDialog.getLatestDialog();
        Button again = picker.findViewById(R.id.buttonNoMatch);
        assertEquals("以上都不是, 再拍一下试试", again.getText().toString());
        // Pressing the "none of these" button should restart the preview once and leave the page
        // open, so the user can shoot again.
        again.performClick();
        // Runs the work posted to the main looper by the click, so the preview count below is
        // final.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, session.previews);
        assertFalse(a.isFinishing());
    }

    @Test
    public void aScanThatIsCancelledWhilePollingStopsAndAnUnreachableServerFailsTheSubmission() throws Exception {
        Store store = TestSupport.backend();
        // A five-byte temporary file: the task only needs a file to upload, because the
        // recognition result comes from the backend.
        File photo = File.createTempFile("scan", ".jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3, 4, 5});
        }
        // Listener callbacks arrive on the task's thread, so every access to this list, in the
        // callbacks and in the awaits, is synchronized on it.
        List<String> heard = new ArrayList<>();
        SceneScanTask.ScanListener listener = new SceneScanTask.ScanListener() {
            public void onStarted() { }
            public void onTaskSubmitted(String taskId) { }
            public void onSubmitFailed() { synchronized (heard) { heard.add("submit failed"); } }
            public void onPollingStarted(String taskId) { synchronized (heard) { heard.add("polling " + taskId); } }
            public void onProgress(String taskId, int progress) { }
            public void onPollFailed(String taskId) { synchronized (heard) { heard.add("poll failed"); } }
            public void onCompleted(String taskId, ArrayList<Integer> result, long consumed) { synchronized (heard) { heard.add("completed"); } }
            public void onEmptyTaskId() { synchronized (heard) { heard.add("empty id"); } }
            public void onCancelled(String taskId) { synchronized (heard) { heard.add("cancelled " + taskId); } }
        };

        // Starts the upload and polling on the task's own thread and returns at once. The listener
        // reports progress through the recorded strings.
        SceneScanTask task = SceneScanTask.startScan(101, 0, null, photo, listener);
        // The first entry is expected to be "polling <id>", recorded once the task has been
        // accepted.
        TestSupport.await("polling", () -> { synchronized (heard) { return !heard.isEmpty(); } });
        task.cancel();
        // Waits for exactly two entries. If polling ended in "completed" or "poll failed" instead,
        // the second entry would not match the cancellation asserted below.
        TestSupport.await("the end of the task", () -> { synchronized (heard) { return heard.size() == 2; } });
        // Strips the "polling " prefix to recover the task id; for example, "polling t7" gives
        // "t7".
        String id = heard.get(0).substring("polling ".length());
        assertEquals("cancelled " + id, heard.get(1));
        // Cancelling must also make the backend remove the task, not only stop the local polling.
        TestSupport.await("the stand-in drops the task", () -> { synchronized (store) { return !store.scanTasks.containsKey(id); } });

        // With reachable false the backend refuses requests. The finally block restores it
        // whatever happens in between.
        store.reachable = false;
        // Cleared so that the second scan's callbacks, reported to the same listener, are the only
        // entries.
        heard.clear();
        try {
            SceneScanTask.startScan(101, 0, null, photo, listener);
            TestSupport.await("the failure", () -> { synchronized (heard) { return !heard.isEmpty(); } });
        } finally {
            store.reachable = true;
        }
        // The failing submission must report only "submit failed": no polling, completion or
        // empty-id callback.
        assertEquals(List.of("submit failed"), heard);
        assertFalse(heard.contains("completed"));
    }

    /** The scan page of site 101 with its scenes, its camera session the given one. */
    static ScanSceneActivity page(PreviewSession session) throws Exception {
        return opened(session).get();
    }

    /** The page, with the session as its camera's, still held by its controller (to close it). */
    static ActivityController<ScanSceneActivity> opened(PreviewSession session) throws Exception {
        // Same loading order as the first test, here with the site's real scenes as SCENE_LIST.
        SiteApi.loadMetaV2();
        SiteApi.loadCityMeta(CityDao.findCityByTitle("Lumora"));
        SiteApi.loadSiteMeta(101, null);
        Bundle b = new Bundle();
        b.putParcelable("SITE", SiteDao.getSite(101));
        b.putParcelableArrayList("SCENE_LIST", DaoScene.getSceneList(SiteDao.getSite(101)));
        // The controller is returned rather than the activity, so a caller can drive pause, stop
        // and destroy.
        ActivityController<ScanSceneActivity> c =
                Robolectric.buildActivity(ScanSceneActivity.class, new Intent().putExtra("bundle", b)).setup();
        // Like the second test, the session is set after setup(), replacing the page's own
        // captureSession.
        java.lang.reflect.Field f = ScanSceneActivity.class.getDeclaredField("captureSession");
        f.setAccessible(true);
        f.set(c.get(), session);
        return c;
    }

    /** Hands the page the still that its camera would deliver. */
    static void shoot(ScanSceneActivity a) throws Exception {
        java.lang.reflect.Method process = ScanSceneActivity.class.getDeclaredMethod("processCapturedBitmap", Bitmap.class);
        process.setAccessible(true);
        // The bitmap is blank. What the recognition finds is decided by the backend and the device
        // location, not by the pixels.
        process.invoke(a, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    @Test
    public void aPhotoThatMatchesNoExhibitIsToldAndThePreviewComesBack() throws Exception {
        TestSupport.backend();
        // Taken far from the palace: the recognition finds none of its exhibits.
        AppContext.getInstance().getSyncManager().updateLocation(AutoPlayTest.at(48.1, 11.6));
        PreviewSession session = new PreviewSession();
        shoot(page(session));
        // The no-match toast is awaited because it is posted only after the asynchronous
        // recognition ends.
        TestSupport.await("the message", () -> "对不起， 没有找到对应的讲解".equals(ShadowToast.getTextOfLatestToast()));
        // After a photo with no exhibit, the preview must be restarted exactly once.
        assertEquals(1, session.previews);
    }

    @Test
    public void aPageClosedDuringTheScanStopsTheScanAndTakesNoResult() throws Exception {
        Store store = TestSupport.backend();
        PreviewSession session = new PreviewSession();
        ActivityController<ScanSceneActivity> c = opened(session);
        ScanSceneActivity a = c.get();
        java.util.Set<String> before;
        // Task ids present before the shot are recorded, so tasks left in the Store by earlier
        // tests are excluded from the check below.
        synchronized (store) { before = new java.util.HashSet<>(store.scanTasks.keySet()); }

        shoot(a);
        // The close button is pressed while the scan is still running, then the controller drives
        // the page through to destroy.
        a.findViewById(R.id.imageViewClose).performClick();
        c.pause().stop().destroy();
        // The scan's thread is reached through the page's recognitionTask field and
        // SceneScanTask's thread field, so the test can wait for it to end.
        java.lang.reflect.Field t = ScanSceneActivity.class.getDeclaredField("recognitionTask");
        t.setAccessible(true);
        java.lang.reflect.Field th = SceneScanTask.class.getDeclaredField("thread");
        th.setAccessible(true);
        Thread scan = (Thread) th.get(t.get(a));
        TestSupport.await("the end of the scan", () -> !scan.isAlive());
        // Flushes main-thread work posted by the ending scan, so any late preview restart would be
        // counted before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
        // the photo's task was never polled after the page closed, and the closed page restarted no preview
        synchronized (store) {
            // No task created by this shot may have been polled even once after the page closed.
            assertFalse(store.scanTasks.entrySet().stream().anyMatch(e -> !before.contains(e.getKey()) && e.getValue().optInt("polls") > 0));
        }
        assertEquals(0, session.previews);
    }

    @Test
    public void aResultArrivingAfterTheAppWentToTheBackgroundLeavesTheClosedCameraAlone() throws Exception {
        TestSupport.backend();
        AppContext.getInstance().getSyncManager().updateLocation(AutoPlayTest.at(48.1, 11.6));
        PreviewSession session = new PreviewSession();
        ScanSceneActivity a = page(session);
        // the page's back camera (a device)
        java.lang.reflect.Field id = ScanSceneActivity.class.getDeclaredField("cameraId");
        id.setAccessible(true);
        id.set(a, "0");
        shoot(a);
        // the app goes to the background: the preview's surface goes away and the camera is closed
        a.surfaceDestroyed(((android.view.SurfaceView) a.findViewById(R.id.surfaceView)).getHolder());
        TestSupport.await("the message", () -> "对不起， 没有找到对应的讲解".equals(ShadowToast.getTextOfLatestToast()));
        // The session must be closed, the late result must restart no preview on it, and the scan
        // button must be clickable again.
        assertTrue(session.closed);
        assertEquals(0, session.previews);
        assertTrue(a.findViewById(R.id.imageViewScan).isClickable());
    }

    @Test
    public void aSubmissionUnansweredForFiveSecondsFailsAndThePreviewComesBack() throws Exception {
        Store store = TestSupport.backend();
        PreviewSession session = new PreviewSession();
        ScanSceneActivity a = page(session);
        // An 8000 ms answer delay holds the backend's reply past the page's five-second limit.
        store.answerDelayMs = 8000;
        try {
            long start = System.currentTimeMillis();
            shoot(a);
            TestSupport.await("the message", () -> "拍照识别操作失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
            long waited = System.currentTimeMillis() - start;
            // The failure must arrive after at least 5000 ms but before 7500 ms, which is well
            // before the delayed answer would come at 8000 ms.
            assertTrue("waited " + waited, waited >= 5000 && waited < 7500);
            assertEquals(1, session.previews);
        } finally {
            // Reset in finally, so later submissions in this test class get an immediate answer.
            store.answerDelayMs = 0;
        }
    }
}
