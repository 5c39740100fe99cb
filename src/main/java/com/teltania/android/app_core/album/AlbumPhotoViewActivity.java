/*
 * Full-screen pager over a list of album photos passed in the launching intent, opened at a chosen
 * index. AlbumPagerAdapter creates one AlbumPhotoFragment per page and gives each fragment the
 * pager as its swipe control. A dismiss from the pager finishes the activity with its exit
 * transition.
 */
package com.teltania.android.app_core.album;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.teltania.android.app_core.R;
import com.teltania.android.app_core.album.model.AlbumPhoto;
import com.teltania.android.app_core.imageviewer.PhotoSwipeControl;
import com.teltania.android.app_core.imageviewer.PhotoViewPager;

import java.util.ArrayList;

public class AlbumPhotoViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // IMAGE_LIST must be present, because the adapter's getCount reads the list directly.
        // IMAGE_INDEX defaults to the first photo.
        ArrayList<AlbumPhoto> albumPhotos = getIntent().getParcelableArrayListExtra("IMAGE_LIST");
        int selectedIdx = getIntent().getIntExtra("IMAGE_INDEX", 0);

        setContentView(R.layout.activity_album_photo_view);

        pager = (PhotoViewPager) findViewById(R.id.pager);

        pager.setListener(new PhotoViewPager.OnDismissListener() {

            @Override
            public void onDismiss() {
                androidx.core.app.ActivityCompat.finishAfterTransition(AlbumPhotoViewActivity.this);
            }
        });
        pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager(), pager);
        // Photos are set before setAdapter because the pager asks for the count once the adapter
        // is attached. setCurrentItem follows so the chosen index is checked against a known
        // count.
        pagerAdapter.setPhotos(albumPhotos);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem((selectedIdx));
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

            @Override
            public void onPageSelected(int i) {

            }
        });
    }

    PhotoViewPager pager;
    AlbumPagerAdapter pagerAdapter;

    /**
     * As a FragmentStatePagerAdapter it destroys fragments that leave the screen and keeps only
     * their saved state.
     */
    static class AlbumPagerAdapter extends FragmentStatePagerAdapter {


        private ArrayList<AlbumPhoto> photos;
        private PhotoSwipeControl eventListener;


        /**
         * The pager itself is passed in as the PhotoSwipeControl, so every page fragment reports
         * its swipe events to the pager.
         */
        AlbumPagerAdapter(FragmentManager fm, PhotoSwipeControl eventListener) {
            super(fm);
            this.eventListener = eventListener;
        }
        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Fragment getItem(int position) {
            AlbumPhoto photo =photos.get(position);
            return AlbumPhotoFragment.newInstance(photo, eventListener);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            super.setPrimaryItem(container, position, object);
        }

        public void setPhotos(ArrayList<AlbumPhoto> photos) {
            this.photos = photos;
        }
    }

}
