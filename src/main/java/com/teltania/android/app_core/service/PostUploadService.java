/*
 * Runs background jobs selected by the intent action, one intent at a time on the IntentService
 * worker thread: uploading the current user's avatar, pushing user data to the server, publishing
 * one or all unpublished local posts, and deleting local post files. Publishing reloads the post
 * with its images and audio from the local database. Each media file whose remote key is still
 * empty is uploaded to OSS with short-lived STS credentials fetched per file, and its key is
 * recorded as soon as that upload succeeds. The post itself is published only when every media
 * step succeeded, and its server id is then stored locally so later calls skip it. Progress and
 * outcomes are reported as user events.
 */
package com.teltania.android.app_core.service;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.OssTokenApi;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.UserApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.upload.OssMultipartUploader;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.NetworkUtils;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

@Deprecated
public class PostUploadService extends IntentService {
    /**
     * The name passed to IntentService names its worker thread.
     */
    public PostUploadService() {
        super("PostUploadService");
    }

    /**
     * 更新用户信息到服务器端
     * @param user 需要更新的用户数据
     */
    private boolean updateUser(User user) {
        // Returns the server's result, or false when the API throws; the failure is only logged,
        // and the ACTION_UPDATE_USER branch ignores the result, so nothing retries it.
        try {
            return UserApi.updateUser(user);
        } catch (ApiException e) {
            Logger.error("PostUploadService", "update user failed", e);
            return false;
        }
    }

    /**
     * 上传post到服务器端
     * @param post 需要上传的post数据结构
     * @param loginToken 当前已经登录用户的token。如果为"NA"，表示非登录用户
     * @return false post已经上传或网络未连接，未上传post
     */
    private boolean uploadPost(Post post, String loginToken) {
        // 如果post已经被上传了，不再上传
        if (post.getId()>0) {
            // Returning false here and on a missing network means nothing was attempted; every
            // other path returns true, even when the post is missing locally or an upload failed,
            // so the result does not report success.
            Logger.info("PostUploadService", "Post already uploaded, ignore post upload");
            return false;
        }

        if (!NetworkUtils.isNetworkAvailable()) {
            Logger.info("PostUploadService", "network is not connected, ignore post upload");
            return false;
        }

        Logger.info("PostUploadService", "start post upload");
        // The intent's copy only supplies the local id; the stored row read through database
        // handle 1 is what gets uploaded, so keys saved by an earlier partial attempt are seen and
        // those files are not sent again.
        SQLiteDatabase database = AppContext.getInstance().getDatabase(1);
        LocalPostDao localPostDao = new LocalPostDao(database);
        Post existPost = localPostDao.getPost(post.getLocalId());
        // 本地数据库中没有该post，或该post已有服务器端id，则不上传
        if (existPost == null || existPost.getId() > 0) {
            // A post that was deleted locally, or was published after the intent was created, is
            // treated as handled.
            return true;
        }

        // 添加事件，开始上传post
        {
            // The start event is sent before any network work and carries the poster id; each path
            // below that finishes normally then sends an ok or fail event.
            UserEvent event = new UserEvent();
            event.setEventName("post_upload_start");
            event.setTarget(post.getPosterId());
            UserEventManager.getInstance().addEvent(event);
        }

        // From here post refers to the stored row, and its images and audio are loaded by its
        // local id.
        post = existPost;
        post.setImages(localPostDao.getImages(post.getLocalId()));
        post.setAudio(localPostDao.getAudio(post.getLocalId()));
        ArrayList<PostImage> images = post.getImages();
        PostAudio postAudio = post.getAudio();

        // allOk becomes false on any failed media step, but the loops keep going, so other files
        // still upload and persist their keys; the next attempt only retries what is still
        // missing.
        boolean allOk = true;

        // 上传post相关联的图片，在这里依次进行上传。如果有图片上传不成功，则不发布post。
        if (images!=null && images.size()>0) {
            for (PostImage image:images) {
                // A non-empty remote key means the image is done, and this includes the
                // placeholder key set below for missing files.
                if (!TextUtils.isEmpty(image.getRemoteKey())) { //已经上传
                    continue;
                }

                File imageFile = new File(PostFiles.getNewPostDir(), image.getImageUri());
                // A missing file gets the placeholder key "notavailable", which is stored, so the
                // image counts as done, does not block publishing and is skipped on later
                // attempts.
                if (!(imageFile.exists() && imageFile.isFile())){
                    image.setRemoteKey("notavailable");
                    SQLiteDatabase privateDatabase = AppContext.getInstance().getDatabase(0);
                    LocalPostDao localDao = new LocalPostDao(privateDatabase);
                    localDao.updateImageRemoteKey(image.getLocalId(), image.getRemoteKey());
                    Logger.warn("PostUploadService", "post image doens't exist:"+imageFile.getAbsolutePath());
                    continue;
                }

                OSSStsTokenCredentialProvider credentialProvider=null;
                OssTokenApi.OssCredentials credentials=null;
                try {
                    // A fresh token is fetched for each image; the object key to write comes from
                    // the token response, not from the file name.
                    credentials = OssTokenApi.getPostPictureUploadToken(loginToken);
                } catch (ApiException e) {
                    Logger.error("PostUploadService", "can't retrieve upload token", e);
                    allOk = false;
                    continue;
                }
                credentialProvider = new OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken);
                OSSClient oss = new OSSClient(getApplicationContext(), credentials.endPoint, credentialProvider);
                String objectPath = credentials.objectKey;

                // The uploader writes imageFile to the bucket and key taken from the token; any of
                // the three exceptions only marks the attempt failed and moves on to the next
                // image.
                OssMultipartUploader uploader = new OssMultipartUploader(oss, credentials.bucket, objectPath, imageFile);
                boolean uploadOk = false;
                try {
                    uploadOk = uploader.upload();
                } catch (IOException e) {
                    allOk = false;
                    continue;
                } catch (ClientException e) {
                    allOk = false;
                    continue;
                } catch (ServiceException e) {
                    allOk = false;
                    continue;
                }
                // The key is saved through database handle 0 right after each success, so an
                // interruption later in the loop does not lose uploads that already completed.
                if (uploadOk && !TextUtils.isEmpty(objectPath)) {
                    image.setRemoteKey(objectPath);
                    SQLiteDatabase privateDatabase = AppContext.getInstance().getDatabase(0);
                    LocalPostDao localDao = new LocalPostDao(privateDatabase);
                    localDao.updateImageRemoteKey(image.getLocalId(), image.getRemoteKey());
                } else {
                    allOk = false;
                }
            }
        }

