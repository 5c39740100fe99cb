/*
 * Checked exception that PostHelper throws to wrap file and JSON failures, keeping the cause.
 */
package com.teltania.android.app_core.postupload;

public class PostHelperException extends Exception {
    public PostHelperException(Exception e) {
        super(e);
    }
}
