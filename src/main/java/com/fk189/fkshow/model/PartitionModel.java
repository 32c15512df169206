/*
 * Holds the settings of one partition as mutable fields with default values, read and written
 * through matching get and set methods that store and return values unchanged, with no validation
 * and no derived values. The fields form groups: identifiers linking the partition to a company,
 * display, program and rich text; its rectangle and layer order; border settings; background
 * settings; mirror and orientation; color depth; and a separate cool background group.
 * ProgramModel and SensorModel in this package extend it, so every field and default here also
 * applies to them. Calls may come in any order, and each setter overwrites one field only.
 */
package com.fk189.fkshow.model;

/**
 *
 * 分区业务模型。
 */
public class PartitionModel extends ModelBase {

    /**
     * _CompanyID defaults to "1" while the other identifiers start empty, so a new instance
     * carries a company value but no display, program, partition or rich text identifier until the
     * setters are called.
     */
    private String _CompanyID = "1";             // 公司编号。
    private String _DisplayID = "";              // 屏幕序号。
    private String _ProgramID = "";              // 节目序号。
    /**
     * Byte fields such as _PartitionType hold signed values from -128 to 127, and a code above 127
     * can only be passed to the setter with a cast, which stores it as a negative number.
     */
    private byte _PartitionType = 0x01;          // 分区类型。
    private String _PartitionID = "";            // 分区序号。
    private String _RichID = "";                 // 富文本序号。
    private String _PartitionName = "Subtitle";  // 分区名称。
    private byte _ColorType = 0x01;              // 颜色类型。
    /**
     * The rectangle starts at the origin with a size of 16 by 8, and the setters accept any int,
     * including negative positions and zero or negative widths and heights.
     */
    private int _X = 0;                          // 分区的 X 坐标。
    private int _Y = 0;                          // 分区的 Y 坐标。
    private int _Width = 16;                     // 分区的宽度。
    private int _Height = 8;                     // 分区的高度。
    private int _OrderNo = 0;                    // 分区的层次标识。
    /**
     * _Selected and _ReCreate both start true, so a new partition is selected and marked for
     * regeneration until a caller clears the flags.
     */
    private boolean _Selected = true;            // 分区是否选择。
    private boolean _ReCreate = true;            // 分区是否重新生成。

    /**
     * Border settings are kept while _BorderFlag is false, because clearing the flag does not
     * reset the type, index, color, effect or speed fields, so setting the flag again brings back
     * the earlier values.
     */
    private boolean _BorderFlag = false;             // 边框标志。
    private byte _BorderType = 0x01;                 // 边框类型。
    private int _BorderIndex = 0;                    // 边框序号。
    private byte _BorderColorIndex = 0x00;           // 边框颜色序号。
    /**
     * The literal 0xffff0000 is larger than Integer.MAX_VALUE, so Java stores it as the negative
     * int -65536. Compare such colors by their bits, not by sign or size. The background and
     * sensor colors use the same literal.
     */
    private int _BorderColorRGB = 0xffff0000;        // 边框颜色。
    /**
     * 边框效果序号。
     */
    private byte _BorderEffectsIndex = 0x00;
    /**
     * _BorderEffectsValue and _BorderIndex are int while most neighboring border codes are byte,
     * so these two can hold values past 127 without a cast.
     */
    private int _BorderEffectsValue = 0;             // 边框效果值。
    private byte _BorderSpeedValue = 0x05;           // 边框速度值。

    /**
     * Like the border group, the background values are stored independently of _BackgroundFlag and
     * survive when the flag is cleared.
     */
    private boolean _BackgroundFlag = false;         // 背景标志。
    private byte _BackgroundEffectsIndex = 0x00;     // 背景效果序号。
    private byte _BackgroundImageIndex = 0x00;       // 背景图案序号。
    private byte _BackgroundNumberValue = 0x00;      // 背景数量值。
    private byte _BackgroundColorIndex = 0x00;       // 背景颜色序号。
    private byte _BackgroundSpeedValue = 0x03;       // 背景速度值。

    private String _BorderName = "";                 // 边框名称。
    private boolean _MirrorFlag = false;             // 镜像标志。
    private byte _OrientationT = 0x00;               // 方向。

