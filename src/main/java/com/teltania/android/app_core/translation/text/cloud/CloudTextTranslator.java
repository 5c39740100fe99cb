/*
 * Text translator that runs the translation API call on an AsyncTask. translate records the
 * request, fires the start hook and queues a TranslateTask. The task's background step returns a
 * TranslateResult holding a status code, which the main-thread step turns into the base class's
 * finished or failed hook. Codes are 0 for success, 1 for an API exception or an empty
 * translation, and 2 for empty input.
 */
package com.teltania.android.app_core.translation.text.cloud;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.teltania.android.app_core.api.TranslationApi;
import com.teltania.android.app_core.api.ApiErrors.ApiException2;
import com.teltania.android.app_core.task.TaskResult;
import com.teltania.android.app_core.translation.text.TextTranslator;

import android.text.Html;

public class CloudTextTranslator extends TextTranslator  {

    class TranslateRequest
    {
        String text;
        int fromLang;
        int toLang;
    }
    class TranslateResult extends TaskResult<TranslateRequest>
    {
        String translatedText = null;
    }
    class TranslateTask extends AsyncTask<TranslateRequest, Object, TranslateResult>
    {
        @Override
        protected TranslateResult doInBackground(TranslateRequest... params) {
            TranslateResult result = new TranslateResult();

            TranslateRequest req = params[0];
            result.data = req;

            // Empty or null input is rejected before any network call and reported as code 2.
            if (TextUtils.isEmpty(req.text))
            {
                // nothing to translate
                result.code = 2;
                return result;
            }
            int fromLang = req.fromLang;
            int toLang = req.toLang;
            String translatedText = null;

            // When the source and target language are the same, the API is skipped and the text
            // passes through unchanged, apart from the HTML decoding below.
            if (fromLang==toLang)
            {
                translatedText = req.text;
            }
            else
            {
                try {
                    translatedText = TranslationApi.translateText(req.text, fromLang, toLang);
                } catch (ApiException2 e) {
                    result.code = 1;
                    result.error = e;
                    result.message = "translation failed:" +e.toString();

                    return result;
                }
            }

            // A null or empty reply counts as failure even when no exception was thrown.
            if (TextUtils.isEmpty(translatedText))
            {
                result.code = 1;
                result.message = "translation failed";
                return result;
            }

            // success
            result.code = 0;
            // The reply is treated as HTML and flattened to plain text, so for example "a &amp; b"
            // becomes "a & b".
            result.translatedText = Html.fromHtml(translatedText, Html.FROM_HTML_MODE_LEGACY).toString();

            return result;
        }

        /**
         * Runs on the main thread after doInBackground, so the base hooks and the callback they
         * reach are invoked there.
         */
        @Override
        protected void onPostExecute(TranslateResult translateResult) {
            TranslateRequest req = translateResult.data;

            if (translateResult.code==0)
            {
                onTranslationFinished(req.fromLang, req.text,req.toLang, translateResult.translatedText);
            }
            else
            {
                Log.d("T2TKDTranslation","Translation Error Exception",translateResult.error);

                String errorMessage = translateResult.message;
                int code = translateResult.code;

                onTranslationFailed(code, errorMessage, req.fromLang, req.text, req.toLang);
            }
        }
    }

    @Override
    public String getEngineName() {
        return "GOOGLE_CLOUD_KD";
    }

    @Override
    public void translate(int fromLang, int toLang, String text) {
        Log.d("T2TKDTranslation","translate");

        sourceLang = fromLang;
        targetLang = toLang;
        sourceText = text;

        // The start hook runs before the task is queued, so the base class's start time is set
        // before any result can arrive.
        onTranslationStart();
        TranslateRequest req = new TranslateRequest();
        req.toLang = targetLang;
        req.fromLang = sourceLang;
        req.text = sourceText;
        // A fresh task is created for each call, since an AsyncTask instance can be executed only
        // once.
        new TranslateTask().execute(req);
    }

    /**
     * Copies of the latest request's arguments; the task works from its own TranslateRequest, not
     * from these fields.
     */
    int targetLang;
    int sourceLang;
    String sourceText;
}
