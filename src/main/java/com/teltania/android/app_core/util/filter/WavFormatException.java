package com.teltania.android.app_core.util.filter;

import java.io.IOException;

/**
 * A file could not be read, written, copied or moved (thrown by FileUtils).
 */
public class WavFormatException extends IOException {
    public WavFormatException(String message) {
        super(message);
    }

    public WavFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
