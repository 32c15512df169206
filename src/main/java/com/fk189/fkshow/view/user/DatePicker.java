package com.fk189.fkshow.view.user;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A date, shown and typed in the device's medium date format unless another format is set. The
 * getters read what is shown (month from 0); text that cannot be read keeps the date last set, and
 * a format without a year keeps the year.
 */
public class DatePicker extends EditText {

	private int year;
	private int month;
	private int day;
	private DateFormat dateFormat;
	private boolean showYear = true;

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSingleLine(true);
		setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		dateFormat = android.text.format.DateFormat.getMediumDateFormat(context);
		Calendar today = Calendar.getInstance();
		setDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
	}

	private Calendar shown() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		try {
			Date date = dateFormat.parse(getText().toString());
			Calendar parsed = Calendar.getInstance();
			parsed.setTime(date);
			if (showYear) calendar.set(Calendar.YEAR, parsed.get(Calendar.YEAR));
			calendar.set(Calendar.MONTH, parsed.get(Calendar.MONTH));
			calendar.set(Calendar.DAY_OF_MONTH, parsed.get(Calendar.DAY_OF_MONTH));
		} catch (ParseException e) {
		}
		return calendar;
	}

	public int getYear() {
		return shown().get(Calendar.YEAR);
	}

	public int getMonth() {
		return shown().get(Calendar.MONTH);
	}

	public int getDay() {
		return shown().get(Calendar.DAY_OF_MONTH);
	}

	public void setDate(int year, int month, int day) {
		this.year = year;
		this.month = month;
		this.day = day;
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day);
		setText(dateFormat.format(calendar.getTime()));
	}

	public void setDateFormat(DateFormat format) {
		Calendar calendar = shown();
		this.dateFormat = format;
		setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
	}

	/**
	 * Without the year, the date's year is kept from setDate and never read from the text.
	 */
	public void setShowYear(boolean showYear) {
		this.showYear = showYear;
	}

	/**
	 * The date shown, in the SimpleDateFormat pattern given (e.g. yyyyMMdd).
	 */
	public String format(String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(shown().getTime());
	}

	public String formatDate(String pattern) {
		return format(pattern);
	}

	public String getFormattedDate(String pattern) {
		return format(pattern);
	}

	public void setEditEnable(boolean enable) {
		setEnabled(enable);
	}
}
