/*
 * Turns a recorded audio file into text through one of two services. Both paths first load the
 * whole file as Base64 with readAudioBase64 and reject a null or empty result. recognizeGoogle
 * sends a JSON request of config and audio to the Google Speech v1 recognize endpoint and returns
 * the first transcript of the first result, or "" when there is none. recognizeXunfei adds the
 * common parameters, signs them, posts them as a form to the bridge service and returns the data
 * string after checkResult.
 */
package com.teltania.android.app_core.api;

import android.text.TextUtils;

import com.teltania.android.app_core.api.ApiErrors.ApiException3;
import com.teltania.android.app_core.api.ApiErrors.InvalidCouponException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechRecognitionApi extends RestApiBase {

    /**
     * Reads the whole file into memory and returns its bytes in Base64 (no line breaks).
     * Returns null for a missing file, a non-regular file or a read error.
     */
    static String readAudioBase64(File audioFile) {
        if (audioFile == null || !audioFile.isFile() || !audioFile.exists()) {
            return null;
        }

        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            FileInputStream inputStream = new FileInputStream(audioFile);

            // The whole file is held in memory twice, as raw bytes and as Base64, which is about
            // 4/3 larger. A 3000-byte file becomes 4000 characters.
            byte[] buffer = new byte[1024];
            try {
                int readed = inputStream.read(buffer);
                while (readed > 0) {
                    outputStream.write(buffer, 0, readed);
                    readed = inputStream.read(buffer);
                }
            } finally {
                inputStream.close();
            }
            byte[] data = outputStream.toByteArray();
            // NO_WRAP keeps the Base64 text on one line, so it can be placed directly into a JSON
            // string or a form field.
            String result = new String(android.util.Base64.encode(data, android.util.Base64.NO_WRAP));
            outputStream.close();
            return result;
        }
        catch (IOException e) {
            return null;
        }
    }

    public static String recognizeGoogle(String encoding, int sampleRate, String lang, File audioFile) throws ApiException3 {

        try {
            new URL("https://speech.googleapis.com/v1/speech:recognize?key=" +"YOUR_GOOGLE_API_KEY");
        }
        catch (MalformedURLException e) {
            throw new ApiException3(e);
        }
        String audioBase64 = readAudioBase64(audioFile);
        // isEmpty covers both the null returned for a bad file and the "" produced by a zero-byte
        // file.
        if (TextUtils.isEmpty(audioBase64)) {
            throw new ApiException3("invalid audio file");
        }

        JSONObject jsonRequest = new JSONObject();
        JSONObject jsonConfig = new JSONObject();
        JSONObject jsonAudio = new JSONObject();

        try {
            // The encoding and sampleRate must describe the actual audio in the file, because the
            // service decodes the content with them. maxAlternatives 1 matches the code below,
            // which reads only alternatives[0].
            jsonConfig.put("encoding", encoding);
            jsonConfig.put("sampleRateHertz", sampleRate);
            jsonConfig.put("languageCode", lang);
            jsonConfig.put("maxAlternatives", 1);
            jsonAudio.put("content", audioBase64);

            jsonRequest.put("config", jsonConfig);
            jsonRequest.put("audio", jsonAudio);
        }
        catch (JSONException e) {
            throw new ApiException3(e);
        }

        JSONObject result = httpPostJson("https://speech.googleapis.com/v1/speech:recognize?key=" +"YOUR_GOOGLE_API_KEY", jsonRequest.toString());
        String txt = "";

        try {
            // getJSONArray throws when "results" is absent, for example for silent or unrecognised
            // audio. The catch turns that into "" instead of an exception.
            JSONArray results = result.getJSONArray("results");
            if (results != null && results.length() > 0) {
                JSONObject results0 = results.getJSONObject(0);
                if (results0 != null) {
                    JSONArray alternatives = results0.getJSONArray("alternatives");
                    if (alternatives != null && alternatives.length() > 0) {
                        JSONObject alternatives0 = alternatives.getJSONObject(0);
                        txt = alternatives0.getString("transcript");
                    }
                }
            }
        } catch (JSONException e) {
            // no usable transcript in the response
            return "";
        }
        if (TextUtils.isEmpty(txt)) {
            return "";
        }
        return txt;
    }

    /**
     * The voice argument is sent as the "language" field. addCommonParams runs before signParams,
     * so the signature covers the common fields as well as the audio.
     */
    public static String recognizeXunfei(String voice, File audioFile) throws ApiException3, InvalidCouponException {
        String audioBase64 = readAudioBase64(audioFile);
        if (TextUtils.isEmpty(audioBase64)) {
            throw new ApiException3("invalid audio file");
        }
        Hashtable<String,Object> params = new Hashtable<>();
        params.put("language", voice);
        params.put("audio_content_b64", audioBase64);

        addCommonParams(params);

        String URL_X = "https://bridge.tourapp.example/asr/processX";
        JSONObject result =  httpPostForm(URL_X, signParams(params));

        checkResult(result);
        String txt = getDataString(result);
        return txt;
    }
}
