/*
 * Speaks text through the iFlytek cloud synthesizer as one engine behind SpeechSynthesizer2. init2
 * creates the synthesizer, and its initListener sets initState to 1 on success or 2 on failure.
 * speak stores the text and voice index, reports the start, and runs a SynthesisTask, which waits
 * on a worker thread for initialisation, sets parameters and calls startSpeaking. Playback events
 * from synthListener are forwarded to the base class callbacks. Failures found in the task reach
 * onSpeechFailed through onPostExecute. init2 must run before speak, since the task uses
 * synthesizer without a null check.
 */
package com.teltania.android.app_core.translation.xunfei;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.task.TaskResult;
import com.teltania.android.app_core.translation.tts.SpeechSynthesizer2;

public class XunfeiTtsEngine extends SpeechSynthesizer2 {
    final static String TAG2 = "d";
    /**
     * A copy of the index and text handed to the task, so the background step is not affected when
     * a later speak call overwrites the engine's text and voiceIndex fields.
     */
    class SynthesisRequest {
        int voiceIndex;
        String text;
    }
    /**
     * code 0 means startSpeaking accepted the text. Code 1 marks an unsupported language, an init
     * failure or a start failure, with a message. Code 2 marks missing or empty text.
     */
    class SynthesisResult extends TaskResult<SynthesisRequest> {

    }

    /**
     * doInBackground runs on a worker thread so the init polling below does not block the UI.
     * onPostExecute then runs on the main thread.
     */
    class SynthesisTask extends AsyncTask<SynthesisRequest, Object, SynthesisResult> {

        @Override
        protected SynthesisResult doInBackground(SynthesisRequest[] params) {
            SynthesisResult result = new SynthesisResult();

            if (params.length <= 0) {
                result.data = null;
                result.code = 2;
                return result;
            }
            SynthesisRequest request = params[0];
            result.data = request;

            if (TextUtils.isEmpty(request.text)) {
                result.code = 2;
                return result;
            }
            // An index with no speaker, such as 2 or 8, fails here before any waiting on
            // initialisation.
            String voice = voiceForLanguage(request.voiceIndex);
            if (TextUtils.isEmpty(voice)) {
                result.code = 1;
                result.message = "TTS language not supported";
                return result;
            }

            // to wait for Xunfei initialized
            while (initState == 0) {
                try {Thread.currentThread().sleep(300);} catch (InterruptedException e) {e.printStackTrace();}
            }
            if (initState == 2) {
                result.code = 1;
                result.message = "TTS init failed";
                return result;
            }

            // 清空参数
            synthesizer.setParameter("params", null);
            // 根据合成引擎设置相应参数
            synthesizer.setParameter("engine_type", "cloud");
            // 设置在线合成发音人
            synthesizer.setParameter("voice_name",voice);

            //设置合成语速
            synthesizer.setParameter("speed", "50");
            //设置合成音调
            synthesizer.setParameter("pitch", "50");
            //设置合成音量
            synthesizer.setParameter("volume", "50");
            //设置播放器音频流类型
            synthesizer.setParameter("stream_type", "3");
            // 设置播放合成音频打断音乐播放
            synthesizer.setParameter("request_audio_focus", "true");
            // 设置音频保存路径
            synthesizer.setParameter("audio_format", "wav");
            // Each synthesis also writes a WAV file to msc/tts.wav on external storage, always at
            // the same path.
            synthesizer.setParameter("tts_audio_path", Environment.getExternalStorageDirectory()+"/msc/tts.wav");

            //启动合成
            int code = synthesizer.startSpeaking(request.text,  synthListener);
            // 0 only means the request was accepted. The playback outcome arrives later through
            // synthListener.
            if (code != 0) {
                //处理语音合成失败
                if (code == 21001) {
                    Log.d(TAG2, "ERROR_COMPONENT_NOT_INSTALLED");
                }
                else {
                    Log.d(TAG2, "语音合成失败,错误码: " + code + ",TXT:" + text);
                }
                result.code = 1;
                result.message = "TTS failed";
                return result;
            }
            result.code = 0;
            return result;
        }

