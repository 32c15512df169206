/*
 * Holds one font's settings for a sheet and turns them into Paint state when a cell draws. create
 * builds a font under a key and does not use the Context; the setters then fill it in. SheetData's
 * StyleTable reads and rewrites the key through getKey and setKey when the font is added or put.
 * copy gives a separate object with the same key and values, sharing the Typeface reference. apply
 * is the one place where the stored style number and size become drawing settings.
 */
package app.format;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;

import app.sheet.SheetData;

/**
 * One font of a sheet: font id and name, typeface, size in sheet pixels, colour, style (0 regular,
 * 1 bold, 2 italic, 3 both) and underline. Stored in the sheet's font table under its key.
 */
public class FontFactory implements SheetData.Keyed {
    private String key;
    private String fontId = "100001";
    private String fontName = "";
    private Typeface typeface = Typeface.DEFAULT;
    private int fontSize = 16;
    private int color = 0xFFFF0000;
    private int style = 0;
    private boolean underline = false;

    private FontFactory(String key) {
        // A null key becomes "", which StyleTable.put and add treat as no key, so they give the
        // font a fresh prefixed one.
        this.key = key == null ? "" : key;
    }

    public static FontFactory create(Context context, String key) {
        return new FontFactory(key);
    }

    public FontFactory copy() {
        // The copy keeps the same key, so StyleTable.put of the copy replaces the original, while
        // add gives it a new key because that key is taken.
        FontFactory font = new FontFactory(key);
        font.fontId = fontId;
        font.fontName = fontName;
        font.typeface = typeface;
        font.fontSize = fontSize;
        font.color = color;
        font.style = style;
        font.underline = underline;
        return font;
    }

    /**
     * Sets typeface, size, colour, style and underline on the paint; size is multiplied by scale.
     */
    public void apply(Paint paint, float scale) {
        Typeface face = typeface == null ? Typeface.DEFAULT : typeface;
        // Style 1, 2 and 3 map to bold, italic and bold-italic; any other value, including
        // negatives, draws as normal.
        int typefaceStyle = (style == 1 ? Typeface.BOLD : style == 2 ? Typeface.ITALIC : style == 3 ? Typeface.BOLD_ITALIC : Typeface.NORMAL);
        paint.setTypeface(Typeface.create(face, typefaceStyle));
        // The size scales linearly: fontSize 16 at scale 1.5 gives 24 px.
        paint.setTextSize(fontSize * scale);
        paint.setColor(color);
        paint.setUnderlineText(underline);
        // Bit 1 of style asks for bold; when the created typeface has no real bold face, the paint
        // fakes it, and otherwise fake bold is switched off.
        paint.setFakeBoldText((style & 1) != 0 && !paint.getTypeface().isBold());
        // Bit 2 asks for italic, and a skew of -0.25 imitates the slant when the typeface has
        // none; in every other case the skew is reset to 0, so a reused paint carries no old
        // slant.
        paint.setTextSkewX((style & 2) != 0 && !paint.getTypeface().isItalic() ? -0.25f : 0f);
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    public String getFontId() {
        return fontId;
    }

    public void setFontId(String fontId) {
        this.fontId = fontId;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }
}
