/*
 * Shows a post's first three images in a fixed row of three views and opens the post's image
 * viewer at the tapped index. bind stores the post. Only when the post has at least three images
 * does it pass each of the first three, with its view, to loadImage inherited from
 * PostImageHolder. Each click handler reads the post set by bind, checks that an image exists at
 * its slot's index, and calls openPostImages on the activity if the weak reference still holds it.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;
import android.widget.ImageView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PostImagesViewHolder extends PostImageHolder {
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    /**
     * Weak so the row does not keep the activity alive; taps after the activity is collected are
     * ignored.
     */
    WeakReference<SiteCommentActivity> activityRef;
    private Post post;

    PostImagesViewHolder(View itemView, SiteCommentActivity activity) {
        super(itemView);
        activityRef = new WeakReference<>(activity);

        imageView1 = itemView.findViewById(R.id.imageView1);
        imageView2 = itemView.findViewById(R.id.imageView2);
        imageView3 = itemView.findViewById(R.id.imageView3);
        imageView1.setClickable(true);
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Slot 1 opens index 0 only when the post has any image; slots 2 and 3 use the
                // thresholds 1 and 2 in the same way.
                if (post.getImages().size() > 0) {
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.openPostImages(post, 0);
                    }
                }
            }
        });

        imageView2.setClickable(true);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post.getImages().size() > 1) {
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.openPostImages(post, 1);
                    }
                }
            }
        });
        imageView3.setClickable(true);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (post.getImages().size() > 2) {
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.openPostImages(post, 2);
                    }
                }
            }
        });
    }
    
    public static PostImagesViewHolder create(SiteCommentActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_image_x_3a, null);
        return new PostImagesViewHolder(itemView, activity);
    }

    public void bind(int position, Post post) {
        this.post = post;

        ArrayList<PostImage> images = post.getImages();
        // A post with exactly 2 images skips all three loads, so the row is left as it was.
        if (images.size() >= 3) {
            loadImage(images.get(0), imageView1);
            loadImage(images.get(1), imageView2);
            loadImage(images.get(2), imageView3);
        }
    }
}
