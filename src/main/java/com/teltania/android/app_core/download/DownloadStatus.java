/*
 * Read-only holder that pairs a site id with an integer status code and a message, exposed through
 * getters only.
 */
package com.teltania.android.app_core.download;

public class DownloadStatus {
	public DownloadStatus(int siteId, String message,int status) {
		this.message = message;
		this.status = status;
		this.siteId = siteId;
	}
	public String getMessage() {
		return message;
	}
	public int getStatus() {
		return status;
	}
	private String message;
	private int status;
	private int siteId;
	public int getSiteId(){
		return siteId;
	}

}
