/*
 * Plain data holder for a load-more row: label, spinner flag and click handler.
 */
package com.teltania.android.app_core.post.layout;

import android.view.View;

public class LoadMoreItem {
    public String text = "";
    public boolean loading = false;
    public View.OnClickListener clickListener = null;
}
