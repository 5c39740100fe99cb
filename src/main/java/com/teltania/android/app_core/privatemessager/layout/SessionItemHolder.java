package com.teltania.android.app_core.privatemessager.layout;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.privatemessager.conversation.ConversationInfo;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.post.model.PostImage;
import com.teltania.android.app_core.user.UserAvatarSource;
import com.teltania.android.app_core.util.TimeFormatter;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * List row for one conversation: thumbnail, name, subject, time, unread dot and draft text.
 */
public class SessionItemHolder extends AbstractViewHolder<ConversationInfo> {
    private ImageView avatarView;
    private TextView contentView;
    private TextView nickView;
    private TextView subjectView;
    private TextView timeView;
    private ImageView redDotView;
    private ConversationInfo session;
    private SessionClickListener listener = null;

    public SessionItemHolder(Context context){
        super(context);
    }

    /**
     * Clicks that arrive before the first setData, or while no listener is set, are dropped.
     */
    private void notifyItemClicked() {
        if ( session != null &&listener != null) {

            listener.onSessionClick(session);
        }
    }

    public void setListener(SessionClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected View createView(Context context) {
        // The child views are looked up once here and reused by every later setData.
        ViewGroup view = (ViewGroup)View.inflate(context, R.layout.layout_listitem_message_session, null);
        avatarView = (ImageView)view.findViewById(R.id.imageViewAvatar);
        redDotView = (ImageView)view.findViewById(R.id.imageViewRedCircle);
        contentView = (TextView) view.findViewById(R.id.textViewContent);
        nickView = (TextView)view.findViewById(R.id.textViewNick);
        subjectView = (TextView)view.findViewById(R.id.textViewSubject);
        timeView = (TextView)view.findViewById(R.id.textViewDT);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyItemClicked();
            }
        });
        return view;
    }

    @Override
    public void setData(ConversationInfo session)
    {
        // Image, nick and subject are reloaded only when the session id differs from the bound
        // one. Rebinding the same conversation refreshes only time, unread state and draft.
        boolean first = true;
        if (this.session != null && session != null && this.session.getSessionId() == session.getSessionId()) {
            first = false;
        }
        this.session = session;

        if (first)
        {
            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.animate = false;
            options.skipCache = false;
            options.height = 120;
            options.width = 120;

            try {
                // A conversation with a post shows the post's first image and its address. The
                // other user is labelled seller when their id matches the poster id, and buyer
                // otherwise.
                if (session.getPostType() > 0 && session.getPost() != null) {
                    Post post = session.getPost();

                    ArrayList<PostImage> images = post.getImages();
                    if (images != null && images.size() > 0) {
                        ImageLoader.getInstance().loadUrlWithOptions(avatarView, PostHelper.getImageUrl(images.get(0), 120, 120), options);
                    }
                    nickView.setText(post.getAddress());

                    if ( session.getPost().getPosterId() == session.getUserId()){
                        subjectView.setText("卖家:" + session.getUserName());
                    }
                    else {
                        subjectView.setText("买家:" + session.getUserName());
                    }
                } else {
                    // Cleared first so a reused row does not keep the previous conversation's
                    // avatar.
                    avatarView.setImageDrawable(null);
                    ImageLoader.getInstance().loadWithOptions(avatarView, new UserAvatarSource(session.getUserAvatarUrl()), null, options);
                    nickView.setText(session.getUserName());
                    subjectView.setText("");
                }
            }
            catch(MalformedURLException ue){
                // invalid image url: the item is shown without an image
            }
        }

        timeView.setText(TimeFormatter.formatShortDate(session.getLatestTime()));

        // The unread count is prefixed to the draft. For example, 3 unread with draft "hi" shows
        // "[3条]hi".
        if ( session.getUnreadCount() > 0) {
            redDotView.setVisibility(View.VISIBLE);
            contentView.setText("["+session.getUnreadCount() + "条]"+ session.getDraft());
        }
        else{
            redDotView.setVisibility(View.GONE);
            contentView.setText(session.getDraft());
        }
    }

    public static interface SessionClickListener {
        public void onSessionClick(ConversationInfo session);
    }
}
