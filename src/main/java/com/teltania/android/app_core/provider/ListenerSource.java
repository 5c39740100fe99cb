package com.teltania.android.app_core.provider;

/**
 * An interface represent the resource which contain listener
 *
 */
public interface ListenerSource {
    /**
     * Callbacks receive an accuracy value when something is added or removed.
     */
    interface Listener {
        void onAdded(int accuracy);

        void onRemoved(int accuracy);
    }

    /**
     * Holds one listener; a later call replaces the earlier one.
     */
    void setListener(Listener listener);
}
