/*
 * Logs a user out. doInBackground clears the local login first, then unregisters the user's device
 * binding and ends the server session, using the id and token kept on the passed User.
 * onPostExecute reports back to the listener if it is still reachable.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.MessageApi;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.model.User;

import java.lang.ref.WeakReference;

/**
 * 用户登出异步任务
 */
public class UserLogoutTask extends AsyncTask<User, Object, UserLogoutTask.UserLogoutResult> {
    /**
     * Held weakly so a pending task doesn't keep the listener alive; if it has been collected, the
     * result is dropped.
     */
    private WeakReference<UserLogoutListener> listener;

    public class UserLogoutResult {
        User user;
        int resultCode;
    }

    public UserLogoutTask(UserLogoutListener listener) {
        this.listener = new WeakReference<>(listener);
    }


    @Override
    protected UserLogoutResult doInBackground(User... users) {
        User user = users[0];

        // 执行用户登出流程
        AppContext.getInstance().logout();

        // 解除绑定的设备
        try {
            // Each remote step is tried on its own, so a failed unregister still lets the server
            // logout run; failures are only logged.
            MessageApi.unregisterUser(user.getUserId(), user.getLoginToken());
        } catch (ApiErrors.ApiException e) {
            Log.e("UserLogoutTask", "unregUserInfo failed");
        }
        try {
            UserApi.logout(user.getUserId(), user.getLoginToken());
        } catch (ApiErrors.ApiException e) {
            Log.e("UserLogoutTask", "user logout failed");
        }


        UserLogoutResult result = new UserLogoutResult();
        result.user = user;
        // Set to 0 whatever the remote calls did, so a reachable listener gets onLogoutSucceeded.
        result.resultCode = 0;
        return result;
    }

    @Override
    protected void onPostExecute(UserLogoutResult result) {
        UserLogoutListener l = listener.get();
        if (l != null) {
            if (result.resultCode == 0) {
                l.onLogoutSucceeded(result.user);
            } else {
                l.onLogoutFailed(result.user);
            }
        }
    }

    public interface UserLogoutListener {
        public void onLogoutSucceeded(User user);
        public void onLogoutFailed(User user);
    }
}
