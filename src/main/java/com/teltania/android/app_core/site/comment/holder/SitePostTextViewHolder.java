/*
 * Holds one text row of a site post list: create inflates the text item layout against the parent
 * without attaching it, and bind puts the given text into its TextView.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Post;

public class SitePostTextViewHolder extends RecyclerView.ViewHolder{

    TextView textView;

    SitePostTextViewHolder(View itemView) {
        super(itemView);
        textView = (TextView) itemView.findViewById(R.id.textView);
    }

    public static SitePostTextViewHolder create(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Passing parent lets the root element's layout attributes apply, and false leaves
        // attaching the view to RecyclerView.
        View convertView = inflater.inflate(R.layout.layout_listitem_site_post_view_text, parent, false);

        SitePostTextViewHolder holder = new SitePostTextViewHolder(convertView);
        return holder;
    }

    public void bind(int position, Post post, String text) {
        textView.setText(text);
    }
}
