/*
 * Describes one font entry: ID, name, file path, sort number, system and downloaded flags and a
 * byte type, with dates from ModelBase; accessors store values unchecked.
 */
package com.fk189.fkshow.model;

public class FontModel extends ModelBase {
    private String _FontID = "100001";

    private String _FontName = ""; // 中文名称
    private String _FontPath = "";
    private int _OrderNo;
    private boolean _System;
    /**
     * _DownLoad has package access, so classes in com.fk189.fkshow.model can also change it
     * without calling setDownLoad.
     */
    boolean _DownLoad; // 是否已下载
    private byte _Type;

    public FontModel() {
        // Only _Type gets its default in the constructor; _OrderNo, _System and _DownLoad are
        // never assigned, so they start at 0 and false.
        _Type = 3;
    }

    public boolean getDownLoad() {
        return _DownLoad;
    }

    public String getFontID() {
        return _FontID;
    }

    public String getFontName() {
        return _FontName;
    }

    public String getFontPath() {
        return _FontPath;
    }

    public int getOrderNo() {
        return _OrderNo;
    }

    public boolean getSystem() {
        return _System;
    }

    public byte getType() {
        return _Type;
    }

    public void setDownLoad(boolean downLoad) {
        _DownLoad = downLoad;
    }

    public void setFontID(String fontID) {
        _FontID = fontID;
    }

    public void setFontName(String fontName) {
        _FontName = fontName;
    }

    public void setFontPath(String fontPath) {
        _FontPath = fontPath;
    }

    public void setOrderNo(int orderNo) {
        _OrderNo = orderNo;
    }

    public void setSystem(boolean system) {
        _System = system;
    }

    public void setType(byte type) {
        _Type = type;
    }
}
