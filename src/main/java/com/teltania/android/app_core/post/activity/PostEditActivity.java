/*
 * Lets the user compose a post from pictures, an optional voice clip recorded by holding a button,
 * optional text and an optional address, then submit it. Pictures come back from the picker and
 * detail screens through onActivityResult and replace PictureAdapter's list. A finished recording
 * is moved from the temporary recording file to the post audio file, and its path and length are
 * stored in fields. Tapping locate sends the latest location to GeoCodingIntentService, which
 * answers through AddressResultReceiver. submitPost gathers everything into PostHelper.createPost
 * and returns the Post to the caller. The playback receiver is registered in onCreate and
 * unregistered in onDestroy; playState is shared by the audio button's click listener, the
 * playback callbacks and onPause.
 */
package com.teltania.android.app_core.post.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.AudioPlayerBroadcastReceiver;
import com.teltania.android.app_core.BaseAppCompatActivity;
import com.teltania.android.app_core.LocalPicture;
import com.teltania.android.app_core.R;
import com.teltania.android.app_core.albumpicker.PicturePickerActivity;
import com.teltania.android.app_core.albumpicker.PicturePickerDetailActivity;
import com.teltania.android.app_core.imageloader.ImageLoader;
import com.teltania.android.app_core.post.model.Post;
import com.teltania.android.app_core.util.PostFiles;
import com.teltania.android.app_core.postupload.PostHelper;
import com.teltania.android.app_core.service.AudioFilePlayerService;
import com.teltania.android.app_core.service.GeoCodingIntentService;
import com.teltania.android.app_core.util.filter.WavIoException;
import com.teltania.android.app_core.view.AudioMessageButton;
import com.teltania.android.app_core.view.SquareImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

public class PostEditActivity extends BaseAppCompatActivity {

    /**
     * Log tag for every Log.d call in this class, including calls made from its inner classes.
     */
    public static String TAG = "PostEditActivity";

    /**
     * Only 0 (nothing playing) and 1 (playback requested or running) are used. The click listener,
     * the playback callbacks and onPause move it between these two values.
     */
    int playState = 0; // idle

    EditText addressEditText;
    EditText  textEditor;
    TextView textViewCount;

    GridView gridView;
    PictureAdapter pictureAdapter;
    RelativeLayout maskLayout;

    AudioMessageButton audioButton;
    ImageButton recordButton;

    TextView textViewRecordingHint;

    private MediaRecorder recorder = null;
    /**
     * True from ACTION_DOWN until the recording is stopped, fails or is cancelled; MOVE and UP
     * events do nothing while it is false.
     */
    boolean recording = false;

    /**
     * Absolute path of the kept clip. It is null before any recording and empty when a kept
     * recording's file was missing. It is passed to the player and to createPost.
     */
    String audioPath;
    /**
     * Whole seconds, truncated: a press held for 2750 ms gives 2.
     */
    int audioLengthSeconds;

    /**
     * Posts the elapsed seconds while recording; it is cancelled on release, on gesture cancel or
     * when setup fails.
     */
    Timer recordTimer = null;

    /**
     * Set by the locate tap, or filled in at submit time if it is still null.
     */
    Location location;
    String address;
    AudioPlayerBroadcastReceiver audioReceiver;

    /**
     * Reacts to player broadcasts only when they concern the clip at audioPath, so events for
     * other files leave the button and playState alone.
     */
    class PlaybackCallbacks implements AudioPlayerBroadcastReceiver.PlaybackListener {

        /**
         * False while no clip exists yet, so every event is ignored until then.
         */
        boolean matchesCurrentPath(String path) {
            return audioPath != null && audioPath.equals(path);
        }

        @Override
        public void onStartPreparing(String path) {
            if (this.matchesCurrentPath(path)) {
                // 播放准备中
                PostEditActivity.this.playState = 1;
                // Status 0 is the playing look. It is set while preparing so the button responds
                // before sound starts.
                audioButton.setStatus(0);
            }
        }
        @Override
        public void onStartPlaying(String path) {
            if (this.matchesCurrentPath(path)) {
                audioButton.setPlaying(true);
            }
        }

