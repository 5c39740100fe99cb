package com.teltania.android.app_core.util.filter;

/**
 * A post's files could not be copied into its folder (thrown by PostHelper.createPost).
 */
public class WavIoException extends Exception {
    public WavIoException(Throwable cause) {
        super(cause);
    }
}
