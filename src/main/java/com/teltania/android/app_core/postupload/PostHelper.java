/*
 * Moves a new post from the composer into local storage and hands it to background upload.
 * createPost copies picture, thumbnail and audio files into the new-post directory, saves the Post
 * through LocalPostDao, and enqueues a PostUploadWorker with the post's local id. savePost does
 * the same without copying files. removeUploadedPosts later reloads local posts, deletes the files
 * and rows of those that have a remote id, and re-enqueues the rest. All upload work is appended
 * to one unique WorkManager chain, "workerPostUploader". Other helpers build media URLs from
 * remote keys and read or write per-post JSON files in the offline directory.
 */
package com.teltania.android.app_core.postupload;

import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.localpost.LocalPostDao;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.util.FileUtils;
import com.teltania.android.app_core.util.Logger;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.util.filter.WavFormatException;
import com.teltania.android.app_core.util.filter.WavIoException;
import com.teltania.android.app_core.worker.PostUploadWorker;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public class PostHelper {

    /**
     * The request runs only with a connected network and passes the local id as POST_LOCAL_ID.
     * With APPEND on the shared unique name, new requests queue behind existing ones instead of
     * replacing them. Calling this twice for one post queues two uploads.
     */
    private static void startUploadWorker(int postId) {
        Logger.log("PostHelper", "startPostUploadWorker, postId:" + postId);
        //创建一个Worker执行任务
        Constraints.Builder builder2 = new Constraints.Builder();
        builder2.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder2.build();

        Data.Builder data_builder = new Data.Builder();
        data_builder.putInt("POST_LOCAL_ID", postId);
        Data data = data_builder.build();

        OneTimeWorkRequest workToExecute;
        WorkRequest.Builder<OneTimeWorkRequest.Builder, OneTimeWorkRequest> builder = new OneTimeWorkRequest.Builder(PostUploadWorker.class);
        builder.setInputData(data);
        workToExecute = builder.setConstraints(constraints).build();
        WorkManager.getInstance(AppContext.getInstance().getApp()).enqueueUniqueWork("workerPostUploader", ExistingWorkPolicy.APPEND, workToExecute);
        Logger.log("PostHelper", "postUploadWork enqueued, id:" + workToExecute.getId().toString());
    }

    /**
     * The first block only logs the chain's current work. An interruption or failure there is
     * printed and the cleanup still runs.
     */
    public static void removeUploadedPosts() {
        Logger.log("PostHelper", "list existing postUploadWorker");
        Future<List<WorkInfo>> workInfos = WorkManager.getInstance(AppContext.getInstance().getApp()).getWorkInfosForUniqueWork("workerPostUploader");
        try {
            // Future.get blocks the calling thread until WorkManager answers.
            for (WorkInfo workInfo: workInfos.get()) {
                Logger.log("PostHelper", "existing work:" + workInfo.toString());
            }
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        ArrayList<Post> posts = PostHelper.loadLocalPosts();
        int totalCount = 0;
        int removedCount = 0;
        if (posts != null) {
            for (Post post : posts) {
                totalCount++;
                // An id above 0 means updatePostRemoteId has run. For example, a post with id 0
                // and local id 7 is not deleted; it is queued again through startUploadWorker(7).
                if (post.getId() > 0) {
                    removedCount++;
                    deletePostFiles(post);
                }
                else {
                    //尚未上传，重新启动上传任务
                    PostHelper.startUploadWorker(post.getLocalId());
                }
            }
        }
        Logger.log("PostHelper", "removeLocalUploadedPosts, Total local post:" + totalCount + ", removed:" + removedCount);

    }

    /**
     * Uses the images and audio held on the Post, so they must be loaded first, as getAllPosts
     * does. Names are resolved against the new-post directory where createPost stored them.
     * Missing files are skipped and failed deletes are only logged, so the database rows are
     * removed either way.
     */
    public static void deletePostFiles(Post post) {
        ArrayList<PostImage> images = post.getImages();
        if (images != null) {
            for (PostImage image : images) {
                File thumbnailFile = new File(PostFiles.getNewPostDir(), image.getThumbnailUri());
                if (thumbnailFile.exists() && thumbnailFile.isFile()) {
                    if (!thumbnailFile.delete()) {
                        Logger.error("PostHelper", "error deleting image file:" + thumbnailFile.getAbsolutePath());
                    }
                }
                File originalFile = new File(PostFiles.getNewPostDir(), image.getImageUri());
                if (originalFile.exists() && originalFile.isFile()) {
                    if (!originalFile.delete()) {
                        Logger.error("PostHelper", "error deleting image file:" + originalFile.getAbsolutePath());
                    }
                }
            }
        }

        PostAudio audio = post.getAudio();
        if (audio != null) {
            File audioFile = new File(PostFiles.getNewPostDir(), audio.getUri());
            if (audioFile.exists() && audioFile.isFile()) {
                if (!audioFile.delete()) {
                    Logger.error("PostHelper", "error deleting audio file:" + audioFile.getAbsolutePath());
                }
            }
        }

        SQLiteDatabase sqLiteDatabase = AppContext.getInstance().getDatabase(0);
        LocalPostDao dao = new LocalPostDao(sqLiteDatabase);
        dao.deletePost(post);
    }

    /**
     * Any failed copy throws WavIoException. Files copied before the failure stay in the
     * directory, and nothing is inserted or queued.
     */
    public static Post createPost(String caption, String audioPath, int audioDuration, String location, Location loc, ArrayList<LocalPicture> pictureList) throws WavIoException {
        User user = AppContext.getInstance().getUser();

        Post post = new Post();

        if (user != null) {
            post.setPosterId(user.getUserId());
            post.setPosterNickname(user.getDisplayName());
        }
        // The timestamp is in seconds; for example, 12,345 ms becomes 12.
        post.setTimestamp(System.currentTimeMillis() / 1000);
        // Kept at 0 until insertPost assigns the real id.
        post.setLocalId(0);
        post.setContent(caption);
        post.setAddress(location);
        if (loc != null) {
            post.setLatitude(loc.getLatitude());
            post.setLongitude(loc.getLongitude());
        } else {
            // Without a location fix, 0,0 is stored as the coordinates.
            post.setLatitude(0);
            post.setLongitude(0);
        }

        File newPostDir = PostFiles.getNewPostDir();
        if (!newPostDir.exists()) {
            // A failed mkdirs is only logged, and the method carries on.
            if (!newPostDir.mkdirs()) {
                Logger.error("PostHelper", "error creating post folder:" + newPostDir.getAbsolutePath());
            }
        }

        // pictureList must not be null. For each picture, getDescription gives the full image path
        // and getPath gives the thumbnail path. Each copy gets the source extension in lower case,
        // so "JPG" becomes "jpg".
        for (LocalPicture picture : pictureList) {
            //复制原始文件
            File originalFile = new File(picture.getDescription());
            String sufix = FileUtils.getExtension(originalFile);
            File newFile = FileUtils.createFile(newPostDir, sufix.toLowerCase());
            try {
                FileUtils.copy(originalFile, newFile);
            } catch (WavFormatException e) {
                throw new WavIoException(e);
            }
            String originalFileName = newFile.getName();

            try {
                // Only the copy is changed: its EXIF orientation is set to 0 and saved. The GPS
                // tags are only logged. An IOException here is logged, and the image is still
                // added to the post.
                ExifInterface exifInterface = new ExifInterface(newFile.getAbsolutePath());
                Log.d("PostHelper", "TAG_GPS_LATITUDE:" + exifInterface.getAttribute("TAG_GPS_LATITUDE"));
                Log.d("PostHelper", "TAG_GPS_LATITUDE_REF:" + exifInterface.getAttribute("TAG_GPS_LATITUDE_REF"));
                Log.d("PostHelper", "TAG_GPS_LONGITUDE:" + exifInterface.getAttribute("TAG_GPS_LONGITUDE"));
                Log.d("PostHelper", "TAG_GPS_LONGITUDE_REF:" + exifInterface.getAttribute("TAG_GPS_LONGITUDE_REF"));

                // 复制后的图片方向清零
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "0");
                exifInterface.saveAttributes();
                Log.d("PostHelper", "image orientation from exif:" + exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION));
            } catch (IOException e) {
                Logger.exception("PostHelper", "exception", e);
                e.printStackTrace();
            }

            File originalThumbnailFile = new File(picture.getPath());
            sufix = FileUtils.getExtension(originalThumbnailFile);
            File newThumbnailFile = FileUtils.createFile(newPostDir, sufix.toLowerCase());
            try {
                FileUtils.copy(originalThumbnailFile, newThumbnailFile);
            } catch (WavFormatException e) {
                throw new WavIoException(e);
            }
            String thumbnailFileName = newThumbnailFile.getName();

            PostImage image = new PostImage();
            // Only file names are stored, not paths. deletePostFiles finds them again under the
            // same directory.
            image.setImageUri(originalFileName);
            image.setThumbnailUri(thumbnailFileName);
            image.setRotation(picture.getWidth());

            post.addImage(image);

        }

        // A null or empty audioPath leaves the post without audio.
        if (!TextUtils.isEmpty(audioPath)) {
            File originalAudioFile = new File(audioPath);
            String sufix = FileUtils.getExtension(originalAudioFile);
            File newAudioFile = FileUtils.createFile(newPostDir, sufix.toLowerCase());
            try {
                FileUtils.copy(originalAudioFile, newAudioFile);
            } catch (WavFormatException e) {
                throw new WavIoException(e);
            }
            String audioFileName = newAudioFile.getName();
            PostAudio audio = new PostAudio();
            audio.setUri(audioFileName);
            audio.setAudioLength(audioDuration);

            post.setAudio(audio);
        }
        else {
            post.setAudio(null);
        }

        SQLiteDatabase sqLiteDatabase = AppContext.getInstance().getDatabase(0);
        LocalPostDao dao = new LocalPostDao(sqLiteDatabase);
        // insertPost sets the local ids on the post, its images and its audio. The worker is then
        // given the post's local id.
        dao.insertPost(post);

        startUploadWorker(post.getLocalId());

        return post;
    }

    private static String getImageBaseUrl() {
        return "http://media.example/";
    }

    private static String getAudioBaseUrl() {
        return "http://media.example/";
    }

    public static URL getImageUrl(PostImage image, int width, int height) throws MalformedURLException {
        // The remote key must be set, or "null" ends up in the URL. For example, width 200 and
        // height 100 add "/w/200/h/100" after the key.
        return new URL(getImageBaseUrl() + image.getRemoteKey() + "?imageView2/1/w/" + width + "/h/" + height);
    }

    public static URL getThumbnailUrl(PostImage image, int width, int height) throws MalformedURLException {
        // Only the larger side is sent: 200 by 100 gives "/w/200".
        return new URL(getImageBaseUrl() + image.getRemoteKey() + "?imageView2/0/w/" + Math.max(width, height));
    }

    public static URL getAudioUrl(PostAudio audio) throws MalformedURLException {
        return new URL(getAudioBaseUrl() + audio.getRemoteKey());
    }

    /**
     * Reads <postId>.json from the offline directory and returns null when there is no such file.
     * A file that fails to parse is deleted before the exception is thrown, so the next call
     * returns null.
     */
    public static Post loadPost(int postId) throws PostHelperException{
        File offlineDir = PostFiles.getPostOfflineDir();
        File originalFile = new File(offlineDir, postId + ".json");
        if (originalFile.exists() && originalFile.isFile()) {
            String jsonString = null;
            try {
                jsonString = FileUtils.readText(originalFile);
            } catch (WavFormatException e) {
                throw new PostHelperException(e);
            }
            Post post = null;
            try {
                JSONObject json = new JSONObject(jsonString);
                post = Post.fromJson(json);

            } catch (JSONException e) {
                if (!originalFile.delete()) {
                    Logger.log("PostHelper", "error deleting original json file:" + originalFile.getAbsolutePath());
                }
                throw new PostHelperException(e);
            }
            return post;

        }
        return null;
    }

    /**
     * Checks the same file that loadPost reads, and is true only for a regular file.
     */
    public static boolean hasPostFile(int postId) {
        File offlineDir = PostFiles.getPostOfflineDir();
        File originalFile = new File(offlineDir, postId + ".json");
        boolean hasFile = false;
        if (originalFile.exists() && originalFile.isFile()) {
            hasFile = true;
        }
        return hasFile;
    }

    /**
     * The file is named after the remote id from getId, not the local id, so loadPost and
     * hasPostFile must be given that same id. A post with id 0 is written as "0.json". Both
     * failure kinds are wrapped in PostHelperException.
     */
    public static void writePostJson(Post post) throws PostHelperException {
        File offlineDir = PostFiles.getPostOfflineDir();
        File originalFile = new File(offlineDir, post.getId() + ".json");
        try {
            FileUtils.writeJson(post.toJson(), originalFile);
        } catch (WavFormatException e) {
            throw new PostHelperException(e);
        } catch (JSONException e) {
            throw new PostHelperException(e);
        }

    }

    /**
     * Each returned post has its images and audio loaded, which deletePostFiles needs.
     */
    public static ArrayList<Post> loadLocalPosts() {
        SQLiteDatabase sqLiteDatabase = AppContext.getInstance().getDatabase(1);
        LocalPostDao dao = new LocalPostDao(sqLiteDatabase);
        return dao.getAllPosts();
    }

    /**
     * Inserts the given post, which gets a new local id, and queues it for upload. No files are
     * copied, so its image and audio names must already exist in the new-post directory.
     */
    public static void savePost(Post post) {
        SQLiteDatabase sqLiteDatabase = AppContext.getInstance().getDatabase(0);
        LocalPostDao dao = new LocalPostDao(sqLiteDatabase);
        dao.insertPost(post);
        startUploadWorker(post.getLocalId());
    }
}
