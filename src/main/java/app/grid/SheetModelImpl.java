package app.grid;

import android.content.Context;

import app.format.CellFormat;
import app.format.FontFactory;
import app.sheet.SheetData;

import com.fk189.fkshow.model.CellStyleModel;

/**
 * The sheet the editor and TableItem build. With a size it starts with a default font and format
 * (CellStyleModel's defaults) and rows × columns empty cells.
 */
public class SheetModelImpl extends SheetData {
    public SheetModelImpl(Context context, int style) {
        super(context, style);
    }

    public SheetModelImpl(Context context, int style, int rowCount, int columnCount) {
        super(context, style);

        CellStyleModel defaults = new CellStyleModel();
        FontFactory font = FontFactory.create(context, defaults.getFID());
        font.setFontId(defaults.getFontID());
        font.setFontSize(defaults.getFontSize());
        font.setColor(defaults.getColor());
        font.setStyle(defaults.getStyle());
        font.setUnderline(defaults.getUnderline());
        CellFormat format = new CellFormat(defaults.getID());
        format.setBackColor(defaults.getBackColor());
        format.setAlign(defaults.getAlign());
        format.setVAlign(defaults.getVAlign());
        format.setFontKey(getFontTable().put(font));
        getFormatTable().put(format);

        setRowCount(rowCount);
        setColumnCount(columnCount);
    }
}
