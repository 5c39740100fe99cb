package com.teltania.android.app_core.api;

/**
 * The envelope of a server answer: code (0 = ok), msg, the user-facing subject and content, and
 * the parsed data.
 */
public class ApiResult<T> {
    public int code;
    public String msg;
    public String msgUserSubject;
    public String msgUserContent;
    public T data;
}
