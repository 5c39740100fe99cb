/*
 * Footer row for a post: time, like and comment counts and page views, plus the like toggle. A
 * liked post is marked by an entry in the dispatcher's index keyed by post id, which holds the
 * like count at the time. toggleLike flips that entry, records a like or unlike user event and
 * asks for pending events to upload, then redraws the like state. updateLikeState shows the larger
 * of the stored count and the post's count, tinting the icon when an entry exists. bind must run
 * before any tap, as the listeners read the post and position it sets.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.activity.LoginActivity;
import com.teltania.android.app_core.model.UserEvent;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.site.activity.SiteCommentActivity;
import com.teltania.android.app_core.userevent.UserEventManager;
import com.teltania.android.app_core.util.TimeFormatter;

import java.lang.ref.WeakReference;

public class PostFooterHolder extends RecyclerView.ViewHolder {

        WeakReference<SiteCommentActivity> activityRef;
        private Post post;
        /**
         * Passed back to the activity on a comment tap, so it must match the row's current adapter
         * position from bind.
         */
        private int position;
        private TextView timestampView;
        private TextView likeCountView;
        private ImageView likeIcon;
        private TextView commentCountView;
        private ImageView commentIcon;
        private View actionLayout;
        private ImageView pageViewIcon;
        private TextView pageViewCountView;

        /**
         * Loaded once for each holder and replayed only when a like is added.
         */
        Animation likeAnimation;

        PostFooterHolder(View itemView, SiteCommentActivity activity) {
            super(itemView);
            activityRef = new WeakReference<SiteCommentActivity>(activity);

            actionLayout = itemView.findViewById(R.id.layoutPostAction);
            timestampView = (TextView) itemView.findViewById(R.id.textViewTimestamp);
            likeCountView = (TextView) itemView.findViewById(R.id.textViewNumLike);
            likeIcon = (ImageView) itemView.findViewById(R.id.imageViewLike);
            commentCountView = (TextView) itemView.findViewById(R.id.textViewNumComment);
            commentIcon = (ImageView) itemView.findViewById(R.id.imageViewComment);
            pageViewCountView = (TextView) itemView.findViewById(R.id.textViewPageView);
            pageViewIcon =  (ImageView) itemView.findViewById(R.id.imageViewPageView);

            commentCountView.setClickable(true);
            commentIcon.setClickable(true);
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    SiteCommentActivity ma = activityRef.get();
                    if (ma != null) {
                        // Both comment views share this listener; the activity gets the row
                        // position, the post and null.
                        ma.onClick(position, post, null);
                    }
                }
            };
            commentCountView.setOnClickListener(onClickListener);
            commentIcon.setOnClickListener(onClickListener);

            View.OnClickListener onLikeClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleLike();
                }
            };
            likeIcon.setClickable(true);
            likeCountView.setClickable(true);
            likeIcon.setOnClickListener(onLikeClickListener);
            likeCountView.setOnClickListener(onLikeClickListener);

            likeAnimation = AnimationUtils.loadAnimation(activity, R.anim.post_like);

            // Page-view views show only when the prefs report first time; this is decided once,
            // when the holder is made, not at each bind.
            if (AppContext.getInstance().getPrefs().isFirstTime()) {
                pageViewIcon.setVisibility(View.VISIBLE);
                pageViewCountView.setVisibility(View.VISIBLE);
            } else {
                pageViewIcon.setVisibility(View.GONE);
                pageViewCountView.setVisibility(View.GONE);
            }
        }

        public static PostFooterHolder createFooter(SiteCommentActivity activity) {
            View view = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_footer, null);
            return new PostFooterHolder(view, activity);
        }

        public void bind(int position, Post post) {

            this.post = post;
            this.position = position;
            timestampView.setText(TimeFormatter.formatRelativeTime(post.getTimestamp()));

            // Only posts with an id above zero get counts and actions; for id 0 or below the whole
            // action block is hidden.
            if (this.post.getId() > 0) {
                updateCommentCount();
                updateLikeState();

                pageViewCountView.setText("(" + Integer.toString(post.getPageView()) + ")");

                actionLayout.setVisibility(View.VISIBLE);
            } else {
                actionLayout.setVisibility(View.GONE);
            }

        }

        void toggleLike() {
            SiteCommentActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // With no signed-in user a dialog offers to log in now or cancel, and no event is
            // recorded and no count changes.
            if (AppContext.getInstance().getUser() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage("您需要登录后才能点赞");
                builder.setTitle("提示");
                builder.setPositiveButton("现在登录", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        Intent intent = new Intent(activity, LoginActivity.class);
                        activity.startActivity(intent);
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                builder.create().show();
                return;
            }

            // A non-null value means the post is liked now, and the value is the count stored when
            // it was liked.
            Integer like = AppContext.getInstance().getDispatcher().getIndexById(post.getId());
            UserEvent event = new UserEvent();
            event.setEventName("post_like");
            event.setTarget(post.getId());
            event.setTarget2(AppContext.getInstance().getUser().getUserId());
            // The action is chosen from the state before the toggle, so a liked post sends unlike.
            event.setTarget3(like != null ? "unlike": "like");
            UserEventManager.getInstance().addEvent(event);
            // Upload is asked for right after the event is added, so this event is among those
            // pending.
            UserEventManager.getInstance().uploadPending();

            if (like != null) {
                // Counts down from the larger of the stored count and the post's count, which is
                // the count shown, and never below zero: stored 1 gives 0, and stored 0 stays 0.
                int newCount = Math.max(Math.max(like, post.getNumLikes()) - 1, 0);
                post.setNumLikes(newCount);
                AppContext.getInstance().getDispatcher().removeIndexById(post.getId());
            } else {
                // The animation runs only when a like is added, not on unlike.
                likeIcon.startAnimation(likeAnimation);

                post.setNumLikes(post.getNumLikes() + 1);
                // The new count is stored as the entry's value; it also marks the post as liked
                // for updateLikeState.
                AppContext.getInstance().getDispatcher().putIndexById(post.getId(),post.getNumLikes());
            }
            updateLikeState();
        }

        /**
         * Zero or fewer replies give empty text rather than "(0)".
         */
        void updateCommentCount() {

            if (post.getNumReplies() > 0 ) {
               commentCountView.setText("(" + post.getNumReplies() + ")");
            } else {
                commentCountView.setText("");
            }

        }

        /**
         * A post count of 3 with a stored 5 shows "(5)" with a blue icon; with no entry it shows
         * "(3)" with no tint. A count of zero or less shows empty text.
         */
        void updateLikeState() {

            int numLikes = post.getNumLikes();

            Integer like = AppContext.getInstance().getDispatcher().getIndexById(post.getId());
            if (like != null) {
                if (like > numLikes) {
                    numLikes = like;
                }
                likeIcon.setImageTintList(AppContext.getInstance().getApp().getResources().getColorStateList(R.color.main_blue));
            } else {
                likeIcon.setImageTintList(null);
            }
            if (numLikes > 0) {
                likeCountView.setText("(" + numLikes + ")");
            } else {
                likeCountView.setText("");
            }
        }

    }
