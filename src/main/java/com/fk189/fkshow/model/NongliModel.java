/*
 * Holds what a lunar-calendar partition shows: year, date, JieQi and holiday items, each with a
 * show flag, a color and an X/Y position, plus an extra text item with its own font, color and
 * position. One shared font set has no color of its own, since colors are kept per item; spacing,
 * a language flag and _SingleSelect complete it. No field has an initializer, so the constructor
 * is where all defaults are set. Each accessor is a one-line get or set with no checks and no link
 * between fields, so hiding an item keeps its color and position.
 */
package com.fk189.fkshow.model;

/**
 * 农历
 */
public class NongliModel extends PartitionModel {

    public NongliModel() {
    	
        // Every item starts shown except the extra text, whose _TextSelect starts false.
        _YearSelect = true;
        _DateSelect = true;
        _JieQiSelect = true;
        _HolidaySelect = true;
        // _HolidaysContent starts as "" so it can be read before anything is set; it is stored
        // apart from _HolidaySelect, and each changes without the other.
        _HolidaysContent = "";
        // All five colors start at the packed value EffectModel uses for its font color.
        _YearRGB = 0xFFFF0000;
        _DateRGB = 0xFFFF0000;
        _JieQiRGB = 0xFFFF0000;
        _HolidayRGB = 0xFFFF0000;
        // All four items start at position 0,0, so they share one spot until moved; positions are
        // ints here, not bytes as in EffectModel, so values past 127 are kept.
        _YearY = 0;
        _YearX = 0;
        _DateY = 0;
        _DateX = 0;
        _JieQiY = 0;
        _JieQiX = 0;
        _HolidayY = 0;
        _HolidayX = 0;
        // A single boolean allows only two language choices; true is the default.
        _IsSimpleChinese = true;            // 是否是简体中文
        _FontID = "100001";
        // The shared font starts at size 12 where EffectModel uses 16.
        _FontSize = 12;
        _FontBold = false;
        _FontItalic = false;
        _FontUnderline = false;
        _SpaceWidth = 0;
        _TextX = 0;
        _TextY = 0;
        // The text item's font copies the shared defaults but is stored apart, so setting
        // _FontSize leaves _TextFontSize unchanged.
        _TextFontID = "100001";
        _TextFontSize = 12;
        _TextFontBold = false;
        _TextFontItalic = false;
        _TextFontUnderline = false;
        _TextFontColorRGB = 0xFFFF0000;
        _TextSelect = false;
        _TextValue = "";
        _LineSpace = 0;
        _SingleSelect = false;
    }
    /**
     * Accessors and field declarations are interleaved, as with _YearSelect just below; the order
     * has no effect, since Java gives every field its default before the constructor body runs.
     */
    public void setSingleSelect(boolean SingleSelect){_SingleSelect = SingleSelect;}
    public boolean getSingleSelect(){return _SingleSelect;}
  	private boolean _YearSelect;
    /**
     * _LineSpace and _SpaceWidth are plain ints starting at 0; negative values are stored as
     * given.
     */
    public void setLineSpace(int LineSpace){_LineSpace = LineSpace;}
    public int getLineSpace(){return _LineSpace;}
    public void setYearSelect(boolean YearSelect) {_YearSelect = YearSelect;}
    public boolean getYearSelect() {return _YearSelect;}

    public void setTextValue(String TextValue) {_TextValue = TextValue;}
    public String getTextValue() {return _TextValue;}
    public void setTextSelect(boolean TextSelect) {_TextSelect = TextSelect;}
    public boolean getTextSelect() {return _TextSelect;}

    public void setTextX(int TextX) {_TextX = TextX;}
    public int getTextX() {return _TextX;}
    public void setTextY(int TextY) {_TextY = TextY;}
    public int getTextY() {return _TextY;}


    public void setTextFontID(String TextFontID) {_TextFontID = TextFontID;}
    public String getTextFontID() {return _TextFontID;}
    public void setTextFontSize(int TextFontSize) {_TextFontSize = TextFontSize;}
    public int getTextFontSize() {return _TextFontSize;}
    public void setTextFontBold(boolean TextFontBold) {_TextFontBold = TextFontBold;}
    public boolean getTextFontBold() {return _TextFontBold;}
    public void setTextFontItalic(boolean TextFontItalic) {_TextFontItalic = TextFontItalic;}
    public boolean getTextFontItalic() {return _TextFontItalic;}
    public void setTextFontUnderline(boolean TextFontUnderline) {_TextFontUnderline = TextFontUnderline;}
    public boolean getTextFontUnderline() {return _TextFontUnderline;}

    public void setTextFontColorRGB(int TextFontColorRGB) {_TextFontColorRGB = TextFontColorRGB;}
    public int getTextFontColorRGB() {return _TextFontColorRGB;}



