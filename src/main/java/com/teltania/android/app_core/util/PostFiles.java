package com.teltania.android.app_core.util;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.util.Digests;

import java.io.File;

/**
 * 发布内容时使用的临时文件
 */
public class PostFiles {

    /**
     * 录音用的临时文件（缓存目录下）
     */
    public static File getRecordingFile() {
        // Fixed name: every recording reuses and overwrites this one file.
        File cacheDir = AppContext.getInstance().getApp().getCacheDir();

        File audioFile = new File(cacheDir, "recording.dat");
        return audioFile;
    }


    /**
     * 发布用图片的临时文件（外部缓存目录下）
     */
    public static File getPostImageFile() {
        File cacheDir = getExternalCacheRoot();

        File imageFile = new File(cacheDir, "com.teltania.android.app_core.post.jpg");
        return imageFile;
    }

    /**
     * 生成一个新的用于保存录音的文件
     */
    public static File getPostAudioFile() {
        File cacheDir = AppContext.getInstance().getApp().getCacheDir();

        // 32 random characters make each call a new path, unlike the fixed names above.
        File audioFile = new File(cacheDir, "postaudio" + Digests.randomString(32));
        return audioFile;
    }

    /** Folder of the files of posts written on this device (images, thumbnails, audio). */
    public static File getNewPostDir() {
        File dir = new File(AppContext.getInstance().getApp().getFilesDir(), "newpost");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** Folder of the JSON of posts kept for offline reading. */
    public static File getPostOfflineDir() {
        File dir = new File(AppContext.getInstance().getApp().getFilesDir(), "postoffline");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    public static File getCacheDir() {
        return AppContext.getInstance().getApp().getCacheDir();
    }

    /** The external cache folder, or the internal one when there is no external storage. */
    public static File getExternalCacheRoot() {
        File dir = AppContext.getInstance().getApp().getExternalCacheDir();
        return dir != null ? dir : getCacheDir();
    }

    /** Cached JSON of one post, named by its guid. */
    public static File getPostFile(String guid) {
        File dir = new File(getCacheDir(), "post");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, guid + ".json");
    }

    /** Cached first page of the post list of a site's scene. */
    public static File getPostListFile(int siteId, int sceneId) {
        File dir = new File(getCacheDir(), "postlist");
        if (!dir.exists()) dir.mkdirs();
        return new File(dir, siteId + "_" + sceneId + ".json");
    }
}
