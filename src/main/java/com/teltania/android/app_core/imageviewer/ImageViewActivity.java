/*
 * Full-screen image viewer with an optional audio clip. onCreate reads the image list, start index
 * and audio path from the intent and wires a PhotoViewPager to an ImagePagerAdapter. It keeps a
 * one-based "current/total" label in step with the selected page. The play button asks
 * AudioFilePlayerService to play or stop and flips playState at once. A broadcast receiver,
 * registered in onCreate and released in onDestroy, passes the service's playback events back to
 * set the icon and state; onPause asks the service to stop.
 */
package com.teltania.android.app_core.imageviewer;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.teltania.android.app_core.AudioPlayerBroadcastReceiver;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.post.fragment.Image;
import com.teltania.android.app_core.service.AudioFilePlayerService;

import java.util.ArrayList;

/**
 * 全屏图片显示页面
 */
public class ImageViewActivity extends BaseAppCompatActivity {
    PhotoViewPager pager;
    ImagePagerAdapter adapter;
    TextView pageIndexText;

    TextView footerText;
    ImageButton playButton;
    String audioPath;

    AudioPlayerBroadcastReceiver audioReceiver;



    /**
     * 0 means idle with the play icon, 1 means playing with the stop icon; the click handler, the
     * playback listener and onPause all write it.
     */
    int playState = 0;



    /**
     * Applies a playback event only when it names this screen's audio path and the play button is
     * shown, so events for other clips, or on a screen without audio, change nothing.
     */
    class AudioStateListener implements AudioPlayerBroadcastReceiver.PlaybackListener {

        boolean isCurrentAudio(String path) {
            String currentPath = audioPath;
            if (currentPath != null) {
                if (currentPath.equals(path)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPlayError(String path) {
            if (isCurrentAudio(path)) {

                if (playButton.getVisibility() == View.VISIBLE) {
                    playState = 0;
                    playButton.setImageResource(R.drawable.hd_big_solid_play);
                }
            }
        }

        @Override
        public void onPlayToEnd(String path) {
            if (isCurrentAudio(path)) {

                if (playButton.getVisibility() == View.VISIBLE) {
                    playState = 0;
                    playButton.setImageResource(R.drawable.hd_big_solid_play);
                }
            }
        }

        @Override
        public void onStartPlaying(String path) {
            if (isCurrentAudio(path)) {

                if (playButton.getVisibility() == View.VISIBLE) {
                    playState = 1;
                    playButton.setImageResource(R.drawable.hd_big_solid_stop);
                }
            }
        }

        /**
         * Preparing counts as not yet playing, so the play icon stays until onStartPlaying
         * arrives.
         */
        @Override
        public void onStartPreparing(String path) {
            if (isCurrentAudio(path)) {

                if (playButton.getVisibility() == View.VISIBLE) {
                    playState = 0;
                    playButton.setImageResource(R.drawable.hd_big_solid_play);
                }
            }
        }

        @Override
        public void onStop(String path) {
            if (isCurrentAudio(path)) {

                if (playButton.getVisibility() == View.VISIBLE) {
                    playState = 0;
                    playButton.setImageResource(R.drawable.hd_big_solid_play);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        setContentView(R.layout.activity_image_view);


        // IMAGE_LIST must be present, as its size is read below without a check; a missing
        // IMAGE_INDEX starts at the first image.
        ArrayList<Image> images = getIntent().getParcelableArrayListExtra("IMAGE_LIST");
        int currentIndex = getIntent().getIntExtra("IMAGE_INDEX", 0);
        String title = getIntent().getStringExtra("TEXT");

        pageIndexText = (TextView) findViewById(R.id.textview);
        // The label is one-based: index 2 in a list of 5 shows "3/5".
        pageIndexText.setText((currentIndex+1) + "/" + images.size());

        pager = (PhotoViewPager) findViewById(R.id.pager);
        pager.setListener(new PhotoViewPager.OnDismissListener() {
            @Override
            public void onDismiss() {
                // A dismiss request from a page ends the activity with its exit transition.
                finishAfterTransition();
            }
        });



        // The pager doubles as the swipe control, so each page can lock or unlock paging and ask
        // to dismiss.
        adapter = new ImagePagerAdapter(getSupportFragmentManager(), pager);
        adapter.setImages(images);
        pager.setAdapter(adapter);
        pager.setCurrentItem(currentIndex);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }

            @SuppressLint("SetTextI18n")
            @Override
            public void onPageSelected(int arg0) {
                pageIndexText.setText((arg0+1) + "/" + adapter.getCount());
            }
        });

        footerText = (TextView) findViewById(R.id.textViewFooter);
        playButton = (ImageButton)findViewById(R.id.imageButtonPlay) ;
        audioPath = getIntent().getStringExtra("AUDIO");
        // Without an audio path the button and footer are hidden, and the listener's visibility
        // check then ignores all playback events.
        if (!TextUtils.isEmpty(audioPath)) {
            playState = 0;
            playButton.setImageResource(R.drawable.hd_big_solid_play);
        } else {

            playState = 0;
            playButton.setVisibility(View.INVISIBLE);
            footerText.setVisibility(View.INVISIBLE);
        }
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(audioPath)) {
                    // Icon and state change right away, before the service reports; later
                    // broadcasts for this path set them again.
                    if (playState == 0) {
                        AudioFilePlayerService.play(ImageViewActivity.this, audioPath);

                        playState = 1;
                        playButton.setImageResource(R.drawable.hd_big_solid_stop);
                    } else {
                        AudioFilePlayerService.stop(ImageViewActivity.this);

                        playState = 0;
                        playButton.setImageResource(R.drawable.hd_big_solid_play);
                    }

                }
            }
        });

        // set up listener for audio playback
        audioReceiver = AudioPlayerBroadcastReceiver.register(this);
        audioReceiver.addListener(new ImageViewActivity.AudioStateListener());

    }



    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        AudioPlayerBroadcastReceiver.unregister(this, audioReceiver);

        super.onDestroy();
    }
    @Override
    public void onPause() {
        super.onPause();

        // Playback is stopped when the screen leaves the foreground; resetting playState makes the
        // next click start playback again.
        AudioFilePlayerService.stop(this);
        playState = 0;
    }
    @Override
    public void onResume() {
        super.onResume();

    }
    @Override
    public void onStart() {
        super.onStart();
    }

}
