/*
 * Generic result holder; defaults are code 0, empty message, null error and null data.
 */
package com.teltania.android.app_core.task;

public class TaskResult<E> {
    public int code = 0;
    public String message = "";

    public Exception error = null;
    public E data = null;
}
