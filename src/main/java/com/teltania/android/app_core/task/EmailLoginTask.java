/*
 * Logs a user in with an email and a code off the main thread via an AsyncTask. start packs both
 * into LoginParams and executes the task. doInBackground saves the email to prefs and verifies it
 * through UserApi.verifyEmailCode. On success it stores the user, records the score with the last
 * login time and moves guest point statements to the user id. The outcome travels as code 0
 * (success) or 1 (failure) to onPostExecute, which calls the listener on the main thread.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;

import java.lang.ref.WeakReference;

public class EmailLoginTask extends AsyncTask<EmailLoginTask.LoginParams, Object, EmailLoginTask.LoginResult> {
    /**
     * Weak so that a finished or destroyed listener, such as a screen, can be collected; results
     * that arrive after that are dropped.
     */
    WeakReference<LoginListener> listenerRef;


    static class LoginParams {
        String email;
        String password;
    }

    private EmailLoginTask(LoginListener listener) {
        listenerRef = new WeakReference<LoginListener>(listener);
    }

    public static EmailLoginTask start(LoginListener listener, String email, String password) {
        LoginParams params = new LoginParams();
        params.email = email;
        params.password = password;

        EmailLoginTask task = new EmailLoginTask(listener);
        task.execute(params);
        return task;
    }

    class LoginResult {
        int code;
    }

    @Override
    protected LoginResult doInBackground(LoginParams... loginParams) {
        LoginParams params = loginParams[0];
        // Saved before verification, so the email is kept even when the login fails.
        AppContext.getInstance().getPrefs().saveStringFjda(params.email);

        User user = null;
        try {
            user = UserApi.verifyEmailCode(params.email, params.password);
        } catch (ApiErrors.ApiException2 e) {
            Log.e("EmailLoginTask", "Error verifying user login", e);
            LoginResult result = new LoginResult();
            result.code = 1;
            return result;
        }

        // A null user without an exception is also reported as failure, code 1.
        if (user != null) {
            AppContext.getInstance().setUser(user);
            AppContext.getInstance().getPrefs().saveTimedPair(user.getScore(), user.getLastLoginTime());
            Logger.log("EmailLoginTask","point:"+user.getScore()+", point ts:" + user.getLastLoginTime()+", commission:"+user.getBalance());

            PointStatementStore.getInstance().reassignGuestStatements(user.getUserId());
            LoginResult result = new LoginResult();
            result.code = 0;
            return result;
        }
        LoginResult result = new LoginResult();
        result.code = 1;
        return result;
    }

    public interface LoginListener {
        void onLoginFailed();
        void onLoginCancelled();
        void onLoginSucceeded();
    }

    @Override
    protected void onPostExecute(LoginResult loginResult) {
        LoginListener listener = listenerRef.get();
        if (listener==null)
            return;
        // Only codes 0 and 1 are produced here; any other code would call no listener method.
        switch (loginResult.code) {
            case 0:
                listener.onLoginSucceeded();
                break;
            case 1:
                listener.onLoginFailed();
                break;
        }
    }

    @Override
    protected void onCancelled() {
        LoginListener listener = listenerRef.get();
        if (listener==null)
            return;
        listener.onLoginCancelled();
    }
}
