/*
 * Holds the settings of one date-and-time partition as plain mutable fields. These cover one font
 * group, optional text, and a separate format index, on/off switch, colour and position for each
 * of the date, time and week parts, plus per-unit flags from year down to second. Every getter
 * returns its field and every setter overwrites it without checks, so validation and rendering are
 * left to callers.
 */
package com.fk189.fkshow.model;

import android.graphics.Color;

/**
 * Declares no constructor and adds nothing to PartitionModel beyond these fields and their
 * accessors.
 */
public class DateModel extends PartitionModel {
	/**
	 * Font size defaults to 12 here, against 16 in CountModel. There is one font group in this
	 * class, while the date, time and week parts each keep their own colour field.
	 */
	private String _FontID = "100001";
	private int _FontSize = 12;
	private boolean _FontBold = false;
	private boolean _FontItalic = false;
	private boolean _FontUnderline = false;
	private int _FontColorRGB = Color.RED;
	private boolean _TextSelect = false;
	private String _TextValue = "";
	/**
	 * Format indices are bytes defaulting to 0. No index-to-pattern mapping exists in this class,
	 * so any byte value is stored.
	 */
	private byte _DateFormatIndex = 0;
	/**
	 * Each part has its own select switch defaulting to true. Turning a switch off does not reset
	 * that part's colour, index or position.
	 */
	private boolean _DateSelect = true;
	private int _DateRGB = Color.RED;	
	private byte _TimeFormatIndex =0;	
	private boolean _TimeSelect = true;		
	private int _TimeRGB = Color.RED;
	private byte _WeekFormatIndex = 0;		
	private boolean _WeekSelect = true;	
	private int _WeekRGB = Color.RED;		
	/**
	 * The six unit flags and the flicker flag all default to true and are independent of the
	 * select switches above.
	 */
	private boolean _YearFlag = true;
	private boolean _MonthFlag = true;	
	private boolean _DayFlag = true;	
	private boolean _HourFlag = true;
	private boolean _MinuteFlag = true;	
	private boolean _SecondFlag = true;
	private boolean _DoubleFlickerFlag = true;
	private boolean _SingleSelect = false;
	private boolean _EquationSelect = true;
	/**
	 * Hour and minute are bytes, so an int above 127 wraps when cast; 200 becomes -56. No hour or
	 * minute range is enforced.
	 */
	private byte _EquationHour = 0;
	private byte _EquationMinute = 0;
    /**
     * All positions default to 0 and are stored unchanged, negatives included.
     */
    private int _TextX = 0;
    private int _TextY = 0;
    private int _DateX = 0;
    private int _DateY = 0;
    private int _WeekX = 0;
    private int _WeekY = 0;
    private int _TimeX = 0;
    private int _TimeY = 0;
    /**
     * Defaults to 0, as in CountModel, and is stored as given.
     */
    private int _SpaceWidth = 0;
	public byte getDateFormatIndex() {
		return _DateFormatIndex;
	}
	public int getDateRGB() {
		return _DateRGB;
	}
	public boolean getDateSelect() {
		return _DateSelect;
	}
	public int getDateX() {
		return _DateX;
	}
	public int getDateY() {
		return _DateY;
	}
	public boolean getDayFlag() {
		return _DayFlag;
	}
	public boolean getDoubleFlickerFlag() {
		return _DoubleFlickerFlag;
	}
	public byte getEquationHour() {
		return _EquationHour;
	}
	public byte getEquationMinute() {
		return _EquationMinute;
	}
	public boolean getEquationSelect() {
		return _EquationSelect;
	}
	public boolean getFontBold() {
		return _FontBold;
	}
	public int getFontColorRGB() {
		return _FontColorRGB;
	}
	public String getFontID() {
		return _FontID;
	}
	public boolean getFontItalic() {
		return _FontItalic;
	}
	public int getFontSize() {
		return _FontSize;
	}
	public boolean getFontUnderline() {
		return _FontUnderline;
	}
	public boolean getHourFlag() {
		return _HourFlag;
	}
	public boolean getMinuteFlag() {
		return _MinuteFlag;
	}
	public boolean getMonthFlag() {
		return _MonthFlag;
	}
	public boolean getSecondFlag() {
		return _SecondFlag;
	}
	public boolean getSingleSelect() {
		return _SingleSelect;
	}
	public int getSpaceWidth() {
		return _SpaceWidth;
	}
	public boolean getTextSelect() {
		return _TextSelect;
	}
	public String getTextValue() {
		return _TextValue;
	}
	public int getTextX() {
		return _TextX;
	}
	public int getTextY() {
		return _TextY;
	}
	public byte getTimeFormatIndex() {
		return _TimeFormatIndex;
	}
	public int getTimeRGB() {
		return _TimeRGB;
	}
	public boolean getTimeSelect() {
		return _TimeSelect;
	}
	public int getTimeX() {
		return _TimeX;
	}
	public int getTimeY() {
		return _TimeY;
	}
	public byte getWeekFormatIndex() {
		return _WeekFormatIndex;
	}
	public int getWeekRGB() {
		return _WeekRGB;
	}
	public boolean getWeekSelect() {
		return _WeekSelect;
	}
	public int getWeekX() {
		return _WeekX;
	}
	public int getWeekY() {
		return _WeekY;
	}
	public boolean getYearFlag() {
		return _YearFlag;
	}
	/**
	 * Stores the byte as given, with no check that a format exists for it.
	 */
	public void setDateFormatIndex(byte dateFormatIndex) {
		_DateFormatIndex = dateFormatIndex;
	}
	public void setDateRGB(int dateRGB) {
		_DateRGB = dateRGB;
	}
	public void setDateSelect(boolean dateSelect) {
		_DateSelect = dateSelect;
	}
	public void setDateX(int dateX) {
		_DateX = dateX;
	}
	public void setDateY(int dateY) {
		_DateY = dateY;
	}
	public void setDayFlag(boolean dayFlag) {
		_DayFlag = dayFlag;
	}
	public void setDoubleFlickerFlag(boolean doubleFlickerFlag) {
		_DoubleFlickerFlag = doubleFlickerFlag;
	}
	/**
	 * Stored without any range check, like the minute setter below.
	 */
	public void setEquationHour(byte equationHour) {
		_EquationHour = equationHour;
	}
	public void setEquationMinute(byte equationMinute) {
		_EquationMinute = equationMinute;
	}
	public void setEquationSelect(boolean equationSelect) {
		_EquationSelect = equationSelect;
	}
	public void setFontBold(boolean fontBold) {
		_FontBold = fontBold;
	}
	public void setFontColorRGB(int fontColorRGB) {
		_FontColorRGB = fontColorRGB;
	}
	public void setFontID(String fontID) {
		_FontID = fontID;
	}
	public void setFontItalic(boolean fontItalic) {
		_FontItalic = fontItalic;
	}
	public void setFontSize(int fontSize) {
		_FontSize = fontSize;
	}
	public void setFontUnderline(boolean fontUnderline) {
		_FontUnderline = fontUnderline;
	}
	public void setHourFlag(boolean hourFlag) {
		_HourFlag = hourFlag;
	}
	public void setMinuteFlag(boolean minuteFlag) {
		_MinuteFlag = minuteFlag;
	}
	public void setMonthFlag(boolean monthFlag) {
		_MonthFlag = monthFlag;
	}
	public void setSecondFlag(boolean secondFlag) {
		_SecondFlag = secondFlag;
	}
	public void setSingleSelect(boolean singleSelect) {
		_SingleSelect = singleSelect;
	}
	public void setSpaceWidth(int spaceWidth) {
		_SpaceWidth = spaceWidth;
	}
	public void setTextSelect(boolean textSelect) {
		_TextSelect = textSelect;
	}
	/**
	 * Stores the reference directly, null included, whatever getTextSelect returns.
	 */
	public void setTextValue(String textValue) {
		_TextValue = textValue;
	}
	public void setTextX(int textX) {
		_TextX = textX;
	}
	public void setTextY(int textY) {
		_TextY = textY;
	}
	public void setTimeFormatIndex(byte timeFormatIndex) {
		_TimeFormatIndex = timeFormatIndex;
	}
	public void setTimeRGB(int timeRGB) {
		_TimeRGB = timeRGB;
	}
	public void setTimeSelect(boolean timeSelect) {
		_TimeSelect = timeSelect;
	}
	public void setTimeX(int timeX) {
		_TimeX = timeX;
	}
	public void setTimeY(int timeY) {
		_TimeY = timeY;
	}
	public void setWeekFormatIndex(byte weekFormatIndex) {
		_WeekFormatIndex = weekFormatIndex;
	}
	public void setWeekRGB(int weekRGB) {
		_WeekRGB = weekRGB;
	}
	public void setWeekSelect(boolean weekSelect) {
		_WeekSelect = weekSelect;
	}
	public void setWeekX(int weekX) {
		_WeekX = weekX;
	}
	public void setWeekY(int weekY) {
		_WeekY = weekY;
	}
	public void setYearFlag(boolean yearFlag) {
		_YearFlag = yearFlag;
	}

	
}
