/*
 * Signs a user in through the HMS account kit and then logs that account into the app's own
 * backend. login launches the sign-in intent and keeps the caller's callback weakly;
 * onActivityResult parses the returned intent, copies the account fields into a HuaweiAccountInfo
 * and starts a LoginTask with them. The task calls the backend off the main thread, stores the
 * returned user and points in shared app state, moves guest statements to the user and downloads
 * the avatar. It then reports success or failure to the callback on the main thread. One eagerly
 * created instance is shared through getInstance.
 */
package com.teltania.android.huawei;

import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.hwid.HuaweiIdAuthManager;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParams;
import com.huawei.hms.support.hwid.request.HuaweiIdAuthParamsHelper;
import com.huawei.hms.support.hwid.result.AuthHuaweiId;
import com.huawei.hms.support.hwid.service.HuaweiIdAuthService;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.login.LoginLauncher;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class HuaweiLoginManager extends LoginLauncher{

    private static final String TAG = "HuaweiLoginManager";

    /**
     * Every login call overwrites the listener field on this shared instance, so only the most
     * recent caller is notified.
     */
    static HuaweiLoginManager instance = new HuaweiLoginManager();
    public static HuaweiLoginManager getInstance() {
        return instance;
    }

    /**
     * Carries the sign-in fields from onActivityResult into the background task.
     */
    class HuaweiAccountInfo {
        String openId;
        String unionId;
        String displayName;
        String avatarUrl;
    }
    class LoginResult {
        int code; // 0: success, 1: failure
    }
    /**
     * The callback is held weakly, so a finished screen can be collected; in that case the result
     * is dropped instead of delivered.
     */
    class LoginTask extends AsyncTask<HuaweiAccountInfo, Object, LoginResult> {

        private static final String TAG = "HuaweiLoginManager.LoginTask";

        private WeakReference<LoginCallback> listener;

        private LoginTask(LoginCallback listener) {
            this.listener = new WeakReference<LoginCallback>(listener);
        }

        /**
         * Copies the body at url into the current user's avatar file, creating its parent
         * directories when missing. Returns false on a connection, status or I/O error, and true
         * only after a 200 body was copied in full. doInBackground ignores the result, so a failed
         * download never fails the login.
         */
        private boolean downloadAvatar(User user, String url) {
            File file = ResourcePaths.getCurrentUserAvatarFile();

            URL myFileUrl = null;
            HttpURLConnection conn= null;

            try {
                myFileUrl = new URL(url);
                conn = (HttpURLConnection)myFileUrl.openConnection();
            } catch (IOException e) {
                Log.e(TAG, "Error getting http connection", e);
                return false;
            }

            int responseCode = 0;
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e) {
                Log.e(TAG, "Error retrieving HTTP return code", e);
                return false;
            }
            // Any status other than 200 counts as failure, and nothing is written.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            conn.getContentType();
            // Used only in the success log; it is -1 when the server sends no length.
            int fileSize = conn.getContentLength();

            InputStream is = null;
            OutputStream os = null;
            try {
                is = conn.getInputStream();
                File dir = file.getParentFile();
                if (!dir.exists() || !dir.isDirectory()) {
                    dir.mkdirs();
                }
                os = new FileOutputStream(file);
                byte[] buf = new byte[1024];
                int len;
                while((len = is.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
                os.flush();
                os.close();
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Error downloading image file", e);
                return false;
            } finally {
                // A second close on a stream already closed in the try has no effect, so the
                // finally block also covers the paths where an exception skipped those closes.
                try { if (os != null) os.close(); } catch (IOException ignored) {}
                try { if (is != null) is.close(); } catch (IOException ignored) {}
                conn.disconnect();
            }
            Log.d(TAG, "file download succeeded(size:" + fileSize+")");
            return true;
        }

        @Override
        protected LoginResult doInBackground(HuaweiAccountInfo... huaweiAccountInfos) {
            // Only the first argument is read; onActivityResult always executes the task with
            // exactly one info object.
            HuaweiAccountInfo accountInfo = huaweiAccountInfos[0];

            LoginResult result = new LoginResult();
            try {
                User user = UserApi.loginWithHuawei(accountInfo.openId, accountInfo.unionId, accountInfo.displayName, accountInfo.avatarUrl);
                // A null user from the backend is reported the same way as an API error.
                if (user == null) {
                    result.code= 1; // failure
                    return result;
                } else {
                    Log.d(TAG,"user id:" + user.getUserId());
                    Log.d(TAG,"user avatar:" + user.getAvatar());
                    Log.d(TAG,"user avatar url:" + user.getAvatarUrl());
                    // The user is stored in the shared context before the guest statements are
                    // reassigned and the avatar is fetched.
                    AppContext.getInstance().setUser(user);
                    // The score is saved together with the last-login time as a timed pair.
                    AppContext.getInstance().getPrefs().saveTimedPair(user.getScore(), user.getLastLoginTime());
                    Logger.info(TAG, "point:"+user.getScore()+", point ts:"+user.getLastLoginTime() +", commission:"+user.getBalance());
                    // if the user logged in, associate all the guest statements
                    PointStatementStore.getInstance().reassignGuestStatements(user.getUserId());

                    // try to download the new avatar
                    if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                        downloadAvatar(user, user.getAvatarUrl());
                    }
                    result.code = 0; // success
                }
            } catch(ApiErrors.ApiException2 e) {
                // Only this API error type maps to failure; any other exception is not caught
                // here.
                Log.d(TAG, "huawei login failed", e);
                result.code = 1; // failure
                return result;
            }
            return result;
        }

        @Override
        protected void onPostExecute(LoginResult result) {
            if (listener != null) {
                // If the callback has been collected, neither onSuccess nor onFailure runs.
                LoginCallback callback = listener.get();
                if (callback != null) {
                    if (result.code == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure();
                    }
                }
            }
        }
    }

    /**
     * Weak reference to the callback from the latest login call, read back in onActivityResult.
     */
    WeakReference<LoginCallback> listener;
    @Override
    public void login(LoginActivity activity, LoginCallback listener, int resultCode) {
        this.listener = new WeakReference<LoginCallback>(listener);
        // Default auth parameters plus a request for an ID token.
        HuaweiIdAuthParams param =
                new HuaweiIdAuthParamsHelper(HuaweiIdAuthParams.DEFAULT_AUTH_REQUEST_PARAM).setIdToken()
                        .createParams();
        HuaweiIdAuthService service = HuaweiIdAuthManager.getService(activity, param);
        activity.startActivityForResult(service.getSignInIntent(), resultCode);
    }

    @Override
    public void onActivityResult(int requestCode, Intent data) {
        // start async task to send data to server
        Logger.info(TAG, "handleActivityResult");
        // requestCode is not examined; the result is parsed directly from data.
        Task<AuthHuaweiId> authHuaweiIdTask = HuaweiIdAuthManager.parseAuthResultFromIntent(data);
        if (authHuaweiIdTask.isSuccessful()) {
            Logger.info(TAG, "handleActivityResult:success");
            AuthHuaweiId huaweiaccount = authHuaweiIdTask.getResult();
            Logger.info(TAG, "idToken received");
            HuaweiAccountInfo accountInfo = new HuaweiAccountInfo();
            accountInfo.openId = huaweiaccount.getOpenId();
            accountInfo.unionId = huaweiaccount.getUnionId();
            accountInfo.displayName = huaweiaccount.getDisplayName();
            accountInfo.avatarUrl = huaweiaccount.getAvatarUriString();

            // The callback is resolved now and wrapped again by the task; if it is already gone,
            // the backend login still runs but nobody is notified.
            LoginCallback callback = listener == null ? null : listener.get();
            LoginTask loginTask = new LoginTask(callback);
            loginTask.execute(accountInfo);
        } else {
            // A failed sign-in logs the status code and reports failure at once, without starting
            // the task.
            Logger.info(TAG, "sign in failed : " +((ApiException)authHuaweiIdTask.getException()).getStatusCode());
            LoginCallback callback = listener == null ? null : listener.get();
            if  (callback != null) {
                callback.onFailure();
            }
        }
    }

}
