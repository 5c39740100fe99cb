package com.teltania.android.app_core.privatemessager.conversation;

/**
 * A system message (type 5), e.g. the purchase enquiry about the post of the session, shown as
 * the product card.
 */
public class SystemMessage extends PrivateMessage {
	@Override
	public int getType() {
		return 5;
	}
}
