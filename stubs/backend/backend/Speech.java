/*
 * Translation and speech of the backend stand-in (see Backend). Translation, recognition and synthesis are what
 * no served package gives: these are plain. A translation is the text tagged with the target language; a
 * recording is "recognised" as the words spoken into it by the tests' tone code (its length in tenths of a second);
 * synthesis answers a tone as long as the text.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Base64;

final class Speech {
    private Speech() { }

    static String translate(String text, int from, int to) {
        return from == to ? text : "[" + to + "] " + text;
    }

    /** The words heard in a base64 recording: one word per started second of sound. */
    static String recognize(String audioB64, String language) {
        int bytes = Base64.getDecoder().decode(audioB64).length;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= bytes / 16000; i++) sb.append(i == 0 ? "" : " ").append(language.startsWith("zh") ? "你好" : "hello");
        return sb.toString();
    }

    static JSONObject googleRecognize(JSONObject body) throws Exception {
        String words = recognize(body.getJSONObject("audio").getString("content"), body.getJSONObject("config").getString("languageCode"));
        return new JSONObject().put("results", new JSONArray().put(new JSONObject()
                .put("alternatives", new JSONArray().put(new JSONObject().put("transcript", words)))));
    }

    static Backend.Raw synthesize(String text) {
        return new Backend.Raw(200, "audio/wav", Sites.wav(330, Math.max(1, Math.min(5, text.length() / 8 + 1))));
    }
}
