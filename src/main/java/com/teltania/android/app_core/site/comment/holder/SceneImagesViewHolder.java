/*
 * Shows a window of up to three consecutive post images starting at an index given to bind. bind
 * stores the post and the start index and loads the image at the start into the first view. For
 * the second and third views it either loads the next image or hides the view once the list has
 * run out. Each click handler opens the post's image viewer at the start index plus its slot
 * offset, after checking that this index exists and that the weakly referenced activity is still
 * there.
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

public class SceneImagesViewHolder extends PostImageHolder {
    private ImageView imageView1;
    private ImageView imageView2;
    private ImageView imageView3;

    WeakReference<SiteCommentActivity> activityRef;
    private Post post;
    /**
     * Start index of this row's window into the post's images; 0 before the first bind.
     */
    private int position = 0;

    SceneImagesViewHolder(View itemView, SiteCommentActivity activity) {
        super(itemView);
        activityRef = new WeakReference<>(activity);

        imageView1 = itemView.findViewById(R.id.imageView1);
        imageView2 = itemView.findViewById(R.id.imageView2);
        imageView3 = itemView.findViewById(R.id.imageView3);
        imageView1.setClickable(true);
        imageView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each handler checks its own index (start plus 0, 1 or 2) against the image count
                // before opening.
                if (position < post.getImages().size()) {
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.openPostImages(post, position);
                    }
                }
            }
        });

        imageView2.setClickable(true);
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((position + 1) < post.getImages().size()) {
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.openPostImages(post, position +1);
                    }
                }
            }
        });
        imageView3.setClickable(true);
        imageView3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((position + 2) < post.getImages().size()) {
                    SiteCommentActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.openPostImages(post, position +2);
                    }
                }
            }
        });
    }
    
    public static SceneImagesViewHolder create(SiteCommentActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_image_x_3, null);
        return new SceneImagesViewHolder(itemView, activity);
    }

    /**
     * The adapter position is ignored; pos is the image index where this row's window starts.
     */
    public void bind(int position, Post post, int pos) {
        this.post = post;
        this.position = pos;
        ArrayList<PostImage> images = post.getImages();
        int p = this.position;

        // The first view is never hidden; if pos is past the end, it simply gets no load.
        if (p < images.size()) {
            loadImage(images.get(p), imageView1);
        }
        p = p + 1;
        if (p < images.size()) {
            // Made visible again explicitly, because a recycled row may have hidden this view for
            // a shorter window.
            imageView2.setVisibility(View.VISIBLE);
            loadImage(images.get(p), imageView2);
        } else {
            // INVISIBLE hides the view but keeps its layout space. Example: 5 images with pos 3
            // load images 3 and 4 into views 1 and 2 and hide view 3.
            imageView2.setVisibility(View.INVISIBLE);
        }
        p = p + 1;
        if (p < images.size()) {
            imageView3.setVisibility(View.VISIBLE);
            loadImage(images.get(p), imageView3);
        } else {
            imageView3.setVisibility(View.INVISIBLE);
        }
    }
}
