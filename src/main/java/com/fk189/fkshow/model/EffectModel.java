/*
 * Holds the settings for one text partition with entry and exit effects: font, text, colors, color
 * effect, stroke and the in/out effect choices. Each member is a private field with a plain getter
 * and setter. No setter checks or converts its argument, so whatever a caller passes, including
 * null strings or out-of-range numbers, is stored and returned unchanged. Fields do not depend on
 * each other, and calls can come in any order.
 */
package com.fk189.fkshow.model;

public class EffectModel extends PartitionModel {
    /**
     * _FontID is a string key, not a number; FontModel and NongliModel start with the same
     * "100001" default, so the three match only if they are changed together.
     */
    private String _FontID = "100001"; // 字体ID
    private int _FontSize = 16; // 字体大小
    private boolean _FontBold = false; // 是否加粗
    private boolean _FontItalic = false; // 是否是斜体
    /**
     * Byte fields such as _FontT, _FontPositionX and _FontPositionY are signed in Java and hold
     * only -128 to 127; a caller that casts 200 to byte stores -56, and the getter then returns
     * -56.
     */
    private byte _FontT = 0; // 行间距
    private boolean _FontUnderline = false; // 是否有下划线
    private byte _FontPositionX = 0; // 文本位置X
    private byte _FontPositionY = 0; // 文本位置Y
    /**
     * Each color is one packed int; _FontColorRGB and _StrokeColorRGB share one default, and
     * _PartitionColorRGB starts at a different one.
     */
    private int _FontColorRGB = 0xFFFF0000; // 文本颜色
    /**
     * _FontInterval is the only numeric field that starts below zero, so code reading it cannot
     * assume a non-negative value.
     */
    private int _FontInterval = -1; // 文本间隔
    private int _PartitionColorRGB = 0xFF000000; // 分区颜色
    /**
     * Entry settings are split into a byte index, an int value, a byte speed and a second byte
     * index (_InEffectsMcuIndex); each setter touches only its own field, so changing the index
     * does not update the value or the other index.
     */
    private byte _InEffectsIndex = 0; // 进入效果选中
    private int _InEffectsValue = 0; // 进入效果值
    private byte _InSpeedValue = 2; // 进入速度
    /**
     * _InStopValue is an int, unlike the byte speeds, so it can hold its 3000 default and larger
     * numbers.
     */
    private int _InStopValue = 3000; // 停留表示值
    /**
     * _OutFlag is stored apart from the exit index, value and speed; clearing it leaves those
     * three as they were, so their old values return when it is set again.
     */
    private boolean _OutFlag = false; // 是否选中了退出特效
    private byte _OutEffectsIndex = 0; // 退出效果的下标
    private int _OutEffectsValue = 0; // 退出效果值
    private byte _OutSpeedValue = 2; // 退出速度
    private byte _InEffectsMcuIndex = 0; // Mcu进入效果表示值
    private int _ImageNum = 0; // 图片进度条数量
    /**
     * Strings start as empty strings, not null, so a fresh model can be read without null checks
     * until a setter stores null.
     */
    private String _Text = ""; // 文本内容
    private String _ColorEffectContent = ""; // 颜色特效内容
    /**
     * _ColorEffectStatic starts true while _ColorEffectSpeed still starts at 20; the speed is kept
     * even while the static flag is set.
     */
    private boolean _ColorEffectStatic = true; // 静止显示
    private byte _ColorEffectSpeed = 20; // 颜色特效速度
    /**
     * _ColorEffectNumber is an int count and _ColorEffectImageNumber a free-form string; nothing
     * here ties the count to the string's content.
     */
    private int _ColorEffectNumber = 0; // 颜色特效条数
    private String _ColorEffectImageNumber = ""; // 颜色特效图片编号
    private int _FontScaleY = 0; // 竖向间距
    /**
     * Stroke flag, size and color are separate fields; _StrokeValue starts at 1, so setting the
     * flag alone gives size 1.
     */
    private boolean _StrokeFlag = false; // 描边是否选中
    private byte _StrokeValue = 1; // 描边值
    private int _StrokeColorRGB = 0xFFFF0000; // 描边颜色

    /**
     * The constructor is empty, so every default comes from the field initializers above, which
     * run before its body.
     */
    public EffectModel() {
    }

    public String getColorEffectContent() {
        return _ColorEffectContent;
    }

    public String getColorEffectImageNumber() {
        return _ColorEffectImageNumber;
    }

    public int getColorEffectNumber() {
        return _ColorEffectNumber;
    }

    public byte getColorEffectSpeed() {
        return _ColorEffectSpeed;
    }

