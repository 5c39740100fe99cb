/*
 * Probes whether a Google speech endpoint answers with HTTP 200 within short timeouts, and returns
 * a boolean instead of throwing. A malformed URL, any IOException including a timeout, and any
 * non-200 status all give false.
 */
package com.teltania.android.app_core.api;

import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GoogleTtsChecker {
    // try to access google's tts api, to test google is reachable
    public static boolean isGoogleTtsReachable() {
        URL url = null;
        try {
            url = new URL("https://www.google.com/speech-api/v1/synthesize?text=a&lang=zh-CN");
        }
        catch (MalformedURLException e3) {
            return false;
        }

        HttpURLConnection conn;
        int responseCode;
        try {
            // setFollowRedirects is static, so it changes the redirect default for every
            // HttpURLConnection later created in the process, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            conn = (HttpURLConnection) url.openConnection();
            // The 500 ms connect and 1000 ms read limits make an unreachable host answer false
            // quickly. The call still blocks and belongs off the Android main thread.
            conn.setConnectTimeout(500);
            conn.setReadTimeout(1000);
            conn.setDoInput(true);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);

            responseCode = conn.getResponseCode();
            Log.d("KDGoogleTTSAPI", "HTTP RESPONSE CODE:" + responseCode);
            conn.disconnect();

            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (IOException e2) {
            return false;
        }
    }
}
