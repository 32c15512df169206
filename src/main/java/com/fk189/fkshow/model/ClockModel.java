/*
 * Holds clock settings on top of PartitionModel. It covers the font ID, size, bold, italic and
 * underline flags, color and offset for the clock text, and a selectable text value. It also holds
 * size, style and color for the IntegralPoint, Point369, HourPoint and MinutePoint groups, plus a
 * second-point color. EquationHour and EquationMinute values sit behind the EquationSelect flag.
 * Fields are private with direct getters and setters, and booleans use get-prefixed accessors.
 */
package com.fk189.fkshow.model;

public class ClockModel  extends PartitionModel  {
    /**
     * "100001" is the ID FkShowApp maps to Typeface.DEFAULT, so a new clock uses the system
     * default face.
     */
    private String      _FontID = "100001";
    private int         _FontSize = 16;
    private boolean     _FontBold = false;
    private boolean     _FontItalic = false;
    private boolean     _FontUnderline = false;
    /**
     * Every color defaults to 0xFFFF0000, opaque red in Android's ARGB packing. Setters keep the
     * alpha byte as given, so a value of 0x00FF0000 has alpha 0 and is fully transparent.
     */
    private int         _FontColorRGB = 0xFFFF0000;

    /**
     * Text offsets start at 0, are plain ints that may be negative, and nothing here bounds them
     * to the partition.
     */
    private int         _FontCoordinateX = 0;
    private int         _FontCoordinateY = 0;

    private boolean     _TextSelect = false;
    /**
     * TextValue has a fixed non-empty default while TextSelect starts false; the two are stored
     * independently.
     */
    private String      _TextValue = "北京";

    /**
     * Point sizes are bytes, so an int size needs a cast, and (byte) 130 is stored as -126. The
     * defaults are integral 3, Point369 5, hour 3 and minute 2.
     */
    private byte      _IntegralPointSize = 3;
    /**
     * The style flag of each point group defaults to true.
     */
    private boolean   _IntegralPointStyle = true;
    private int       _IntegralPointRGB = 0xFFFF0000;
    private byte      _Point369Size = 5;
    private boolean   _Point369Style = true;
    private int       _Point369RGB = 0xFFFF0000;

    private byte      _HourPointSize = 3;
    private boolean   _HourPointStyle = true;
    private int       _HourPointRGB = 0xFFFF0000;

    private byte      _MinutePointSize = 2;
    private boolean   _MinutePointStyle = true;
    private int       _MinutePointRGB = 0xFFFF0000;

    /**
     * Second points carry only a color, with no size or style field.
     */
    private int       _SecondPointRGB = 0xFFFF0000;
    /**
     * ShowMinutePoint starts false and is kept separately from the minute style flag.
     */
    private boolean   _ShowMinutePoint = false;
    /**
     * EquationSelect starts true, with EquationHour and EquationMinute both at 0. As bytes they
     * hold -128 to 127, and nothing here keeps the minute below 60 or the hour below 24.
     */
    private boolean   _EquationSelect = true;
    private byte      _EquationHour = 0;
    private byte      _EquationMinute = 0;

    public byte getEquationHour() {
        return _EquationHour;
    }

    public void setEquationHour(byte equationHour) {
        this._EquationHour = equationHour;
    }

    public byte getEquationMinute() {
        return _EquationMinute;
    }

    public void setEquationMinute(byte equationMinute) {
        this._EquationMinute = equationMinute;
    }

    public boolean getEquationSelect() {
        return _EquationSelect;
    }

    public void setEquationSelect(boolean equationSelect) {
        this._EquationSelect = equationSelect;
    }

    public boolean getFontBold() {
        return _FontBold;
    }

    public void setFontBold(boolean fontBold) {
        this._FontBold = fontBold;
    }

    public int getFontColorRGB() {
        return _FontColorRGB;
    }

    public void setFontColorRGB(int fontColorRGB) {
        this._FontColorRGB = fontColorRGB;
    }

    public int getFontCoordinateX() {
        return _FontCoordinateX;
    }

