/*
 * Appends an auth_key to a URL made of the expiry (now plus age seconds), a random id from 0 to
 * 1000, and a Digests.md5 hash covering those fields and sk_display.
 */
package com.teltania.android.app_core.util;

public class UrlSigner {
    public static String buildAuthUrl(String originUrl, String sk_display, int age) {
        long timeout = (System.currentTimeMillis() / 1000) + age;
        int randomId = (int) Math.round(Math.random() * 1000);

        String baseChar = originUrl + "-" + timeout + "-" + randomId + "-0-" + sk_display;
        String md5Value = Digests.md5(baseChar);
        String ossUrl = originUrl + "?auth_key=" + timeout + "-" + randomId + "-0-" + md5Value;

        return ossUrl;
    }
}
