/*
 * Keeps a time of day as text and parses it back on every read, so typing in the field changes
 * what the getters return without any listener. setTime stores the three parts and writes them
 * zero-padded. Each getter splits the current text on colons and checks its own part's range. The
 * single-part setters first read the other two parts from the text, so edits the user typed
 * survive a setHour call. format builds its Calendar from the getters, so it formats what is
 * shown.
 */
package com.fk189.fkshow.view.user;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A time of day with seconds, shown and typed as HH:mm:ss. The getters read what is shown; a part
 * that cannot be read keeps the value last set.
 */
public class TimePickerWithSecond extends EditText {

	private int hour;
	private int minute;
	private int second;

	public TimePickerWithSecond(Context context) {
		this(context, null);
	}

	public TimePickerWithSecond(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
		setTime(0, 0, 0);
	}

	/**
	 * The text is split anew on each call. With "12:5", index 2 is past the two parts and gives
	 * the fallback. With "12:75", the 75 is above 59, so the minute falls back. A "-3" also fails
	 * the range check.
	 */
	private int part(int index, int max, int fallback) {
		String[] parts = getText().toString().trim().split(":");
		if (index >= parts.length) return fallback;
		try {
			int value = Integer.parseInt(parts[index].trim());
			return value >= 0 && value <= max ? value : fallback;
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	public int getHour() {
		return part(0, 23, hour);
	}

	public int getMinute() {
		return part(1, 59, minute);
	}

	public int getSecond() {
		return part(2, 59, second);
	}

	/**
	 * No range check here. An hour of 30 is shown as "30", and getHour then falls back to the
	 * stored 30, so it reads back as 30.
	 */
	public void setTime(int hour, int minute, int second) {
		this.hour = hour;
		this.minute = minute;
		this.second = second;
		setText(String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second));
	}

	public void setHour(int hour) {
		setTime(hour, getMinute(), getSecond());
	}

	public void setMinute(int minute) {
		setTime(getHour(), minute, getSecond());
	}

	public void setSecond(int second) {
		setTime(getHour(), getMinute(), second);
	}

	/**
	 * The time shown, in the SimpleDateFormat pattern given (e.g. HHmmss).
	 */
	public String format(String pattern) {
		// getInstance starts at the current moment, so only hour, minute and second are replaced.
		// A pattern with date letters would show today's date.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, getHour());
		calendar.set(Calendar.MINUTE, getMinute());
		calendar.set(Calendar.SECOND, getSecond());
		return new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
	}

	public String formatTime(String pattern) {
		return format(pattern);
	}

	public String getFormattedTime(String pattern) {
		return format(pattern);
	}

	public void setEditEnable(boolean enable) {
		setEnabled(enable);
	}
}
