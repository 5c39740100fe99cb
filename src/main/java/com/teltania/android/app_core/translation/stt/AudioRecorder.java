package com.teltania.android.app_core.translation.stt;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.util.Logger;

import java.io.File;

/**
 * Records AMR (narrow band, 8 kHz, mono) with MediaRecorder into the cache directory.
 */
public class AudioRecorder implements Recorder {

    private final SttEngine engine;
    private MediaRecorder mediaRecorder;
    private File audioFile;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable levelPoll = new Runnable() {
        @Override
        public void run() {
            if (mediaRecorder != null) {
                engine.onVolume(mediaRecorder.getMaxAmplitude());
                handler.postDelayed(this, 100);
            }
        }
    };

    public AudioRecorder(SttEngine engine) {
        this.engine = engine;
    }

    @Override
    public void startRecording() {
        stopRecording();
        File dir = new File(AppContext.getInstance().getApp().getCacheDir(), "stt");
        dir.mkdirs();
        audioFile = new File(dir, "stt_" + System.currentTimeMillis() + ".amr");
        try {
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mediaRecorder.setAudioSamplingRate(8000);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            Logger.error("AudioRecorder", "start recording failed", e);
            releaseRecorder();
            engine.onError(ERROR_START);
            return;
        }
        engine.onRecordStart();
        handler.postDelayed(levelPoll, 100);
    }

    @Override
    public void finish(boolean recognize) {
        if (mediaRecorder == null) {
            return;
        }
        boolean ok = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded
            Logger.error("AudioRecorder", "stop recording failed", e);
            ok = false;
        }
        releaseRecorder();
        if (!recognize) {
            return;
        }
        if (!ok || !audioFile.isFile()) {
            engine.onError(ERROR_RECORD);
            return;
        }
        engine.startRecognition(audioFile);
    }

    @Override
    public void stopRecording() {
        finish(false);
    }

    @Override
    public void release() {
        stopRecording();
    }

    private void releaseRecorder() {
        handler.removeCallbacks(levelPoll);
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }
}