        @Override
        protected void onPostExecute(SynthesisResult result) {
            SynthesisRequest request = result.data;
            // Only failures are reported here. Success is reported later by synthListener's
            // onCompleted.
            if (result.code != 0) {
                onSpeechFailed(1, result.message, request.voiceIndex, request.text);
            }
        }
    }


    /**
     * Replaced by each init2 call and shared by the task, stop and synthListener.
     */
    SpeechSynthesizer synthesizer;

    /**
     * The most recent request. synthListener reads these fields to report finish or failure, so a
     * new speak call before completion changes what those callbacks report.
     */
    String text;
    int voiceIndex;

    /**
     * 0 pending, 1 ready, 2 failed. It is volatile because initListener writes it while the task's
     * worker thread polls it.
     */
    volatile int initState = 0;


    @Override
    public void init2() {
        // Resetting to 0 before creating the synthesizer makes any task started afterwards wait
        // for this initialisation rather than an earlier result.
        initState = 0;
        synthesizer = SpeechSynthesizer.createSynthesizer(AppContext.getInstance().getApp(), initListener);
        super.init2();
    }

    @Override
    public void speak(int voiceIndex, String text) {
        this.text = text;
        this.voiceIndex = voiceIndex;

        onSpeechStarted(voiceIndex, text);
        SynthesisRequest request = new SynthesisRequest();
        request.voiceIndex = this.voiceIndex;
        request.text = this.text;
        new SynthesisTask().execute(request);
    }

    @Override
    public void stop() {
        // Acts only while speaking. Exceptions from pausing or stopping are logged rather than
        // thrown, so stop never fails for the caller.
        if (synthesizer != null) {
            try {
                if (synthesizer.isSpeaking()) {
                    synthesizer.pauseSpeaking();

                    synthesizer.stopSpeaking();
                    onVoicePaused();
                }
            } catch (Exception e2) {
                Log.d(TAG2, "error pausing speaking", e2);
            }
        }
    }

    @Override
    public String getEngineName() {
        return "XUNFEI";
    }

    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int code) {
            Log.d(TAG2, "InitListener init() code = " + code);
            // Any non-zero init code is treated as failure, which makes waiting tasks return "TTS
            // init failed".
            if (code != 0) {
                initState = 2;
            } else {
                // 初始化成功
                Log.d(TAG2,"tts initialized successfully");
                initState = 1;
            }
        }
    };

    private SynthesizerListener synthListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {
            onVoiceBegin();
        }

        @Override
        public void onSpeakPaused() {
            if (synthesizer != null) {
                synthesizer.destroy();
            }

            onVoicePaused();
        }

        @Override
        public void onSpeakResumed() {
            onVoiceResumed();
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos, String info) {
            Log.d(TAG2, "onBufferProgress");
        }

        @Override
        public void onCompleted(SpeechError error) {
            // On success the stored index and text are reported as finished. On error the SDK's
            // plain description is passed to onSpeechFailed.
            if (error == null) {
                if (synthesizer != null) {
                    synthesizer.destroy();
                }

                onSpeechFinished(voiceIndex, text);
            } else if (error != null) {
                onSpeechFailed(1, error.getPlainDescription(true), voiceIndex, text);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            Log.d(TAG2, "onEvent");
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            Log.d(TAG2, "onSpeakProgress");

        }
    };

    /**
     * Only indices 0, 1 and 3 to 7 have a speaker. Any other index returns "", which makes the
     * task fail with "TTS language not supported".
     */
    String voiceForLanguage(int languageType) {
        String voice = "";
        switch (languageType) {
            case 0:
                voice="xiaoyan";
                break;
            case 1:
                voice="catherine";
                break;
            case 3:
                voice="Mariane";
                break;
            case 4:
                voice="Allabent";
                break;
            case 5:
                voice="Gabriela";
                break;
            case 6:
                voice="XiaoYun";
                break;
            case 7:
                voice="Abha";
                break;
        }
        return voice;
    }
}
