/*
 * Supplies the image viewer's pages: each position gets a new ImageFragment for the image at that
 * index, all sharing the one swipe control given at construction. setImages must be called before
 * the pager asks for the count, since getCount and getItem read the list without a null check.
 */
package com.teltania.android.app_core.imageviewer;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.teltania.android.app_core.post.fragment.Image;

import java.util.ArrayList;

class ImagePagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<Image> images;
    private PhotoSwipeControl swipeControl;

    ImagePagerAdapter(FragmentManager fm, PhotoSwipeControl control) {
        super(fm);
        swipeControl = control;

    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position,
                         @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
    }
    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Positions index the list directly; when built by ImageViewActivity the swipe control
        // passed on here is the pager itself.
        return ImageFragment.newInstance(images.get(position), swipeControl);
    }

    @Override
    public int getCount() {
        return images.size();
    }
    public void setImages(ArrayList<Image> images) {
        this.images = images;
    }
}
