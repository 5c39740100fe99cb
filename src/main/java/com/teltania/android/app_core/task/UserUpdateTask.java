/*
 * Sends a User's updated profile to the server in the background and reports back through the
 * listener.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;

/**
 * 异步地更新用户资料
 */
public class UserUpdateTask extends AsyncTask<User, Object, UserUpdateTask.UserUpdateResult> {
    class UserUpdateResult {
        User user;
        int resultCode;
    }
    private UserUpdateListener listener;

    public UserUpdateTask(UserUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    protected UserUpdateResult doInBackground(User... users) {
        User user = users[0];
        UserUpdateResult result = new UserUpdateResult();
        // Stored before the call so the listener receives the same User object on success and on
        // failure.
        result.user = user;

        try {
            UserApi.updateUser(user);
        } catch (ApiErrors.ApiException e) {
            Logger.error("UserUpdateTask", "update user failed", e);
            result.resultCode = 1;
            return result;
        }

        result.resultCode = 0;
        return result;
    }

    @Override
    protected void onPostExecute(UserUpdateResult result) {
        // Both branches call onUserUpdated, so the listener learns that the task finished but not
        // whether the server accepted the update; that outcome appears only in the log.
        if (result.resultCode == 0) {
            if (listener!=null) {
                listener.onUserUpdated(result.user);
            }
        } else {
            if (listener!=null) {
                listener.onUserUpdated(result.user);
            }
        }
    }

    public interface UserUpdateListener {
        public void onUserUpdated(User user);
    }
}
