/*
 * Checked exception that carries another exception as its cause.
 */
package com.teltania.android.app_core.dao;

/**
 * Data access exception
 */
public class DaoException extends Exception {
    public DaoException(Exception e) {
        super(e);
    }
}
