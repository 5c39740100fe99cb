package com.teltania.android.app_core.privatemessager.conversation;

/**
 * A media message (any type other than 1, 4 and 5); the media url is its data.
 */
public class MediaMessage extends PrivateMessage {
	int type;
	String url;

	@Override
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toJson() {
		return url == null ? "" : url;
	}
}
