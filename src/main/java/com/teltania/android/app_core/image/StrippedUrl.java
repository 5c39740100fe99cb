/*
 * Wraps an image URL for Glide so the full URL still goes to the superclass for loading, while the
 * cache key keeps only the part before the first question mark.
 */
package com.teltania.android.app_core.image;

import android.text.TextUtils;

import com.bumptech.glide.load.model.GlideUrl;

public class StrippedUrl extends GlideUrl {
    private String url;

    public StrippedUrl(String url) {
        super(url);
        this.url = stripQuery(url);
    }

    private String stripQuery(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        } else {
            // Example: "a/b.png?x=1" splits into "a/b.png" and "x=1", giving "a/b.png". A URL with
            // no "?" gives one token and comes back unchanged.
            String[] tokens = url.split("\\?");
            if (tokens.length > 1) {
                return tokens[0];
            } else {
                return url;
            }
        }
    }

    // Key without the query string, so the same image is matched whatever its parameters
    @Override
    public String getCacheKey() {
        return url;
    }
}
