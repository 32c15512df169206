/*
 * Extends PartitionModel with the layout of a sensor reading: the value itself, a unit shown with
 * it, an optional caption text, number formatting, an error setting and a preview string. The
 * value, unit and caption each have their own font group of ID, size, bold, italic, underline and
 * color with the same defaults, so changing one group leaves the other two unchanged. Every method
 * reads or writes a single field with no validation. TemperatureModel adds a type field on top of
 * this class.
 */
package com.fk189.fkshow.model;

/**
 *
 * 传感器基础业务模型。
 */
public class SensorModel extends PartitionModel {

    /**
     * Font IDs are strings, and all three groups start at "100001" with size 16 and no styling, so
     * a new sensor has identical font settings for value, unit and caption.
     */
    private String _ContentFontID = "100001";           // 数值字体序号。
    private int _ContentFontSize = 16;                // 数值字体大小。
    private boolean _ContentFontBold = false;           // 数值字体是否粗体。
    private boolean _ContentFontItalic = false;         // 数值字体是否斜体。
    private boolean _ContentFontUnderline = false;      // 数值字体是否下划线。
    /**
     * As with the partition colors, 0xffff0000 becomes the negative int -65536, and each color
     * field is an int, so any 32-bit value fits without a cast.
     */
    private int _ContentFontColorRGB = 0xffff0000;    // 数值字体颜色。


    /**
     * _UnitType is a byte code that starts at 0 and is only stored here.
     */
    private byte _UnitType = 0x00;                      // 单位显示类型。
    private String _UnitFontID = "100001";              // 单位字体序号。
    private int _UnitFontSize = 16;                   // 单位字体大小。
    private boolean _UnitFontBold = false;              // 单位字体是否粗体。
    private boolean _UnitFontItalic = false;            // 单位字体是否斜体。
    private boolean _UnitFontUnderline = false;         // 单位字体是否下划线。
    private int _UnitFontColorRGB = 0xffff0000;       // 单位字体颜色。


    /**
     * The default _DrawContent "25.0" has two integer digits and one decimal digit, which matches
     * the length defaults of 2 and 1, but no method keeps the string and the lengths in step.
     */
    private boolean _SingleSelect = true;               // 数值是否单选模式。
    /**
     * The lengths are signed bytes, so values from 0 to 127 can be set directly, and a negative
     * length is also accepted.
     */
    private byte _IntegerLength = 0x02;                 // 数值整数长度。
    private byte _DecimalLength = 0x01;                 // 数值小数长度。


    /**
     * _ErrorType is a byte and _ErrorValue an int; both start at zero and are only stored.
     */
    private byte _ErrorType = 0x00;                     // 错误类型。
    private int _ErrorValue = 0;                      // 错误值。

    /**
     * The caption fields keep their values while _TextSelect is false, so setting the flag again
     * brings back the earlier text and position.
     */
    private boolean _TextSelect = false;                // 是否显示内容文字。
    private String _TextValue = "";                     // 内容文字。
    /**
     * Caption and value offsets both start at 0,0, so by default they share the same point. Any
     * int, including a negative one, is accepted.
     */
    private int _TextX = 0;                           // 内容文字 X 相对位置。
    private int _TextY = 0;                           // 内容文字 Y 相对位置。
    private int _ContentX = 0;                        // 数值 X 相对位置。
    private int _ContentY = 0;                        // 数值 Y 相对位置。

    private String _TextFontID = "100001";              // 内容文字字体序号。
    private int _TextFontSize = 16;                   // 内容文字字体大小。
    private boolean _TextFontBold = false;              // 内容文字字体是否粗体。
    private boolean _TextFontItalic = false;            // 内容文字字体是否斜体。
    private boolean _TextFontUnderline = false;         // 内容文字字体是否下划线。
    private int _TextFontColorRGB = 0xffff0000;       // 内容文字字体颜色。

    /**
     * _SpaceWidth starts at 0 and is only stored; no method here adds it to the text or content
     * offsets.
     */
    private int _SpaceWidth = 0;                      //  文字和内容的间隔。默认 0。

    /**
     * _DrawContent starts as "25.0" rather than empty, and it is not computed from the integer and
     * decimal lengths.
     */
    private String _DrawContent = "25.0";                     // 绘制的内容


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

    public String getDrawContent() {
        return _DrawContent;
    }

    public byte getErrorType() {
        return _ErrorType;
    }

    public int getErrorValue() {
        return _ErrorValue;
    }

    public byte getIntegerLength() {
        return _IntegerLength;
    }


    public boolean getSingleSelect() {
        return _SingleSelect;
    }

    public int getSpaceWidth() {
        return _SpaceWidth;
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

    public byte getUnitType() {
        return _UnitType;
    }


    public void setContentFontBold(boolean value) {
        this._ContentFontBold = value;
    }

    public void setContentFontColorRGB(int value) {
        this._ContentFontColorRGB = value;
    }

    /**
     * Passing null stores null, and getContentFontID then returns null instead of the "100001"
     * default.
     */
    public void setContentFontID(String value) {
        this._ContentFontID = value;
    }

    public void setContentFontItalic(boolean value) {
        this._ContentFontItalic = value;
    }

    public void setContentFontSize(int value) {
        this._ContentFontSize = value;
    }

    public void setContentFontUnderline(boolean value) {
        this._ContentFontUnderline = value;
    }

    public void setContentX(int value) {
        this._ContentX = value;
    }

    public void setContentY(int value){
        this._ContentY = value;
    }

    public void setDecimalLength(byte value) {
        this._DecimalLength = value;
    }

    public void setDrawContent(String value) {
        this._DrawContent = value;
    }

    public void setErrorType(byte value) {
        this._ErrorType = value;
    }

    public void setErrorValue(int value) {
        this._ErrorValue = value;
    }

    public void setIntegerLength(byte value) {
        this._IntegerLength = value;
    }


    public void setSingleSelect(boolean value) {
        this._SingleSelect = value;
    }

    public void setSpaceWidth(int value) {
        this._SpaceWidth = value;
    }


    public void setTextFontBold(boolean value) {
        this._TextFontBold = value;
    }

    public void setTextFontColorRGB(int value) {
        this._TextFontColorRGB = value;
    }

    public void setTextFontID(String value) {
        this._TextFontID = value;
    }

    public void setTextFontItalic(boolean value) {
        this._TextFontItalic = value;
    }

    public void setTextFontSize(int value) {
        this._TextFontSize = value;
    }

    public void setTextFontUnderline(boolean value) {
        this._TextFontUnderline = value;
    }

    public void setTextSelect(boolean value) {
        this._TextSelect = value;
    }

    public void setTextValue(String value) {
        this._TextValue = value;
    }

    public void setTextX(int value) {
        this._TextX = value;
    }

    public void setTextY(int value) {
        this._TextY = value;
    }

    public void setUnitFontBold(boolean value) {
        this._UnitFontBold = value;
    }

    public void setUnitFontColorRGB(int value) {
        this._UnitFontColorRGB = value;
    }

    public void setUnitFontID(String value) {
        this._UnitFontID = value;
    }

    public void setUnitFontItalic(boolean value) {
        this._UnitFontItalic = value;
    }

    public void setUnitFontSize(int value) {
        this._UnitFontSize = value;
    }

    public void setUnitFontUnderline(boolean value) {
        this._UnitFontUnderline = value;
    }

    public void setUnitType(byte value) {
        this._UnitType = value;
    }
}
