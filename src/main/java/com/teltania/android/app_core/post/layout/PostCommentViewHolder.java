/*
 * Inflates a comment row from XML and fills it from a Comment with the nickname, the text, a
 * relative time and the avatar. Create the holder once, add the view returned by getView, then
 * call bindComment for each comment. A reply gets a prefix that shows the replied-to nickname in
 * bold blue-grey. The avatar shows a default image unless a valid URL is given for loading.
 */
package com.teltania.android.app_core.post.layout;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.post.model.Comment;
import com.teltania.android.app_core.util.TimeFormatter;

import java.net.MalformedURLException;
import java.net.URL;

public class PostCommentViewHolder {
    Context context;
    ViewGroup rootView;
    TextView contentView;
    TextView nickView;
    ImageView avatarView;
    TextView timeView;

    public PostCommentViewHolder(Context context)
    {
        this.context = context;
        rootView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.layout_listitem_post_comment, null);
        contentView = (TextView) rootView.findViewById(R.id.textView);
        nickView = (TextView) rootView.findViewById(R.id.textViewNick);
        avatarView = (ImageView) rootView.findViewById(R.id.imageViewAvatar);
        timeView = (TextView) rootView.findViewById(R.id.textViewTimestamp);
    }

    public View getView()
    {
        return rootView;
    }

    public void bindComment(Comment comment)
    {

        String nick = comment.getPosterNickname();
        nickView.setText(nick);
        String toNick = comment.getReplyToUserNickname();
        String content = comment.getText();
        // A zero reply-to id means a top-level comment, so its text is set as is with no styling.
        if(comment.getReplyToCommentId() == 0)
        {
            contentView.setText(content);
        }else {
            String str = "回复 " + toNick + ": " + content;
            SpannableString sp = new SpannableString(str);
            // The span starts after the three-character prefix and covers only the nickname; for
            // the nickname "Amy" it runs from index 3 to 6. Both spans use the same range.
            sp.setSpan(new StyleSpan(Typeface.BOLD), 3, 3 + toNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            sp.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.text_blue_grey)), 3, 3 + toNick.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            contentView.setText(sp);
        }
        String timeString = TimeFormatter.formatRelativeTime(comment.getTimestamp());
        timeView.setText(timeString);
        int placeHolder = R.drawable.default_avatar;
        // The placeholder is set before any load, so a reused row never keeps a previous avatar
        // while the new one loads or when the URL is empty or invalid.
        avatarView.setImageResource(placeHolder);


        if(!TextUtils.isEmpty(comment.getAvatarUrl()))
        {
            // A malformed URL throws before any load starts, and the catch leaves the placeholder
            // in place.
            try {
                URL avatarURL = new URL(comment.getAvatarUrl());
                ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
                options.width = avatarView.getWidth();
                // The view's width is used for both sides, asking for a square image sized to the
                // avatar view as it is now.
                options.height = avatarView.getWidth();
                options.scaleMode = 0;
                options.animate = false;
                ImageLoader.getInstance().loadUrlWithOptions(avatarView, avatarURL, options);
            }catch(MalformedURLException ex)
            {
                //无效头像URL
            }
        }
    }

}
