/*
 * Records speech with an AudioRecorder, then sends the finished audio file to
 * SpeechRecognitionApi.recognizeXunfei on an AsyncTask and reports the outcome through the
 * AbstractSttEngine notify methods. initialize must run first, because it creates the recorder
 * that startListening and cancel use without a null check. The recorder is built with this engine
 * as its Recorder.SttEngine callback. startListening stores the language index. startRecognition
 * turns that index into a language code and starts the task, whose completion handler reads the
 * same field again and resets it to 0.
 */
package com.teltania.android.app_core.translation.stt.engine;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.LanguageCodes;
import com.teltania.android.app_core.api.SpeechRecognitionApi;
import com.teltania.android.app_core.translation.stt.AbstractSttEngine;
import com.teltania.android.app_core.translation.stt.AudioRecorder;
import com.teltania.android.app_core.translation.stt.Recorder;
import com.teltania.android.app_core.util.Logger;

import java.io.File;

/**
 * 语音识别引擎[Google STT]
 */


public class GoogleBridgeSttEngine extends AbstractSttEngine implements Recorder.SttEngine {
    /**
     * Last file given to startRecognition; the completion handler attaches it to each reportLog
     * entry.
     */
    File m_audioFile;
    /**
     * 语言
     */
    int m_languageIndex = 0;

    Recorder m_recorder = null;
    /**
     * Text arriving from the recorder is raised as an error through notifyError, not as a
     * recognition result, tagged with the current language index.
     */
    @Override
    public void deliverText(String text) {
        notifyError(text, m_languageIndex);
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
        m_audioFile = audioFile;
        // Recording-stop is announced before recognition-start, so listeners see the two state
        // changes in that order.
        notifyRecordStop();
        notifyRecognitionStart();

        GoogleBridgeParams params = new GoogleBridgeParams();

        // The index is resolved to a code now; it is 0 if startListening has not changed it or a
        // previous result has reset it.
        params.languageCode = LanguageCodes.languageCode(m_languageIndex);
        params.audioFile = audioFile;
        GoogleBridgeRecognizeTask task = new GoogleBridgeRecognizeTask();
        // doInBackground runs off the main thread and onPostExecute runs back on it, so every
        // notify call below happens on the main thread.
        task.execute(params);
     }

    /**
     * 当前正在录音状态
     */
    @Override
    public void onRecordStart() {
        Logger.debug("STTGoogleBridge", "onRecordStart");
        notifyRecordStart();
    }

    /**
     * 释放引擎
     */
    @Override
    public void destroy() {
        // Guarded so destroy also works when initialize never created a recorder.
        if (m_recorder!=null) {
            m_recorder.release();
        }
        super.destroy();
    }
    /**
     * 初始化引擎
     */
    @Override
    public void initialize() {
        m_recorder = new AudioRecorder(this);
        super.initialize();
    }
    /**
     * 对当前录音进行识别
     */
    @Override
    public void stopListening() {
        if (m_recorder!=null) {
            // Does nothing if initialize has not run; otherwise the recorder is asked to finish
            // the current recording.
            m_recorder.finish(true);
        }
    }

    /**
     * 设置识别语言
     */
    @Override
    public void startListening(int code) {
        m_languageIndex = code;

        // Requires initialize to have run, since m_recorder is dereferenced without a check.
        m_recorder.startRecording();
    }

    class GoogleBridgeParams {
        String languageCode;
        File audioFile;
    }

    /**
     * status is 0 on success, 1 on a general API error and 2 on an invalid coupon; elapsedMs is
     * the wall time of the API call.
     */
    class GoogleBridgeResult {
        int status;
        String text;
        int elapsedMs = 0;
    }

    class GoogleBridgeRecognizeTask extends AsyncTask<GoogleBridgeParams, Object, GoogleBridgeResult> {


        @Override
        protected GoogleBridgeResult doInBackground(GoogleBridgeParams... params) {
            GoogleBridgeParams param = params[0];
            GoogleBridgeResult result = new GoogleBridgeResult();
            long startTime = System.currentTimeMillis();
            try {
                String resultText = SpeechRecognitionApi.recognizeXunfei(param.languageCode, param.audioFile);
                result.status = 0;
                result.text = resultText;
                result.elapsedMs = (int) (System.currentTimeMillis() - startTime);
                return result;
            } catch (ApiErrors.InvalidCouponException e) {
                Logger.error("STTGoogleBridge", "error handling google stt request", e);
                result.status = 2;
                result.elapsedMs = (int) (System.currentTimeMillis() - startTime);
                return result;
            } catch (ApiErrors.ApiException e) {
                Logger.error("STTGoogleBridge", "error handling google stt request", e);
                result.status = 1;
                result.elapsedMs = (int) (System.currentTimeMillis() - startTime);
                return result;
            }
        }

        @Override
        protected void onPostExecute(GoogleBridgeResult result) {
            // Status 0 with null or empty text still counts as a failure with code 2, for example
            // "" leads to notifyFailure(2, ...); non-empty text goes to notifyResult. Status 2
            // maps to failure code 2 and any other status to code 1. Every branch resets the
            // language index to 0.
            if (result.status==0) {
                if (TextUtils.isEmpty(result.text)) {
                    // The language logged and notified is read from the field at completion time,
                    // not from the params built in startRecognition.
                    reportLog("STT识别失败, 引擎:GOOGLE BRIDGE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms", m_audioFile);
                    notifyFailure(2, "STT Failed", m_languageIndex);
                } else {
                    reportLog("STT识别成功, 引擎:GOOGLE BRIDGE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms,识别结果:"+result.text, m_audioFile);
                    notifyResult(m_languageIndex, result.text);
                }
                m_languageIndex = 0;
            }
            else if (result.status==2){
                reportLog("STT识别失败, 引擎:GOOGLE BRIDGE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms", m_audioFile);
                notifyFailure(2, "STT Failed", m_languageIndex);
                m_languageIndex = 0;
            }
            else
            {
                reportLog("STT识别失败, 引擎:GOOGLE BRIDGE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms", m_audioFile);
                notifyFailure(1, "STT Failed", m_languageIndex);
                m_languageIndex = 0;
            }
        }
    }

    @Override
    public void cancel() {
        // Only the recorder is stopped; no reference to a started task is kept, so its result is
        // still delivered.
        m_recorder.stopRecording();
    }

    @Override
    public String getEngineName(){
        return "GOOGLE_BRIDGE";
    }
}