        @Override
        public void onPlayToEnd(String path) {
            // 播放结束
            if (this.matchesCurrentPath(path)) {
                // Resets the button's start time to now when the clip reaches its end; playState
                // stays 1.
                audioButton.setPlayStartTime(System.currentTimeMillis());
            }
        }

        @Override
        public void onStop(String path) {
            // 播放停止
            if (this.matchesCurrentPath(path)) {
                // Stop returns to idle, so the next tap starts playback again instead of stopping
                // it.
                PostEditActivity.this.playState = 0;
                audioButton.setStatus(1);
            }
        }

        @Override
        public void onPlayError(String path) {
            // An error resets the button the same way as a stop.
            if (this.matchesCurrentPath(path)) {
                PostEditActivity.this.playState = 0;
                audioButton.setStatus(1);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Requests 0 (picker) and 3 (detail screen) both return the complete selection under
        // PICLIST. Request 1 only logs the size of the post image file. A cancelled result or any
        // other code changes nothing.
        switch(requestCode)
        {
            case 0:
                if(resultCode== RESULT_OK){
                    ArrayList<LocalPicture> pictures = data.getParcelableArrayListExtra("PICLIST");

                    // The returned list replaces the grid's contents; showPictures ignores a null
                    // list.
                    showPictures(pictures);
                }
                break;
            case 1:
                if (resultCode == RESULT_OK)
                {
                    File f = PostFiles.getPostImageFile();
                    Log.d(TAG, Long.toString(f.length()));
                }
                break;
            case 3:
                if (resultCode == RESULT_OK) {
                    ArrayList<LocalPicture> pictures = data.getParcelableArrayListExtra("PICLIST");
                    showPictures(pictures);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_edit);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        maskLayout = (RelativeLayout)findViewById(R.id.layoutMask);
        // The mask is visible only while a recording is in progress.
        maskLayout.setVisibility(View.INVISIBLE);

        textViewCount = (TextView)findViewById(R.id.textViewCount);
        textViewRecordingHint = (TextView)findViewById(R.id.textViewRecordingHint);

        gridView = (GridView)findViewById(R.id.gridview);
        pictureAdapter = new PictureAdapter();
        gridView.setAdapter(pictureAdapter);

        textEditor = (EditText)findViewById(R.id.editText);
        // The text editor stays hidden until one of the add-text views is tapped.
        textEditor .setVisibility(View.GONE);


        recordButton = (ImageButton)findViewById(R.id.imageButtonRecord);
        // Hold-to-record. DOWN starts recording, sliding up at least 150 px arms cancel, UP stops
        // and either keeps or discards the clip, and CANCEL discards it.
        recordButton.setOnTouchListener(new View.OnTouchListener() {
            // These fields belong to the listener, so they keep their values from one event to the
            // next within a gesture.
            float downY = 0.0f;
            boolean cancel = false;
            // time the recorder was started
            long time = 0L;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        recording = true;
                        // Stops any playback of the previous clip before the recorder starts.
                        AudioFilePlayerService.stop(PostEditActivity.this);
                        maskLayout.setVisibility(View.VISIBLE);
                        recordButton.setImageResource(R.drawable.hd_big_solid_stop);

                        downY = event.getY();
                        cancel = false;
                        try {
                            // A leftover temporary file from an earlier gesture is deleted so the
                            // recorder writes to a fresh file.
                            File audioFile = PostFiles.getRecordingFile();
                            if (audioFile.exists() && audioFile.isFile()) {
                                audioFile.delete();
                            }


                            // MediaRecorder needs this order: source, then output format, then
                            // channels, file and encoder, then prepare, then start. Setting the
                            // encoder before the format throws IllegalStateException.
                            recorder = new MediaRecorder();
                            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_WB);

                            recorder.setAudioChannels(1);
                            recorder.setOutputFile(audioFile.getAbsolutePath());
                            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
                            recorder.prepare();
                            // Captured just before start. The timer task and the UP handler both
                            // measure from this value.
                            time = System.currentTimeMillis();
                            recorder.start();

                            // TimerTask runs on the timer's own thread, so it posts to
                            // messageHandler to update the count view on the main thread.
                            recordTimer = new Timer(false);
                            // updates the elapsed seconds once per second
                            TimerTask timerTask = new TimerTask() {
                                @Override
                                public void run() {
                                    long diff = System.currentTimeMillis() - time;


                                    Message message = new Message();
                                    message.what = 1;
                                    // For example, 3400 ms gives "3"; the first run, at delay 0,
                                    // gives "0".
                                    message.obj = Integer.toString((int)(diff/1000));
                                    messageHandler.sendMessage(message);

                                }
                            };
                            recordTimer.schedule(timerTask, 0, 1000);

                        } catch(Exception e){
                            // Any failure during setup undoes the UI changes and shows a centered
                            // toast asking the user to check that recording permission is on. It
                            // also clears recording, so the later MOVE and UP events of this
                            // gesture are ignored.
                            maskLayout.setVisibility(View.INVISIBLE);
                            if (recordTimer != null) {
                                recordTimer.cancel();
                            }
                            recordButton.setImageResource(R.drawable.hd_big_solid_record);
                            recorder.release();
                            recorder = null;

                            Toast toast = Toast.makeText(getApplicationContext(), "录音失败，请确认录音权限已经打开", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            recording = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (recording) {
                            float moveY =event.getY();
                            // Y grows downward, so this is an upward slide of at least 150 px.
                            // With DOWN at 400 and a MOVE to 240 the difference is 160, which arms
                            // cancel. Sliding back below the threshold disarms it and restores the
                            // hint.
                            if (downY - moveY >= 150.0f) {
                                textViewRecordingHint.setText("松开按钮将取消录音");
                                cancel = true;
                            } else {
                                textViewRecordingHint.setText("向上滑动取消录音");
                                cancel = false;
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (recording) {
                            // Tears down in the same order as the failure path: hide the mask,
                            // stop the timer, restore the icon, then stop the recorder.
                            maskLayout.setVisibility(View.INVISIBLE);
                            if (recordTimer != null) {
                                recordTimer.cancel();
                            }
                            recordButton.setImageResource(R.drawable.hd_big_solid_record);
                            try {
                                recorder.stop();
                            } catch (RuntimeException e) {
                                // stop() fails when nothing was recorded yet
                                Log.d(TAG, "stop recording failed:" + e);
                            }
                            // Released whether or not stop succeeded.
                            recorder.release();
                            recorder = null;
                            recording = false;

                            // Cancelled: the temporary file is removed and any previously kept
                            // clip is left untouched.
                            if (cancel) {
                                Toast toast = Toast.makeText(getApplicationContext(), "录音已经取消", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                File audioFile = PostFiles.getRecordingFile();
                                if (audioFile.exists() && audioFile.isFile())
                                {
                                    audioFile.delete();
                                }
                            } else
                            {
                                // From here on, time holds the held duration in milliseconds.
                                time = System.currentTimeMillis() - time;
                                // A hold of 1000 ms or less counts as a tap and is discarded,
                                // keeping any earlier clip. For example, 800 ms is dropped, while
                                // 1001 ms is kept as 1 second.
                                if (time <= 1000) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "要一直按住才能录音哦", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    File audioFile = PostFiles.getRecordingFile();
                                    if (audioFile.exists() && audioFile.isFile())
                                    {
                                        audioFile.delete();
                                    }
                                } else {

                                    audioLengthSeconds = (int)(time/1000);

                                    audioButton.setAudioLengthInSeconds(audioLengthSeconds);
                                    audioButton.setVisibility(View.VISIBLE);

                                    File audioFile = PostFiles.getRecordingFile();
                                    if (audioFile.exists() && audioFile.isFile())
                                    {
                                        // The previously kept clip is deleted before the rename,
                                        // so only one clip exists at a time.
                                        if (!TextUtils.isEmpty(audioPath)) {
                                            File old = new File(audioPath);
                                            if (old.isFile()) {
                                                old.delete();
                                            }
                                        }


                                        // The rename result is only logged; audioPath points at
                                        // the target path whether or not the rename succeeded.
                                        File f = PostFiles.getPostAudioFile();
                                        boolean success = audioFile.renameTo(f);
                                        audioPath = f.getAbsolutePath();
                                        Log.d(TAG, "file rename result:" + success + "," + f.getAbsolutePath());
                                    } else {
                                        // The recorder left no file, so the path is cleared and
                                        // the play button is hidden.
                                        audioPath = "";
                                        audioButton.setVisibility(View.INVISIBLE);
                                        Log.d(TAG, "new recording doesn't exist:" + audioFile.getAbsolutePath());
                                    }
                                }
                            }
                        }
                        break;
                    // The system took over the gesture. The recorder is released without stop, the
                    // temporary file and audioPath are untouched, and any error is swallowed.
                    case MotionEvent.ACTION_CANCEL:
                        maskLayout.setVisibility(View.INVISIBLE);
                        if (recordTimer != null) {
                            recordTimer.cancel();
                        }
                        recordButton.setImageResource(R.drawable.hd_big_solid_record);
                        try {
                            if (recorder != null) {
                                recorder.release();
                                recorder = null;
                            }
                        } catch (Error e) {

                        } catch (Exception e) {

                        }
                        recording = false;
                        break;
                }
                // Returning true consumes every event, so after DOWN this listener also receives
                // MOVE and UP.
                return true;
            }
        });

        audioButton = (AudioMessageButton)findViewById(R.id.buttonAudio);
        audioButton.setBackgroundColor(Color.TRANSPARENT);
        // The play button stays GONE until a recording is kept.
        audioButton.setVisibility(View.GONE);
        audioButton.setClickable(true);
        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap toggles playback: from 0 it plays audioPath, from 1 it stops. The playback
                // callbacks later set the final state from broadcasts.
                if (playState == 0) {
                    // stop => playing
                    playState = 1;
                    AudioFilePlayerService.play(PostEditActivity.this, audioPath);
                    audioButton.setStatus(0);
                } else if (playState == 1) {
                    // playing => stop
                    playState = 0;
                    AudioFilePlayerService.stop(PostEditActivity.this);

                    audioButton.setStatus(1);
                }
            }
        });


        addressEditText = (EditText)findViewById(R.id.editTextAddress);
        addressEditText.setVisibility(View.GONE);

        // Shared by the locate icon and its label. It takes the latest fix from the sync manager.
        // With no fix it shows a toast asking for location permission; otherwise it stores the
        // fix, shows the address field with a waiting hint and starts geocoding.
        View.OnClickListener locationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Location location = AppContext.getInstance().getSyncManager().getLatestLocation();

                if (location == null) {
                    Toast toast = Toast.makeText(getApplicationContext(), "无法获得您当前的地址， 请开启手机定位权限", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    PostEditActivity.this.location = location;

                    // Clears earlier text so the waiting hint is visible while the lookup runs.
                    addressEditText.setText(null);
                    addressEditText.setHint("正在尝试获取当前地址...");
                    addressEditText.setVisibility(View.VISIBLE);
                    PostEditActivity.this.requestAddress(PostEditActivity.this.location);
                }
            }
        };
        ImageView imageViewLocate = (ImageView) findViewById(R.id.imageViewLocate);
        imageViewLocate.setClickable(true);
        imageViewLocate.setOnClickListener(locationClickListener);

