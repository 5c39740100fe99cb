/*
 * The host's stand-in: what a phone and its launcher do to start the app, done under Robolectric (the host of
 * this project), and no more. It starts the backend stand-in (the app's server), launches the activity that the
 * manifest declares for MAIN/LAUNCHER as the system would, takes the one step that the first start asks of the
 * person (agreeing to the privacy notice), waits until the main screen shows the stand-in's cities and sites, and
 * saves a picture of that screen to <build dir>/main-screen.png.
 * Run: mvn -B test -Dtest=AppHost
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ActivityScenario;
import androidx.test.core.app.ApplicationProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import backend.Backend;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class AppHost {
    @Test
    public void start() throws Exception {
        Store store = Backend.start();

        // The launcher's part: the activity that the manifest declares for MAIN/LAUNCHER, started in a new task.
        Context context = ApplicationProvider.getApplicationContext();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("the manifest declares no launcher activity");
        Intent launch = new Intent(main).setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ActivityScenario<Activity> scenario = ActivityScenario.launch(launch);
        AtomicReference<Activity> shown = new AtomicReference<>();
        scenario.onActivity(shown::set);
        Activity activity = shown.get();

        // The person's step: the first start asks to agree to the privacy notice.
        waitFor("the privacy notice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog notice = ShadowDialog.getLatestDialog();
        ((AlertDialog) notice).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The main screen is up when it shows the name of one of the stand-in's cities and that city's sites.
        waitFor("the main screen with the stand-in's cities and sites", () -> showsCityAndSites(activity, store));
        // a few seconds of the screen standing still (pictures arrive, scroll bars fade), as the person would see it
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }

        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File out = new File(buildDir(), "main-screen.png");
        try (FileOutputStream o = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        System.out.println("main screen saved to " + out.getAbsolutePath());
    }

    private static boolean showsCityAndSites(Activity activity, Store store) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        for (JSONObject city : store.cities.values()) {
            if (!texts.contains(city.optString("city"))) continue;
            JSONArray sites = city.optJSONArray("sites");
            boolean all = sites.length() > 0;
            for (int i = 0; i < sites.length(); i++) all &= texts.contains(sites.optJSONObject(i).optString("TITLE"));
            if (all) return true;
        }
        return false;
    }

    private static void texts(View v, List<String> into) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) into.add(String.valueOf(((TextView) v).getText()));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), into);
    }

    /** The build dir that the build gives the backend's files (…/backend/tls.p12), else target. */
    private static File buildDir() {
        String keystore = System.getProperty("backend.keystore");
        return keystore == null ? new File("target") : new File(keystore).getAbsoluteFile().getParentFile().getParentFile();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            idle();
            Thread.sleep(20);
        }
    }
}
