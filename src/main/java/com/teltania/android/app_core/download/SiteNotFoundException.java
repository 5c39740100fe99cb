/*
 * Signals that startDownload found no stored site for the id.
 */
package com.teltania.android.app_core.download;

public class SiteNotFoundException extends Exception {
}
