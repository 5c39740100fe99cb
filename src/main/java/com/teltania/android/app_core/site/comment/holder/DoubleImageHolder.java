/*
 * Shows two images of a post side by side, from a given offset in the post's image list. A tap on
 * either image asks the activity to open the post's images at that image's index in the full list.
 * bind must run before taps, because the listeners read post and imageOffset as they are at tap
 * time.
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

public class DoubleImageHolder extends PostImageHolder {

        /**
         * Held weakly so the holder does not keep the activity alive; taps do nothing once it is
         * gone.
         */
        WeakReference<SiteCommentActivity> activityRef;
        private Post post;

        /**
         * Index in the post's image list of the image shown in the first view.
         */
        private int imageOffset = 0;

        private ImageView firstImageView;
        private ImageView secondImageView;

        DoubleImageHolder(View itemView, SiteCommentActivity ma) {
            super(itemView);
            activityRef = new WeakReference<SiteCommentActivity>(ma);

            firstImageView = (ImageView) itemView.findViewById(R.id.imageView1);
            secondImageView = (ImageView) itemView.findViewById(R.id.imageView2);

            firstImageView.setClickable(true);
            firstImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (post.getImages().size() > 0) {
                        SiteCommentActivity ma = activityRef.get();
                        if (ma != null) {
                            // The index passed is the image's place in the whole list, so offset 2
                            // opens image 2.
                            ma.openPostImages(post, imageOffset + 0);
                        }
                    }
                }
            });

            secondImageView.setClickable(true);
            secondImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (post.getImages().size() > 1) {
                        SiteCommentActivity ma = activityRef.get();
                        if (ma != null) {
                            ma.openPostImages(post, imageOffset + 1);
                        }
                    }
                }
            });
        }

        public static DoubleImageHolder createDoubleImage(SiteCommentActivity ma) {
            View view = ma.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_image_x_2, null);
            return new DoubleImageHolder(view, ma);
        }

        /**
         * With 3 images and offset 2, the first view shows image 2 and the second view becomes
         * invisible, since 3 < 3 fails. INVISIBLE still keeps the slot's space, so both images
         * keep their place in the row.
         */
        public void bind(int position, Post post, int offset) {

            this.post = post;
            this.imageOffset = offset;
            ArrayList<PostImage> images = post.getImages();
            if (offset < post.getImages().size() ) {
                loadImage(images.get(imageOffset), firstImageView);
                firstImageView.setVisibility(View.VISIBLE);
            } else {
                firstImageView.setVisibility(View.INVISIBLE);
            }
            if (offset + 1 < post.getImages().size()) {
                loadImage(images.get(imageOffset + 1), secondImageView);
                secondImageView.setVisibility(View.VISIBLE);
            } else {
                secondImageView.setVisibility(View.INVISIBLE);
            }

        }

    }
