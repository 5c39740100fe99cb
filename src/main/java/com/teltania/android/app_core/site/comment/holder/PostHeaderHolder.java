/*
 * Header row for a post: poster name, a top badge, a line of content and a round avatar. A tap on
 * the content asks the activity to open the post. bind picks the content text by format and the
 * avatar source by whether the poster is the signed-in user.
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
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;
import com.teltania.android.app_core.util.ResourcePaths;

import java.io.File;
import java.lang.ref.WeakReference;

public class PostHeaderHolder extends RecyclerView.ViewHolder {

        /**
         * Held weakly, so a tap after the activity is gone does nothing.
         */
        WeakReference<SiteCommentActivity> activityRef;
        /**
         * Set by bind and read by the content tap, so bind must run first.
         */
        private Post post;

        private ImageView avatarView;
        private TextView nickView;
        private TextView contentView;
        private TextView topView;

        PostHeaderHolder(View itemView, SiteCommentActivity activity) {
            super(itemView);
            activityRef = new WeakReference<SiteCommentActivity>(activity);

            avatarView = (ImageView) itemView.findViewById(R.id.imageViewAvatar);
            nickView = (TextView) itemView.findViewById(R.id.textViewNick);
            contentView = (TextView) itemView.findViewById(R.id.textViewContent);
            topView = (TextView) itemView.findViewById(R.id.textViewTop);

            contentView.setClickable(true);
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SiteCommentActivity ma = activityRef.get();
                    if (ma != null) {
                        ma.openPost(post);
                    }
                }
            });
        }

        public static PostHeaderHolder createHeader(SiteCommentActivity activity) {
            View view = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_header, null);
            return new PostHeaderHolder(view, activity);
        }

        public void bind(int position, Post post) {

            this.post = post;

            nickView.setText(post.getPosterNickname());

            // Any top value above zero shows the badge; zero or below hides it.
            if (post.getTop() > 0) {
                topView.setVisibility(View.VISIBLE);
            } else {
                topView.setVisibility(View.GONE);
            }

            // Format 1: show the first text element of the structured content
            if (post.getContentFormat() == 1) {
                if (post.contentElements == null) {
                    // The parsed elements are kept on the post, so later binds of the same post
                    // reuse them.
                    post.contentElements = post.getContentElements();
                }
                // If no element is a String, the content text stays empty.
                String text = "";
                for (Object o : post.contentElements) {
                    if (o instanceof String) {
                        text = (String) o;
                        break;
                    }
                }
                contentView.setText(text);
            } else {
                contentView.setText(post.getContent());
            }
            // Avatar
            User user = AppContext.getInstance().getUser();
            // Own posts use the local avatar file. When that file is absent the default drawable
            // is shown.
            if ( (user != null) && (user.getUserId() == post.getPosterId())) {
                File avatarFile = ResourcePaths.getCurrentUserAvatarFile();
                if (avatarFile != null && avatarFile.exists() && avatarFile.isFile()) {
                    // If loading the file fails, the default avatar shows instead.
                    Glide.with(itemView.getContext())
                            .load(avatarFile)
                            .error(R.drawable.default_avatar)
                            .apply(RequestOptions.fitCenterTransform()).circleCrop()
                            .into(avatarView);
                } else {
                    Glide.with(itemView.getContext())
                            .load(R.drawable.default_avatar)
                            .apply(RequestOptions.fitCenterTransform()).circleCrop()
                            .into(avatarView);
                }
            } else if (!TextUtils.isEmpty(post.getPosterAvatar())) {
                Glide.with(itemView.getContext())
                        .load(post.getAvatarImage())
                        .error(R.drawable.default_avatar)
                        .apply(RequestOptions.fitCenterTransform()).circleCrop()
                        .into(avatarView);
            } else {
                // Loading the default through Glide, not setting it straight on the view, keeps
                // the same circle crop as the other cases.
                Glide.with(itemView.getContext())
                        .load(
                                R.drawable.default_avatar)
                        .apply(RequestOptions.fitCenterTransform()).circleCrop()
                        .into(avatarView);
            }


        }

    }
