/*
 * Shows one image of a post across the row and reports taps to a weakly held listener, passing the
 * image view, the post and the image index. bind records the post and the image index. It then
 * starts a Glide cross-fade load only when the index is in range, the listener still exists and
 * the image has a remote key; otherwise the view is left as it was.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;

import java.lang.ref.WeakReference;

public class PostImageViewHolder extends RecyclerView.ViewHolder {
    WeakReference<PostImageListener> listenerRef;
    ImageView image;
    /**
     * Image index within the post, not the adapter position; it is -1 until bind sets it.
     */
    int position = -1;
    Post post;

    public interface PostImageListener {
        void onImageClick(View image, Post post, int imagePosition);
    }

    PostImageViewHolder(View itemView, PostImageListener listener) {
        super(itemView);
        listenerRef = new WeakReference<>(listener);
        image = itemView.findViewById(R.id.imageView);
        image.setClickable(true);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onItemClick();
            }
        });
    }

    public static PostImageViewHolder create(AppCompatActivity activity, PostImageListener listener) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_image, null);
        return new PostImageViewHolder(itemView, listener);
    }

    /**
     * The adapter position argument is not stored; only postImagePosition decides which image is
     * shown.
     */
    public void bind(int position, Post post, int postImagePosition) {
        this.post = post;
        this.position = postImagePosition;
        PostImageListener listener = listenerRef.get();
        // With 3 images, index 2 loads and index 3 skips the load.
        if (postImagePosition < post.getImages().size()) {
            if ((this.position >= 0) && (listener != null)) {
                PostImage image = this.post.getImages().get(this.position);
                if (!TextUtils.isEmpty(image.getRemoteKey())) {
                    RequestBuilder<Drawable> builder = Glide.with(itemView).load(image.getImageModel(false)).apply(RequestOptions.fitCenterTransform());
                    // 200 ms cross-fade from the previous drawable to the new one.
                    builder.transition(DrawableTransitionOptions.withCrossFade(200));
                    builder.into(this.image);
                }
            }
        }
    }

    /**
     * Passes the ImageView itself, so the listener receives the view that was tapped along with
     * the index.
     */
    void onItemClick() {
        PostImageListener listener = listenerRef.get();
        if (listener != null) {
            listener.onImageClick(image, post, position);
        }
    }
}
