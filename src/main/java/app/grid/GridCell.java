package app.grid;

import app.sheet.Cell2;
import app.sheet.SheetData;

/**
 * The cell the sheets create; the editor (SpreadsheetFragment) and TableItem fill it.
 */
public class GridCell extends Cell2 {
    public GridCell(SheetData sheet) {
        super(sheet);
    }
}
