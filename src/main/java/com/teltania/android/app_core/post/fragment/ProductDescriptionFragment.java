/*
 * Shows a product post's title, HTML description and score line. setPost must be called before the
 * view is created, since onCreateView reads the post directly.
 */
package com.teltania.android.app_core.post.fragment;

import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.model.Post;

public class ProductDescriptionFragment extends Fragment {
    Post post;
    TextView scoreView;
    public ProductDescriptionFragment() {
    }

    public void setPost(Post post) {
        this.post = post;
    }

    /**
     * Builds the line from recent sales and the score rounded to one decimal, joined by a comma:
     * sales of 12 and a score of 8.46 give both parts, with 8.5/10. With both at zero the view is
     * made invisible. The null checks make this a no-op until onCreateView has set scoreView, so
     * the activity can call it early.
     */
    public void updateScoreText() {
        if (post != null && scoreView != null) {
            String scoreText="";

            if (post.getRecentSales()>0) {
                scoreText = "最近销量:"+post.getRecentSales();
            }
            if (post.getScore()>0) {
                if (!TextUtils.isEmpty(scoreText))
                    scoreText+=", ";
                scoreText += "评分:("+(Math.round(post.getScore()*10.0)/10.0)+"/10)";
            }
            if (TextUtils.isEmpty(scoreText)) {
                scoreView.setVisibility(View.INVISIBLE);
            } else {
                scoreView.setText(scoreText);
                scoreView.setVisibility(View.VISIBLE);
            }

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layoutView = inflater.inflate(R.layout.fragment_product_description, container, false);

        TextView textViewTitle = (TextView)layoutView.findViewById(R.id.textViewTitle);
        textViewTitle.setText(post.getAddress());

        scoreView = (TextView)layoutView.findViewById(R.id.textViewScore);

        updateScoreText();

        TextView textViewDescription = (TextView)layoutView.findViewById(R.id.textViewDescription);
        // The content is rendered as HTML with no image getter or tag handler.
        textViewDescription.setText(Html.fromHtml(post.getContent(), null, null));
        return layoutView;
    }
}
