/*
 * Holds the settings of one counter partition as plain mutable fields. These cover the font and
 * position of the counted content, an optional text and unit, the digit layout, the minimum,
 * maximum, step and starting values, a font, type, text and error-signal setting for each limit,
 * and the long-press behaviour. Every getter returns its field unchanged and every setter
 * overwrites it with no checking. Range, format and cross-field rules must therefore be enforced
 * by whoever fills or reads the object. Numeric counter values are kept as strings, so parsing,
 * padding and comparison are left to callers.
 */
package com.fk189.fkshow.model;

import android.graphics.Color;

/**
 * Extends PartitionModel but declares no constructor and touches no inherited state, so a new
 * instance starts from the field defaults below.
 */
public class CountModel extends PartitionModel{
    /**
     * Font IDs are opaque strings. The content, unit, text, minimum and maximum groups all start
     * with the same ID and size 16, but each group is stored separately, so changing one group
     * leaves the others as they were.
     */
    private String _ContentFontID = "100001";//内容编号
    private int _ContentFontSize = 16;//内容大小
    private boolean _ContentFontBold = false ;//内容粗体
    private boolean _ContentFontItalic = false;//内容斜体
    private boolean _ContentFontUnderline = false;//内容下划线
    /**
     * Color.RED is the packed ARGB int 0xFFFF0000, and every colour field in this class defaults
     * to it. Setters expect that same packed int, not separate channels.
     */
    private int _ContentFontColorRGB = Color.RED;//内容颜色
    /**
     * Starts empty. The separate unitSelect flag (default false) is not linked to it, so this text
     * is neither cleared nor required when that flag changes.
     */
    private String _UnitText = "";//单位
    private String _UnitFontID = "100001";//单位编号
    private int _UnitFontSize = 16;//单位大小
    private boolean _UnitFontBold = false ;//单位粗体
    private boolean _UnitFontItalic = false;//单位斜体
    private boolean _UnitFontUnderline = false;//单位下划线
    private int _UnitFontColorRGB = Color.RED;//单位颜色

    /**
     * Defaults to true here, whereas the field of the same name in DateModel defaults to false.
     */
    private boolean _SingleSelect = true; //单选计数器
    /**
     * Digit counts are bytes, so values above 127 cannot be held; an int of 200 cast for
     * setIntegerLength becomes -56. With the defaults of 3 integer digits and 0 decimals, the
     * default bounds "000" and "999" have exactly three digits, but nothing here reformats those
     * strings when the lengths change.
     */
    private byte _IntegerLength = 3;//整数位
    private byte _DecimalLength = 0;//小数位
    private boolean _TextSelect = false;//文本选择
    private String _TextValue = "";//文本值
    /**
     * Text and content positions are independent ints defaulting to 0, with no bounds check
     * against the partition.
     */
    private int _TextX = 0;//文本  X
    private int _TextY = 0;//文本  Y
    private int _ContentX = 0;//内容  X
    private int _ContentY = 0;//内容  Y

    private String _TextFontID = "100001";//文本编号
    private int _TextFontSize = 16;//文本大小
    private boolean _TextFontBold = false ;//文本粗体
    private boolean _TextFontItalic = false;//文本斜体
    private boolean _TextFontUnderline = false;//文本下划线
    private int _TextFontColorRGB = Color.RED;//文本颜色
    /**
     * Defaults to 0 and is stored as given, negative values included.
     */
    private int _SpaceWidth = 0;//空格

    /**
     * The minimum is the only value in its group kept in an underscore-prefixed field. getMinValue
     * and setMinValue read and write _MinValue, so a rename must keep that pair in step.
     */
    private String _MinValue = "000";//最小值
    private String minValueFontID = "100001";//最小值编号
    private int minValueFontSize = 16;//最小值大小
    private boolean minValueFontBold = false ;//最小值粗体
    private boolean minValueFontItalic = false;//最小值斜体
    private boolean minValueFontUnderline = false;//最小值下划线
    private int minValueFontColorRGB = Color.RED;//最小值颜色
    /**
     * Type codes and error-signal types are bare ints defaulting to 0. Their meanings are not
     * checked here, so any int is accepted.
     */
    private int minValueType = 0;//最小值类型
    private String minValueText = "";//最小值文本
    private boolean minErrorSignal = false;//最小值错误信号
    private int minErrorSignalType = 0;//最小值错误信号类型