        TextView textViewLocate = (TextView)findViewById(R.id.textViewLocate);
        textViewLocate.setClickable(true);
        textViewLocate.setOnClickListener(locationClickListener);


        // Shared by the add-text icon and its label: reveals the editor and gives it focus.
        View.OnClickListener textClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textEditor.setHint("请用文字来记录您要分享的故事...");
                textEditor.setVisibility(View.VISIBLE);
                textEditor.requestFocus();
            }
        };

        ImageView imageViewAddText = (ImageView)findViewById(R.id.imageViewAddText);
        imageViewAddText.setClickable(true);
        imageViewAddText.setOnClickListener(textClickListener);

        TextView textViewAddText = (TextView) findViewById(R.id.textViewAddText);
        textViewAddText.setClickable(true);
        textViewAddText.setOnClickListener(textClickListener);

        Button button = (Button)findViewById(R.id.buttonSubmit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitPost();
            }
        });


        // Registration here is paired with unregistration in onDestroy.
        audioReceiver = AudioPlayerBroadcastReceiver.register(this);
        audioReceiver.addListener(new PlaybackCallbacks());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_post_edit, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so no broadcast reaches this activity after it is
        // torn down.
        AudioPlayerBroadcastReceiver.unregister(this, audioReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up/home closes without setResult, so the caller receives RESULT_CANCELED.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Stops playback when leaving the screen, but only if playback is active, and resets the
        // button to its stopped look.
        if (playState == 1) {
            playState = 0;
            AudioFilePlayerService.stop(this);
            audioButton.setStatus(1);
        }
        super.onPause();
    }

    /**
     * Created during field initialization with the no-argument constructor, so it is bound to the
     * creating thread's looper, the main thread. Message what 1 carries the elapsed-seconds
     * string.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                textViewCount.setText((String)msg.obj);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Passes the current selection so the picker can start from it; the answer arrives as request
     * 0.
     */
    public void launchPicturePicker() {
        Intent intent = new Intent(this, PicturePickerActivity.class);
        ArrayList<LocalPicture> pic = pictureAdapter.getPictures();
        intent.putParcelableArrayListExtra("PICLIST", pic);
        startActivityForResult(intent, 0);
    }

    /**
     * Sends the location together with addressReceiver. The service replies through
     * onReceiveResult.
     */
    protected void requestAddress(Location location) {
        Intent intent = new Intent(this, GeoCodingIntentService.class);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.RECEIVER", addressReceiver);
        intent.putExtra("com.google.android.gms.location.sample.locationaddress.LOCATION_DATA_EXTRA", location);
        startService(intent);
    }

    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            ArrayList<String> addresslist = resultData.getStringArrayList("com.google.android.gms.location.sample.locationaddress.RESULT_DATA_KEY");
            if (addresslist == null) {
                addressEditText.setText(null);
                addressEditText.setHint("无法获得地址， 你可以点击这里手工输入");

            } else {
                // Copied into an array because setSingleChoiceItems takes an array of
                // CharSequence.
                String [] items = new String[addresslist.size()];
                for (int i = 0; i < addresslist.size(); i++) {
                    items[i] = addresslist.get(i);
                }
                new AlertDialog.Builder(PostEditActivity.this).setTitle("选择您所在的地址")
                        .setIcon(android.R.drawable.ic_menu_mylocation)
                        .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 在这里获取用户选择的项的索引
                                address = addresslist.get(which);
                                addressEditText.setText(address);
                                addressEditText.setHint("请输入地点信息");
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel clears both the stored address and the field.
                                address = "";
                                addressEditText.setText("");
                                addressEditText.setHint("请输入地点信息");
                                dialog.dismiss();
                            }
                        })
                        .show();


            }
        }
    }
    /**
     * Its Handler is created during field initialization on the main thread, so address results
     * are delivered on the UI thread.
     */
    private AddressResultReceiver addressReceiver = new AddressResultReceiver(new Handler());

    /**
     * Backs the picture grid. It always has one more cell than there are pictures; the last cell
     * is the add-picture button.
     */
    class PictureAdapter extends BaseAdapter {
        ArrayList<LocalPicture> pictures = new ArrayList<LocalPicture>();
        /**
         * Parallel to pictures, built from each picture's description and sent to the detail
         * screen as SELECTION.
         */
        ArrayList<String> paths = new ArrayList<String>();

        public ArrayList<LocalPicture> getPictures() {
            return this.pictures;
        }

        /**
         * Replaces both lists with new ones and overwrites each picture's height with its index,
         * which the detail screen later receives as INDEX. It does not notify the grid;
         * showPictures does that afterwards.
         */
        public void setPictures(Collection<LocalPicture> picturelist) {
            ArrayList<LocalPicture> newpictures = new ArrayList<LocalPicture>();
            ArrayList<String> newpaths = new ArrayList<String>();
            int i = 0;
            for (LocalPicture p : picturelist) {
                p.setHeight(i); // records the picture's index in the list
                newpictures.add(p);
                newpaths.add(p.getDescription());
                i++;
            }
            pictures = newpictures;
            paths =newpaths;
        }

        public PictureAdapter() {
        }

        @Override
        public int getCount() {
            // Three pictures give four cells: positions 0 to 2 are pictures and 3 is the add cell.
            // An empty list gives only the add cell.
            return pictures.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            if (position < pictures.size()) {
                return pictures.get(position);
            }
            // Positions past the pictures return a plain Object. getView checks the position
            // before casting, so it never casts this object.
            return new Object();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Shared by every cell, and the view's tag decides the action. A LocalPicture tag opens
         * the detail screen at that picture's stored index with the full list and paths, as
         * request 3. A null tag opens the picker.
         */
        View.OnClickListener itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((v.getTag() != null) && (v.getTag() instanceof LocalPicture)) {
                    Log.d(TAG, "pic click");
                    LocalPicture p = (LocalPicture)v.getTag();
                    Intent intent = new Intent(PostEditActivity.this, PicturePickerDetailActivity.class);
                    intent.putExtra("INDEX", p.getHeight());
                    intent.putExtra("PICTURES", pictures);
                    intent.putExtra("SELECTION", paths);
                    startActivityForResult(intent, 3);
                } else {
                    // add picture pressed
                    Log.d(TAG, "add pic click");
                    launchPicturePicker();
                }
            }
        };
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            // Recycled views keep their click listener and scale type, so only the content and tag
            // are reset below.
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new SquareImageView(AppContext.getInstance().getApp());
                imageView.setClickable(true);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setOnClickListener(itemClickListener);

            }
            else
            {
                imageView = (ImageView) convertView;
            }

            // The same as position == pictures.size(), the add cell.
            if (position >= this.getCount() - 1) {
                // last cell: add picture
                imageView.setBackgroundColor(Color.TRANSPARENT);
                // A null tag routes taps on this cell to the picker.
                imageView.setTag(null);
                ImageLoader.getInstance().setPlaceholder(imageView, R.drawable.post_add_pic);
            } else {
                LocalPicture picture = (LocalPicture)this.getItem(position);
                // Target size is the screen width divided by the column count, for example 1080 /
                // 3 = 360 px square.
                int itemWidthInPixels = AppContext.getInstance().getDisplayMetrics().widthPixels / gridView.getNumColumns();
                // Clears the old bitmap so a recycled view does not briefly show the previous
                // picture while loading.
                imageView.setImageBitmap(null);
                ImageLoader.getInstance().loadFile(imageView, new File(picture.getPath()), itemWidthInPixels, itemWidthInPixels, picture.getWidth());
                imageView.setTag(picture);
            }
            return imageView;
        }
    }

    /**
     * Ignores null, then replaces the adapter's list and redraws the grid.
     */
    void showPictures(Collection<LocalPicture> pictures) {
            if (pictures != null) {
                pictureAdapter.setPictures(pictures);
                pictureAdapter.notifyDataSetChanged();
            }
    }

    /**
     * Requires a logged-in user and at least one picture. Text and address are taken from the
     * fields as they are, so they are empty if never filled. Success returns the Post under "post"
     * with RESULT_OK and closes the screen.
     */
    public void submitPost() {
        if (AppContext.getInstance().getUser() == null) {
            Toast toast = Toast.makeText(PostEditActivity.this, "请先登录", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;
        }
        ArrayList<LocalPicture> pictures = pictureAdapter.getPictures();
        if (pictures != null && pictures.size() > 0) {
            if (location == null) {
                // Falls back to the latest fix if locate was never tapped; the result may still be
                // null.
                location = AppContext.getInstance().getSyncManager().getLatestLocation();
            }
            Post result;
            try {
                result = PostHelper.createPost(textEditor.getText().toString(), audioPath, audioLengthSeconds, addressEditText.getText().toString(), location, pictureAdapter.getPictures());
            } catch (WavIoException e) {
                Log.d(TAG, e.toString());
                Toast toast = Toast.makeText(getApplicationContext(), "保存信息失败， 请重试", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            if (result != null) {
                Intent intent = new Intent();
                intent.putExtra("post", result);

                setResult(RESULT_OK, intent);
                finish();
            } else {
                // A null Post gets the same retry toast and the screen stays open.
                Toast toast = Toast.makeText(getApplicationContext(), "保存信息失败， 请重试", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(PostEditActivity.this, "请选择至少一张图片", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
