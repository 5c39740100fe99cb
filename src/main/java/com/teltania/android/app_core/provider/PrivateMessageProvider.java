package com.teltania.android.app_core.provider;

import com.teltania.android.app_core.privatemessager.conversation.MessageThread;

/**
 * An interface for entries which can provide PrivateMessage.
 *
 */
public interface PrivateMessageProvider {
    /**
     * Returns the message thread held by this entry.
     */
    MessageThread getPrivateMessageProvider();
}