    /**
     * _BackgroundColorRandom starts true alongside a fixed default color and color index; this
     * class stores all three and does not decide which one takes effect.
     */
    private int _BackgroundColorRGB = 0xffff0000;        // 背景颜色
    private boolean _BackgroundColorRandom = true;    // 背景颜色是否随机


    /**
     * _GrayLevel and _ColorBytes both start at zero and are not linked to _ColorType, so changing
     * one leaves the others as they were.
     */
    private byte _GrayLevel = 0x00;                    // 灰度等级。
    private byte _ColorBytes = 0x00;                // 颜色字节数。

    /**
     * The cool background group is separate from the plain background fields and has its own flag,
     * so both flags can be true at the same time in this model.
     */
    private boolean _CoolBackgroundFlag = false;             // 炫彩背景标志。
    /**
     * _CoolBackgroundContent and _CoolBackgroundImageNumber are free-form strings. Their setters
     * store any value, including null, and the getters return it unchanged.
     */
    private String _CoolBackgroundContent = "";              // 炫彩背景内容。
    private byte _CoolBackgroundSpeed = 0x05;           // 炫彩背景速度值。
    private int _CoolBackgroundStayValue = 0;             // 炫彩背景驻留值。
    private int _CoolBackgroundNumber = 0;             // 炫彩背景序号。
    private String _CoolBackgroundImageNumber = "";    // 炫彩背景图案序号。

    public byte getBackgroundColorIndex() {
        return _BackgroundColorIndex;
    }

    public int getBackgroundColorRGB() {
        return _BackgroundColorRGB;
    }

    public boolean getBackgroundColorRandom() {
        return _BackgroundColorRandom;
    }

    public byte getBackgroundEffectsIndex() {
        return _BackgroundEffectsIndex;
    }

    public boolean getBackgroundFlag() {
        return _BackgroundFlag;
    }

    public byte getBackgroundImageIndex() {
        return _BackgroundImageIndex;
    }

    public byte getBackgroundNumberValue() {
        return _BackgroundNumberValue;
    }

    public byte getBackgroundSpeedValue() {
        return _BackgroundSpeedValue;
    }

    public byte getBorderColorIndex() {
        return _BorderColorIndex;
    }

    public int getBorderColorRGB() {
        return _BorderColorRGB;
    }

    public byte getBorderEffectsIndex() {
        return _BorderEffectsIndex;
    }

    public int getBorderEffectsValue() {
        return _BorderEffectsValue;
    }

    public boolean getBorderFlag() {
        return _BorderFlag;
    }

    public int getBorderIndex() {
        return _BorderIndex;
    }

    public String getBorderName() {
        return _BorderName;
    }

    public byte getBorderSpeedValue() {
        return _BorderSpeedValue;
    }

    public byte getBorderType() {
        return _BorderType;
    }

    public byte getColorBytes() {
        return _ColorBytes;
    }

    public byte getColorType() {
        return _ColorType;
    }

    public String getCompanyID() {
        return _CompanyID;
    }

    public String getCoolBackgroundContent() {
        return _CoolBackgroundContent;
    }

    public boolean getCoolBackgroundFlag() {
        return _CoolBackgroundFlag;
    }

    public String getCoolBackgroundImageNumber() {
        return _CoolBackgroundImageNumber;
    }

    public int getCoolBackgroundNumber() {
        return _CoolBackgroundNumber;
    }

    public byte getCoolBackgroundSpeed() {
        return _CoolBackgroundSpeed;
    }

    public int getCoolBackgroundStayValue() {
        return _CoolBackgroundStayValue;
    }

    public String getDisplayID() {
        return _DisplayID;
    }

    public byte getGrayLevel() {
        return _GrayLevel;
    }

    public int getHeight() {
        return _Height;
    }

    public boolean getMirrorFlag() {
        return _MirrorFlag;
    }

    public int getOrderNo() {
        return _OrderNo;
    }

    public byte getOrientationT() {
        return _OrientationT;
    }

    public String getPartitionID() {
        return _PartitionID;
    }

    public String getPartitionName() {
        return _PartitionName;
    }

    public byte getPartitionType() {
        return _PartitionType;
    }

