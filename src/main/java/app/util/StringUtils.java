package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * String helpers used by the screens and renderers.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNullOrEmpty(String s) {
        return isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static String defaultIfEmpty(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    /**
     * Returns part index (1..4) of a dotted IP address; a text that is no IPv4 address takes the
     * part from defIp.
     */
    public static String getIpSegment(String ip, int index, String defIp) {
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.");
        if (parts.length != 4) {
            parts = defIp.split("\\.");
        }
        return parts[index - 1];
    }

    public static String reverse(String s) {
        if (s == null) {
            return null;
        }
        return new StringBuilder(s).reverse().toString();
    }

    public static String getLeadingSpaces(String s) {
        int i = 0;
        while (s != null && i < s.length() && s.charAt(i) == ' ') {
            i++;
        }
        return i == 0 ? "" : s.substring(0, i);
    }

    public static String getTrailingSpaces(String s) {
        if (s == null) {
            return "";
        }
        int i = s.length();
        while (i > 0 && s.charAt(i - 1) == ' ') {
            i--;
        }
        return s.substring(i);
    }

    /**
     * A character that draws nothing: none at all, or a line break.
     */
    public static boolean isSkippable(String ch) {
        return isEmpty(ch) || ch.equals("\r") || ch.equals("\n");
    }

    /**
     * The short English day name, e.g. "Mon".
     */
    public static String formatWeekDay(Date date) {
        return new SimpleDateFormat("EEE", Locale.US).format(date);
    }

    /**
     * A six-digit verification code.
     */
    public static String generateCode() {
        return String.format(Locale.US, "%06d", new Random().nextInt(1000000));
    }
}
