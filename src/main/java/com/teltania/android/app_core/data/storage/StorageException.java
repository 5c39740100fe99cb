package com.teltania.android.app_core.data.storage;

/**
 * A stored post list could not be read; keeps the cause.
 */
public class StorageException extends Exception {
    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
