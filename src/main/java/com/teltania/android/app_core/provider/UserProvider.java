package com.teltania.android.app_core.provider;

import com.teltania.android.app_core.model.User;

/**
 * An interface for entries which can provide user information.
 *
 */
public interface UserProvider {
    /**
     * Returns the user held by this entry.
     */
    User getProvidedUser();
}
