/*
 * Loads cities, sites and scenes from the backend into the local DAOs and checks them. It then
 * downloads a site package and installs it twice, through SitePackageWorker and through
 * SitePackageDownloadService. Each test runs the lumora helper first, because the site and package
 * calls rely on the city and site rows it stores. Installation is checked by files on disk: scene
 * and map pictures, encrypted audio that decrypts to a WAV header, and streamed audio of the same
 * length.
 */
package com.teltania.android.app_core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.download.SitePackageWorker;
import com.teltania.android.app_core.service.SitePackageDownloadService;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.task.SiteMetaLoadTask;
import com.teltania.android.app_core.util.Crypto;
import com.teltania.android.app_core.util.ResourcePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executors;

import backend.Store;

/** Cities, sites and scenes (SiteApi, SiteMetaLoadTask), and site packages downloaded (FileDownloader) and installed. */
@RunWith(RobolectricTestRunner.class)
public class SiteApiTest {

    /** Loads the city list and the sites of Lumora, as the start and the city screen do. */
    static City lumora(Store store) throws Exception {
        // loadMetaV2 fills the local city table that CityDao.listCities reads.
        SiteApi.loadMetaV2();
        ArrayList<City> cities = CityDao.listCities();
        // Every city in the Store must appear in the local list.
        assertEquals(store.cities.size(), cities.size());
        City lumora = cities.stream().filter(c -> c.getName().equals("Lumora")).findFirst().get();
        // Lumora's flag is 2500, the same value checkCityPrice returns in the first test.
        assertEquals(2500, lumora.getFlag());
        // Loading the city meta stores its sites, which getSitesByCity later counts as 2.
        SiteApi.loadCityMeta(lumora);
        return lumora;
    }

    @Test
    public void citySitesAndSceneMetaLoadFromTheServer() throws Exception {
        Store store = TestSupport.backend();
        City lumora = lumora(store);
        assertEquals(2, SiteDao.getSitesByCity(lumora.getId()).size());
        assertEquals(2500, SiteApi.checkCityPrice(lumora.getId()));
        assertEquals("Hall of Mirrors", SiteApi.getScene(101, 2).getNameEn());

        int[] loaded = {0};
        new SiteMetaLoadTask(101, new SiteMetaLoadTask.SiteMetaLoadListener() {
            public void onSiteLoaded(int siteId, Site site) { loaded[0] = site.getPhotoCount(); }
            public void onSiteLoadError(int siteId) { loaded[0] = -1; }
            public void onNetworkError(int siteId) { loaded[0] = -2; }
            public void onStatusUpdate(int siteId, int total, int pending) { }
            public void onSiteNotFound(int siteId) { loaded[0] = -3; }
        }).start();
        // loaded stays 0 until a callback runs, and the error callbacks write negative values so a
        // failure also ends the wait.
        TestSupport.await("site meta", () -> loaded[0] != 0);
        assertEquals(4, loaded[0]);
    }

    @Test
    public void sitePackageDownloadsAndInstallsWithPicturesAudioAndMap() throws Exception {
        Store store = TestSupport.backend();
        lumora(store);
        File zip = File.createTempFile("site", ".zip");
        FileDownloader.download(SiteApi.getSignedSiteUrl(101), zip, null);
        try {
            // Inserting a 1 after auth_key= breaks the URL's signature, so the download must fail
            // with DownloadException.
            FileDownloader.download(SiteApi.getSignedSiteUrl(101).replace("auth_key=", "auth_key=1"), File.createTempFile("bad", ".zip"), null);
            throw new AssertionError("a badly signed package URL was served");
        } catch (ApiErrors.DownloadException expected) {
        }

        UUID work = UUID.randomUUID();
        SiteDao.setDownloading(101, 77);
        // The worker's UUID is recorded against 77, the value site 101 is marked as downloading
        // under.
        SiteDao.setDownloadWorkId(77, work.toString());
        ListenableWorker worker = TestWorkerBuilder.from(AppContext.getInstance().getApp(), SitePackageWorker.class, Executors.newSingleThreadExecutor())
                .setId(work).setInputData(new Data.Builder().putString("LOCAL_URI", zip.toURI().toString()).build()).build();
        // doWork runs the whole install synchronously on the test thread.
        assertEquals(ListenableWorker.Result.success(), ((SitePackageWorker) worker).doWork());

        Site site = SiteDao.getSite(101);
        assertTrue(SiteDao.getDownloadedSites().stream().anyMatch(s -> s.getSiteId() == 101));
        assertTrue(ResourcePaths.getSceneFileInSite(site, "scene2.png").isFile());
        assertTrue(ResourcePaths.getSitemapResourceFile(site, "map0.png").isFile());
        File plain = File.createTempFile("audio", ".wav");
        // Audio is installed encrypted; decryptFile writes the plain version into plain and must
        // report success.
        assertTrue(Crypto.decryptFile(ResourcePaths.getLocalAudioFile(site, "scene2.wav"), plain));
        // ISO-8859-1 maps each byte to one char, so the first four bytes read as RIFF, the WAV
        // header.
        assertEquals("RIFF", new String(Files.readAllBytes(plain.toPath()), 0, 4, "ISO-8859-1"));

        // The older installer (SitePackageDownloadService) takes the same package.
        Intent download = new Intent(SitePackageDownloadService.DOWNLOAD_ACTION).putExtra(SitePackageDownloadService.SITE_EXTRA, SiteDao.getSite(102));
        // onStart is called directly on the created service, with start id 1 and the Intent naming
        // site 102.
        Robolectric.buildService(SitePackageDownloadService.class, download).create().get().onStart(download, 1);
        // The service installs off the test thread; the wait ends once site 102's rating reads 10.
        TestSupport.await("service install", () -> SiteDao.getSite(102).getRating() == 10);
        assertTrue(ResourcePaths.getLocalAudioFile(SiteDao.getSite(102), "scene1.wav").isFile());

        File stream = File.createTempFile("stream", ".wav");
        FileDownloader.download(ResourcePaths.getAudioUrl(101, 2, 60), stream, null);
        // The audio streamed for site 101, scene 2 must be as long as the decrypted installed
        // file.
        assertEquals(plain.length(), stream.length());
    }
}