    public void setFontCoordinateX(int fontCoordinateX) {
        this._FontCoordinateX = fontCoordinateX;
    }

    public int getFontCoordinateY() {
        return _FontCoordinateY;
    }

    public void setFontCoordinateY(int fontCoordinateY) {
        this._FontCoordinateY = fontCoordinateY;
    }

    public String getFontID() {
        return _FontID;
    }

    public void setFontID(String fontID) {
        this._FontID = fontID;
    }

    public boolean getFontItalic() {
        return _FontItalic;
    }

    public void setFontItalic(boolean fontItalic) {
        this._FontItalic = fontItalic;
    }

    public int getFontSize() {
        return _FontSize;
    }

    public void setFontSize(int fontSize) {
        this._FontSize = fontSize;
    }

    public boolean getFontUnderline() {
        return _FontUnderline;
    }

    public void setFontUnderline(boolean fontUnderline) {
        this._FontUnderline = fontUnderline;
    }

    public int getHourPointRGB() {
        return _HourPointRGB;
    }

    public void setHourPointRGB(int hourPointRGB) {
        this._HourPointRGB = hourPointRGB;
    }

    public byte getHourPointSize() {
        return _HourPointSize;
    }

    public void setHourPointSize(byte hourPointSize) {
        this._HourPointSize = hourPointSize;
    }

    public boolean getHourPointStyle() {
        return _HourPointStyle;
    }

    public void setHourPointStyle(boolean hourPointStyle) {
        this._HourPointStyle = hourPointStyle;
    }

    public int getIntegralPointRGB() {
        return _IntegralPointRGB;
    }

    public void setIntegralPointRGB(int integralPointRGB) {
        this._IntegralPointRGB = integralPointRGB;
    }

    public byte getIntegralPointSize() {
        return _IntegralPointSize;
    }

    public void setIntegralPointSize(byte integralPointSize) {
        this._IntegralPointSize = integralPointSize;
    }

    public boolean getIntegralPointStyle() {
        return _IntegralPointStyle;
    }

    public void setIntegralPointStyle(boolean integralPointStyle) {
        this._IntegralPointStyle = integralPointStyle;
    }

    public int getMinutePointRGB() {
        return _MinutePointRGB;
    }

    public void setMinutePointRGB(int minutePointRGB) {
        this._MinutePointRGB = minutePointRGB;
    }

    public byte getMinutePointSize() {
        return _MinutePointSize;
    }

    public void setMinutePointSize(byte minutePointSize) {
        this._MinutePointSize = minutePointSize;
    }

    public boolean getMinutePointStyle() {
        return _MinutePointStyle;
    }

    public void setMinutePointStyle(boolean minutePointStyle) {
        this._MinutePointStyle = minutePointStyle;
    }

    public int getPoint369RGB() {
        return _Point369RGB;
    }

    public void setPoint369RGB(int point369RGB) {
        this._Point369RGB = point369RGB;
    }

    public byte getPoint369Size() {
        return _Point369Size;
    }

    public void setPoint369Size(byte point369Size) {
        this._Point369Size = point369Size;
    }

    public boolean getPoint369Style() {
        return _Point369Style;
    }

    public void setPoint369Style(boolean point369Style) {
        this._Point369Style = point369Style;
    }

    public int getSecondPointRGB() {
        return _SecondPointRGB;
    }

    public void setSecondPointRGB(int secondPointRGB) {
        this._SecondPointRGB = secondPointRGB;
    }

    public boolean getShowMinutePoint() {
        return _ShowMinutePoint;
    }

    public void setShowMinutePoint(boolean showMinutePoint) {
        this._ShowMinutePoint = showMinutePoint;
    }

    public boolean getTextSelect() {
        return _TextSelect;
    }

    public void setTextSelect(boolean textSelect) {
        this._TextSelect = textSelect;
    }

    public String getTextValue() {
        return _TextValue;
    }

    public void setTextValue(String textValue) {
        this._TextValue = textValue;
    }
}
