package com.teltania.android.app_core.translation.stt;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Records raw PCM (16 bit, 8 kHz, mono) with AudioRecord into the cache directory. With voice
 * detection on, the recording finishes by itself after a second of silence that follows speech,
 * and a recording in which no speech was heard is not recognized.
 */
public class VadAudioRecorder implements Recorder {

    private static final int SAMPLE_RATE = 8000;
    private static final int SPEECH_LEVEL = 1000;
    private static final long SILENCE_MS = 1000;
    private static final long MAX_MS = 60000;

    private final SttEngine engine;
    private final boolean vadEnabled;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean running;
    private volatile boolean speechHeard;
    private File audioFile;

    public VadAudioRecorder(SttEngine engine, boolean vadEnabled) {
        this.engine = engine;
        this.vadEnabled = vadEnabled;
    }

    @Override
    public void startRecording() {
        stopRecording();
        File dir = new File(AppContext.getInstance().getApp().getCacheDir(), "stt");
        dir.mkdirs();
        audioFile = new File(dir, "stt_" + System.currentTimeMillis() + ".pcm");
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 1600);
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            audioRecord.startRecording();
        } catch (Exception e) {
            Logger.error("VadAudioRecorder", "start recording failed", e);
            releaseRecord();
            engine.onError(ERROR_START);
            return;
        }
        running = true;
        speechHeard = false;
        final AudioRecord record = audioRecord;
        final File file = audioFile;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record(record, file, bufferSize);
            }
        }, "VadAudioRecorder");
        thread.start();
        engine.onRecordStart();
    }

    private void record(AudioRecord record, File file, int bufferSize) {
        short[] buffer = new short[bufferSize / 2];
        byte[] bytes = new byte[buffer.length * 2];
        long startTime = System.currentTimeMillis();
        long lastSpeech = 0;
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                while (running) {
                    int n = record.read(buffer, 0, buffer.length);
                    if (n < 0) {
                        break;
                    }
                    if (n == 0) {
                        SystemClock.sleep(10);
                        continue;
                    }
                    long sum = 0;
                    for (int i = 0; i < n; i++) {
                        bytes[i * 2] = (byte) (buffer[i] & 0xFF);
                        bytes[i * 2 + 1] = (byte) ((buffer[i] >> 8) & 0xFF);
                        sum += (long) buffer[i] * buffer[i];
                    }
                    out.write(bytes, 0, n * 2);
                    long now = System.currentTimeMillis();
                    final int level = (int) Math.sqrt(sum / (double) n);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            engine.onVolume(level);
                        }
                    });
                    if (level > SPEECH_LEVEL) {
                        speechHeard = true;
                        lastSpeech = now;
                    }
                    if ((vadEnabled && speechHeard && now - lastSpeech > SILENCE_MS) || now - startTime > MAX_MS) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                finish(true);
                            }
                        });
                        break;
                    }
                }
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.error("VadAudioRecorder", "write recording failed", e);
        }
    }

    @Override
    public void finish(boolean recognize) {
        if (audioRecord == null) {
            return;
        }
        running = false;
        try {
            audioRecord.stop();
        } catch (IllegalStateException e) {
            Logger.error("VadAudioRecorder", "stop recording failed", e);
        }
        if (thread != null) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        releaseRecord();
        if (!recognize) {
            return;
        }
        if (!audioFile.isFile()) {
            engine.onError(ERROR_RECORD);
            return;
        }
        if (vadEnabled && !speechHeard) {
            engine.deliverText("未检测到语音");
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

    private void releaseRecord() {
        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }
    }
}