    private boolean _DateSelect;
    public void setDateSelect(boolean DateSelect) {_DateSelect = DateSelect;}
    public boolean getDateSelect() {return _DateSelect;}

    private boolean _JieQiSelect;
    public void setJieQiSelect(boolean JieQiSelect) {_JieQiSelect = JieQiSelect;}
    public boolean getJieQiSelect() {return _JieQiSelect;}

    private boolean _HolidaySelect;
    public void setHolidaySelect(boolean HolidaySelect) {_HolidaySelect = HolidaySelect;}
    public boolean getHolidaySelect() {return _HolidaySelect;}

    private String _HolidaysContent;
    /**
     * Stores the string as given, including null, which then replaces the "" default for
     * getHolidaysContent.
     */
    public void setHolidaysContent(String HolidaysContent) {_HolidaysContent = HolidaysContent;}
    public String getHolidaysContent() {return _HolidaysContent;}
    
    private int _YearRGB;
    public void setYearRGB(int YearRGB) {_YearRGB = YearRGB;}
    public int getYearRGB() {return _YearRGB;}
    
    private int _DateRGB;
    public void setDateRGB(int DateRGB) {_DateRGB = DateRGB;}
    public int getDateRGB() {return _DateRGB;}
    
    private int _JieQiRGB;
    public void setJieQiRGB(int JieQiRGB) {_JieQiRGB = JieQiRGB;}
    public int getJieQiRGB() {return _JieQiRGB;}
    
    private int _HolidayRGB;
    public void setHolidayRGB(int HolidayRGB) {_HolidayRGB = HolidayRGB;}
    public int getHolidayRGB() {return _HolidayRGB;}
    
    private int _YearY;
    public void setYearY(int YearY) {_YearY = YearY;}
    public int getYearY() {return _YearY;}
    
    private int _YearX;
    public void setYearX(int YearX) {_YearX = YearX;}
    public int getYearX() {return _YearX;}
    
    private int _DateY;
    public void setDateY(int DateY) {_DateY = DateY;}
    public int getDateY() {return _DateY;}

    private int _DateX;
    public void setDateX(int DateX) {_DateX = DateX;}
    public int getDateX() {return _DateX;}

    private int _JieQiY;
    public void setJieQiY(int JieQiY) {_JieQiY = JieQiY;}
    public int getJieQiY() {return _JieQiY;}
    
    private int _JieQiX;
    public void setJieQiX(int JieQiX) {_JieQiX = JieQiX;}
    public int getJieQiX() {return _JieQiX;}

    private int _HolidayY;
    public void setHolidayY(int HolidayY) {_HolidayY = HolidayY;}
    public int getHolidayY() {return _HolidayY;}
    
    private int _HolidayX;
    public void setHolidayX(int HolidayX) {_HolidayX = HolidayX;}
    public int getHolidayX() {return _HolidayX;}
    
    private boolean _IsSimpleChinese;
    public void setIsSimpleChinese(boolean IsSimpleChinese) {_IsSimpleChinese = IsSimpleChinese;}
    public boolean getIsSimpleChinese() {return _IsSimpleChinese;}
	
    private String _FontID;
    public void setFontID(String FontID) {_FontID = FontID;}
    public String getFontID() {return _FontID;}
    
    private int _FontSize;
    public void setFontSize(int FontSize) {_FontSize = FontSize;}
    public int getFontSize() {return _FontSize;}
    
    private boolean _FontBold;
    public void setFontBold(boolean FontBold) {_FontBold = FontBold;}
    public boolean getFontBold() {return _FontBold;}
    
    private boolean _FontItalic;
    public void setFontItalic(boolean FontItalic) {_FontItalic = FontItalic;}
    public boolean getFontItalic() {return _FontItalic;}
    
    private boolean _FontUnderline;
    public void setFontUnderline(boolean FontUnderline) {_FontUnderline = FontUnderline;}
    public boolean getFontUnderline() {return _FontUnderline;}
    
    private int _SpaceWidth;
    public void setSpaceWidth(int SpaceWidth) {_SpaceWidth = SpaceWidth;}
    public int getSpaceWidth() {return _SpaceWidth;}
    
    /**
     * A field added without an initializer or constructor assignment starts at null, 0 or false;
     * an initializer would run before the constructor body and be overwritten by any assignment
     * there.
     */
    private int _TextX;
    private int _TextY;
    private String _TextFontID;
    private int _TextFontSize;
    private boolean _TextFontBold;
    private boolean _TextFontItalic;
    private boolean _TextFontUnderline;
    private int _TextFontColorRGB;
    private boolean _TextSelect;
    private String _TextValue;
    private int _LineSpace;
    /**
     * _SingleSelect is stored apart from the per-item flags, and setting it changes none of them.
     */
    private boolean _SingleSelect;
}
