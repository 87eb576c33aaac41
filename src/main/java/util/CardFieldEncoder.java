package util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Encodes a card form field for the commerce request: Base64 of its UTF-8 bytes, "" for null.
 */
public class CardFieldEncoder {
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
