/*
 * Binds one text message to an inflated chat row. A message from the logged-in user shows "my"
 * avatar on its own side; any other message shows the sender's avatar, remark and a different
 * bubble. It also tracks the message's send state with a progress bar and a resend button.
 * createView fills the view fields, and setData, the click handlers and sendListener all rely on
 * them. Resend and avatar taps go to an outside MessageActionListener, and send results come back
 * through sendListener, which setData attaches only while the message is not yet confirmed.
 */
package com.teltania.android.app_core.privatemessager.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.adapter.listadapter.AbstractViewHolder;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.model.User;
import com.teltania.android.app_core.privatemessager.conversation.PrivateMessage;
import com.teltania.android.app_core.privatemessager.conversation.TextMessage;
import com.teltania.android.app_core.user.UserAvatarSource;
import com.teltania.android.app_core.util.Logger;

public class TextMessageViewHolder extends AbstractViewHolder<TextMessage>
{
    public interface MessageActionListener
    {
        public void onResend(TextMessage textMessage);
        public void onAvatarClick(User sender);
    }
    /**
     * The currently bound message. sendListener compares incoming results against it, so it must
     * be set before any send callback arrives.
     */
    TextMessage message;
    MessageActionListener listener = null;

    ImageView avatarView;
    ImageView myAvatarView;
    ImageView resendView;
    TextView contentView;
    TextView nickView;
    ProgressBar progressBar;

    /**
     * Does nothing until both a message and a listener are set. It switches to the progress state
     * before delegating, and the final state is then set by sendListener when the send succeeds or
     * fails.
     */
    void onResendClicked()
    {
        if (message != null && listener != null)
        {
            resendView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            listener.onResend(message);

        }
    }

    void onAvatarClicked()
    {
        if (message != null && listener != null)
        {
            listener.onAvatarClick(message.getSender());
        }

    }
    /**
     * Results are matched to the bound message by timestamp, so a callback for a message this
     * holder no longer shows leaves the row unchanged. Failure brings the resend button back, and
     * success hides both indicators.
     */
    PrivateMessage.SendListener sendListener = new PrivateMessage.SendListener() {
        @Override
        public void onSendFailed(int resultCode, String resultMessage, PrivateMessage privateMessage)
        {
            if (privateMessage.getTimestamp() == message.getTimestamp()) {
                Logger.debug("TextMessageViewHolder", "onPrivateMessageSendFailed");
                progressBar.setVisibility(View.GONE);
                resendView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onSent(PrivateMessage privateMessage)
        {
            Logger.debug("TextMessageViewHolder", "onPrivateMessageSent, mid:"+privateMessage.getTimestamp()+",curid:"+message.getTimestamp());
            if (privateMessage.getTimestamp() == message.getTimestamp()) {
                progressBar.setVisibility(View.GONE);
                resendView.setVisibility(View.GONE);
            }
        }
    };


    public void setListener(MessageActionListener listener)
    {
        this.listener = listener;
    }
    public TextMessageViewHolder(Context context) {
        super(context);
    }

    /**
     * The click listeners call back into this holder, so taps act on whatever message setData
     * bound last.
     */
    @Override
    protected View createView(Context context) {
        ViewGroup group = (ViewGroup)LayoutInflater.from(context).inflate(R.layout.layout_listitem_text_message, null);
        avatarView = (ImageView)group.findViewById(R.id.imageViewAvatar);
        myAvatarView = (ImageView)group.findViewById(R.id.imageViewMyAvatar);
        resendView = (ImageView)group.findViewById(R.id.imageViewResend);
        contentView = (TextView)group.findViewById(R.id.textViewContent);
        nickView = (TextView)group.findViewById(R.id.textViewNick);
        progressBar = (ProgressBar)group.findViewById(R.id.progressBar);
        avatarView.setClickable(true);
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAvatarClicked();
            }
        });
        resendView.setClickable(true);
        resendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onResendClicked();
            }
        });

        return group;
    }

    @Override
    public void setData(TextMessage textMessage) {
        message = textMessage;
        contentView.setText(textMessage.getContent());
        User user = AppContext.getInstance().getUser();
        // A null user is treated as someone else's message.
        if (user != null && user.getUserId() == textMessage.getSenderId()){
            avatarView.setVisibility(View.INVISIBLE);
            nickView.setVisibility(View.GONE);
            myAvatarView.setVisibility(View.VISIBLE);
            contentView.setBackgroundResource(R.drawable.background_message_from);
            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.animate = false;
            options.skipCache = false;
            options.height = 100;
            options.width = 100;
            // The image is cleared before loading so a reused row never briefly shows the previous
            // sender's avatar.
            myAvatarView.setImageDrawable(null);
            ImageLoader.getInstance().loadWithOptions(myAvatarView, new UserAvatarSource(textMessage.getSenderNickname()), null, options);

        }
        else {
            avatarView.setVisibility(View.VISIBLE);
            nickView.setVisibility(View.VISIBLE);
            myAvatarView.setVisibility(View.GONE);
            contentView.setBackgroundResource(R.drawable.background_message_to);
            nickView.setText(textMessage.getSenderRemark());
            ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.animate = false;
            options.skipCache = false;
            options.height = 100;
            options.width = 100;
            avatarView.setImageDrawable(null);
            ImageLoader.getInstance().loadWithOptions(avatarView, new UserAvatarSource(textMessage.getSenderNickname()), null, options);
        }
        // An update time above zero is treated as confirmed: both indicators are hidden and the
        // message's listener is cleared. Otherwise sendListener is attached, and the row shows
        // progress while sending or the resend button when the send is not in progress.
        if (textMessage.getUpdateTime() > 0)
        {
            progressBar.setVisibility(View.INVISIBLE);
            resendView.setVisibility(View.GONE);
            textMessage.setListener(null);
        }
        else {
            if (textMessage.isSending()) {
                progressBar.setVisibility(View.VISIBLE);
                resendView.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.GONE);
                resendView.setVisibility(View.VISIBLE);
            }
            textMessage.setListener(sendListener);
        }
    }
}
