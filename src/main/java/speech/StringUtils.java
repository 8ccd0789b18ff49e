/*
 * Null-tolerant string checks plus a random UUID helper.
 */
package speech;

import android.text.TextUtils;

import java.util.UUID;
import java.util.regex.Pattern;

public class StringUtils {
    private static final Pattern digitPattern = Pattern.compile("([0-9])");

    /**
     * trim drops leading and trailing characters up to U+0020, so null, empty and "  \t" all count
     * as blank.
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().equals("");
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Only ASCII 0–9 match; null or empty returns false without running the pattern.
     */
    public static boolean containsDigit(String str) {
        return TextUtils.isEmpty(str) ? false : digitPattern.matcher(str).find();
    }
}
