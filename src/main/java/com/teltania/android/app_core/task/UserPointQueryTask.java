/*
 * Fetches the current point balance and commission and caches them in preferences. start() runs
 * each query on one shared single-thread executor. doInBackground asks the server for the
 * logged-in user's points, or for the device's points when there is no user or the token has
 * expired. It then stores the points with their timestamp, and the commission, through AppContext
 * prefs, and onPostExecute calls the listener.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserPointQueryTask extends AsyncTask<String, Object, UserPointQueryTask.UserPointQueryResult> {
    private UserPointQueryListener listener;
    /**
     * Created lazily by the first start() and reused, so queries run one at a time in the order
     * they were started.
     */
    private static ExecutorService executor;

    public interface UserPointQueryListener {
        public void onPointsFailed(User user);
        public void onPointsLoaded(User user, int point, float commission);
    }

    class UserPointQueryResult {
        User user = null;
        int resultCode;
        int point = 0;
        long pointTs = 0;
        float commission = 0.0f;
    }

    /**
     * Private; instances come only from start().
     */
    private UserPointQueryTask(UserPointQueryListener listener) {
        this.listener = listener;
    }

    public static void start(UserPointQueryListener listener) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        UserPointQueryTask task = new UserPointQueryTask(listener);
        task.executeOnExecutor(executor);
    }


    @Override
    protected UserPointQueryResult doInBackground(String... string) {
        User user  = AppContext.getInstance().getUser();
        UserPointQueryResult result = new UserPointQueryResult();
        if (user != null) {
            try {
                Map<String, Object> retObj = UserApi.queryPoint(user.getLoginToken());
                // The casts require the map to hold an Integer, a Long and a Double. A missing key
                // makes unboxing throw NullPointerException, which the catch blocks here do not
                // cover.
                result.point = (Integer) retObj.get("POINT");
                result.pointTs = (Long) retObj.get("POINT_TS");

                // The Double is narrowed to float, e.g. 12.5 becomes 12.5f.
                result.commission = new Float((Double) retObj.get("COMMISSION"));
            } catch (ApiErrors.ApiAuthException e) {
                Logger.info("UserPointQueryTask", "user login token expired, clear local login");
                // An auth failure clears the local login and nulls user, so the block below falls
                // back to the device query instead of failing.
                AppContext.getInstance().logout();

                user = null;
            } catch (ApiErrors.ApiException e) {
                Logger.error("UserPointQueryTask", "error queryUserPoint", e);
                result.resultCode = 1;
                return result;
            }
        }

        if (user == null) {
            try {
                // Device points carry no commission, so commission is fixed at 0.
                Map<String, Object> retObj = UserApi.queryDevicePoint();
                result.point = (Integer) retObj.get("POINT");
                result.pointTs = (Long) retObj.get("POINT_TS");

                result.commission = 0.0f;
            } catch (ApiErrors.ApiException e) {
                Logger.error("UserPointQueryTask", "error queryUserPoint", e);
                result.resultCode = 1;
                return result;
            }
        }
        Logger.info("UserPointQueryTask", "point:" + result.point + ","
            + "commission:" + result.commission);


        // Prefs are written only after a query succeeded; both failure paths have already returned
        // with resultCode 1.
        AppContext.getInstance().getPrefs().saveTimedPair(result.point, result.pointTs);
        AppContext.getInstance().getPrefs().saveFloatFDIC(result.commission);

        Logger.info("UserPointQueryTask", "point:" + result.point + ", point ts:" + result.pointTs + ", commission:" + result.commission);

        // Null here when the device query supplied the points.
        result.user = user;
        result.resultCode = 0;
        return result;
    }

    @Override
    protected void onPostExecute(UserPointQueryResult result) {
        if (result.resultCode == 0) {
            if (listener != null) {
                listener.onPointsLoaded(result.user, result.point, result.commission);
            }
        } else {
            if (listener != null) {
                listener.onPointsFailed(result.user);
            }
        }
    }
}