    public boolean getColorEffectStatic() {
        return _ColorEffectStatic;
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

    public int getFontInterval() {
        return _FontInterval;
    }

    public boolean getFontItalic() {
        return _FontItalic;
    }

    public byte getFontPositionX() {
        return _FontPositionX;
    }

    public byte getFontPositionY() {
        return _FontPositionY;
    }

    public int getFontScaleY() {
        return _FontScaleY;
    }

    public int getFontSize() {
        return _FontSize;
    }

    public byte getFontT() {
        return _FontT;
    }

    public boolean getFontUnderline() {
        return _FontUnderline;
    }

    public int getImageNum() {
        return _ImageNum;
    }

    public byte getInEffectsIndex() {
        return _InEffectsIndex;
    }

    public byte getInEffectsMcuIndex() {
        return _InEffectsMcuIndex;
    }

    public int getInEffectsValue() {
        return _InEffectsValue;
    }

    public byte getInSpeedValue() {
        return _InSpeedValue;
    }

    public int getInStopValue() {
        return _InStopValue;
    }

    public byte getOutEffectsIndex() {
        return _OutEffectsIndex;
    }

    public int getOutEffectsValue() {
        return _OutEffectsValue;
    }

    public boolean getOutFlag() {
        return _OutFlag;
    }

    public byte getOutSpeedValue() {
        return _OutSpeedValue;
    }

    public int getPartitionColorRGB() {
        return _PartitionColorRGB;
    }

    public int getStrokeColorRGB() {
        return _StrokeColorRGB;
    }

    public boolean getStrokeFlag() {
        return _StrokeFlag;
    }

    public byte getStrokeValue() {
        return _StrokeValue;
    }

    public String getText() {
        return _Text;
    }

    /**
     * 设置颜色特效的内容
     *
     * @param colorEffectContent
     */
    public void setColorEffectContent(String colorEffectContent) {
        // Stores the reference as given; passing null replaces the "" default, and
        // getColorEffectContent then returns null.
        _ColorEffectContent = colorEffectContent;
    }


    public void setColorEffectImageNumber(String colorEffectImageNumber) {
        _ColorEffectImageNumber = colorEffectImageNumber;
    }


    public void setColorEffectNumber(int colorEffectNumber) {
        _ColorEffectNumber = colorEffectNumber;
    }


    public void setColorEffectSpeed(byte colorEffectSpeed) {
        _ColorEffectSpeed = colorEffectSpeed;
    }

    /**
     * 设置颜色特效是否是静止显示
     *
     * @param colorEffectStatic
     */
    public void setColorEffectStatic(boolean colorEffectStatic) {
        _ColorEffectStatic = colorEffectStatic;
    }

    /**
     * 设置是否加粗
     *
     * @param fontBold
     */
    public void setFontBold(boolean fontBold) {
        _FontBold = fontBold;
    }

    /**
     * 字体颜色
     *
     * @param fontColorRGB
     */
    public void setFontColorRGB(int fontColorRGB) {
        _FontColorRGB = fontColorRGB;
    }

    /**
     * 设置字体的ID
     *
     * @param fontID
     */
    public void setFontID(String fontID) {
        _FontID = fontID;
    }

    /**
     * 文本图片间隔
     *
     * @param fontInterval
     */
    public void setFontInterval(int fontInterval) {
        _FontInterval = fontInterval;
    }

    /**
     * 设置是否倾斜显示
     *
     * @param fontItalic
     */
    public void setFontItalic(boolean fontItalic) {
        _FontItalic = fontItalic;
    }

    /**
     * 设置文本显示位置的x坐标
     *
     * @param fontPositionX
     */
    public void setFontPositionX(byte fontPositionX) {
        _FontPositionX = fontPositionX;
    }

    /**
     * 设置文本显示位置的y坐标
     *
     * @param fontPositionY
     */
    public void setFontPositionY(byte fontPositionY) {
        _FontPositionY = fontPositionY;
    }

    public void setFontScaleY(int fontScaleY) {
        _FontScaleY = fontScaleY;
    }


    /**
     * 设置字体大小
     *
     * @param fontSize
     */
    public void setFontSize(int fontSize) {
        _FontSize = fontSize;
    }


    public void setFontT(byte fontT) {
        _FontT = fontT;
    }

    /**
     * 设置是否有下划线
     *
     * @param fontUnderline
     */
    public void setFontUnderline(boolean fontUnderline) {
        _FontUnderline = fontUnderline;
    }

    public void setImageNum(int imageNum) {
        _ImageNum = imageNum;
    }

    public void setInEffectsIndex(byte inEffectsIndex) {
        _InEffectsIndex = inEffectsIndex;
    }

    public void setInEffectsMcuIndex(byte inEffectsMcuIndex) {
        _InEffectsMcuIndex = inEffectsMcuIndex;
    }

    public void setInEffectsValue(int inEffectsValue) {
        _InEffectsValue = inEffectsValue;
    }

    public void setInSpeedValue(byte inSpeedValue) {
        _InSpeedValue = inSpeedValue;
    }

    public void setInStopValue(int inStopValue) {
        _InStopValue = inStopValue;
    }

    public void setOutEffectsIndex(byte outEffectsIndex) {
        _OutEffectsIndex = outEffectsIndex;
    }

    public void setOutEffectsValue(int outEffectsValue) {
        _OutEffectsValue = outEffectsValue;
    }

    /**
     * 设置是否选中退出特效
     *
     * @param outFlag
     */
    public void setOutFlag(boolean outFlag) {
        _OutFlag = outFlag;
    }

    public void setOutSpeedValue(byte outSpeedValue) {
        _OutSpeedValue = outSpeedValue;
    }


    public void setPartitionColorRGB(int partitionColorRGB) {
        _PartitionColorRGB = partitionColorRGB;
    }

    /**
     * 设置描边颜色
     * @param strokeColorRGB  描边颜色
     */
    public void setStrokeColorRGB(int strokeColorRGB) {
        _StrokeColorRGB = strokeColorRGB;
    }

    /**
     * 设置描边是否选中
     * @param strokeFlag 是否选中描边
     */
    public void setStrokeFlag(boolean strokeFlag) {
        _StrokeFlag = strokeFlag;
    }

    /**
     * 设置描边大小
     * @param strokeValue 描边大小
     */
    public void setStrokeValue(byte strokeValue) {
        _StrokeValue = strokeValue;
    }

    /**
     * 设置分区显示的文本
     *
     * @param text
     */
    public void setText(String text) {
        // Stores the text with no trimming or length check; an empty string or null is kept as
        // passed.
        _Text = text;
    }
}
