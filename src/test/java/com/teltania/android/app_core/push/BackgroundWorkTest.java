/*
 * Exercises, under Robolectric, the app's background paths: the connectivity receiver set up at
 * app start, the cloud choice and message polling that connectivity broadcasts drive, wifi state
 * logging, the log service's log-then-upload cycle, the WorkManager queues for uploads, and three
 * workers run directly. Every test shares the AppContext singleton, and most get a backend Store
 * from TestSupport.backend(). Settings a test changes stay in that singleton for later tests,
 * which is why the polling test puts its poll interval and cloud service back in a finally block.
 * Asynchronous effects are checked with TestSupport.await rather than right after the triggering
 * call.
 */
package com.teltania.android.app_core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.broadcastreceiver.ConnectivityChangeReceiver;
import com.teltania.android.app_core.dao.CityDao;
import com.teltania.android.app_core.dao.OfflineChatDao;
import com.teltania.android.app_core.model.PointStatement;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.pay.PrivateMessageTest;
import com.teltania.android.app_core.payment.PaymentMeta;
import com.teltania.android.app_core.privatemessager.PrivateMessageManager;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.service.UserLogService;
import com.teltania.android.app_core.site.model.City;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.worker.PaymentMetaQueryWorker;
import com.teltania.android.app_core.worker.PurchaseRecoverWorker;
import com.teltania.android.app_core.worker.TestWorker;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import backend.Store;

