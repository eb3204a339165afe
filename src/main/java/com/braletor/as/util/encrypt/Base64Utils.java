package com.braletor.as.util.encrypt;

import android.util.Base64;

/**
 * Base64 text for binary data (the encrypted purchase payload).
 */
public class Base64Utils {

    /**
     * Encodes on one line, without line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Decodes standard Base64; line breaks and other whitespace are skipped.
     */
    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
