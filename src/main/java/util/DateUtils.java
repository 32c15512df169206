package util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Dates as text.
 */
public class DateUtils {

	/**
	 * The date written in pattern from, rewritten in pattern to; text that does not match from is
	 * handed back as it is.
	 */
	public static String reformat(String date, String from, String to) {
		try {
			return new SimpleDateFormat(to, Locale.US).format(new SimpleDateFormat(from, Locale.US).parse(date));
		} catch (ParseException e) {
			return date;
		}
	}
}
