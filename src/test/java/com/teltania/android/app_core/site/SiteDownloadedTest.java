/*
 * Covers the downloaded-sites screen, the package installer run on good and bad zips, and the
 * start-up reconcile of sites left downloading. The install helper puts the site into the state
 * the DownloadManager receiver would leave it in, then runs SitePackageWorker synchronously.
 * Packages come from fetch, which downloads the site's signed URL from the Store backend. Each
 * test reuses SceneListTest.city for a fresh device and loaded metadata.
 */
package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.FileDownloader;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.download.SitePackageWorker;
import com.teltania.android.app_core.site.activity.SceneListActivity;
import com.teltania.android.app_core.site.activity.SiteDownloadedActivity;
import com.teltania.android.app_core.util.ResourcePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executors;

/** The downloaded sites, by city: open one, delete one, and a package that fails the installer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class SiteDownloadedTest {
    /** The installer's work on a package fetched from the stand-in (as the DownloadManager and the receiver hand it over). */
    static ListenableWorker.Result install(int siteId, File zip) throws Exception {
        // The chain the worker follows: site to download id (500 + siteId, so 601 for site 101) to
        // this work id. The worker is then run under that same work id.
        UUID work = UUID.randomUUID();
        SiteDao.setDownloading(siteId, 500 + siteId);
        SiteDao.setDownloadWorkId(500 + siteId, work.toString());
        // doWork runs on the caller's thread and returns the worker's Result.
        return TestWorkerBuilder.from(AppContext.getInstance().getApp(), SitePackageWorker.class, Executors.newSingleThreadExecutor())
                .setId(work).setInputData(new Data.Builder().putString("LOCAL_URI", zip.toURI().toString()).build()).build().doWork();
    }

    static File fetch(int siteId) throws Exception {
        File zip = File.createTempFile("site", ".zip");
        // Fetches the real package for the site from its signed URL into a temp file.
        FileDownloader.download(SiteApi.getSignedSiteUrl(siteId), zip, null);
        return zip;
    }

    @Test
    public void downloadedSitesShowByCityOpenAndDelete() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        assertEquals(ListenableWorker.Result.success(), install(101, fetch(101)));
        assertEquals(ListenableWorker.Result.success(), install(102, fetch(102)));
        SiteDownloadedActivity a = Robolectric.buildActivity(SiteDownloadedActivity.class).setup().get();
        // The list is grouped by city, so the city name shows as a heading beside the two site
        // names.
        TestSupport.await("the sites", () -> SceneListTest.shown(a).containsAll(java.util.List.of("Lumora", "琥珀宫", "钟楼")));

        SceneListTest.click(a.getWindow().getDecorView(), "琥珀宫");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(SceneListActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getBundleExtra("bundle").getInt("SITE_ID"));

        View row = SceneListTest.find(a.getWindow().getDecorView(), "钟楼");
        while (row.findViewById(R.id.imageButton) == null) row = (View) row.getParent();
        row.findViewById(R.id.imageButton).performClick();
        // Confirms the delete. Idling the main looper then lets the list refresh before it is
        // read.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SceneListTest.shown(a).contains("钟楼"));
        // Deleting removes the site's directory from disk as well as its row.
        assertFalse(ResourcePaths.getSiteDir(SiteDao.getSite(102)).exists());
        // Gone for good: the list built again keeps only the other site.
        SiteDownloadedActivity again = Robolectric.buildActivity(SiteDownloadedActivity.class).setup().get();
        TestSupport.await("the list", () -> SceneListTest.shown(again).contains("琥珀宫"));
        assertFalse(SceneListTest.shown(again).contains("钟楼"));
    }

    @Test
    public void aPackageThatIsNotTheSitesFailsAndLeavesItToDownload() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        File bad = File.createTempFile("bad", ".zip");
        java.nio.file.Files.write(bad.toPath(), "not a package".getBytes());
        ListenableWorker.Result r = install(101, bad);
        // Any result other than success passes, so failure and retry are both accepted.
        assertFalse(ListenableWorker.Result.success().equals(r));
        assertFalse(SiteDao.getDownloadedSites().stream().anyMatch(s -> s.getSiteId() == 101));
        // The rating must not reach 10, the value the install test reads after a successful
        // install.
        assertTrue(SiteDao.getSite(101).getRating() != 10);
    }

    /** At start the app reconciles sites left downloading with what the DownloadManager holds. */
    @Test
    public void pendingDownloadsAreReconciledWithTheDownloadManager() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        android.app.DownloadManager dm = (android.app.DownloadManager) AppContext.getInstance().getApp().getSystemService(android.content.Context.DOWNLOAD_SERVICE);
        long failed = 0, done = 0;
        // (the host's DownloadManager numbers from 0, which the app takes for "not queued")
        while (failed == 0) failed = dm.enqueue(new android.app.DownloadManager.Request(android.net.Uri.parse(SiteApi.getSignedSiteUrl(101)))
                .setDestinationUri(android.net.Uri.fromFile(File.createTempFile("site", ".zip"))));
        // This request's destination already holds a real package for site 201, so it can be
        // handed to the installer.
        done = dm.enqueue(new android.app.DownloadManager.Request(android.net.Uri.parse(SiteApi.getSignedSiteUrl(201)))
                .setDestinationUri(android.net.Uri.fromFile(fetch(201))));
        ((org.robolectric.shadows.ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(
                org.robolectric.Shadows.shadowOf(dm).getRequest(failed))).setStatus(android.app.DownloadManager.STATUS_FAILED);
        ((org.robolectric.shadows.ShadowDownloadManager.ShadowRequest) org.robolectric.shadow.api.Shadow.extract(
                org.robolectric.Shadows.shadowOf(dm).getRequest(done))).setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // Site 201 belongs to another city, whose sites must be loaded before its state can be
        // set.
        SiteApi.loadCityMeta(com.teltania.android.app_core.dao.CityDao.findCityByTitle("Brackenford"));
        SiteDao.setDownloading(101, failed);
        // An id of 0 stands for a site marked downloading that was never queued.
        SiteDao.setDownloading(102, 0);
        SiteDao.setDownloading(201, done);

        // Reads each site's stored id back from the DownloadManager and sets the site's state from
        // that request's status.
        com.teltania.android.app_core.download.SiteDownloadManager.getInstance().synchronizeDownloads();
        assertEquals(0, SiteDao.getSite(101).getRating()); // failed: to be downloaded again
        assertEquals(0, SiteDao.getSite(102).getRating()); // never queued
        assertEquals(2, SiteDao.getSite(201).getRating()); // fetched: handed to the installer
        // The non-empty extra info is the installer's work id, written when the package was handed
        // on.
        assertFalse(SiteDao.getSite(201).getExtraInfo().isEmpty());
    }
}
