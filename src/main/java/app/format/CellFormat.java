/*
 * Holds one sheet cell format as plain mutable fields, found by its string key through
 * SheetData.Keyed; copy gives a separate format with the same key and values.
 */
package app.format;

import app.sheet.SheetData;

/**
 * One cell format of a sheet: fill colour, horizontal alignment (1 left, 2 centre, 3 right),
 * vertical alignment (0 top, 1 middle, 2 bottom), the key of its font and wrapping.
 */
public class CellFormat implements SheetData.Keyed {
    private String key;
    private int backColor = 0xFF000000;
    /**
     * The defaults centre text both ways: align 2 is centre and vAlign 1 is middle, by the codes
     * in the class comment.
     */
    private int align = 2;
    private int vAlign = 1;
    private String fontKey = "";
    private boolean wrapped = false;

    public CellFormat(String key) {
        // A null key becomes the empty string, so a new format never reports a null key.
        this.key = key == null ? "" : key;
    }

    public CellFormat copy() {
        // Every field is a primitive or a String, so copying field by field fully detaches the
        // copy; it keeps the same key until setKey changes it.
        CellFormat format = new CellFormat(key);
        format.backColor = backColor;
        format.align = align;
        format.vAlign = vAlign;
        format.fontKey = fontKey;
        format.wrapped = wrapped;
        return format;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        // Unlike the constructor, this stores null as given.
        this.key = key;
    }

    public int getBackColor() {
        return backColor;
    }

    public void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    public int getAlign() {
        return align;
    }

    public void setAlign(int align) {
        this.align = align;
    }

    public int getVAlign() {
        return vAlign;
    }

    public void setVAlign(int vAlign) {
        this.vAlign = vAlign;
    }

    public String getFontKey() {
        return fontKey;
    }

    public void setFontKey(String fontKey) {
        this.fontKey = fontKey;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }
}
