/*
 * Records speech with an AudioRecorder and sends the finished file to
 * SpeechRecognitionApi.recognizeGoogle as AMR audio at 8000 Hz, running the request on an
 * AsyncTask. initialize creates the recorder with this engine as its callback and must precede
 * startListening and cancel, which use it unchecked. startListening sets the language index.
 * startRecognition reads that index when building the request, and the task's completion handler
 * reads it again and then resets it to 0.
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
 * 语音识别引擎[GoogleSTT]
 */

public class GoogleSttEngine  extends AbstractSttEngine implements Recorder.SttEngine {
    /**
     * 语言
     */
    int m_languageIndex = 0;

    Recorder m_recorder = null;

    /**
     * Set by startRecognition and attached to the log entry written when the task completes.
     */
    File m_audioFile = null;
    @Override
    public void deliverText(String text) {
        // Recorder text is forwarded as an error via notifyError, not as a recognition result.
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
        // Recording-stop is notified before recognition-start so listeners observe that sequence.
        notifyRecordStop();
        notifyRecognitionStart();

        GoogleRecognizeParams params = new GoogleRecognizeParams();

        // Encoding and sample rate are fixed here and passed straight to recognizeGoogle with the
        // file.
        params.encoding="AMR";
        params.sampleRate = 8000;
        params.languageCode = LanguageCodes.languageCode(m_languageIndex);
        params.audioFile = audioFile;
        GoogleRecognizeTask task = new GoogleRecognizeTask();
        // doInBackground runs on a worker thread; onPostExecute, and with it every notify call,
        // runs back on the main thread.
        task.execute(params);
    }

    /**
     * 当前正在录音状态
     */
    @Override
    public void onRecordStart() {
        Logger.debug("STTGoogle", "onRecordStart");
        notifyRecordStart();
    }

    /**
     * 释放引擎
     */
    @Override
    public void destroy() {
        // Null check lets destroy run even if initialize was never called.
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
            m_recorder.finish(true);
        }
    }

    /**
     * 设置识别语言
     */
    @Override
    public void startListening(int code) {
        m_languageIndex = code;

        // Throws if initialize has not run, because m_recorder starts as null.
        m_recorder.startRecording();
    }

    class GoogleRecognizeParams {
        String encoding;
        int sampleRate;
        String languageCode;
        File audioFile;
    }

    /**
     * status is 0 when the API call returned and 1 when it threw ApiException; elapsedMs is
     * measured around the call only.
     */
    class GoogleRecognizeResult {
        int status;
        String text;
        int elapsedMs = 0;
    }

    class GoogleRecognizeTask extends AsyncTask<GoogleRecognizeParams, Object, GoogleRecognizeResult> {


        @Override
        protected GoogleRecognizeResult doInBackground(GoogleRecognizeParams... params) {
            GoogleRecognizeParams param = params[0];
            GoogleRecognizeResult result = new GoogleRecognizeResult();
            long startTime = System.currentTimeMillis();
            try {
                String resultText = SpeechRecognitionApi.recognizeGoogle(param.encoding, param.sampleRate, param.languageCode, param.audioFile);
                result.status = 0;
                result.text = resultText;
                result.elapsedMs = (int) (System.currentTimeMillis() - startTime);
                return result;
            } catch (ApiErrors.ApiException e) {
                Logger.error("STTGoogle", "error handling google stt request", e);
                result.status = 1;
                result.elapsedMs = (int) (System.currentTimeMillis() - startTime);
                return result;
            }
        }

        @Override
        protected void onPostExecute(GoogleRecognizeResult result) {
            // A returned but empty or null text is reported as failure code 2, while a thrown API
            // error becomes failure code 1. Each branch then resets the language index to 0, so a
            // later startRecognition without a new startListening uses index 0.
            if (result.status==0) {
                if (TextUtils.isEmpty(result.text)) {
                    // Language is taken from the field at completion time, not from the params the
                    // task was started with.
                    reportLog("STT识别失败, 引擎:GOOGLE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms", m_audioFile);
                    notifyFailure(2, "STT Failed", m_languageIndex);
                } else {
                    reportLog("STT识别成功, 引擎:GOOGLE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms,识别结果:"+result.text, m_audioFile);
                    notifyResult(m_languageIndex, result.text);
                }
                m_languageIndex = 0;
            }
            else {
                reportLog("STT识别失败, 引擎:GOOGLE, 语言:"+LanguageCodes.languageCode(m_languageIndex)+",处理耗时:"+result.elapsedMs+"ms", m_audioFile);
                notifyFailure(1, "STT Failed", m_languageIndex);
                m_languageIndex = 0;

            }
        }
    }

    @Override
    public void cancel() {
        // Stops recording only; a recognition task already running still reaches onPostExecute.
        m_recorder.stopRecording();
    }

    @Override
    public String getEngineName(){
        return "GOOGLE";
    }
}
