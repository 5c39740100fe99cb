/*
 * Covers the smaller service clients against the backend. Some are called synchronously, others
 * run through tasks, loaders and workers whose callbacks are awaited with TestSupport.await. Two
 * tests check transport rules directly through RestApiBase. A conditional request answered with
 * 304 leaves the cached data and its ETag unchanged. A form changed after signParams is rejected
 * with code 1003. Worker tests call doWork() on the test thread, so the Store can be checked as
 * soon as it returns.
 */
package com.teltania.android.app_core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.task.GoogleTtsCheckTask;
import com.teltania.android.app_core.task.SceneScanTask;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.weather.WeatherLoader;
import com.teltania.android.app_core.weather.WeatherReport;
import com.teltania.android.app_core.worker.UserEventUploadWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Executors;

import backend.Store;

/**
 * The smaller services (translation, speech, weather, commercial data, geocoding, scene scan, TTS check, push,
 * event upload) and the transport rules they rest on (signature, 304).
 */
@RunWith(RobolectricTestRunner.class)
public class ServicesApiTest {

    @Test
    public void translationSpeechGeoAndPush() throws Exception {
        Store store = TestSupport.backend();
        assertEquals("[2] 你好", TranslationApi.translateText("你好", 0, 2));
        File recording = File.createTempFile("rec", ".amr");
        // The same 20000 zero bytes are sent to both recognisers.
        Files.write(recording.toPath(), new byte[20000]);
        assertEquals("hello hello", SpeechRecognitionApi.recognizeGoogle("AMR", 8000, "en-US", recording));
        assertEquals("你好 你好", SpeechRecognitionApi.recognizeXunfei("zh_cn", recording));

        Location loc = new Location("gps");
        loc.setLatitude(51.5);
        loc.setLongitude(-0.1);
        assertEquals("Brackenford", GeoApi.reverseGeocode(loc).get(0).getLocality());

        PushApi.registerPushToken("push_token_xm", "xm-123");
        // The token is stored in store.pushTokens under the channel name it was registered with.
        assertEquals("xm-123", store.pushTokens.get("push_token_xm"));
    }

    @Test
    public void weatherLoadsThenA304ReachesOnNotModified() {
        TestSupport.backend();
        // One-element arrays let the anonymous listener write results, since inner classes and
        // lambdas can capture only effectively final locals.
        String[] outcome = {null};
        WeatherReport[] report = {null};
        WeatherLoader.WeatherListener listener = new WeatherLoader.WeatherListener() {
            public void onWeatherLoaded(int cityId, WeatherReport weather) { report[0] = weather; outcome[0] = "loaded"; }
            public void onNotModified(int cityId) { outcome[0] = "304"; }
            public void onLoadFailed(int cityId) { outcome[0] = "failed"; }
        };
        WeatherLoader.load(3, "", listener);
        // await idles the main looper between checks, so callbacks posted to it get delivered.
        TestSupport.await("weather", () -> outcome[0] != null);
        assertEquals("loaded", outcome[0]);
        assertEquals("Osterhaven", report[0].cityTitle);

        // Cleared so the next await waits for the second load's callback, not the first one's.
        outcome[0] = null;
        // Sending the md5 of the report already held is expected to get onNotModified in place of
        // a new report.
        WeatherLoader.load(3, report[0].md5, listener);
        TestSupport.await("weather again", () -> outcome[0] != null);
        assertEquals("304", outcome[0]);
    }

