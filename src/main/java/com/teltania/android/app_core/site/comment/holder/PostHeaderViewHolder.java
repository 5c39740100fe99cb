/*
 * Fills the post header row with the poster's nickname, the relative post time and a circular
 * avatar. bind picks the avatar source by who posted: the signed-in user's own post uses the local
 * avatar file, another user's post uses the post's avatar URL, and an empty URL loads the default
 * avatar drawable. Every source goes through Glide with the same fit-centre and circle-crop
 * transforms.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.image.StrippedUrl;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SitePostViewActivity;
import com.teltania.android.app_core.util.ResourcePaths;
import com.teltania.android.app_core.util.TimeFormatter;

import java.io.File;
import java.lang.ref.WeakReference;

public class PostHeaderViewHolder extends RecyclerView.ViewHolder {
    private ImageView avatar;
    private TextView nick;
    private TextView timestamp;

    PostHeaderViewHolder(View itemView, SitePostViewActivity activity) {
        super(itemView);
        WeakReference<SitePostViewActivity> activityRef = new WeakReference<>(activity);
        avatar = itemView.findViewById(R.id.imageViewAvatar);
        nick = itemView.findViewById(R.id.textViewNick);
        timestamp = itemView.findViewById(R.id.textViewTimestamp);
    }

    public static PostHeaderViewHolder create(SitePostViewActivity activity) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_header, null);
        return new PostHeaderViewHolder(itemView, activity);
    }

    public void bind(int position, Post post) {
        nick.setText(post.getPosterNickname());
        timestamp.setText(TimeFormatter.formatRelativeTime(post.getTimestamp()));

        User currentUser = AppContext.getInstance().getUser();
        // Matches the current user by id; with no user (null) the post always takes the
        // remote-avatar branch.
        if ((currentUser != null) && (currentUser.getUserId() == post.getPosterId())) {
            File userAvater = ResourcePaths.getCurrentUserAvatarFile();
            // Loads only if the path is present and names an existing regular file; otherwise the
            // avatar view is left as it was.
            if ((userAvater != null) && (userAvater.exists()) && (userAvater.isFile())) {
                Glide.with(itemView.getContext()).load(userAvater).placeholder(R.drawable.default_avatar).apply(RequestOptions.fitCenterTransform()).circleCrop().into(avatar);
            }
        } else {
            if (!TextUtils.isEmpty(post.getAvatarUrl())) {
                // The URL is wrapped in StrippedUrl before loading instead of being passed to
                // Glide as a plain string.
                StrippedUrl url = new StrippedUrl(post.getAvatarUrl());
                Glide.with(itemView.getContext()).load(url).placeholder(R.drawable.default_avatar).apply(RequestOptions.fitCenterTransform()).circleCrop().into(avatar);
            } else {
                // A null or empty URL loads the default avatar itself, with the same circle crop
                // as the other branches.
                Glide.with(itemView.getContext()).load(R.drawable.default_avatar).apply(RequestOptions.fitCenterTransform()).circleCrop().into(avatar);
            }
        }
    }
}
