package com.teltania.android.app_core.api;

import java.io.File;
import java.net.URL;

/**
 * The one exception hierarchy of the API layer.
 *
 * ApiException      base of every API failure.
 * ApiException2     what an API call declares (any failure of the call).
 * ApiException3     request, transport or parse failure (no usable answer from the server).
 * InvalidCouponException  the server answered with a non-zero code (code and the server's messages).
 * ApiAuthException  the server answered code 1004: the login token is no longer valid.
 * NotModifiedException  an etag GET answered 304; carries the etag and the cache time.
 * DownloadException a file download failed.
 */
public final class ApiErrors {

    private ApiErrors() {
    }

    public static class ApiException extends Exception {
        public ApiException() {
            super();
        }

        public ApiException(String message) {
            super(message);
        }

        public ApiException(Throwable cause) {
            super(cause);
        }

        public ApiException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class ApiException2 extends ApiException {
        public ApiException2() {
            super();
        }

        public ApiException2(String message) {
            super(message);
        }

        public ApiException2(Throwable cause) {
            super(cause);
        }

        public ApiException2(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static class ApiException3 extends ApiException2 {
        public ApiException3() {
            super();
        }

        public ApiException3(String message) {
            super(message);
        }

        public ApiException3(Throwable cause) {
            super(cause);
        }
    }

    public static class InvalidCouponException extends ApiException2 {
        private final int code;
        private final String msgUserSubject;
        private final String msgUserContent;

        public InvalidCouponException(int code) {
            this(code, null, null, null);
        }

        public InvalidCouponException(int code, String msg, String msgUserSubject, String msgUserContent) {
            super("code:" + code + (msg == null ? "" : ", " + msg));
            this.code = code;
            this.msgUserSubject = msgUserSubject;
            this.msgUserContent = msgUserContent;
        }

        public int getCode() {
            return code;
        }

        public String getErrorTitle() {
            return msgUserSubject;
        }

        public String getErrorMessage() {
            return msgUserContent;
        }
    }

    public static class ApiAuthException extends InvalidCouponException {
        public ApiAuthException() {
            super(1004, "auth failed", "", "");
        }
    }

    public static class NotModifiedException extends ApiException2 {
        private final String etag;
        private final long ttl;

        public NotModifiedException(String etag, long ttl) {
            super("not modified");
            this.etag = etag;
            this.ttl = ttl;
        }
    }

    public static class DownloadException extends ApiException2 {
        public DownloadException(String url, File file, Exception cause) {
            super("download " + url + " to " + file + " failed", cause);
        }

        public DownloadException(URL url, File file, Exception cause) {
            this(String.valueOf(url), file, cause);
        }

        public DownloadException(String url, File file, String reason) {
            super("download " + url + " to " + file + " failed: " + reason);
        }
    }
}
