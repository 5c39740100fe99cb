/*
 * Records PCM audio through a VadAudioRecorder and feeds the finished file to the SDK's
 * SpeechRecognizer, which reads the audio from that file path instead of the microphone.
 * initialize creates both the recognizer, whose init outcome arrives in initListener, and the
 * recorder that the other methods use without null checks. Recognition results come back in pieces
 * to recognizerListener. parseResult stores each piece in resultMap under its "sn" value, and the
 * last piece triggers joining them into one text. startTime, audioFile, languageIndex and
 * resultMap are shared between startRecognition and these callbacks.
 */
package com.teltania.android.app_core.translation.stt.engine;

import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.translation.stt.AbstractSttEngine;
import com.teltania.android.app_core.translation.stt.Recorder;
import com.teltania.android.app_core.translation.stt.VadAudioRecorder;
import com.teltania.android.app_core.util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import speech.xunfei.json.parser.IatResultParser;

/**
 * 语音识别引擎[讯飞STT]
 * 录制音频格式为PCM,8KHz采样率
 */
public class XunfeiSttEngine extends AbstractSttEngine implements Recorder.SttEngine
{
    /**
     * 语音识别对象
     */
    private SpeechRecognizer recognizer;

    /**
     * 语言
     */
    private int languageIndex;

    /**
     * 语音识别后的文字结果
     */
    private HashMap<String, String> resultMap = new LinkedHashMap<String,String>();

    private VadAudioRecorder recorder = null;

    private File audioFile = null;
    /**
     * 开始识别时间
     */
    long startTime = 0;
    // 初始化
    private InitListener initListener = new InitListener() {
        @Override
        public void onInit(int result) {
            Logger.debug("STTXunfei", "SpeechRecognizer init() code = " + result);
            // On a non-zero init code the recognizer is destroyed and an error is raised through
            // notifyError.
            if (result != 0) {
                if (recognizer != null) {
                    recognizer.destroy();
                }
                Logger.debug("STTXunfei", "SpeechRecognizer init() failed ");
                notifyError("XUNFEI STT init failed", languageIndex);
            } else {
                Logger.debug("STTXunfei", "STTXunfei initialized");
            }
        }
    };

