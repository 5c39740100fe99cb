/*
 * Shows one comment in a post's comment block with the same text rules as the comment-item row:
 * plain text for a top-level comment, a bold, coloured reply-to nickname otherwise, a relative
 * time and a circular avatar. bind stores the list position, the post and the comment. A tap
 * anywhere on the comment layout sends those three values to a listener that is held weakly.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.util.TimeFormatter;

import java.lang.ref.WeakReference;

public class CommentViewHolder extends RecyclerView.ViewHolder {
    private ImageView avatar;
    private TextView nick;
    private TextView content;
    private TextView timestamp;
    private View layout; // 评论的布局。

    /**
     * Last bound values, read by the layout click handler; position is 0 and post and comment are
     * null before any bind.
     */
    private Post post;
    private Comment comment;
    private int position;
    /**
     * Weak so the row does not keep the listener alive; a tap after the listener is collected does
     * nothing.
     */
    WeakReference<CommentListener> listenerRef;

    public interface CommentListener {
        void onClick(int position, Post post, Comment comment);
    }

    CommentViewHolder(View itemView, CommentListener listener) {
        super(itemView);
        listenerRef = new WeakReference<>(listener);
        avatar = itemView.findViewById(R.id.imageViewAvatar);
        nick = itemView.findViewById(R.id.textViewNick);
        content = itemView.findViewById(R.id.textView);
        timestamp = itemView.findViewById(R.id.textViewTimestamp);
        layout = itemView.findViewById(R.id.layoutComment);
        // The whole comment layout takes the tap here, not just the timestamp as in the
        // comment-item row.
        layout.setClickable(true);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentListener listener = listenerRef.get();
                if (listener != null) {
                    listener.onClick(position, post, comment);
                }
            }
        });
    }

    public static CommentViewHolder create(Activity activity, CommentListener listener) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_post_comment, null);
        return new CommentViewHolder(itemView, listener);
    }

    public void bind(int position, Post post, Comment comment) {
        this.post = post;
        this.comment = comment;
        this.position = position;

        String nickname = comment.getPosterNickname();
        nick.setText(nickname);
        String replyToNickname = comment.getReplyToUserNickname();
        String commentText = comment.getText();
        // 0 means the comment replies to no other comment.
        if (comment.getReplyToCommentId() == 0) {
            content.setText(commentText);
        } else {
            String text = "回复 " + replyToNickname + ": " + commentText;

            SpannableString spannableString = new SpannableString(text);
            // Index 3 is where the nickname starts after the three-character prefix. For example,
            // a nickname of length 3 gives a span from 3 to 6, which ends before ": ".
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + replyToNickname.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(AppContext.getInstance().getApp().getResources().getColor(R.color.text_blue_grey)), 3, 3 + replyToNickname.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            content.setText(spannableString);
        }
        // Unlike the comment-item row, no reply label is appended after the time.
        timestamp.setText(TimeFormatter.formatRelativeTime(comment.getTimestamp()));
        // error shows the default avatar only if the load fails; nothing stands in for the avatar
        // while it is still loading.
        Glide.with(itemView.getContext()).load(comment.getAvatarImage()).error(R.drawable.default_avatar).apply(RequestOptions.fitCenterTransform()).circleCrop().into(avatar);
    }
}