/** The receivers of network changes, the event log service and the background workers. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundWorkTest {

    /**
     * Hands the fix straight to the sync manager instead of going through a location provider, so
     * the next connectivity broadcast is handled with this position; accuracy and time are left
     * unset.
     */
    static void at(double lat, double lng) {
        Location loc = new Location("gps");
        loc.setLatitude(lat);
        loc.setLongitude(lng);
        AppContext.getInstance().getSyncManager().updateLocation(loc);
    }

    /**
     * A missing session counts as zero unread, so an await can start before the first message has
     * created the session.
     */
    static int unread(User me, User from) {
        ConversationInfo session = OfflineChatDao.findSession(me.getUserId(), from.getUserId(), 0);
        return session == null ? 0 : session.getUnreadCount();
    }

    @Test
    public void appStartRegistersTheConnectivityReceiverAndTheAudioChannel() {
        Context app = AppContext.getInstance().getApp();
        // the manifest's receiver (which Android ignores from 7 on) and the one registered at run time
        assertEquals(2, shadowOf((android.app.Application) app).getRegisteredReceivers().stream().filter(w ->
                w.broadcastReceiver instanceof ConnectivityChangeReceiver && w.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count());
        // getNotificationChannel returns null when no channel with that id was created, so a
        // non-null result shows app start created it.
        assertTrue(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("SCENE_AUDIO") != null);
    }

    @Test
    public void connectivityChangeChoosesTheCloudOnceAndTurnsMessagePollingOnAndOff() throws Exception {
        Store store = TestSupport.backend();
        SiteApi.loadMetaV2();
        Context app = AppContext.getInstance().getApp();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the connected network info the shadow reports by default, so it can be put back
        // after the disconnect step.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // Both users are logged in in turn; bob, logged in last, stays the current user, so the
        // messages sent to him are the ones polling fetches.
        User alice = PushTest.logIn(store, "alice"), bob = PushTest.logIn(store, "bob");
        // A 1000 poll interval lets the 2500 sleep below span more than two polling periods, so
        // the later check that nothing arrived means something.
        PrivateMessageManager.getInstance().setPollInterval(1000);
        try {
            // connected in Brackenford (a scope-2 city): AWS is chosen, and the messages are polled at once
            at(51.5081, -0.1281);
            PrivateMessageTest.sendFromElsewhere(alice, bob, "first");
            // The intent carries no extras; the test changes the ConnectivityManager's active
            // network instead, so the receiver's view of the state comes from there.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.await("AWS chosen", () -> "AWS".equals(AppContext.getInstance().getPrefs().getTimedString(7200)));
            TestSupport.await("first message", () -> unread(bob, alice) == 1);

            // disconnected: the polling stops, and stays stopped while no change is reported
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Idling delivers the disconnect broadcast before the active network is restored on
            // the next line; swapping the order would let the receiver see the connected state.
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(cm).setActiveNetworkInfo(connected);
            PrivateMessageTest.sendFromElsewhere(alice, bob, "second");
            // No broadcast is sent while waiting, so with polling stopped the second message stays
            // on the server and the unread count stays at 1.
            Thread.sleep(2500);
            assertEquals(1, unread(bob, alice));

            // connected again, now in Lumora (scope 1): polling resumes; the cloud chosen within two hours is kept
            at(45.4656, 9.1866);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            TestSupport.await("second message", () -> unread(bob, alice) == 2);
            assertEquals("AWS", AppContext.getInstance().getPrefs().getTimedString(7200));
        } finally {
            // Both settings are reset even when an assertion fails, so later tests sharing the
            // singletons don't keep polling every 1000 or keep this cloud choice.
            PrivateMessageManager.getInstance().setPollInterval(1000 * 60 * 10);
            SiteApi.useCloudService("ALIYUN", false);
        }
    }

    @Test
    public void wifiStateChangesAreLogged() {
        Context app = AppContext.getInstance().getApp();
        // Three NETWORK_STATE_CHANGED broadcasts but only two expected lines: CONNECTING is not
        // logged, and the WIFI_STATE_CHANGED broadcast below, sent with no extras, adds no line
        // either.
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.CONNECTED, NetworkInfo.State.CONNECTING, NetworkInfo.State.DISCONNECTED})
            app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Broadcasts are queued on the main looper; idling delivers all four before the log is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logged = ShadowLog.getLogsForTag("WIFIStatesReceiver").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(List.of("WIFI connected", "WIFI disconnected"), logged);
    }

    @Test
    public void userLogServiceLogsAnEventThenUploadsAndDeletesTheLog() throws Exception {
        Store store = TestSupport.backend();
        // A fresh id makes the event name unique, so a match in the log files or the store cannot
        // come from another test.
        String name = "log_service_" + store.newId();
        UserEvent event = new UserEvent();
        event.setEventName(name);
        File logDir = new File(AppContext.getInstance().getApp().getFilesDir(), "log");
        // The intent with action ACTION_LOG and the UserEvent extra is passed to onStartCommand;
        // create() runs onCreate first, as a real start would.
        ServiceController<UserLogService> service = Robolectric.buildService(UserLogService.class, new Intent("ACTION_LOG").putExtra("EVENT", event)).create();
        service.startCommand(0, 1);
        // Writing happens off the calling thread, so the test polls the files rather than checking
        // right after the command.
        TestSupport.await("event logged", () -> logged(logDir, name));

        // withIntent swaps the intent on the same service instance, so the upload command runs
        // against the state the log command left.
        service.withIntent(new Intent("ACTION_UPLOAD")).startCommand(0, 2);
        // store.events is read under the Store's monitor, the same lock the other tests hold when
        // they touch Store collections.
        TestSupport.await("event uploaded", () -> { synchronized (store) { return store.events.stream().anyMatch(e -> e.toString().contains(name)); } });
        // The upload ends by deleting the log, so the name must vanish from every file; a file
        // removed mid-scan is skipped by logged().
        TestSupport.await("log deleted", () -> !logged(logDir, name));
    }

    /**
     * Reads every file directly under dir whole, as default-charset text; a null listing, as for a
     * missing directory, yields false, and a file deleted between listing and reading is skipped
     * through the caught IOException.
     */
    static boolean logged(File dir, String text) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                if (new String(Files.readAllBytes(files[i].toPath())).contains(text)) return true;
            } catch (java.io.IOException e) {
                // deleted meanwhile
            }
        }
        return false;
    }

    /**
     * The uploads that the app queues wait, as unique work, for a connection. (Under the host WorkManager runs none of
     * them: it reports no process name, and its network is never validated.)
     */
    @Test
    public void eventAndPointStatementUploadsAreQueuedUntilConnected() throws Exception {
        Store store = TestSupport.backend();
        UserEvent event = new UserEvent();
        event.setEventName("queued");
        UserEventManager.getInstance().addEvent(event);
        UserEventManager.getInstance().uploadPending();
        // The statement belongs to a freshly logged-in user and is deleted in finally, so the
        // stored statements are left as they were for later tests.
        PointStatement statement = new PointStatement(PushTest.logIn(store, "dave"), 15, "bonus", "", 0, "", System.currentTimeMillis());
        PointStatementStore.getInstance().saveStatement(statement);
        try {
            PointStatementStore.getInstance().enqueueUploadWork();
            for (String unique : new String[]{"workerUserEventUploader", "workerLocalPendingPointStatementUploaderV2"}) {
                // get() blocks on the returned future; each unique name must have at least one
                // entry, since size() - 1 on an empty list throws and fails the test.
                List<WorkInfo> works = WorkManager.getInstance(AppContext.getInstance().getApp()).getWorkInfosForUniqueWork(unique).get();
                WorkInfo last = works.get(works.size() - 1);
                // Not finished, requiring CONNECTED, with no initial delay: the work is held only
                // by the network constraint.
                assertFalse(last.getState().isFinished());
                assertEquals(NetworkType.CONNECTED, last.getConstraints().getRequiredNetworkType());
                assertEquals(0, last.getInitialDelayMillis());
            }
        } finally {
            PointStatementStore.getInstance().deleteStatement(statement);
        }
    }

    /**
     * Builds the worker with TestListenableWorkerBuilder and calls doWork() on the test thread, so
     * WorkManager scheduling and constraints play no part; the cast holds because the bound is
     * Worker.
     */
    static ListenableWorker.Result run(Class<? extends Worker> worker) {
        return ((Worker) TestListenableWorkerBuilder.from(AppContext.getInstance().getApp(), worker).build()).doWork();
    }

    @Test
    public void testWorkerFetchesTheWeather() {
        TestSupport.backend();
        assertEquals(ListenableWorker.Result.success(), run(TestWorker.class));
        // The weather lookup logs under the KDWeatherAPI tag, and the test only checks that some
        // message names Lumora.
        assertTrue(ShadowLog.getLogsForTag("KDWeatherAPI").stream().anyMatch(l -> l.msg.contains("Lumora")));
    }

    @Test
    public void paymentMetaWorkerRefreshesTheStoredMetaAndKeepsItWhenTheServerFails() throws Exception {
        Store store = TestSupport.backend();
        // Seeds stored meta whose queryString the refreshed data echoes back as QUERY_STRING, next
        // to the IAP_MAP entries read from the backend.
        PaymentMeta old = new PaymentMeta();
        old.queryString = "appid=push";
        old.data = "{}";
        PaymentMeta.set(old);
        assertEquals(ListenableWorker.Result.success(), run(PaymentMetaQueryWorker.class));
        JSONObject data = new JSONObject(PaymentMeta.get().data);
        assertEquals("appid=push", data.getString("QUERY_STRING"));
        assertEquals("point_60", data.getJSONArray("IAP_MAP").getJSONObject(0).getString("name"));

        // With the backend unreachable the worker still reports success and leaves the data
        // exactly as the first refresh wrote it, compared as JSON text.
        store.reachable = false;
        assertEquals(ListenableWorker.Result.success(), run(PaymentMetaQueryWorker.class));
        // reachable is restored before the comparison, so a failed check does not leave the shared
        // Store offline.
        store.reachable = true;
        assertEquals(data.toString(), PaymentMeta.get().data);
    }

    @Test
    public void purchaseRecoverWorkerRestoresThisDevicesPurchases() throws Exception {
        Store store = TestSupport.backend();
        SiteApi.loadMetaV2();
        // A fresh device id, set in prefs, ties the backend purchase to this device, so the worker
        // restores exactly that one city.
        String device = "push-device" + store.newId();
        AppContext.getInstance().getPrefs().setDeviceId(device);
        store.purchase(device, null, "Osterhaven");
        assertEquals(ListenableWorker.Result.success(), run(PurchaseRecoverWorker.class));
        List<String> bought = CityDao.listPurchasedCities().stream().map(City::getName).collect(Collectors.toList());
        assertEquals(List.of("Osterhaven"), bought);
        assertTrue(AppContext.getInstance().getPrefs().isPurchaseRecovered());
    }
}
