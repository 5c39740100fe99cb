/*
 * Completes a QQ login off the main thread. start passes the QQ open id and user info JSON to
 * doInBackground, which calls UserApi.loginWithQq. For a returned user it stores the user in
 * AppContext, saves the score with the last login time, moves guest point statements to the user
 * id and downloads the avatar when a URL is present. The result code, 0 for success and 1 for
 * failure, reaches the weakly held listener in onPostExecute. Avatar download problems are only
 * logged and never change the code.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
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

import org.json.JSONObject;

public class QQLoginTask extends AsyncTask<QQLoginTask.QQLoginParams, Object, QQLoginTask.QQLoginResult> {
    private WeakReference<QQLoginListener> listenerRef;


    class QQLoginResult {
        int code;
    }

    static class QQLoginParams {
        String openId;
        JSONObject userInfo;
    }


    private QQLoginTask(QQLoginListener listener) {
        listenerRef = new WeakReference<QQLoginListener>(listener);
    }

    /**
     * Writes the image at avatarUrl, in 1 KiB chunks, to the file from
     * ResourcePaths.getCurrentUserAvatarFile. Only an HTTP 200 reply writes the file; other codes
     * and connection errors leave any existing file as it was.
     */
    private void downloadAvatar(User user, String avatarUrl) {
        URL url;
        int resCode = -1;

        File file = ResourcePaths.getCurrentUserAvatarFile();

        HttpURLConnection urlConnection = null;
        try {
            url = new URL(avatarUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            Log.e("QQLoginTask", "Error getting http connection", e);
            return;
        }
        try {
            resCode = urlConnection.getResponseCode();
        } catch (IOException e) {
            Log.e("QQLoginTask", "Error retrieving HTTP return code", e);
            urlConnection.disconnect();
            return;
        }
        if (resCode == HttpURLConnection.HTTP_OK) {
            String contentType = urlConnection.getContentType();
            // Used only in the log line; HttpURLConnection gives -1 when the length is unknown.
            int contentLength = urlConnection.getContentLength();

            InputStream raw = null;
            FileOutputStream fos = null;
            try {
                raw = urlConnection.getInputStream();

                File folder = file.getParentFile();
                // Creates the avatar folder on first download so that the FileOutputStream can
                // open.
                if (!folder.exists() || !folder.isDirectory())
                    folder.mkdirs();

                fos = new FileOutputStream(file);
                byte[] buff = new byte[1024];
                int bytesRead = -1;
                while ((bytesRead = raw.read(buff)) != -1) {
                    fos.write(buff, 0, bytesRead);
                }
                fos.flush();
                fos.close();

                raw.close();

            } catch (IOException e) {
                Log.e("QQLoginTask", "Error downloading image file", e);
                // A partly written file is deleted, but only when the output stream was opened; a
                // failure before that leaves the old file in place.
                if (fos != null) {
                    closeQuietly(fos);
                    file.delete();
                }
                urlConnection.disconnect();
                return;
            } finally {
                closeQuietly(raw);
            }

            Log.d("QQLoginTask", "file download succeeded(size:" + contentLength + ")");
        }
        urlConnection.disconnect();
    }

    /**
     * Null-tolerant close that swallows IOException, so cleanup inside catch and finally blocks
     * cannot throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
    public static QQLoginTask start(QQLoginListener listener, String openId, JSONObject info) {
        QQLoginParams params = new QQLoginParams();
        params.openId = openId;
        params.userInfo = info;

        QQLoginTask task = new QQLoginTask(listener);
        task.execute(params);
        return task;
    }

    @Override
    protected QQLoginResult doInBackground(QQLoginParams[] qqLoginParams) {
        QQLoginParams params = qqLoginParams[0];
        QQLoginResult result = new QQLoginResult();
        try {
            Logger.log("QQLoginTask", "qq user:" + params.userInfo.toString());
            User user = UserApi.loginWithQq(params.openId, params.userInfo);
            // A null user is treated as failure, with no exception.
            if (user == null) {
                result.code = 1;
                return result;
            }

            AppContext.getInstance().setUser(user);
            AppContext.getInstance().getPrefs().saveTimedPair(user.getScore(), user.getLastLoginTime());
            Logger.log("QQLoginTask", "point:" + user.getScore() + ", point ts:" + user.getLastLoginTime() + ", commission:" + user.getBalance());
            // the token itself is never written to the log
            Logger.log("QQLoginTask", "TOKEN SHARE:" + (user.getTokenShare() != null ? "***" : "null"));

            PointStatementStore.getInstance().reassignGuestStatements(user.getUserId());

            Log.d("QQLoginTask", "user id:" + user.getUserId());
            Log.d("QQLoginTask", "user avatar:" + user.getAvatar());
            Log.d("QQLoginTask", "user avatar url:" + user.getAvatarUrl());
            // The avatar download runs inside doInBackground, so the success callback waits until
            // the download finishes or fails.
            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                downloadAvatar(user, user.getAvatarUrl());
            }

            result.code = 0;
        } catch (ApiErrors.ApiException2 e) {
            Log.d("QQLoginTask","qq login failed",e);
            result.code = 1;
        }
        return result;
    }

    public interface QQLoginListener {
        void onQQLoginFailed();
        void onQQLoginSucceeded();
    }
    @Override
    protected void onPostExecute(QQLoginResult result) {
        QQLoginListener listener = listenerRef.get();
        if (listener == null)
            return;
        // Any nonzero code counts as failure.
        if (result.code == 0) {
            listener.onQQLoginSucceeded();
        } else {
            listener.onQQLoginFailed();
        }
    }
}
