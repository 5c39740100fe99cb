package com.teltania.android.app_core.privatemessager.conversation;

/**
 * A plain text message (type 1); the text is the content.
 */
public class TextMessage extends PrivateMessage {
	@Override
	public int getType() {
		return 1;
	}
}