    public String getProgramID() {
        return _ProgramID;
    }

    public boolean getReCreate() {
        return _ReCreate;
    }

    public String getRichID() {
        return _RichID;
    }

    public boolean getSelected() {
        return _Selected;
    }

    public int getWidth() {
        return _Width;
    }

    public int getX() {
        return _X;
    }

    public int getY() {
        return _Y;
    }

    public void setBackgroundColorIndex(byte value) {
        this._BackgroundColorIndex = value;
    }

    public void setBackgroundColorRGB(int value) {
        this._BackgroundColorRGB = value;
    }

    public void setBackgroundColorRandom(boolean value) {
        this._BackgroundColorRandom = value;
    }

    public void setBackgroundEffectsIndex(byte value) {
        this._BackgroundEffectsIndex = value;
    }

    public void setBackgroundFlag(boolean value) {
        this._BackgroundFlag = value;
    }

    public void setBackgroundImageIndex(byte value) {
        this._BackgroundImageIndex = value;
    }

    public void setBackgroundNumberValue(byte value) {
        this._BackgroundNumberValue = value;
    }

    public void setBackgroundSpeedValue(byte value) {
        this._BackgroundSpeedValue = value;
    }

    public void setBorderColorIndex(byte value) {
        this._BorderColorIndex = value;
    }

    public void setBorderColorRGB(int value) {
        this._BorderColorRGB = value;
    }

    public void setBorderEffectsIndex(byte value) {
        this._BorderEffectsIndex = value;
    }

    public void setBorderEffectsValue(int value) {
        this._BorderEffectsValue = value;
    }

    public void setBorderFlag(boolean value) {
        this._BorderFlag = value;
    }

    public void setBorderIndex(int value) {
        this._BorderIndex = value;
    }

    public void setBorderName(String value) {
        this._BorderName = value;
    }

    public void setBorderSpeedValue(byte value) {
        this._BorderSpeedValue = value;
    }

    public void setBorderType(byte value) {
        this._BorderType = value;
    }

    public void setColorBytes(byte value) {
        this._ColorBytes = value;
    }

    public void setColorType(byte value) {
        this._ColorType = value;
    }

    /**
     * Passing null replaces the "1" default with null, and getCompanyID then returns null.
     */
    public void setCompanyID(String value) {
        this._CompanyID = value;
    }

    public void setCoolBackgroundContent(String value) {
        this._CoolBackgroundContent = value;
    }

    public void setCoolBackgroundFlag(boolean value) {
        this._CoolBackgroundFlag = value;
    }

    public void setCoolBackgroundImageNumber(String value) {
        this._CoolBackgroundImageNumber = value;
    }

    public void setCoolBackgroundNumber(int value) {
        this._CoolBackgroundNumber = value;
    }

    public void setCoolBackgroundSpeed(byte value) {
        this._CoolBackgroundSpeed = value;
    }

    public void setCoolBackgroundStayValue(int value) {
        this._CoolBackgroundStayValue = value;
    }

    public void setDisplayID(String value) {
        this._DisplayID = value;
    }

    public void setGrayLevel(byte value) {
        this._GrayLevel = value;
    }

    public void setHeight(int value) {
        this._Height = value;
    }

    public void setMirrorFlag(boolean value) {
        this._MirrorFlag = value;
    }

    public void setOrderNo(int value) {
        this._OrderNo = value;
    }

    public void setOrientationT(byte value) {
        this._OrientationT = value;
    }

    public void setPartitionID(String value) {
        this._PartitionID = value;
    }

    public void setPartitionName(String value) {
        this._PartitionName = value;
    }

    public void setPartitionType(byte value) {
        this._PartitionType = value;
    }

    public void setProgramID(String value) {
        this._ProgramID = value;
    }

    public void setReCreate(boolean value) {
        this._ReCreate = value;
    }

    public void setRichID(String value) {
        this._RichID = value;
    }

    /**
     * Only this flag changes; _ReCreate and the other fields keep their values.
     */
    public void setSelected(boolean value) {
        this._Selected = value;
    }

    public void setWidth(int value) {
        this._Width = value;
    }

    public void setX(int value) {
        this._X = value;
    }

    public void setY(int value) {
        this._Y = value;
    }
}