    /**
     * 语音识别监听器
     */
    private RecognizerListener recognizerListener = new RecognizerListener() {
        @Override
        public void onBeginOfSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            Logger.debug("STTXunfei", "onResult, isLast:"+isLast+", result:"+results.getResultString());

            // A piece that fails to parse ends the session with failure code 2; pieces already
            // collected in resultMap are left unused.
            if (!parseResult(results)) {
                long nowTime = System.currentTimeMillis();
                int elapsed = (int)(nowTime - startTime);
                reportLog("STT识别失败, 引擎:XUNFEI, 语言:"+getLanguageCode(languageIndex)+",耗时:"+elapsed+"ms", audioFile);
                notifyFailure(2, "error processing result", languageIndex);
                return;
            }

            // Only the last piece produces a result; text is the concatenation of all stored
            // pieces, for example pieces "a" under sn 1 and "b" under sn 2 give "ab".
            if (isLast) {
                StringBuffer sb = new StringBuffer();
                for (String key:resultMap.keySet()) {
                    sb.append(resultMap.get(key));
                }
                String text = sb.toString();
                long nowTime = System.currentTimeMillis();
                int elapsed = (int)(nowTime - startTime);
                reportLog("STT识别成功, 引擎:XUNFEI, 语言:"+getLanguageCode(languageIndex)+",耗时:"+elapsed+"ms,识别结果："+text, audioFile);
                notifyResult(languageIndex, text);
            }
        }

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            Logger.debug("STTXunfei", "onEvent:"+eventType);
        }

        @Override
        public void onError(SpeechError error) {
            // Every SDK error is reported as failure code 2, with the SDK code and description in
            // the message.
            error.getErrorCode();

            Logger.debug("STTXunfei", "onError:"+error.getErrorCode()+","+error.getErrorDescription());
            long nowTime = System.currentTimeMillis();
            int elapsed = (int)(nowTime - startTime);
            reportLog("STT识别失败, 引擎:XUNFEI, 语言:"+getLanguageCode(languageIndex)+",耗时:"+elapsed+"ms", audioFile);
            notifyFailure(2, "onError:"+error.getErrorCode()+","+error.getErrorDescription(), languageIndex);
        }
    };

    /**
     * 解析json格式的识别结果
     */
    private boolean parseResult(RecognizerResult results) {
        // The text is extracted first, but it is stored only if the raw string also parses as JSON
        // to read its "sn".
        String text = IatResultParser.parse(results.getResultString());
        String sn = null;
        try {
            // optString returns an empty string rather than throwing when "sn" is absent, so only
            // malformed JSON makes this return false.
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        }catch (JSONException e) {
            Logger.error("STTXunfei", "exception" ,e);
            return false;
        }

        resultMap.put(sn, text);

        return true;
    }

    @Override
    public void deliverText(String text) {
        // Recorder text is raised as an error, not delivered as a recognition result.
        notifyError(text, languageIndex);
    }

    @Override
    public void onError(int error) {
        notifyRecorderError(error);
    }

    /**
     * 开始语音识别处理
     */
    @Override
    public void startRecognition(File audioFile) {
        notifyRecordStop();
        Logger.debug("STTXunfei", "record file:"+audioFile.length());
        this.audioFile = audioFile;
        notifyRecognitionStart();
        // startTime is set before validation, so elapsed times cover the whole attempt.
        this.startTime = System.currentTimeMillis();

        // Only index 0 (zh_cn) and 1 (en_us) map to a code; any other index fails here with code 2
        // before the recognizer is touched.
        String language = getLanguageCode(languageIndex);
        if (TextUtils.isEmpty(language)) {
            notifyFailure(2, "STT param set failed", languageIndex);
            return ;
        }

        if (null == recognizer) {
            notifyFailure(2, "IAT is not available", languageIndex);
            return;
        }

        // Cleared per session so pieces from an earlier recognition do not join this one.
        resultMap.clear();
        recognizer.setParameter("params", null);
        recognizer.setParameter("domain", "iat");
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("language", language);
        // An accent is set only for index 0; for index 1 no accent parameter is sent.
        String accent = getAccent(languageIndex);
        if (!TextUtils.isEmpty(accent)) {
            recognizer.setParameter("accent", accent);
        }

        recognizer.setParameter("asr_ptt", "1");
        recognizer.setParameter("audio_format", "pcm");
        recognizer.setParameter("sample_rate", "8000");
        // 从指定的录音文件读取音频
        recognizer.setParameter("audio_source", "-2");
        recognizer.setParameter("asr_source_path", audioFile.getAbsolutePath());

        // A non-zero return is reported through notifyError rather than notifyFailure, and no
        // listener callbacks follow from this call.
        int ret = recognizer.startListening(recognizerListener);
        if (ret != 0) {
            Logger.debug("STTXunfei", "识别失败,错误码：" + ret);
            notifyError("识别失败,错误码：" + ret, languageIndex);
        } else {
            Logger.debug("STTXunfei", "开始识别");
        }
    }

    /**
     * 当前正在录音状态
     */
    @Override
    public void onRecordStart() {
    }

    /**
     * 释放引擎
     */
    @Override
    public void destroy() {
        
        // The session is cancelled before the recognizer is destroyed; recorder.release needs
        // initialize to have run.
        if (recognizer != null) {
            // cancel session
            recognizer.cancel();
            recognizer.destroy();
        }
        recorder.release();
        super.destroy();
    }
    /**
     * 初始化引擎
     */
    @Override
    public void initialize() {
        this.recognizer = SpeechRecognizer.createRecognizer(AppContext.getInstance().getApp(), initListener);
        recorder = new VadAudioRecorder(this, true);
        super.initialize();
    }
    /**
     * 对当前录音进行识别
     */
    @Override
    public void stopListening() {
        recorder.finish(true);
    }

    /**
     * 设置识别语言
     */
    @Override
    public void startListening(int code) {
        this.languageIndex = code;
        // notifyRecordStart is sent here because onRecordStart from the recorder is left empty in
        // this engine.
        notifyRecordStart();
        recorder.startRecording();
    }

    @Override
    public void cancel() {
        // Both the recording and any recognizer session are stopped.
        recorder.stopRecording();
        if (recognizer != null) {
            recognizer.cancel();
        }
    }

    /**
     * Only index 0 has an accent; other indexes get null, which startRecognition skips.
     */
    String getAccent(int languageIndex) {
        if (languageIndex==0)
            return "mandarin";
        return null;
    }
    String getLanguageCode(int languageIndex) {
        if (languageIndex==1)
            return "en_us";
        if (languageIndex==0)
            return "zh_cn";
        return null;
    }

    @Override
    public String getEngineName(){
        return "XUNFEI";
    }
}
