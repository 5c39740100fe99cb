/*
 * Sends text to a translation endpoint with integer source and target language ids and returns the
 * translated string from the response.
 */
package com.teltania.android.app_core.api;

import java.util.Hashtable;

import org.json.JSONObject;

public class TranslationApi extends  RestApiBase{
	public static String translationApiPath = "/api_translation/translation/";


	/**
	 * The language ids are passed through unchanged. The result is the data string, read after
	 * checkResult.
	 */
	public static String translateText(String text, int languageFrom, int languageTo) throws ApiErrors.ApiException2 {
		final String url = "https://restapi.travelguide.example" + translationApiPath + "translate" ;
		Hashtable<String, Object> params = new Hashtable<String, Object>();
		params.put("text", text);
		params.put("language_from", languageFrom);
		params.put("language_to", languageTo);
		addCommonParams(params);

		Hashtable<String, String> signedParams = signParams(params);
		JSONObject object = httpPostForm(url,  signedParams);

		checkResult(object);
		return getDataString(object);
	}
}
