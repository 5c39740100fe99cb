/*
 * Drives the site page end to end against the Store test backend: its scene list, toolbar buttons,
 * guest limit and unlock paths, and the offline package from the DownloadManager request to the
 * installed files. Every test starts the backend, then calls city to give the device a fresh id
 * and load the city and site metadata, then calls open to build the page. The test waits for
 * server-loaded text before acting on it. The static helpers city, open, shown, click and find are
 * reused by the other site tests, so a change to them reaches those tests too.
 */
package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.FileDownloader;
import com.teltania.android.app_core.api.RestApiBase;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.site.activity.AGCodeInputActivity;
import com.teltania.android.app_core.site.activity.PointPurchaseActivity;
import com.teltania.android.app_core.site.activity.SceneActivity;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.map.AbstractSiteMapActivity;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Scene;
import com.teltania.android.app_core.util.ResourcePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import com.teltania.android.app_core.download.SitePackageWorker;

import backend.Store;

/** The site page: its scenes, the guest limit and the unlock, the offline package with its progress. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp") // tall enough that every row of a site shows
public class SceneListTest {
    /** A fresh device (so purchases made through the stand-in stay this test's) with the cities and one city's sites loaded. */
    static City city(String name) throws Exception {
        // A random device id per call keeps purchases recorded by the backend from leaking between
        // tests.
        AppContext.getInstance().getPrefs().setDeviceId("site2-" + UUID.randomUUID());
        // The city list must be loaded before findCityByTitle can return the city; loadCityMeta
        // then loads that city's sites.
        SiteApi.loadMetaV2();
        City c = CityDao.findCityByTitle(name);
        SiteApi.loadCityMeta(c);
        return c;
    }

    /** The site page as the city list opens it. */
    static SceneListActivity open(int siteId) {
        Bundle b = new Bundle();
        b.putInt("SITE_ID", siteId);
        // The site id travels nested in a "bundle" extra, as the page reads it. setup() takes the
        // activity through create, start and resume.
        return Robolectric.buildActivity(SceneListActivity.class, new Intent().putExtra("bundle", b)).setup().get();
    }

    /**
     * Gathers every text under the window's decor view, so dialogs attached to other windows are
     * not included.
     */
    static List<String> shown(Activity a) {
        return TestSupport.texts(a.getWindow().getDecorView());
    }

    /** Clicks the nearest clickable view around the text shown. */
    static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull(text, v);
        // Climbs from the matched text to its parents until one of them has a visible view with a
        // click listener somewhere in its subtree. A row's label usually has no listener of its
        // own.
        for (View c = null; (c = clickable(v)) == null; ) v = (View) v.getParent();
        clickable(v).performClick();
    }

    /**
     * Depth-first, in child order: a visible view with a listener wins over its children, and an
     * invisible view hides its whole subtree.
     */
    static View clickable(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v.hasOnClickListeners()) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) return c;
        }
        return null;
    }

    /**
     * Matches the whole text exactly, not a substring, and ignores views that are not VISIBLE
     * together with their subtrees.
     */
    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void siteShowsItsScenesFromTheServerAndOpensOne() throws Exception {
        TestSupport.backend();
        city("Lumora");
        SceneListActivity a = open(101);
        // The scenes arrive asynchronously from the server, so the test waits for the last one
        // before reading the list.
        TestSupport.await("the scenes", () -> shown(a).contains("花园"));
        List<String> texts = shown(a);
        assertTrue(texts.containsAll(List.of("琥珀宫", "Amber Palace", "正门", "镜厅", "下载")));

        click(a.getWindow().getDecorView(), "镜厅");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), started.getComponent().getClassName());
        Bundle b = started.getBundleExtra("bundle");
        // 镜厅 is scene 2. A guest device has not unlocked the city, so the scene opens with LOCKED
        // set.
        assertEquals(2, b.getInt("SCENE_ID"));
        assertTrue(b.getBoolean("LOCKED"));
        assertEquals(101, ((com.teltania.android.app_core.site.model.Site) b.getParcelable("SITE")).getSiteId());
    }

    @Test
    public void toolbarOpensCommentsSiteMapAndMapPicturesAndGatesTheScan() throws Exception {
        TestSupport.backend();
        city("Lumora");
        SceneListActivity a = open(101);
        TestSupport.await("the scenes", () -> shown(a).contains("花园"));

        a.findViewById(R.id.buttonComments).performClick();
        Intent comments = shadowOf(a).getNextStartedActivity();
        assertEquals(SiteCommentActivity.class.getName(), comments.getComponent().getClassName());
        assertEquals(101, comments.getIntExtra("SITE_ID", 0));

        a.findViewById(R.id.buttonSceneMap).performClick();
        Intent map = shadowOf(a).getNextStartedActivity();
        // The expected component comes from the app's own createSiteMapIntent, so this check holds
        // whichever map activity the app supplies.
        assertEquals(AppContext.getInstance().getApp().createSiteMapIntent(a, null, null).getComponent(), map.getComponent());
        assertTrue(map.getBundleExtra("bundle").getBoolean(AbstractSiteMapActivity.LOCK_KEY));

        a.findViewById(R.id.buttonPicMap).performClick();
        Intent pictures = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageViewActivity.class.getName(), pictures.getComponent().getClassName());
        ArrayList<Image> images = pictures.getParcelableArrayListExtra("IMAGE_LIST");
        assertEquals(1, images.size());
        // The map picture is a single image whose URL points at the site's map and carries an
        // auth_key query.
        assertTrue(images.get(0).url.contains("/map/101.png?auth_key="));

        // Scanning an exhibit is for unlocked cities: a guest is offered the unlock.
        a.findViewById(R.id.buttonSceneScan).performClick();
        // Scanning is gated for a guest: only the purchase dialog appears and no activity is
        // started, which the next line checks.
        assertEquals(a.getString(R.string.activity_scene_alert_scene_scan_need_purchase),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void unreachableServerOffersTheReloadWhichLoadsTheMeta() throws Exception {
        Store store = TestSupport.backend();
        city("Lumora");
        // The server is made unreachable only after the metadata has loaded, so the page opens
        // with its sites known but cannot fetch scenes.
        store.reachable = false;
        try {
            SceneListActivity a = open(102);
            // The reload button may not be inflated yet, so it is null-checked before isShown is
            // called.
            TestSupport.await("the reload", () -> a.findViewById(R.id.buttonReload) != null && a.findViewById(R.id.buttonReload).isShown());
            store.reachable = true;
            a.findViewById(R.id.buttonReload).performClick();
            TestSupport.await("the scenes", () -> shown(a).containsAll(List.of("塔基", "钟室")));
        } finally {
            // Restores reachability even if an await fails.
            store.reachable = true;
        }
    }

    @Test
    public void guestSeesThreeScenesAndUnlocksThroughTheStandInsPurchase() throws Exception {
        Store store = TestSupport.backend();
        City lumora = city("Lumora");
        // Six scenes known for the site: a guest sees three of them and a footer for the rest.
        ArrayList<Scene> six = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            // i % 3 + 1 cycles through server scenes 1, 2, 3, 1, 2, 3. Each copy gets ids 1 to 6
            // and names 场景1 to 场景6, so the rows can be counted by prefix.
            Scene copy = SiteApi.getScene(101, i % 3 + 1);
            copy.setId(i + 1);
            copy.setNameCn("场景" + (i + 1));
            six.add(copy);
        }
        // Handing the six scenes to the dispatcher before the page opens makes the page list them
        // without a server round trip.
        AppContext.getInstance().getDispatcher().putScenes(101, six);
        SceneListActivity a = open(101);
        long scenes = shown(a).stream().filter(t -> t.startsWith("场景")).count();
        assertEquals(3, scenes);
        // The footer string's #NUM# placeholder is filled with 2, the text the page is expected to
        // render for this guest.
        String footer = a.getString(R.string.activity_scenelist_item_scenelock_purchase_num_scene).replace("#NUM#", "2");
        assertTrue(shown(a).contains(footer));

        // Unpaid: the footer leads to the purchase screen with the stand-in's price.
        click(a.getWindow().getDecorView(), footer);
        ShadowActivity.IntentForResult[] purchase = new ShadowActivity.IntentForResult[1];
        // The purchase screen starts asynchronously, so the test polls for it. The one-element
        // array lets the lambda hand the intent out.
        TestSupport.await("the purchase screen", () -> (purchase[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        assertEquals(PointPurchaseActivity.class.getName(), purchase[0].intent.getComponent().getClassName());
        // The price passed on is the city's city_price in the backend multiplied by 100.
        assertEquals(store.cityByName("Lumora").optInt("city_price") * 100, purchase[0].intent.getBundleExtra("bundle").getInt("PRICE"));
        assertEquals("Lumora", purchase[0].intent.getBundleExtra("bundle").getString("CITY"));

    }

    @Test
    public void cityPaidOnTheStandInUnlocksFromTheExhibitCodeGate() throws Exception {
        Store store = TestSupport.backend();
        city("Osterhaven");
        // Records the city as paid for this device in the backend, while the app still treats the
        // device as a guest.
        store.purchase(RestApiBase.getDeviceId(), null, "Osterhaven");
        SceneListActivity a = open(301);
        TestSupport.await("the scenes", () -> shown(a).contains("码头"));
        // A guest's exhibit code asks for the unlock; the city, paid on the stand-in, unlocks.
        a.findViewById(R.id.buttonAGCode).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // ProgressDialog is itself an AlertDialog, so the wait excludes it. It ends only when the
        // notice that follows the progress is the latest dialog.
        TestSupport.await("the unlocked notice", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        // Cancelling and then idling the main looper lets the dismissal callbacks run before the
        // city's state is read.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(CityDao.findCityByTitle("Osterhaven").isDownloaded());
        // With the city unlocked, the same button now opens the keypad directly and passes it the
        // site's scenes.
        a.findViewById(R.id.buttonAGCode).performClick();
        Intent keypad = shadowOf(a).getNextStartedActivity();
        assertEquals(AGCodeInputActivity.class.getName(), keypad.getComponent().getClassName());
        ArrayList<Scene> passed = keypad.getBundleExtra("bundle").getParcelableArrayList("SCENE_LIST");
        assertTrue(passed.stream().anyMatch(s -> "吊桥".equals(s.getNameCn())));

        // Unlocked, the scenes can be searched: a keyword keeps the matching ones.
        a.findViewById(R.id.imageViewSearch).performClick();
        android.app.Dialog search = ShadowDialog.getLatestDialog();
        ((TextView) search.findViewById(R.id.editTextKeyword)).setText("吊");
        search.findViewById(R.id.buttonSearch).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shown(a).contains("吊桥"));
        assertFalse(shown(a).contains("码头"));
    }

    @Test
    public void downloadShowsLiveProgressThenInstallsTheServedPackage() throws Exception {
        TestSupport.backend();
        city("Lumora");
        // WorkManager runs work only in the app's main process.
        SceneListActivity a = open(101);
        TestSupport.await("the scenes", () -> shown(a).contains("花园"));
        // The host's DownloadManager numbers from 0, which the app takes for "not queued": the system's start at 1.
        ShadowDownloadManager dm = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        // If nothing has been queued yet, one throwaway request takes id 0, so the app's own
        // request gets a nonzero id.
        if (dm.getRequestCount() == 0) ((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(new DownloadManager.Request(android.net.Uri.parse("https://cdn.restapi.example/")));
        a.findViewById(R.id.buttonDownload).performClick();

        // The system's download service: the request the app enqueued, then its progress and its file.
        long id = SiteDao.getSite(101).getModifiedTime();
        assertEquals(2, SiteDao.getSite(101).getRating());
        DownloadManager.Request request = dm.getRequest(id);
        ShadowDownloadManager.ShadowRequest host = Shadow.extract(request);
        // Half the bytes, 100 of 200, reported as running. The test then waits for the page to
        // show 45%.
        host.setStatus(DownloadManager.STATUS_RUNNING);
        host.setTotalSize(200);
        host.setBytesSoFar(100);
        TestSupport.await("the progress", () -> shown(a).contains("45%"));

        // Fetches the package the request points at into the destination the app chose, as the
        // system would have done.
        FileDownloader.download(host.getUri().toString(), new File(host.getDestination().getPath()), null);
        host.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast is limited to the app's package and names the same download id
        // the app stored.
        a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)
                .setPackage(a.getPackageName()));
        // The receiver handed the file to the installer's work; WorkManager runs none under the host, so the test runs it.
        TestSupport.await("the installer's work", () -> !SiteDao.getSite(101).getExtraInfo().isEmpty());
        WorkInfo work = WorkManager.getInstance(a).getWorkInfosByTag("sitePackageDownloadWorkerV2").get().get(0);
        assertEquals(work.getId().toString(), SiteDao.getSite(101).getExtraInfo());
        // The worker is built with the enqueued work's id and the file's LOCAL_URI, so it finds
        // the site through the stored work id as in a real run.
        assertEquals(ListenableWorker.Result.success(), TestWorkerBuilder.from(a, SitePackageWorker.class, Executors.newSingleThreadExecutor())
                .setId(work.getId()).setInputData(new Data.Builder().putString("LOCAL_URI", host.getDestination().toString()).build()).build().doWork());
        assertEquals(10, SiteDao.getSite(101).getRating());
        // A newly opened page must reflect the installed state: no download button, and the scene
        // images extracted into the site's directory.
        SceneListActivity again = open(101);
        TestSupport.await("the scenes", () -> shown(again).contains("花园"));
        assertEquals(View.GONE, again.findViewById(R.id.buttonDownload).getVisibility());
        assertTrue(ResourcePaths.getSceneFileInSite(SiteDao.getSite(101), "scene2.png").isFile());
    }
}
