/*
 * Asks the server, through UserApi.sendRegisterVerifyCodeByEmail, to email a registration code,
 * off the main thread, and reports the outcome to a weakly held listener.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;
import android.util.Log;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;

import java.lang.ref.WeakReference;

public class SendEmailVerifyCodeTask extends AsyncTask<String, Object, Boolean> {
    WeakReference<SendCodeListener> listenerRef;

    private SendEmailVerifyCodeTask(SendCodeListener listener) {
        this.listenerRef = new WeakReference<SendCodeListener>(listener);
    }

    /**
     * Executes at once and returns the task so the caller can cancel it; a cancellation reaches no
     * listener method.
     */
    public static SendEmailVerifyCodeTask start(SendCodeListener listener, String email) {

        SendEmailVerifyCodeTask task = new SendEmailVerifyCodeTask(listener);
        task.execute(email);
        return task;
    }

    public interface SendCodeListener {
        void onSendFailed();
        void onSendSucceeded();
    }
    @Override
    protected Boolean doInBackground(String[] strings) {
        String email = strings[0];

        try {
            UserApi.sendRegisterVerifyCodeByEmail(email);
            // TRUE means only that the call returned without throwing ApiException2.
            return Boolean.TRUE;
        } catch (ApiErrors.ApiException2 e) {
            Log.e("SendEmailVerifyCodeTask", "Error sending verify Code", e);
            return Boolean.FALSE;
        }
    }

    @Override
    protected void onPostExecute(Boolean s) {
        // If the listener has been collected, the result is dropped silently.
        SendCodeListener listener = listenerRef.get();
        if (listener == null)
            return;
        if (!s) {
            listener.onSendFailed();
        } else {
            listener.onSendSucceeded();
        }
    }
}
