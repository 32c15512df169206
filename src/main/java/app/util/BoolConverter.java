package app.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns the text of database columns into values: booleans are stored as 1/0 (ContentValues) or
 * as true/false.
 */
public class BoolConverter {

    public static boolean toBoolean(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim();
        return value.equals("1") || value.equalsIgnoreCase("true");
    }

    public static boolean parse(String value) {
        return toBoolean(value);
    }

    /**
     * Rewrites a date text from one pattern to another; the text is returned as it is when it
     * does not match the first pattern.
     */
    public static String convertDate(String value, String fromPattern, String toPattern) {
        if (value == null) {
            return "";
        }
        try {
            Date date = new SimpleDateFormat(fromPattern).parse(value);
            return new SimpleDateFormat(toPattern).format(date);
        } catch (Exception ex) {
            return value;
        }
    }
}
