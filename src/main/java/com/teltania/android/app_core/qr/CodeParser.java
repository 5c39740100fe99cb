package com.teltania.android.app_core.qr;

import android.net.Uri;
import android.text.TextUtils;

/**
 * Reads the text of a scanned QR code. A link that carries a "code" query parameter, or a bare
 * code of 4 to 64 letters, digits and dashes, is an activation code; any other text is of unknown
 * type. Empty text gives null.
 */
public class CodeParser {

    public static Code parse(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        text = text.trim();
        if (text.matches("[A-Za-z0-9-]{4,64}")) {
            return new Code(Code.TYPE_ACTIVATION, text);
        }
        if (text.startsWith("http://") || text.startsWith("https://")) {
            String code = Uri.parse(text).getQueryParameter("code");
            if (!TextUtils.isEmpty(code)) {
                return new Code(Code.TYPE_ACTIVATION, code);
            }
        }
        return new Code(Code.TYPE_UNKNOWN, text);
    }
}
