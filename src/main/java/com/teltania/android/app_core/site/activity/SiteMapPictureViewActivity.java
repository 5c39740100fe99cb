/*
 * Shows a set of site map pictures one at a time, with previous and next buttons and an "n/total"
 * counter. The picture paths and the Site come from the launching Intent's extras. onCreate wires
 * the buttons, which move currentIndex and then call showPicture. showPicture updates the counter
 * and passes the path, together with the site, to the shared ImageLoader.
 */
package com.teltania.android.app_core.site.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.sitemedia.SiteMapImageSource;
import com.teltania.android.app_core.site.model.Site;
import com.teltania.android.app_core.view.DragImageView;

import java.util.ArrayList;

public class SiteMapPictureViewActivity extends BaseAppCompatActivity {
    ArrayList<String> picturePaths = new ArrayList<>();
    DragImageView imageView;
    ImageButton nextButton;
    ImageButton prevButton;
    TextView pageIndexView;
    /**
     * The index of the picture on screen, kept in the range 0 to size-1 by both button handlers.
     */
    int currentIndex = 0;
    Site site = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_site_map_picture_view);
        picturePaths = getIntent().getStringArrayListExtra("SITE_MAP_PIC_LIST");
        site = getIntent().getParcelableExtra("SITE");

        imageView = (DragImageView) findViewById(R.id.imageView);
        ViewGroup layoutControl = findViewById(R.id.layoutControl);
        nextButton = findViewById(R.id.imageButtonNext);
        prevButton = findViewById(R.id.imageButtonPrev);
        pageIndexView = findViewById(R.id.textViewPicIdx);

        if (picturePaths != null && picturePaths.size() > 0) {
            currentIndex = 0;
            showPicture(currentIndex);
            // The navigation controls appear only when there are at least two pictures. A single
            // picture, or a missing or empty list, hides them with GONE.
            if (picturePaths.size() > 1) {
                layoutControl.setVisibility(View.VISIBLE);
                pageIndexView.setText("1/" + picturePaths.size());
                // The first picture is shown first, so "previous" starts hidden.
                prevButton.setVisibility(View.INVISIBLE);
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (picturePaths == null)
                            return;
                        // The index is decremented first and put back at 0 if it went negative, so
                        // a stray click at the start does nothing.
                        currentIndex--;
                        if (currentIndex < 0) {
                            currentIndex = 0;
                            return;
                        }
                        if (currentIndex == 0)
                            prevButton.setVisibility(View.INVISIBLE);
                        // Whenever the index is below the last one, "next" is shown again. For
                        // example, with 3 pictures, going from index 2 to 1 restores it.
                        if (currentIndex < picturePaths.size() - 1)
                            nextButton.setVisibility(View.VISIBLE);
                        showPicture(currentIndex);
                    }
                });
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (picturePaths == null)
                            return;
                        currentIndex++;
                        // Clamped back to the last index, so extra clicks at the end do nothing.
                        // With 3 pictures, moving from 1 to 2 hides "next" and shows "3/3".
                        if (currentIndex >= picturePaths.size()) {
                            currentIndex = picturePaths.size() - 1;
                            return;
                        }
                        if (currentIndex > 0)
                            prevButton.setVisibility(View.VISIBLE);
                        if (currentIndex == picturePaths.size() - 1)
                            nextButton.setVisibility(View.INVISIBLE);
                        showPicture(currentIndex);
                    }
                });
            } else {
                layoutControl.setVisibility(View.GONE);
            }
        } else {
            layoutControl.setVisibility(View.GONE);
        }

        ImageButton btnQuit = (ImageButton) findViewById(R.id.imageButtonQuit);
        btnQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SiteMapPictureViewActivity.this.finish();
            }
        });
    }

    void showPicture(int idx) {
        if (picturePaths == null)
            return;

        // An index out of range is ignored; the counter displays the index plus one.
        if (idx >= 0 && idx < picturePaths.size()) {
            pageIndexView.setText((idx+1) + "/" + picturePaths.size());

            String path = picturePaths.get(idx);
            loadImage(path);
        }
    }

    /**
     * Loads one path into the drag view with animation on and width and height set to 0.
     * SiteMapImageSource pairs the path with the site that was passed in the Intent.
     */
    void loadImage(String path) {
        ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
        options.animate = true;
        options.width = 0;
        options.height = 0;
        SiteMapImageSource source = new SiteMapImageSource(site, path);

        ImageLoader.getInstance().loadWithOptions(imageView, source, null, options);
    }
}
