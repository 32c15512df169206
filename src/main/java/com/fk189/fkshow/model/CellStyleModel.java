/*
 * Holds a serializable style record for sheet cells: its own ID, an FID link, font ID and size,
 * text and background colors, style and underline flags, and horizontal and vertical alignment
 * codes. Each has a plain getter and setter.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class CellStyleModel implements Serializable {
    private String ID = "";
    private String FID = "";
    /**
     * The default font ID "100001" is one of the IDs FkShowApp caches as Typeface.DEFAULT.
     */
    private String fontID = "100001";
    private int fontSize = 16;
    /**
     * Colors are packed ARGB ints: the default text color 0xFFFF0000 is opaque red and the
     * background 0xFF000000 is opaque black.
     */
    private int color = 0xFFFF0000;
    private int backColor = 0xFF000000;
    private int style = 0;
    private boolean isUnderline = false;
    private int align = 2;
    private int vAlign = 1;

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public String getFID() {
        return FID;
    }

    /**
     * The parameter name differs from the field, but the value is stored straight into FID.
     */
    public void setFID(String relationID) {
        this.FID = relationID;
    }

    public String getFontID() {
        return fontID;
    }

    public void setFontID(String fontID) {
        this.fontID = fontID;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean getUnderline() {
        return isUnderline;
    }

    public void setUnderline(boolean underline) {
        isUnderline = underline;
    }

    public int getVAlign() {
        return vAlign;
    }

    public void setVAlign(int vAlign) {
        this.vAlign = vAlign;
    }
}
