/*
 * Uploads a locally stored post: its images and audio go to object storage first, then the post
 * itself is published and the returned server id is saved locally. The local post id comes from
 * the worker's input data, and all reads and writes go through one LocalPostDao. Each uploaded or
 * missing file has its remote key written back at once, so a retried run skips files already
 * handled and only repeats what failed. Any file failure, or a failed publish, records a failure
 * user event and asks WorkManager to retry; a missing post, or one that already has a server id,
 * ends with success.
 */
package com.teltania.android.app_core.worker;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.api.OssTokenApi;
import com.teltania.android.app_core.api.PostApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.upload.OssMultipartUploader;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 点帖的图片和语音上传异步脚本
 */

public class PostUploadWorker extends Worker {
    public PostUploadWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);

    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.info("PostUploadWorker","start work, thread:" + Thread.currentThread().getName()+","+Thread.currentThread().getId());
        // Do the work here--in this case, upload the images.
        int localPostId = getInputData().getInt("POST_LOCAL_ID", 0);

        SQLiteDatabase db = AppContext.getInstance().getDatabase(0);
        LocalPostDao dao = new LocalPostDao(db);

        // Returning success rather than retry keeps WorkManager from running this again for a post
        // that is not stored.
        Post post = dao.getPost(localPostId);
        if (post==null) {
            Logger.info("PostUploadWorker", "Local post doesn't exist");
            return Result.success();
        }
        // A positive id is the server id stored after a successful publish, so this check keeps a
        // rerun from publishing the same post twice.
        if (post.getId()>0) {
            // Post has been updated
            Logger.info("PostUploadWorker", "Post already uploaded, ignore post upload");
            return Result.success();
        }
        Logger.info("PostUploadWorker", "start post upload");
        // A start event is recorded on every run that gets this far, including retries.
        UserEvent evt = new UserEvent();
        evt.setEventName("post_upload_start");
        evt.setTarget(post.getPosterId());
        UserEventManager.getInstance().addEvent(evt);

        ArrayList<PostImage> images = dao.getImages(localPostId);
        // The image and audio objects are attached to the post, so the publish call below sees the
        // remote keys that are set on them during this run.
        post.setImages(images);
        PostAudio audio = dao.getAudio(localPostId);
        post.setAudio(audio);

        // Failures only set this flag and move on, so every image and the audio are still
        // attempted in one run; the flag is checked once, after all uploads.
        boolean hasUploadError = false;
        if ((images!=null) && (images.size()>0)) {
            Logger.info("PostUploadWorker", "upload post images, total image size:" + images.size());

            for (PostImage image : images) {
                // A stored remote key, including the "notavailable" mark, means an earlier run
                // already handled this file.
                if (TextUtils.isEmpty(image.getRemoteKey()) == false) {
                    Logger.info("PostUploadWorker", "post image already uploaded, skip uploading");
                    continue;
                }

                // 在上传前，检查本地图片是否存在
                boolean localImageExists = true;
                Logger.info("PostUploadWorker", "start uploading post image");
                // Image paths are stored relative to the new-post directory.
                File inputFile = new File(com.teltania.android.app_core.util.PostFiles.getNewPostDir(), image.getImageUri());
                if ((inputFile.exists() == false) || inputFile.isFile() == false) {
                    localImageExists = false;
                    // A missing local file is marked and persisted instead of being counted as an
                    // error, so it cannot block publishing and is not tried again.
                    image.setRemoteKey("notavailable");
                    dao.updateImageRemoteKey(image.getLocalId(), image.getRemoteKey());
                    Logger.warn("PostUploadWorker", "post image doens't exist:" + inputFile.getAbsolutePath());
                }
                if (localImageExists == false) {
                    continue;
                }

                OssTokenApi.OssCredentials credentials = null;
                try {
                    // Fresh credentials are fetched for each image, and the object key to upload
                    // to comes from these credentials, not from the file.
                    credentials = OssTokenApi.getPostPictureUploadToken("na");
                } catch (ApiException2 e) {
                    Logger.error("PostUploadWorker", "can't retrieve upload token", e);
                    hasUploadError = true;
                    continue;
                }

                OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken);

                OSSClient oss = new OSSClient(getApplicationContext(), credentials.endPoint, credentialProvider);
                String remoteKey = credentials.objectKey;

                boolean uploadSuccess = true;
                // IO, client and service errors are all handled like a false result: the image
                // keeps no remote key and the error flag is set.
                OssMultipartUploader uploader = new OssMultipartUploader(oss, credentials.bucket, remoteKey, inputFile);
                try {
                    boolean result = uploader.upload();
                    if (result == false) {
                        uploadSuccess = false;
                        Logger.info("PostUploadWorker", "alioss multipart upload failed");
                    }
                } catch (IOException e) {
                    uploadSuccess = false;
                    Logger.error("PostUploadWorker", "alioss multipart upload failed", e);
                } catch (ClientException e) {
                    uploadSuccess = false;
                    Logger.error("PostUploadWorker", "alioss multipart upload failed", e);
                } catch (ServiceException e) {
                    uploadSuccess = false;
                    Logger.error("PostUploadWorker", "alioss multipart upload failed", e);
                }
                if (uploadSuccess == false) {
                    hasUploadError = true;
                    continue;
                }

                // An empty object key from the credentials counts as a failure even when the
                // upload call reported success.
                if (TextUtils.isEmpty(remoteKey) == false) {

                    Logger.info("PostUploadWorker", "file upload success, key=" + remoteKey);
                    image.setRemoteKey(remoteKey);
                    // The key is saved immediately, so a later failure in this run does not cause
                    // this image to be uploaded again.
                    dao.updateImageRemoteKey(image.getLocalId(), image.getRemoteKey());
                } else {
                    Logger.info("PostUploadWorker", "file upload failed, not able to get remote_key");

                    hasUploadError = true;
                    continue;
                }
            }
        } else {
            Logger.info("PostUploadWorker", "post has no image to upload");

        }


            // Audio goes through the same steps as one image: skip it if it already has a key,
            // mark it if the file is missing, otherwise fetch credentials, upload and persist the
            // key.
            if (audio != null) {
                Logger.info("PostUploadWorker", "upload post audio");
                if (TextUtils.isEmpty(audio.getRemoteKey())==false) {
                    Logger.info("PostUploadWorker", "post audio already uploaded");
                } else {
                    // 在上传前，检查本地语音是否存在
                    boolean localAudioExists = true;
                    File inputFile = new File(com.teltania.android.app_core.util.PostFiles.getNewPostDir(), audio.getUri());
                    if ((inputFile.exists()==false) || inputFile.isFile()==false) {
                        localAudioExists = false;
                        audio.setRemoteKey("notavailable");
                        dao.updateAudioRemoteKey(audio.getLocalId(), audio.getRemoteKey());
                        Logger.info("PostUploadWorker", "post audio file doens't exist:" + inputFile.getAbsolutePath());
                    }
                    if (localAudioExists==true) {
                        try {
                            // Unlike the image requests, the audio token request sends a hash of
                            // the file and the login token, which is empty when nobody is signed
                            // in.
                            String audioMd5 = FileUtils.computeHash(inputFile);

                            OssTokenApi.OssCredentials credentials = OssTokenApi.getPostAudioUploadToken(AppContext.getInstance().getUser() == null ? "" : AppContext.getInstance().getUser().getLoginToken(), audioMd5);

                            OSSCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(credentials.accessKeyId, credentials.accessKeySecret, credentials.securityToken);

                            OSSClient oss = new OSSClient(getApplicationContext(), credentials.endPoint, credentialProvider);
                            String remoteKey = credentials.objectKey;

                            OssMultipartUploader uploader = new OssMultipartUploader(oss, credentials.bucket, remoteKey, inputFile);
                            boolean result = uploader.upload();
                            if (result == false) {
                                Logger.info("PostUploadWorker", "alioss multipart upload failed");
                                hasUploadError = true;
                            } else {
                                Logger.info("PostUploadWorker", "file upload success, key=" + remoteKey);
                                audio.setRemoteKey(remoteKey);
                                dao.updateAudioRemoteKey(audio.getLocalId(), audio.getRemoteKey());
                            }
                        } catch (ApiException2 e) {
                            Logger.error("PostUploadWorker", "can't retrieve upload token", e);
                            hasUploadError = true;
                        } catch (IOException e) {
                            Logger.error("PostUploadWorker", "alioss multipart upload failed", e);
                            hasUploadError = true;
                        } catch (ClientException e) {
                            Logger.error("PostUploadWorker", "alioss multipart upload failed", e);
                            hasUploadError = true;
                        } catch (ServiceException e) {
                            Logger.error("PostUploadWorker", "alioss multipart upload failed", e);
                            hasUploadError = true;
                        }
                    }
                }
            } else {
                Logger.info("PostUploadWorker", "post has no audio to upload");
            }

            // Publishing only happens once every file has a remote key or a missing mark;
            // otherwise a failure event is recorded and the whole worker is retried.
            if (hasUploadError==true) {
                // 转发用户事件数据
                UserEvent evt1 = new UserEvent();
                evt1.setEventName("post_upload_fail");
                UserEventManager.getInstance().addEvent(evt1);
                return Result.retry();
            }

            // 将本地帖子信息上传到服务器
            try {
                // Storing the returned id makes the server-id check near the top end any later run
                // for this post at once.
                int newPostId = PostApi.publishPost(post, "na");
                dao.updatePostRemoteId(post.getLocalId(), newPostId);


                // 转发用户事件数据
                UserEvent evt1 = new UserEvent();
                evt1.setEventName("post_upload_ok");
                evt1.setTarget(post.getPosterId());
                UserEventManager.getInstance().addEvent(evt1);

                return Result.success();
            } catch (ApiException2 e) {
                // A publish error falls through to the failure event and retry below.
                Logger.error("PostUploadWorker", "error publishing post", e);
                e.printStackTrace();
            }

            // 转发用户事件数据
            {
                UserEvent evt1 = new UserEvent();
                evt1.setEventName("post_upload_fail");
                UserEventManager.getInstance().addEvent(evt1);
            }

            return Result.retry();

    }


}
