/*
 * Holds one page of loaded comments plus whether more remain, the total count and the page number.
 */
package com.teltania.android.app_core.post.model;

import java.util.ArrayList;

public class CommentPage {
    public ArrayList<Comment> comments = new ArrayList<>();
    public boolean hasMore = false;
    public int totalCount = 0;
    public int pageNumber = 0;

}
