package com.teltania.android.app_core.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * String helpers: MD5 digests as lower-case hex, random strings, and temperature texts.
 */
public class Digests {

    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** MD5 of the UTF-8 bytes as 32 lower-case hex digits; null gives null. */
    public static String md5(String s) {
        if (s == null) return null;
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return hex(md.digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same as md5: used for cache file names. */
    public static String digest(String s) {
        return md5(s);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    /** Letters and digits, length characters long. */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** e.g. 23 gives "23°". */
    public static String formatTemperature(int celsius) {
        return celsius + "°";
    }

    /** e.g. 23 gives "23℃". */
    public static String formatTemperatureCn(int celsius) {
        return celsius + "℃";
    }

    /** e.g. 23 gives "23°C". */
    public static String formatTemperatureIntl(int celsius) {
        return celsius + "°C";
    }
}
