package com.teltania.android.app_core.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.api.SiteApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.task.UserPointQueryTask;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.atomic.AtomicBoolean;

import backend.Store;

/** What the payment, order and message tests share: users of the stand-in, its cities, dialogs. */
public final class Fixtures {
    private Fixtures() { }

    /** A new user signed in on the stand-in (by e-mail) with the given points, as the app knows it. */
    public static User user(Store store, String name, int points) throws Exception {
        JSONObject u = store.login("EMAIL", name + System.nanoTime() + "@mail.example", name, "");
        synchronized (store) { u.put("POINT", points); }
        User user = new User();
        user.setUserId(u.getInt("ID"));
        user.setNickname(name);
        user.setAvatar("");
        user.setAvatarUrl("");
        user.setLoginToken(u.getString("LOGIN_TOKEN"));
        return user;
    }

    /** Logs the user in on the app and lets the app fetch its points from the stand-in. */
    static void logIn(User user) {
        AppContext.getInstance().setUser(user);
        AtomicBoolean loaded = new AtomicBoolean();
        UserPointQueryTask.start(new UserPointQueryTask.UserPointQueryListener() {
            @Override public void onPointsFailed(User u) { }
            @Override public void onPointsLoaded(User u, int point, float commission) { loaded.set(true); }
        });
        TestSupport.await("points of " + user.getNickname(), loaded::get);
    }

    /** The cities and point packages, fetched by the app from the stand-in. */
    static void loadMeta() throws Exception {
        TestSupport.backend();
        SiteApi.loadMetaV2();
    }

    /** The message of the dialog showing last (platform or AppCompat), or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d == null || !d.isShowing()) return null;
        if (d instanceof AlertDialog) return String.valueOf(shadowOf((AlertDialog) d).getMessage());
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
