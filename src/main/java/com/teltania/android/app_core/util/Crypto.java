package com.teltania.android.app_core.util;

import com.teltania.android.app_core.AppContext;
import com.teltania.android.app_core.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's cipher, shared by the wire, the database columns, the preferences and the packages.
 * <ul>
 * <li>Text: AES/CBC/PKCS5Padding, AES key = MD5(UTF-8 of the key string), IV = MD5(AES key),
 * result in Base64. The same input always gives the same output, so encrypted columns can be
 * looked up with an encrypted argument. The wire (request and response bodies) uses the same
 * cipher under the empty key.</li>
 * <li>Coordinates: the low 48 bits of the double (within the mantissa, so sign and exponent
 * stay) are XORed with the first six bytes of MD5(key); applying it twice gives the input
 * back.</li>
 * <li>Binary (site packages, install.json, scene audio, metaV2): a 16-byte salt followed by
 * AES/CTR/NoPadding data under AES key = MD5(salt) and IV = salt.</li>
 * </ul>
 */
public class Crypto {

    static final int SALT_LENGTH = 16;

    private static byte[] md5Bytes(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher textCipher(int mode, String key) throws GeneralSecurityException {
        byte[] aesKey = md5Bytes((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(md5Bytes(aesKey)));
        return cipher;
    }

    /** Base64 ciphertext of plain under key; null for null input or on failure. */
    public static String encrypt(String key, String plain) {
        if (plain == null) return null;
        try {
            byte[] enc = textCipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(enc);
        } catch (GeneralSecurityException e) {
            Logger.exception("Crypto", "encrypt failed", e);
            return null;
        }
    }

    /** Plain text of a Base64 ciphertext; null for null input, "" when it doesn't decrypt. */
    public static String decrypt(String key, String enc) {
        if (enc == null) return null;
        try {
            byte[] raw = Base64.getDecoder().decode(enc.trim());
            return new String(textCipher(Cipher.DECRYPT_MODE, key).doFinal(raw), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Logger.warn("Crypto", "decrypt failed: " + e);
            return "";
        }
    }

    public static String decryptString(String key, String enc) {
        return decrypt(key, enc);
    }

    /** Wire encoding of a request body. */
    public static String encrypt(String plain) {
        return encrypt("", plain);
    }

    /** Wire decoding of a response body. */
    public static String decrypt(String enc) {
        return decrypt("", enc);
    }

    /** Scrambles or unscrambles a coordinate (the same operation both ways). */
    public static double scramble(String key, double value) {
        byte[] m = md5Bytes((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
        long mask = 0;
        for (int i = 0; i < 6; i++) {
            mask = (mask << 8) | (m[i] & 0xFFL);
        }
        return Double.longBitsToDouble(Double.doubleToRawLongBits(value) ^ mask);
    }

    public static double transformCoordinate(String key, double value) {
        return scramble(key, value);
    }

    public static double decryptDouble(String key, double value) {
        return scramble(key, value);
    }

    /** Hex digits of the UTF-8 bytes of s. */
    public static String toHex(String s) {
        if (s == null) return null;
        return Digests.hex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Purchase token of a city: the hex of its stored (encrypted) title encrypted once more
     * under the resource key, as DatabaseHelper writes it for purchased cities.
     */
    public static String createPurchaseToken(String cityKey) {
        String secret = AppContext.getInstance().getApp().getResources().getString(R.string.app_description);
        return toHex(encrypt(secret, encrypt(secret, cityKey)));
    }

    /** Local path key of a city priced at priceFen. */
    public static String buildLocalPath(String name, int priceFen) {
        return Digests.md5(name + ":" + priceFen);
    }

    public static String localPathKey(String name, int flag) {
        return buildLocalPath(name, flag);
    }

    /** The purchase token that the row of a purchased city holds (City reads it as its map url). */
    public static String mapKey(String name) {
        return createPurchaseToken(name);
    }

    /**
     * The AES key of a binary block: MD5 of its 16-byte salt, which starts at offset (counted
     * from the end of data when fromEnd).
     */
    public static byte[] deriveKey(byte[] data, boolean fromEnd, int offset) {
        int start = fromEnd ? data.length - offset - SALT_LENGTH : offset;
        if (start < 0 || start + SALT_LENGTH > data.length) return new byte[SALT_LENGTH];
        return md5Bytes(Arrays.copyOfRange(data, start, start + SALT_LENGTH));
    }

    /**
     * Reads a binary block: skips offset bytes, reads the salt, then decrypts the rest with key.
     */
    public static class DecryptingInputStream extends FilterInputStream {
        private final byte[] key;
        private final int offset;
        private InputStream plain;

        public DecryptingInputStream(InputStream in, byte[] key, int offset) {
            super(in);
            this.key = key;
            this.offset = offset;
        }

        private InputStream plain() throws IOException {
            if (plain == null) {
                long toSkip = offset;
                while (toSkip > 0) {
                    long n = in.skip(toSkip);
                    if (n <= 0) {
                        if (in.read() < 0) throw new IOException("truncated block");
                        n = 1;
                    }
                    toSkip -= n;
                }
                byte[] salt = new byte[SALT_LENGTH];
                int got = 0;
                while (got < SALT_LENGTH) {
                    int n = in.read(salt, got, SALT_LENGTH - got);
                    if (n < 0) throw new IOException("truncated block");
                    got += n;
                }
                try {
                    Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(salt));
                    plain = new javax.crypto.CipherInputStream(in, cipher);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            return plain;
        }

        @Override
        public int read() throws IOException {
            return plain().read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return plain().read(b, off, len);
        }

        @Override
        public long skip(long n) throws IOException {
            return plain().skip(n);
        }

        @Override
        public int available() throws IOException {
            return plain == null ? 0 : plain.available();
        }

        @Override
        public boolean markSupported() {
            return false;
        }

        @Override
        public void close() throws IOException {
            if (plain != null) plain.close();
            else in.close();
        }
    }

    /** Opens a binary block file for reading its plain content. */
    public static InputStream openInputStream(File file) throws IOException {
        byte[] salt = new byte[SALT_LENGTH];
        try (InputStream head = new FileInputStream(file)) {
            int got = 0;
            while (got < SALT_LENGTH) {
                int n = head.read(salt, got, SALT_LENGTH - got);
                if (n < 0) throw new IOException("truncated block: " + file);
                got += n;
            }
        }
        return new DecryptingInputStream(new FileInputStream(file), deriveKey(salt, false, 0), 0);
    }

    /** Writes the plain content of the binary block file src to dst; false on any failure. */
    public static boolean decryptFile(File src, File dst) {
        try (InputStream is = openInputStream(src); OutputStream os = new FileOutputStream(dst)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Logger.exception("Crypto", "decryptFile failed: " + src, e);
            dst.delete();
            return false;
        }
    }
}
