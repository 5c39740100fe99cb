/*
 * Shows one comment in the post-view comment list: bind stores the post and comment, fills in the
 * nickname, body and relative time, and loads the poster's avatar as a circle through Glide. A
 * comment that replies to another one gets a prefix naming the replied-to user in bold blue-grey.
 * A tap on the timestamp reports the last bound post and comment to a listener that is held only
 * weakly, so the row never keeps the listener alive and the tap is dropped once the listener has
 * been collected.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.util.TimeFormatter;

import java.lang.ref.WeakReference;

public class CommentItemViewHolder extends RecyclerView.ViewHolder {
    /**
     * Weak so the holder does not keep the listener alive; get() can return null after collection,
     * which the click handler checks before calling.
     */
    WeakReference<CommentItemListener> listenerRef;
    private ImageView avatar;
    private TextView nick;
    private TextView content;
    private TextView timestamp;
    private View layout; // 评论的布局。
    /**
     * Set by bind and read by the timestamp click handler; both stay null until the first bind.
     */
    Comment comment;
    Post post;

    public interface CommentItemListener {
        void onCommentTimestampClick(Post post, Comment comment);
    }

    CommentItemViewHolder(View itemView, CommentItemListener listener) {
        super(itemView);
        listenerRef = new WeakReference<>(listener);
        avatar = itemView.findViewById(R.id.imageViewAvatar);
        nick = itemView.findViewById(R.id.textViewNick);
        content = itemView.findViewById(R.id.textView);
        timestamp = itemView.findViewById(R.id.textViewTimestamp);
        layout = itemView.findViewById(R.id.layoutComment);
        timestamp.setClickable(true);
        timestamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentItemListener listener = listenerRef.get();
                if (listener != null) {
                    // Passes whatever post and comment the row was last bound to, so a recycled
                    // row reports its current item, not the one it was created for.
                    listener.onCommentTimestampClick(post, comment);
                }
            }
        });
    }

    public static CommentItemViewHolder create(AppCompatActivity activity, CommentItemListener listener) {
        View itemView = activity.getLayoutInflater().inflate(R.layout.layout_listitem_site_post_view_comments_item, null);
        return new CommentItemViewHolder(itemView, listener);
    }

    public void bind(int position, Post post, Comment comment) {
        this.post = post;
        this.comment = comment;

        String nickname = comment.getPosterNickname();
        nick.setText(nickname);

        String replyToNickname = comment.getReplyToUserNickname();
        String commentText = comment.getText();

        // A reply-to id of 0 marks a comment that replies to no other comment and is shown as
        // plain text; any other value gets the reply prefix.
        if (comment.getReplyToCommentId() == 0) {
            // 如果replyToCommentId==0
            content.setText(commentText);
        } else {
            // 如果replyToCommentId!=0
            String text = "回复 " + replyToNickname + ": " + commentText;

            SpannableString spannableString = new SpannableString(text);
            // The prefix before the nickname is three characters long (two characters and a
            // space), so the nickname covers [3, 3 + length). For a nickname of length 4 the bold
            // and the colour cover indices 3 to 6 and stop before the colon.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + replyToNickname.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(AppContext.getInstance().getApp().getResources().getColor(R.color.text_blue_grey)), 3, 3 + replyToNickname.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            content.setText(spannableString);
        }
        // The timestamp view also carries a fixed reply label after the relative time, and it is
        // the view that has the click listener.
        timestamp.setText(TimeFormatter.formatRelativeTime(comment.getTimestamp()) + " · 回复");

        // placeholder shows the default avatar while the load runs; circleCrop is applied after
        // the fit-centre transform.
        Glide.with(itemView.getContext()).load(comment.getAvatarImage()).placeholder(R.drawable.default_avatar).apply(RequestOptions.fitCenterTransform()).circleCrop().into(avatar);
    }
}
