/*
 * Signs a user in with a WeChat authorization code. start() runs the task with the code.
 * doInBackground exchanges the code for an access token, fetches the WeChat profile and logs in to
 * the app server with it. It then stores the returned user and their score, hands guest point
 * statements to that user, and saves their avatar to the current-user avatar file. onPostExecute
 * reports true or false to a weakly held listener.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.WechatApi;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

public class WechatLoginTask extends AsyncTask<String, Object, Boolean> {
    /**
     * Weak so an abandoned screen can be collected; if it is, the outcome is not delivered.
     */
    private WeakReference<WechatLoginListener> listener;

    public interface WechatLoginListener {
        public void onLoginSucceeded();
        public void onLoginFailed();
    }

    private WechatLoginTask(WechatLoginListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * Used from finally blocks so a close failure is logged rather than replacing the method's
     * return value.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e("QQLoginTask", "Error closing stream", e);
            }
        }
    }

    /**
     * Returns true only when the server answers 200 and the whole body is copied to the avatar
     * file. Connection, status and copy errors are logged and give false, and each path that got a
     * connection disconnects it.
     */
    private boolean downloadAvatar(User user, String avatarUrl) {
        boolean ret = false;
        File userAvatarFile = ResourcePaths.getCurrentUserAvatarFile();

        // Retrieve
        URL url = null;
        HttpURLConnection connection = null;
        try {
            // A malformed URL throws MalformedURLException, which is an IOException, so it lands
            // in the same catch.
            url = new URL(avatarUrl);
            connection = (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            Log.e("QQLoginTask", "Error getting http connection", e);
            return ret;
        }

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            Log.e("QQLoginTask", "Error retrieving HTTP return code", e);
            connection.disconnect();
            return ret;
        }

        if (responseCode == HttpURLConnection.HTTP_OK) {
            String contentType = connection.getContentType();
            int contentLength = connection.getContentLength();

            // 转储图像到缓存目录
            InputStream input = null;
            FileOutputStream output = null;
            try {
                input = connection.getInputStream();
                File imagePath = userAvatarFile.getParentFile();
                // Parent directories are created on demand so FileOutputStream can create the
                // file.
                if ((!imagePath.exists()) || (!imagePath.isDirectory())) {
                    imagePath.mkdirs();
                }
                output = new FileOutputStream(userAvatarFile);

                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks until read returns -1; FileOutputStream truncates an
                // existing avatar file rather than appending to it.
                while ((len=input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.flush();
                // Closed here and again in finally. Closing an already closed stream has no
                // effect, so the second close matters only when the copy threw.
                output.close();
                input.close();
            } catch (IOException e) {
                Log.e("QQLoginTask", "Error downloading image file", e);
                return ret;
            } finally {
                closeQuietly(output);
                closeQuietly(input);
                connection.disconnect();
            }
            Log.d("QQLoginTask", "file download succeeded(size:" + contentLength + ")");
            ret = true;
            return ret;
        }

        connection.disconnect();
        return ret;
    }

    /**
     * Creates and executes the task. As with any AsyncTask, it should be called on the main
     * thread, and each returned task runs once.
     */
    public static WechatLoginTask start(WechatLoginListener listener, String code) {
        WechatLoginTask task = new WechatLoginTask(listener);
        task.execute(code);
        return task;
    }

    @Override
    protected Boolean doInBackground(String... codes) {
        Boolean ret = false;
        String code = codes[0];
        try {
            WechatApi.WechatToken token = WechatApi.getAccessToken("YOUR_WECHAT_APP_ID", code);
            // Uses the token's access token and openId; a null profile ends the task with false.
            WechatApi.WechatUserInfo wechatUserInfo = WechatApi.getUserInfo(token.accessToken, token.openId);
            if (wechatUserInfo == null) {
                return ret;
            }

            User user = UserApi.loginWithWechat(wechatUserInfo);
            if (user == null) {
                return ret;
            }

            // 保存用户并转储头像
            AppContext.getInstance().setUser(user);
            // Saves the score with the last login time as its timestamp, the same pair
            // UserPointQueryTask writes from server point data.
            AppContext.getInstance().getPrefs().saveTimedPair(user.getScore(), user.getLastLoginTime());
            Logger.info("QQLoginTask", "point:" + user.getScore() + ", point ts:" + user.getLastLoginTime() + ", commission:" + user.getBalance());

            // reassign guest statements to the user
            PointStatementStore.getInstance().reassignGuestStatements(user.getUserId());
            Log.d("QQLoginTask", "user avatar:" + user.getAvatar());
            Log.d("QQLoginTask", "user avatar url:" + user.getAvatarUrl());

            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                // The download result is ignored, so a failed avatar download still counts as a
                // successful login.
                downloadAvatar(user, user.getAvatarUrl());
            }

            ret = true;

            return ret;
        } catch (ApiErrors.ApiException e) {
            Log.d("QQLoginTask", "wechat login task failed", e);
            return ret;
        }
    }


    @Override
    protected void onPostExecute(Boolean result) {
        WechatLoginListener l = listener.get();
        if (l != null) {
            if (result) {
                l.onLoginSucceeded();
            } else {
                l.onLoginFailed();
            }
        }
    }
}
