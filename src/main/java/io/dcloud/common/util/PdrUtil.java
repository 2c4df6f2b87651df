/*
 * Null-tolerant string helpers: null and "" both count as empty, two nulls are equal, and
 * encodeURL form-encodes as UTF-8, so a space becomes +.
 */
package io.dcloud.common.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class PdrUtil {
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isEquals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static String encodeURL(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }
}
