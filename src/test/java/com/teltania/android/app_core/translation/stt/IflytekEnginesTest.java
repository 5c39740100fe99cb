package com.teltania.android.app_core.translation.stt;

import static org.junit.Assert.assertEquals;

import com.teltania.android.app_core.TestSupport;
import com.teltania.android.app_core.translation.stt.engine.XunfeiSttEngine;
import com.teltania.android.app_core.translation.stt.engine.XunfeiWebSttEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

/** The two iFlytek engines record PCM through AudioRecord; voice detection ends the recording by itself. */
@RunWith(RobolectricTestRunner.class)
public class IflytekEnginesTest {
    final List<String> events = new ArrayList<>();
    final List<Integer> levels = new ArrayList<>();

    final SpeechListener listener = new SpeechListener() {
        public void onSTTListeningStart() { events.add("listening"); }
        public void onSTTListeningSucc() { events.add("recorded"); }
        public void onSTTListeningFail(String errorMessage, int errorCode) { events.add("no speech"); }
        public void onSTTVolumeChanged(int level) { levels.add(level); }
        public void onSTTProcessStart() { events.add("recognising"); }
        public void onSTTProcessSucc(String result) { events.add("text:" + result); }
        public void onSTTProcessFail(int errorCode, String errorMessage, int detailCode) { events.add("failed:" + errorCode); }
    };

    /** The microphone: a tone for speechMs, then silence, in real time (8 kHz). */
    static void microphone(long speechMs) {
        long start = System.currentTimeMillis();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                boolean speech = System.currentTimeMillis() - start < speechMs;
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (speech ? (i % 2 == 0 ? 5000 : -5000) : 0);
                try {
                    Thread.sleep(sizeInShorts / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    AbstractSttEngine start(AbstractSttEngine engine, int language) {
        engine.listener = listener;
        engine.initialize();
        engine.startListening(language);
        return engine;
    }

    @Test
    public void speechIsRecognisedAfterTheSilenceThatEndsIt() {
        TestSupport.backend();
        microphone(1000);
        start(new XunfeiWebSttEngine(), 0); // recognised by the bridge
        TestSupport.await("the text", () -> events.size() == 4);
        assertEquals("listening", events.get(0));
        assertEquals("recorded", events.get(1));
        assertEquals("recognising", events.get(2));
        assertEquals(true, events.get(3).startsWith("text:你好 你好"));
        assertEquals(true, levels.contains(5000) && levels.contains(0)); // the loudness of the tone, then of the silence

        events.clear();
        microphone(1000);
        start(new XunfeiSttEngine(), 1); // the iFlytek cloud, which the stand-in has no service for
        TestSupport.await("the failure", () -> events.contains("failed:2"));
        assertEquals("[listening, recorded, recognising, failed:2]", events.toString());
    }

    @Test
    public void aRecordingWithoutSpeechIsNotSent() throws Exception {
        microphone(0);
        AbstractSttEngine engine = start(new XunfeiWebSttEngine(), 0);
        Thread.sleep(300);
        engine.stopListening();
        assertEquals("[listening, no speech]", events.toString());
    }
}