        // 上传语音到OSS
        if ((postAudio!=null)&&TextUtils.isEmpty(postAudio.getRemoteKey())) {
            // The post's single audio file is handled like an image, including the placeholder key
            // for a missing file.
            File audioFile = new File(PostFiles.getNewPostDir(), postAudio.getUri());
            if (!(audioFile.exists() && audioFile.isFile())) {
                postAudio.setRemoteKey("notavailable");
                SQLiteDatabase privateDatabase = AppContext.getInstance().getDatabase(0);
                LocalPostDao localDao = new LocalPostDao(privateDatabase);
                localDao.updateAudioRemoteKey(postAudio.getLocalId(), postAudio.getRemoteKey());
            } else {
                OSSStsTokenCredentialProvider credentialProvider = null;
                OssTokenApi.OssCredentials credentials = null;
                try {
                    // The file hash is sent with the audio token request; the login token is read
                    // from the current user, or is an empty string with no user, instead of coming
                    // from the loginToken argument.
                    String fileMd5 = FileUtils.computeHash(audioFile);
                    credentials = OssTokenApi.getPostAudioUploadToken((AppContext.getInstance().getUser()==null?"":AppContext.getInstance().getUser().getLoginToken()), fileMd5);
                    credentialProvider = new OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken);
                    OSSClient oss = new OSSClient(getApplicationContext(), credentials.endPoint, credentialProvider);
                    String objectPath;
                    objectPath = credentials.objectKey;

                    OssMultipartUploader uploader = new OssMultipartUploader(oss, credentials.bucket, objectPath, audioFile);
                    boolean uploadOk = uploader.upload();
                    if (uploadOk) {
                        postAudio.setRemoteKey(objectPath);
                        SQLiteDatabase privateDatabase = AppContext.getInstance().getDatabase(0);
                        LocalPostDao localDao = new LocalPostDao(privateDatabase);
                        localDao.updateAudioRemoteKey(postAudio.getLocalId(), postAudio.getRemoteKey());
                    } else {
                        allOk = false;
                    }
                } catch (ApiException e) {
                    // Token, I/O and OSS failures are all logged and mark the attempt failed; no
                    // key is stored, so the audio is retried on the next attempt.
                    Logger.error("PostUploadService", "can't retrieve upload token", e);
                    allOk = false;
                } catch (IOException e) {
                    Logger.error("PostUploadService", "alioss multipart upload failed", e);
                    allOk = false;
                } catch (ClientException e) {
                    Logger.error("PostUploadService", "alioss multipart upload failed", e);
                    allOk = false;
                } catch (ServiceException e) {
                    Logger.error("PostUploadService", "alioss multipart upload failed", e);
                    allOk = false;
                }
            }
        }

        if (allOk) {
            // 所有图片、音频上传成功，继续post内容的上传
            try {
                // The returned server id is stored locally, and that stored id is what makes later
                // calls return early at the existence check above.
                int postId = PostApi.publishPost(post, loginToken);
                SQLiteDatabase privateDatabase = AppContext.getInstance().getDatabase(0);
                LocalPostDao localDao = new LocalPostDao(privateDatabase);
                localDao.updatePostRemoteId(post.getLocalId(), postId);
                UserEvent event = new UserEvent();
                event.setEventName("post_upload_ok");
                event.setTarget(post.getPosterId());
                UserEventManager.getInstance().addEvent(event);
            } catch (ApiException e) {
                Logger.error("PostUploadService", "error publishing post", e);
                e.printStackTrace();
                // Fail events, unlike the start and ok events, carry no target.
                UserEvent event = new UserEvent();
                event.setEventName("post_upload_fail");
                UserEventManager.getInstance().addEvent(event);
            }
        } else {
            UserEvent event = new UserEvent();
            event.setEventName("post_upload_fail");
            UserEventManager.getInstance().addEvent(event);
        }
        return true;
    }

    /**
     * Returns without doing anything when there is no logged-in user with a positive id or no
     * avatar file on disk. Token and OSS failures are rethrown wrapped in ApiException2, and the
     * file goes up in one put request rather than through the multipart uploader.
     */
    public void uploadAvatar() throws ApiException {
        User user = AppContext.getInstance().getUser();
        if (user == null) {
            return;
        }
        if (user.getUserId()<=0) {
            return;
        }

        File avatarFIle = ResourcePaths.getCurrentUserAvatarFile();
        if (avatarFIle==null || !avatarFIle.exists() || !avatarFIle.isFile()) {
            return;
        }

        OssTokenApi.OssCredentials credentials = null;
        try {
            credentials = OssTokenApi.getAvatarUploadToken(AppContext.getInstance().getUser().getLoginToken());
        } catch (ApiException e) {
            throw new ApiException2(e);
        }
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken);
        OSS oss = new OSSClient(getApplicationContext(), credentials.endPoint, credentialProvider);
        PutObjectRequest uploadPutObject = new PutObjectRequest(credentials.bucket, credentials.objectKey, avatarFIle.getAbsolutePath());
        try {
            oss.putObject(uploadPutObject);
        } catch (ClientException e) {
            throw new ApiException2(e);
        } catch (ServiceException e) {
            throw new ApiException2(e);
        }
        // The object key is set first and then replaced by the avatar and URL the server returns;
        // the updated user is put back into AppContext and saved to storage.
        user.setAvatar(credentials.objectKey);
        User newUser = UserApi.updateAvatar(user.getUserId(), user.getLoginToken(), credentials.objectKey);
        user.setAvatar(newUser.getAvatar());
        user.setAvatarUrl(newUser.getAvatarUrl());
        AppContext.getInstance().setUser(user);
        user.saveToStorage();
    }
    /**
     * {@inheritDoc}
     *
     * 处理调用服务时的数据：
     * <ul>
     * <li>上传用户头像</li>
     * <li>更新用户信息</li>
     * <li>上传post及其图片、语音</li>
     * <li>清理本地post</li>
     * </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent and unknown actions are ignored; an ApiException from the avatar upload is
        // logged and not rethrown, so the service goes on to later intents.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_UPLOAD_AVATAR.equals(action)) {
                try {
                    uploadAvatar();
                } catch (ApiException e) {
                    Logger.error("PostUploadService", "upload user avatar failed", e);
                    e.printStackTrace();
                }
            } else if (ACTION_UPDATE_USER.equals(action)) {
                // The user to push comes from the intent's "user" extra, not from AppContext.
                User user = intent.getParcelableExtra("user");
                if (user==null) {
                    Logger.warn("PostUploadService", "error update user");
                    return;
                }
                updateUser(user);
            } else if (ACTION_UPLOAD_POST.equals(action)) {
                // With no logged-in user the post is uploaded with the login token "NA".
                User currentUser = AppContext.getInstance().getUser();
                Post post = intent.getParcelableExtra("post");
                if (post==null) {
                    Logger.warn("PostUploadService", "error publishing post");
                    return;
                }
                uploadPost(post, currentUser!=null?currentUser.getLoginToken():"NA");
            } else if (ACTION_UPLOAD_POST_CLEAN_LOCAL.equals(action)) {
                // Deletes the post's files straight away, without checking whether it was
                // published.
                Post post = intent.getParcelableExtra("post");
                PostHelper.deletePostFiles(post);
            } else if (ACTION_UPLOAD_ALL_LOCAL_POST.equals(action)) {
                // Posts with a server id are skipped before uploadPost is called; the remaining
                // posts are processed one after another, and a failed post does not stop the rest.
                Logger.info("PostUploadService", "trig upload all local post");
                User user = AppContext.getInstance().getUser();
                ArrayList<Post> localPosts = PostHelper.loadLocalPosts();
                if (localPosts!=null) {
                    for (Post post:localPosts) {
                        if (post.getId()>0) {
                            continue;
                        }
                        Logger.info("PostUploadService", "upload local post:"+post.getLocalId());
                        uploadPost(post, user==null?"NA":user.getLoginToken());
                    }
                }
            } else if (ACTION_CLEAN_ALL_UPLOADED_LOCA_POST.equals(action)) {
                // Only posts with a server id lose their local files, so unpublished posts keep
                // the media their upload still needs.
                Logger.info("PostUploadService", "clean all uploaded local post");
                ArrayList<Post> localPosts = PostHelper.loadLocalPosts();
                if (localPosts != null) {
                    for (Post post: localPosts) {
                        if (post.getId()>0) {
                            Logger.info("PostUploadService", "clean post:"+post.getId());
                            PostHelper.deletePostFiles(post);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the avatar action is public, so it is the one action other classes can reference
     * through this class; the rest are matched only in onHandleIntent.
     */
    private static final String ACTION_UPDATE_USER = "com.teltania.android.app_core.service.action.PostUploadService.ACTION_UPDATE_USER";
    private static final String ACTION_UPLOAD_POST = "com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_POST";
    public static final String ACTION_UPLOAD_AVATAR = "com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_AVATAR";
    private static final String ACTION_UPLOAD_POST_CLEAN_LOCAL = "com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_POST_CLEAN_LOCAL";
    private static final String ACTION_UPLOAD_ALL_LOCAL_POST = "com.teltania.android.app_core.service.action.PostUploadService.UPLOAD_ALL_LOCAL_POST";
    private static final String ACTION_CLEAN_ALL_UPLOADED_LOCA_POST = "com.teltania.android.app_core.service.action.PostUploadService.ACTION_CLEAN_ALL_UPLOADED_LOCA_POST";
}
