/*
 * Opens a post for viewing. Type 5 posts go to a product activity, with the post, the user and a
 * chat-disabling flag in a bundle; every other type goes to a full-screen image viewer. The
 * image-viewer path builds one Image entry per post image, then adds the post text and, when there
 * is audio, a source string. Posts with an id of 0 or less are read from the new-post directory on
 * disk; the others are turned into URLs through PostHelper.
 */
package com.teltania.android.app_core.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.imageviewer.ImageViewActivity;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.post.activity.PostViewTypeProductActivity;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostAudio;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.util.PostFiles;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class PostLauncher {
    /**
     * Returns a local absolute path String for a post without a positive id and a URL from
     * PostHelper otherwise. It returns null when there is no audio or the URL is malformed.
     */
    static Object resolveAudioSource(Post post) {
        PostAudio postAudio = post.getAudio();
        Object audioSrc = null;
        if (postAudio != null) {
            if (post.getId() <= 0) // post is not uploaded
                audioSrc = new File(PostFiles.getNewPostDir(), postAudio.getUri()).getAbsolutePath();
            else {
                try {
                    audioSrc = PostHelper.getAudioUrl(postAudio);
                } catch (MalformedURLException ex) {
                }
            }
        }
        return audioSrc;
    }
    /**
     * Turns a File, URL or String into a String; null or any other type yields null.
     */
    static String audioSourceToString(Object audioSrc) {
        String audioSrcStr = null;
        if (audioSrc != null) {
            if (audioSrc instanceof File) {
                audioSrcStr = ((File)audioSrc).getAbsolutePath();
            } else if (audioSrc instanceof URL) {
                audioSrcStr = ((URL)audioSrc).toString();
            } else if (audioSrc instanceof String) {
                audioSrcStr = (String) audioSrc;
            }
        }
        return audioSrcStr;
    }

    /**
     * startIndex is passed on as the position the viewer opens at; entries are added in the post's
     * image order so the index lines up.
     */
    static void openImageViewer(Context ctx, Post post, int startIndex) {
        ArrayList<PostImage> images = post.getImages();

        ArrayList<Image> imageUris = new ArrayList<>();
        File dir = PostFiles.getNewPostDir();
        int displayWidth = AppContext.getInstance().getDisplayMetrics().widthPixels;
        int displayHeight = AppContext.getInstance().getDisplayMetrics().heightPixels;
        for(PostImage postImage : images) {
            Image image = new Image();
            image.rotation = postImage.getRotation();
            // Local images carry only localPath. Uploaded ones carry only url, which is null if
            // the URL is malformed.
            if (post.getId() <= 0) // post is not uploaded
                image.localPath = new File(dir, postImage.getImageUri()).getAbsolutePath();
            else {
                try {
                    // a 90 degree rotated image swaps width and height (width = display height)
                    int r = Math.abs(postImage.getRotation() % 180);
                    URL url = null;
                    if (r >= 45 && r < 135)
                        url = PostHelper.getThumbnailUrl(postImage, displayHeight, displayWidth);
                    else
                        url = PostHelper.getThumbnailUrl(postImage, displayWidth, displayHeight);
                    image.url = url.toString();

                } catch (MalformedURLException ex) {
                    image.url = null;
                }
            }
            imageUris.add(image);
        }


        Intent intent = new Intent(ctx, ImageViewActivity.class);
        intent.putParcelableArrayListExtra("IMAGE_LIST", imageUris);
        intent.putExtra("IMAGE_INDEX", startIndex);
        intent.putExtra("TEXT", post.getContent());
        if (post.getAudio() != null) {
            Object audioSrc = resolveAudioSource(post);

            String audioSrcStr = audioSourceToString(audioSrc);
            // When no usable source was found, the extra is left out, so the viewer gets no AUDIO
            // key rather than an empty one.
            if (!TextUtils.isEmpty(audioSrcStr)) {
                intent.putExtra("AUDIO", audioSrcStr);
            }
        }
        ctx.startActivity(intent);
    }

    /**
     * disableAddBtn is stored under the activity's disable-chat key; u and disableAddBtn are not
     * used on the image-viewer path.
     */
    public static void openPost(Context context, Post post, User u, boolean disableAddBtn) {
        if (post.getType() == 5) {
            Intent postIntent = new Intent(context, PostViewTypeProductActivity.class);
            Bundle data = new Bundle();
            data.putParcelable(PostViewTypeProductActivity.EXTRA_POST, post);
            data.putParcelable(PostViewTypeProductActivity.EXTRA_USER, u);
            data.putBoolean(PostViewTypeProductActivity.EXTRA_DISABLE_CHAT, disableAddBtn);
            postIntent.putExtra("bundle", data);
            context.startActivity(postIntent);
        } else {  // open image gallery
            openImageViewer(context, post, 0);
        }
    }
}
