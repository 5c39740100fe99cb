/*
 * Signs a user in with a Weibo access token and user id. start() packs both into WeiboLoginParams
 * and executes the task. doInBackground fetches the Weibo profile and logs in to the app server
 * with it. It then stores the returned user and their score, moves guest point statements to that
 * user and saves the avatar, returning code 0 on success and 1 on any failure. onPostExecute
 * passes that outcome to a weakly held listener.
 */
package com.teltania.android.app_core.task;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.WeiboApi;
import com.teltania.android.app_core.model.PointStatementStore;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 微博登录线程，负责从微博服务器获取用户信息，并与本地服务器登录，同步用户积分和佣金
 */
public class WeiboLoginTask extends AsyncTask<WeiboLoginTask.WeiboLoginParams, Object, WeiboLoginTask.WeiboLoginResult> {
    public interface WeiboLoginListener {
        public void onLoginSucceeded();
        public void onLoginFailed();
    }
    /**
     * Weak so a pending login doesn't keep the listener alive; a collected listener gets no
     * callback.
     */
    private WeakReference<WeiboLoginListener> listener;

    /**
     * Returns true only after an HTTP 200 response is fully copied to the current-user avatar
     * file. Any IOException while opening, reading the status or copying is logged and gives
     * false.
     */
    private boolean downloadAvatar(User user, String avatarUrl) {
        boolean ret = false;
        File userAvatarFile = ResourcePaths.getCurrentUserAvatarFile();

        // Retrieve
        URL url = null;
        HttpURLConnection connection = null;
        try {
            url = new URL(avatarUrl);
            connection = (HttpURLConnection)url.openConnection();
        } catch (IOException e) {
            Log.e("WeiboLoginTask", "Error getting http connection", e);
            return ret;
        }

        int responseCode;
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            Log.e("WeiboLoginTask", "Error retrieving HTTP return code", e);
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
                // Creates missing parent directories so the output file can be opened.
                if ((!imagePath.exists()) || (!imagePath.isDirectory())) {
                    imagePath.mkdirs();
                }
                output = new FileOutputStream(userAvatarFile);

                byte[] buffer = new byte[1024];
                int len;
                // Copies in 1 KB chunks until the end of the stream; FileOutputStream truncates an
                // existing avatar file first.
                while ((len=input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
                output.flush();
                output.close();
                input.close();
            } catch (IOException e) {
                Log.e("WeiboLoginTask", "Error downloading image file", e);
                return ret;
            } finally {
                // Each stream is closed in its own try, so a failure on one still lets the other
                // close. Closing a stream the try block already closed has no effect.
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (IOException e) {
                    Log.e("WeiboLoginTask", "Error closing image file", e);
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e) {
                    Log.e("WeiboLoginTask", "Error closing input stream", e);
                }
            }
            Log.d("WeiboLoginTask", "file download succeeded(size:" + contentLength + ")");
            ret = true;
            return ret;
        }

        return ret;
    }

    private WeiboLoginTask(WeiboLoginListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    /**
     * 启动微博登录任务
     * @param accessToken  微博访问令牌
     * @param uid 微博用户ID
     * @return  WeiboLoginTask的实例
     */
    public static WeiboLoginTask start(WeiboLoginListener listener, String accessToken, String uid) {
        WeiboLoginParams params = new WeiboLoginParams();
        params.accessToken = accessToken;
        params.userId = uid;
        // The task is executed at once, so callers get a running task; an AsyncTask runs once per
        // instance and expects this call on the main thread.
        WeiboLoginTask task = new WeiboLoginTask(listener);
        task.execute(params);
        return task;
    }


    /**
     * Static, so start() can create it without a task instance; both values pass unchanged to
     * WeiboApi.getUserInfo.
     */
    static class WeiboLoginParams {
        String accessToken;
        String userId;
    }

    /**
     * 0 for success and 1 for every failure path.
     */
    class WeiboLoginResult {
        int resultCode;
    }

    @Override
    protected WeiboLoginResult doInBackground(WeiboLoginParams... weiboLoginParams) {
        WeiboLoginParams params = weiboLoginParams[0];
        WeiboLoginResult result = new WeiboLoginResult();

        try {
            WeiboApi.WeiboUser weiboUser = WeiboApi.getUserInfo(params.accessToken, params.userId);
            // A null profile, like a null login user below, counts as failure, the same as an
            // exception.
            if (weiboUser == null) {
                result.resultCode = 1;
                return result;
            }

            User user = UserApi.loginWithWeibo(weiboUser);
            if (user == null) {
                result.resultCode = 1;
                return result;
            }
            Log.d("WeiboLoginTask", "user id:" + user.getUserId());
            Log.d("WeiboLoginTask", "user avatar:" + user.getAvatar());
            Log.d("WeiboLoginTask", "user avatar url:" + user.getAvatarUrl());

            // 保存用户并转储头像
            AppContext.getInstance().setUser(user);
            // Stores the score with the last login time as its timestamp; the balance is only
            // logged, not saved here.
            AppContext.getInstance().getPrefs().saveTimedPair(user.getScore(), user.getLastLoginTime());
            Logger.info("WeiboLoginTask", "point:" + user.getScore() + ", point ts:" + user.getLastLoginTime() + ", commission:" + user.getBalance());

            // reassign guest statements to the user
            PointStatementStore.getInstance().reassignGuestStatements(user.getUserId());


            // The avatar download outcome is ignored; the login stays successful even if the
            // download fails.
            if (!TextUtils.isEmpty(user.getAvatarUrl())) {
                downloadAvatar(user, user.getAvatarUrl());
            }

            result.resultCode = 0;
            return result;
        } catch (ApiErrors.ApiException e) {
            Log.d("WeiboLoginTask", "weibo login failed", e);
            result.resultCode = 1;
            return result;
        }
    }

    @Override
    protected void onPostExecute(WeiboLoginResult result) {
        WeiboLoginListener l = listener.get();
        if (l != null) {
            // Runs on the main thread; only code 0 counts as success.
            if (result.resultCode == 0) {
                l.onLoginSucceeded();
            } else {
                l.onLoginFailed();
            }
        }
    }
}