    /**
     * Bounds stay strings, and text ordering puts "1000" before "999", so callers must parse them
     * before any numeric check. Nothing here ensures that the maximum is at least the minimum.
     */
    private String maxValue = "999";//最大值
    private String maxValueFontID = "100001";//最大值编号
    private int maxValueFontSize = 16;//最大值大小
    private boolean maxValueFontBold = false ;//最大值粗体
    private boolean maxValueFontItalic = false;//最大值斜体
    private boolean maxValueFontUnderline = false;//最大值下划线
    private int maxValueFontColorRGB = Color.RED;//最大值颜色
    private int maxValueType = 0;//最大值类型
    private String maxValueText = "";//最大值文本
    private boolean maxErrorSignal = false;//最大值错误信号
    private int maxErrorSignalType = 0;//最大值错误信号类型

    /**
     * The step defaults to "1" and the starting value to "000", the same as the default minimum.
     * Neither is checked against the bounds.
     */
    private String stepValue = "1";//步进值
    private String initValue = "000";//初始值
    /**
     * Only a stored flag; this class keeps no value history.
     */
    private boolean rememberLastValue = false;//记忆上次值

    private boolean unitSelect = false;//单位选择

    /**
     * The long-press settings are kept even while needLongClick is false. The three ints default
     * to 2, 1 and 2 and are not validated.
     */
    private boolean needLongClick = false;//需要长按
    private int longClickTime = 2;//长按时间
    private int longClickType = 1;//长按类型
    private int longClickStepTime = 2;//长按步进时间


    public boolean getContentFontBold() {
        return _ContentFontBold;
    }

    public int getContentFontColorRGB() {
        return _ContentFontColorRGB;
    }

    public String getContentFontID() {
        return _ContentFontID;
    }

    public boolean getContentFontItalic() {
        return _ContentFontItalic;
    }

    public int getContentFontSize() {
        return _ContentFontSize;
    }

    public boolean getContentFontUnderline() {
        return _ContentFontUnderline;
    }

    public int getContentX() {
        return _ContentX;
    }

    public int getContentY() {
        return _ContentY;
    }

    public byte getDecimalLength() {
        return _DecimalLength;
    }

    /**
     * Returns the stored reference as is, which is null if a caller set it so.
     */
    public String getInitValue() {
        return initValue;
    }

    public byte getIntegerLength() {
        return _IntegerLength;
    }

    public int getLongClickStepTime() {
        return longClickStepTime;
    }

    public int getLongClickTime() {
        return longClickTime;
    }

    public int getLongClickType() {
        return longClickType;
    }

    public boolean getMaxErrorSignal() {
        return maxErrorSignal;
    }

