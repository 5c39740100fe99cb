/*
 * These tests start two screens straight from their intents. MyFavoriteActivity hosts a
 * LoadingDialog whose download button enqueues one request with the system DownloadManager and
 * reports a cancel to the listener it was given. KDDownloadActivity's QR image is decoded with
 * ZXing and checked against the download link, next to the version label and Up.
 */
package com.teltania.android.app_core.site;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.teltania.android.app_core.AppHelper;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.activity.KDDownloadActivity;
import com.teltania.android.app_core.dao.SiteDao;
import com.teltania.android.app_core.site.activity.MyFavoriteActivity;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.sitemedia.LoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Screens started by their manifest entries: favourites (with the site loading dialog over it) and the app download QR. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteAndAppQrTest {
    @Test
    public void favouritesShowTheirToolbarAndTheLoadingDialogOffersTheDownloadOnce() throws Exception {
        TestSupport.backend();
        SceneListTest.city("Lumora");
        MyFavoriteActivity a = Robolectric.buildActivity(MyFavoriteActivity.class, new Intent()).setup().get();
        // Its toolbar is the action bar: it carries the screen's title.
        assertEquals(a.getString(R.string.app_name), ((Toolbar) a.findViewById(R.id.toolbar)).getTitle().toString());

        // A site not downloaded: the message and the download button, which enqueues the package once.
        boolean[] cancelled = {false};
        Site site = SiteDao.getSite(102);
        LoadingDialog d = LoadingDialog.createAndShow(a, dialog -> cancelled[0] = true, site, "正在加载");
        assertEquals("正在加载", ((TextView) d.findViewById(R.id.textview)).getText().toString());
        View download = d.findViewById(R.id.buttonDownload);
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        // The click changes the same site object; the second dialog below shows that object as a
        // site being downloaded.
        assertEquals(2, site.getRating());
        assertEquals(a.getString(R.string.activity_scene_site_added_to_download), ShadowToast.getTextOfLatestToast());
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        assertEquals(View.INVISIBLE, download.getVisibility());
        assertEquals(1, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
        d.cancel();
        // Dialog.cancel hands its cancel message to the listener through a handler, so the main
        // looper is idled before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cancelled[0]);

        // A site being downloaded: no button, and no message shows without one.
        LoadingDialog busy = LoadingDialog.createAndShow(a, null, site, null);
        assertEquals(View.GONE, busy.findViewById(R.id.buttonDownload).getVisibility());
        assertEquals(View.GONE, busy.findViewById(R.id.textview).getVisibility());
    }

    @Test
    public void appDownloadScreenShowsTheDownloadLinkAsQrAndTheVersion() throws Exception {
        KDDownloadActivity a = Robolectric.buildActivity(KDDownloadActivity.class, new Intent()).setup().get();
        Bitmap b = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.imageViewQR)).getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // The bitmap's ARGB pixels become a luminance source, and QRCodeReader throws if it finds
        // no code, which would fail the test.
        String read = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("http://m.tourguide.example", read);
        assertEquals(AppHelper.getVersionLabel(), ((TextView) a.findViewById(R.id.textViewVersion)).getText().toString());

        // Up closes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
