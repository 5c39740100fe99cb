/*
 * Wraps the load-more failure row. A tap on its retry text is passed to the RetryListener given
 * when the row was created.
 */
package com.teltania.android.app_core.site.comment.holder;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.teltania.android.app_core.R;

public class LoadMoreHolder extends RecyclerView.ViewHolder {

        /**
         * May be null, and then a tap on retry does nothing.
         */
        RetryListener listener = null;


        LoadMoreHolder(View itemView, RetryListener listener) {
            super(itemView);
            this.listener = listener;

            View textViewRetry = itemView.findViewById(R.id.textViewRetry);
            textViewRetry.setClickable(true);
            textViewRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The field is read at tap time, so if it is changed later, taps go to the new
                    // value.
                    if (LoadMoreHolder.this.listener != null) {
                        LoadMoreHolder.this.listener.onRetry();
                    }
                }
            });
        }

        public static LoadMoreHolder createLoadMore(AppCompatActivity activity, RetryListener listener) {
            View view = activity.getLayoutInflater().inflate(R.layout.layout_listitem_post_site_scene_comment_fail_load_more, null);
            return new LoadMoreHolder(view, listener);
        }
        /**
         * Called on the main thread from the retry text's click handler.
         */
        public interface RetryListener {
            void onRetry();
        }

    }