    public int getMaxErrorSignalType() {
        return maxErrorSignalType;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public boolean getMaxValueFontBold() {
        return maxValueFontBold;
    }

    public int getMaxValueFontColorRGB() {
        return maxValueFontColorRGB;
    }

    public String getMaxValueFontID() {
        return maxValueFontID;
    }

    public boolean getMaxValueFontItalic() {
        return maxValueFontItalic;
    }

    public int getMaxValueFontSize() {
        return maxValueFontSize;
    }

    public boolean getMaxValueFontUnderline() {
        return maxValueFontUnderline;
    }

    public String getMaxValueText() {
        return maxValueText;
    }

    public int getMaxValueType() {
        return maxValueType;
    }

    public boolean getMinErrorSignal() {
        return minErrorSignal;
    }

    public int getMinErrorSignalType() {
        return minErrorSignalType;
    }

    public String getMinValue() {
        return _MinValue;
    }

    public boolean getMinValueFontBold() {
        return minValueFontBold;
    }

    public int getMinValueFontColorRGB() {
        return minValueFontColorRGB;
    }

    public String getMinValueFontID() {
        return minValueFontID;
    }

    public boolean getMinValueFontItalic() {
        return minValueFontItalic;
    }

    public int getMinValueFontSize() {
        return minValueFontSize;
    }

    public boolean getMinValueFontUnderline() {
        return minValueFontUnderline;
    }

    public String getMinValueText() {
        return minValueText;
    }

    public int getMinValueType() {
        return minValueType;
    }

    public boolean getNeedLongClick() {
        return needLongClick;
    }

    public boolean getRememberLastValue() {
        return rememberLastValue;
    }

    public boolean getSingleSelect() {
        return _SingleSelect;
    }

    public int getSpaceWidth() {
        return _SpaceWidth;
    }

    public String getStepValue() {
        return stepValue;
    }

    public boolean getTextFontBold() {
        return _TextFontBold;
    }

    public int getTextFontColorRGB() {
        return _TextFontColorRGB;
    }

    public String getTextFontID() {
        return _TextFontID;
    }

    public boolean getTextFontItalic() {
        return _TextFontItalic;
    }

    public int getTextFontSize() {
        return _TextFontSize;
    }

    public boolean getTextFontUnderline() {
        return _TextFontUnderline;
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

    public boolean getUnitFontBold() {
        return _UnitFontBold;
    }

    public int getUnitFontColorRGB() {
        return _UnitFontColorRGB;
    }

    public String getUnitFontID() {
        return _UnitFontID;
    }

    public boolean getUnitFontItalic() {
        return _UnitFontItalic;
    }

    public int getUnitFontSize() {
        return _UnitFontSize;
    }

    public boolean getUnitFontUnderline() {
        return _UnitFontUnderline;
    }

    public boolean getUnitSelect() {
        return unitSelect;
    }

    public String getUnitText() {
        return _UnitText;
    }

    public void setContentFontBold(boolean contentFontBold) {
        _ContentFontBold = contentFontBold;
    }

    public void setContentFontColorRGB(int contentFontColorRGB) {
        _ContentFontColorRGB = contentFontColorRGB;
    }

    public void setContentFontID(String contentFontID) {
        _ContentFontID = contentFontID;
    }

    public void setContentFontItalic(boolean contentFontItalic) {
        _ContentFontItalic = contentFontItalic;
    }

    public void setContentFontSize(int contentFontSize) {
        _ContentFontSize = contentFontSize;
    }

    public void setContentFontUnderline(boolean contentFontUnderline) {
        _ContentFontUnderline = contentFontUnderline;
    }

    public void setContentX(int contentX) {
        _ContentX = contentX;
    }

    public void setContentY(int contentY) {
        _ContentY = contentY;
    }

    /**
     * Takes a byte, so callers holding an int must cast; negative counts are stored unchanged.
     */
    public void setDecimalLength(byte decimalLength) {
        _DecimalLength = decimalLength;
    }

    public void setInitValue(String initValue) {
        this.initValue = initValue;
    }

    public void setIntegerLength(byte integerLength) {
        _IntegerLength = integerLength;
    }

    public void setLongClickStepTime(int longClickStepTime) {
        this.longClickStepTime = longClickStepTime;
    }

    public void setLongClickTime(int longClickTime) {
        this.longClickTime = longClickTime;
    }

    public void setLongClickType(int longClickType) {
        this.longClickType = longClickType;
    }

    public void setMaxErrorSignal(boolean maxErrorSignal) {
        this.maxErrorSignal = maxErrorSignal;
    }

    public void setMaxErrorSignalType(int maxErrorSignalType) {
        this.maxErrorSignalType = maxErrorSignalType;
    }

    /**
     * No parsing happens here, so a value with more digits than getIntegerLength allows is kept as
     * given.
     */
    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public void setMaxValueFontBold(boolean maxValueFontBold) {
        this.maxValueFontBold = maxValueFontBold;
    }

    public void setMaxValueFontColorRGB(int maxValueFontColorRGB) {
        this.maxValueFontColorRGB = maxValueFontColorRGB;
    }

    public void setMaxValueFontID(String maxValueFontID) {
        this.maxValueFontID = maxValueFontID;
    }

    public void setMaxValueFontItalic(boolean maxValueFontItalic) {
        this.maxValueFontItalic = maxValueFontItalic;
    }

    public void setMaxValueFontSize(int maxValueFontSize) {
        this.maxValueFontSize = maxValueFontSize;
    }

    public void setMaxValueFontUnderline(boolean maxValueFontUnderline) {
        this.maxValueFontUnderline = maxValueFontUnderline;
    }

    public void setMaxValueText(String maxValueText) {
        this.maxValueText = maxValueText;
    }

    public void setMaxValueType(int maxValueType) {
        this.maxValueType = maxValueType;
    }

    public void setMinErrorSignal(boolean minErrorSignal) {
        this.minErrorSignal = minErrorSignal;
    }

    public void setMinErrorSignalType(int minErrorSignalType) {
        this.minErrorSignalType = minErrorSignalType;
    }

    /**
     * Writes _MinValue; a null passed here is stored and later returned by getMinValue.
     */
    public void setMinValue(String minValue) {
        _MinValue = minValue;
    }

    public void setMinValueFontBold(boolean minValueFontBold) {
        this.minValueFontBold = minValueFontBold;
    }

    public void setMinValueFontColorRGB(int minValueFontColorRGB) {
        this.minValueFontColorRGB = minValueFontColorRGB;
    }

    public void setMinValueFontID(String minValueFontID) {
        this.minValueFontID = minValueFontID;
    }

    public void setMinValueFontItalic(boolean minValueFontItalic) {
        this.minValueFontItalic = minValueFontItalic;
    }

    public void setMinValueFontSize(int minValueFontSize) {
        this.minValueFontSize = minValueFontSize;
    }

    public void setMinValueFontUnderline(boolean minValueFontUnderline) {
        this.minValueFontUnderline = minValueFontUnderline;
    }

    public void setMinValueText(String minValueText) {
        this.minValueText = minValueText;
    }

    public void setMinValueType(int minValueType) {
        this.minValueType = minValueType;
    }

    public void setNeedLongClick(boolean needLongClick) {
        this.needLongClick = needLongClick;
    }

    public void setRememberLastValue(boolean rememberLastValue) {
        this.rememberLastValue = rememberLastValue;
    }

    public void setSingleSelect(boolean singleSelect) {
        _SingleSelect = singleSelect;
    }

    public void setSpaceWidth(int spaceWidth) {
        _SpaceWidth = spaceWidth;
    }

    /**
     * A zero, negative or non-numeric step string is accepted unchanged.
     */
    public void setStepValue(String stepValue) {
        this.stepValue = stepValue;
    }

    public void setTextFontBold(boolean textFontBold) {
        _TextFontBold = textFontBold;
    }

    public void setTextFontColorRGB(int textFontColorRGB) {
        _TextFontColorRGB = textFontColorRGB;
    }

    public void setTextFontID(String textFontID) {
        _TextFontID = textFontID;
    }

    public void setTextFontItalic(boolean textFontItalic) {
        _TextFontItalic = textFontItalic;
    }

    public void setTextFontSize(int textFontSize) {
        _TextFontSize = textFontSize;
    }

    public void setTextFontUnderline(boolean textFontUnderline) {
        _TextFontUnderline = textFontUnderline;
    }

    public void setTextSelect(boolean textSelect) {
        _TextSelect = textSelect;
    }

    public void setTextValue(String textValue) {
        _TextValue = textValue;
    }

    public void setTextX(int textX) {
        _TextX = textX;
    }

    public void setTextY(int textY) {
        _TextY = textY;
    }

    public void setUnitFontBold(boolean unitFontBold) {
        _UnitFontBold = unitFontBold;
    }

    public void setUnitFontColorRGB(int unitFontColorRGB) {
        _UnitFontColorRGB = unitFontColorRGB;
    }

    public void setUnitFontID(String unitFontID) {
        _UnitFontID = unitFontID;
    }

    public void setUnitFontItalic(boolean unitFontItalic) {
        _UnitFontItalic = unitFontItalic;
    }

    public void setUnitFontSize(int unitFontSize) {
        _UnitFontSize = unitFontSize;
    }

    public void setUnitFontUnderline(boolean unitFontUnderline) {
        _UnitFontUnderline = unitFontUnderline;
    }

    public void setUnitSelect(boolean unitSelect) {
        this.unitSelect = unitSelect;
    }

    /**
     * Stores the reference directly; null is accepted.
     */
    public void setUnitText(String unitText) {
        _UnitText = unitText;
    }
}