    @Test
    public void a304KeepsTheCachedCommercialData() throws Exception {
        TestSupport.backend();
        CommercialApi.fetchCommercialData();
        String data = AppContext.getInstance().getPrefs().getStringDsfi();
        String etag = AppContext.getInstance().getPrefs().getStringDsfiDjs();
        assertTrue(data.contains("site101"));
        assertTrue(!etag.isEmpty());

        // Sending the stored ETag straight back gets HTTPCODE 304 in the returned JSON.
        assertEquals(304, RestApiBase.httpGetWithEtag("https://restapi.tourapp.example/api_commercial/commercial/queryV2/1/4", etag).getInt("HTTPCODE"));
        CommercialApi.fetchCommercialData();
        // After a 304, fetchCommercialData leaves both the cached data and its ETag in prefs as
        // they were.
        assertEquals(data, AppContext.getInstance().getPrefs().getStringDsfi());
        assertEquals(etag, AppContext.getInstance().getPrefs().getStringDsfiDjs());
    }

    @Test
    public void aBadSignatureIsRefused() throws Exception {
        TestSupport.backend();
        Hashtable params = new Hashtable();
        params.put("text", "hi");
        params.put("language_from", 0);
        params.put("language_to", 1);
        // addCommonParams fills the table in place before signParams computes the signature over
        // it.
        RestApiBase.addCommonParams(params);
        Hashtable signed = RestApiBase.signParams(params);
        // Changing a value after signing leaves the signature not matching the fields sent.
        signed.put("text", "changed after signing");
        try {
            RestApiBase.checkResult(RestApiBase.httpPostForm("https://restapi.travelguide.example/api_translation/translation/translate", signed));
            throw new AssertionError("a tampered request was answered");
        } catch (ApiErrors.InvalidCouponException e) {
            // The refusal arrives as code 1003, thrown by checkResult as InvalidCouponException.
            assertEquals(1003, e.getCode());
        }
    }

    @Test
    public void sceneScanTaskMatchesAScene() throws Exception {
        Store store = TestSupport.backend();
        File photo = File.createTempFile("scan", ".jpg");
        Files.write(photo.toPath(), new byte[1001]);
        ArrayList<Integer> matched = new ArrayList<>();
        SceneScanTask.startScan(201, 0, null, photo, new SceneScanTask.ScanListener() {
            public void onStarted() { }
            public void onTaskSubmitted(String taskId) { }
            // Each failure callback adds its own negative marker, so a failure also ends the wait
            // and the assertion shows which path was taken.
            public void onSubmitFailed() { matched.add(-1); }
            public void onPollingStarted(String taskId) { }
            public void onProgress(String taskId, int progress) { }
            public void onPollFailed(String taskId) { matched.add(-2); }
            public void onCompleted(String taskId, ArrayList<Integer> result, long consumed) { matched.addAll(result); }
            public void onEmptyTaskId() { matched.add(-3); }
            public void onCancelled(String taskId) { matched.add(-4); }
        });
        TestSupport.await("scan", () -> !matched.isEmpty());
        // The expected scene id is worked out from the 1001-byte photo: 1001 % 2 + 1 = 2.
        assertEquals(1001 % 2 + 1, (int) matched.get(0));
        // At least one scan task in the Store was polled twice.
        assertTrue(store.scanTasks.values().stream().anyMatch(t -> t.optInt("polls") == 2));
    }

    @Test
    public void ttsCheckAndEventUpload() throws Exception {
        Store store = TestSupport.backend();
        // A boxed Boolean starts null, so null means the check has not answered yet.
        Boolean[] reachable = {null};
        GoogleTtsCheckTask.start(result -> reachable[0] = result);
        TestSupport.await("tts check", () -> reachable[0] != null);
        assertTrue(reachable[0]);

        UserEvent event = new UserEvent();
        event.setEventName("api_test_event");
        UserEventManager.getInstance().addEvent(event);
        ListenableWorker.Result r = TestWorkerBuilder.from(AppContext.getInstance().getApp(), UserEventUploadWorker.class,
                Executors.newSingleThreadExecutor()).build().doWork();
        assertEquals(ListenableWorker.Result.success(), r);
        assertTrue(store.events.stream().anyMatch(e -> e.toString().contains("api_test_event")));
        // After a successful upload no event files remain pending.
        assertTrue(UserEventManager.getInstance().getPendingFiles().isEmpty());
    }
}
