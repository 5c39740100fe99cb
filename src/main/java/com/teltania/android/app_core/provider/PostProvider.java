package com.teltania.android.app_core.provider;

import com.teltania.android.app_core.post.model.Post;

/**
 * An interface for entries which can provide a post information.
 *
 */
public interface PostProvider {
    /**
     * Returns the post held by this entry.
     */
    Post getPost();
}
