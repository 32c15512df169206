/*
 * Stores the settings of one time-display partition as plain mutable fields, with one getter and
 * one setter per field, on top of PartitionModel. Every field has a default: red colours, font
 * size 10, text and content offsets at zero, and all four day, hour, minute and second flags true.
 * A fresh object can therefore be read before any setter runs. No setter checks its argument, so
 * callers must keep values such as the format index or a non-null font ID within range.
 */
package com.fk189.fkshow.model;

import android.graphics.Color;

public class TimeModel extends PartitionModel {

    // 目标日期
    private String _TargetDate = "";
    // 时间显示颜色
    private int _DateColorRGB = Color.RED;
    // 日期单位显示颜色
    private int _UnitColorRGB = Color.RED;
    // 显示方式
    private boolean _TypeSelect = false;

    // 格式
    private byte _FormatIndex = 0;

    // 显示时间
    private boolean _SingleSelect = true;

    // 添加文字
    private boolean _TextSelect = false;
    /**
     * The text and its colour apply alongside the switch above; they start as an empty string and
     * red.
     */
    private String _TextValue = "";
    private int _TextColorRGB = Color.RED;

    // 字体
    private String _FontID = "100001";
    // 字体大小
    private int _FontSize = 10;
    // 是否粗体
    private boolean _FontBold = false;
    // 是否斜体
    private boolean _FontItalic = false;
    // 是否下划线
    private boolean _FontUnderline = false;

    // 字体偏移量
    private int _TextX = 0;
    private int _TextY = 0;

    // 内容偏移量
    private int _ContentX = 0;
    private int _ContentY = 0;

    // 隔日
    private boolean _DaySelect = true;
    // 隔小时
    private boolean _HourSelect = true;
    // 隔分钟
    private boolean _MinuteSelect = true;
    // 隔秒
    private boolean _SecondSelect = true;

    // 空格宽度（点数）
    private int _SpaceWidth = 0;

    public int getContentX() {
        return _ContentX;
    }

    public int getContentY() {
        return _ContentY;
    }

    public int getDateColorRGB() {
        return _DateColorRGB;
    }

    public boolean getDaySelect() {
        return _DaySelect;
    }

    public boolean getFontBold() {
        return _FontBold;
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

    public byte getFormatIndex() {
        return _FormatIndex;
    }

    public boolean getHourSelect() {
        return _HourSelect;
    }

    public boolean getMinuteSelect() {
        return _MinuteSelect;
    }

    public boolean getSecondSelect() {
        return _SecondSelect;
    }

    public boolean getSingleSelect() {
        return _SingleSelect;
    }

    public int getSpaceWidth() {
        return _SpaceWidth;
    }

    /**
     * Returns the string exactly as stored. It starts empty, and no parsing or date check is done
     * here.
     */
    public String getTargetDate() {
        return _TargetDate;
    }

    public int getTextColorRGB() {
        return _TextColorRGB;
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

    public boolean getTypeSelect() {
        return _TypeSelect;
    }

    public int getUnitColorRGB() {
        return _UnitColorRGB;
    }

    public void setContentX(int value) {
        _ContentX = value;
    }

    public void setContentY(int value) {
        _ContentY = value;
    }

    public void setDateColorRGB(int value) {
        _DateColorRGB = value;
    }

    public void setDaySelect(boolean value) {
        _DaySelect = value;
    }

    public void setFontBold(boolean value) {
        _FontBold = value;
    }

    public void setFontID(String value) {
        _FontID = value;
    }

    public void setFontItalic(boolean value) {
        _FontItalic = value;
    }

    public void setFontSize(int value) {
        _FontSize = value;
    }

    public void setFontUnderline(boolean value) {
        _FontUnderline = value;
    }

    /**
     * No range check is made, so any byte, including a negative one, is kept as given.
     */
    public void setFormatIndex(byte index) {
        _FormatIndex = index;
    }

    public void setHourSelect(boolean value) {
        _HourSelect = value;
    }

    public void setMinuteSelect(boolean value) {
        _MinuteSelect = value;
    }

    public void setSecondSelect(boolean value) {
        _SecondSelect = value;
    }

    public void setSingleSelect(boolean value) {
        _SingleSelect = value;
    }

    /**
     * Any int is accepted, including zero and negative widths.
     */
    public void setSpaceWidth(int value) {
        _SpaceWidth = value;
    }

    /**
     * Stores the value unchanged; a null passed here is what later getTargetDate calls return.
     */
    public void setTargetDate(String value) {
        _TargetDate = value;
    }

    public void setTextColorRGB(int value) {
        _TextColorRGB = value;
    }

    public void setTextSelect(boolean value) {
        _TextSelect = value;
    }

    public void setTextValue(String value) {
        _TextValue = value;
    }

    public void setTextX(int value) {
        _TextX = value;
    }

    public void setTextY(int value) {
        _TextY = value;
    }

    public void setTypeSelect(boolean value) {
        _TypeSelect = value;
    }

    public void setUnitColorRGB(int value) {
        _UnitColorRGB = value;
    }
}
