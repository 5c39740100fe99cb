/*
 * Records audio with a VadAudioRecorder and sends the finished file to
 * SpeechRecognitionApi.recognizeXunfei on an AsyncTask, accepting only language index 0.
 * initialize must come first, since destroy, stopListening, startListening and cancel all use the
 * recorder without a null check. startListening stores the language index. startRecognition copies
 * that index into the task parameters, so the completion handler reports against the language the
 * request was made with. Afterwards it resets the field to 0.
 */
package com.teltania.android.app_core.translation.stt.engine;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.teltania.android.app_core.api.ApiErrors;
import com.teltania.android.app_core.api.SpeechRecognitionApi;
import com.teltania.android.app_core.translation.stt.AbstractSttEngine;
import com.teltania.android.app_core.translation.stt.Recorder;
import com.teltania.android.app_core.translation.stt.VadAudioRecorder;
import com.teltania.android.app_core.util.Logger;

import java.io.File;

/**
 * 语音识别引擎[讯飞Web STT]
 */

public class XunfeiWebSttEngine extends AbstractSttEngine implements Recorder.SttEngine {
    /**
     * 语言
     */
    private int languageIndex;

    private VadAudioRecorder recorder = null;

    /**
     * Set by startRecognition and attached to the log entry written on completion.
     */
    private File audioFile = null;
    @Override
    public void deliverText(String text) {
        // Recorder text is raised as an error through notifyError, not as a result.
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
        Logger.debug("STTXunfeiWeb", "record file:"+audioFile.length());
        this.audioFile = audioFile;
        notifyRecognitionStart();


        // 仅支持中文
        if (languageIndex!=0) {
            notifyFailure(2, "STT param set failed", languageIndex);
            return;
        }

        XunfeiWebParams params = new XunfeiWebParams();
        params.audioFile = audioFile;
        // The index is copied into the params so the result is tied to the language at request
        // time, even if the field changes while the task runs.
        params.languageIndex = languageIndex;

        XunfeiWebRecognizeTask task = new XunfeiWebRecognizeTask();
        // doInBackground runs on a worker thread and onPostExecute runs back on the main thread.
        task.execute(params);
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
        recorder.release();
        super.destroy();
    }
    /**
     * 初始化引擎
     */
    @Override
    public void initialize() {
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
        // The engine announces recording start itself because its onRecordStart callback is empty.
        notifyRecordStart();
        recorder.startRecording();
    }

    class XunfeiWebParams {
        File audioFile;
        int languageIndex=0;
    }

    /**
     * Carries the params back so onPostExecute can read the request's language index; status is 0
     * when the call returned and 1 when it threw ApiException.
     */
    class XunfeiWebResult {
        XunfeiWebParams params;
        int status;
        String text;
    }

    class XunfeiWebRecognizeTask extends AsyncTask<XunfeiWebParams, Object, XunfeiWebResult> {
        @Override
        protected XunfeiWebResult doInBackground(XunfeiWebParams... paramsArray) {
            XunfeiWebParams params = paramsArray[0];
            XunfeiWebResult result = new XunfeiWebResult();
            result.params = params;
            try {
                String resultText = SpeechRecognitionApi.recognizeXunfei(getLanguageCode(params.languageIndex), params.audioFile);
                result.status = 0;
                result.text = resultText;
                return result;
            } catch (ApiErrors.ApiException e) {
                Logger.error("STTXunfeiWeb", "error handling xunfei web stt request", e);
                result.status = 1;
                return result;
            }
        }

        @Override
        protected void onPostExecute(XunfeiWebResult result) {
            // A returned but empty or null text becomes failure code 2 and a thrown API error
            // becomes code 1; every branch resets the stored index to 0.
            if (result.status==0) {
                if (TextUtils.isEmpty(result.text)) {
                    reportLog("STT识别失败, 引擎:XUNFEI_WEB, 语言:"+getLanguageCode(result.params.languageIndex), audioFile);
                    notifyFailure(2, "STT Failed", result.params.languageIndex);
                } else {
                    reportLog("STT识别成功, 引擎:XUNFEI_WEB, 语言:"+getLanguageCode(result.params.languageIndex)+",识别结果:"+result.text, audioFile);
                    notifyResult(result.params.languageIndex, result.text);
                }
                languageIndex = 0;
            }
            else {
                reportLog("STT识别失败, 引擎:XUNFEI_WEB, 语言:"+getLanguageCode(result.params.languageIndex), audioFile);
                notifyFailure(1, "STT Failed", result.params.languageIndex);
                languageIndex = 0;
            }
        }
    }

    @Override
    public void cancel() {
        // Only recording stops; a task already started still delivers its result.
        recorder.stopRecording();
    }
    /**
     * Maps 1 to en_us and 0 to zh_cn; any other index gives null.
     */
    String getLanguageCode(int languageIndex) {
        if (languageIndex==1)
            return "en_us";
        if (languageIndex==0)
            return "zh_cn";
        return null;
    }

    @Override
    public String getEngineName(){
        return "XUNFEI_WEB";
    }

}
