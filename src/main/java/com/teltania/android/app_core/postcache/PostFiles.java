package com.teltania.android.app_core.postcache;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.common.Digests;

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
        File cacheDir = AppContext.getInstance().getApp().getExternalCacheDir();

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
}
