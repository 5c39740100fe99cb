/*
 * Shows the first image of a post in a single view. A tap asks the activity to open the post's
 * images from index 0.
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

public class SingleImageHolder extends PostImageHolder {

        /**
         * Held weakly so a tap does nothing once the activity is gone.
         */
        WeakReference<SiteCommentActivity> activityRef;
        private Post post;
        private ImageView imageView;

        SingleImageHolder(View itemView, SiteCommentActivity activity) {
            super(itemView);
            activityRef = new WeakReference<SiteCommentActivity>(activity);

            imageView = (ImageView) itemView.findViewById(R.id.imageView1);

            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads post at tap time, so it needs bind to have run first; a post with no
                    // images ignores the tap.
                    if (post.getImages().size() > 0) {
                        SiteCommentActivity ma = activityRef.get();
                        if (ma != null) {
                            ma.openPostImages(post, 0);
                        }
                    }
                }
            });
        }
        public static SingleImageHolder createSingleImage(SiteCommentActivity activity) {
            View view = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_image_x_1, null);
            return new SingleImageHolder(view, activity);
        }

        public void bind(int position, Post post) {

            this.post = post;
            ArrayList<PostImage> images = post.getImages();
            // With an empty image list nothing is loaded and visibility is not touched, so the
            // view keeps its earlier content.
            if (images.size() >= 1) {
                loadImage(images.get(0), imageView);
            }
        }
    }
