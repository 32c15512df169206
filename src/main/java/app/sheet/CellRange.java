/*
 * An immutable, inclusive rectangle of cells. The constructor sorts each pair of ends, so the
 * corners may come in any order, and the Start/End getters return the same values as First/Last.
 * It does not override equals, so SheetData.removeMergedRegion only finds the very same instance.
 */
package app.sheet;

/**
 * A rectangle of cells, both ends inclusive. The constructor takes columns first:
 * (firstColumn, firstRow, lastColumn, lastRow).
 */
public class CellRange {
    private int firstColumn;
    private int firstRow;
    private int lastColumn;
    private int lastRow;

    /**
     * For example, (5, 2, 1, 0) gives columns 1 to 5 and rows 0 to 2.
     */
    public CellRange(int firstColumn, int firstRow, int lastColumn, int lastRow) {
        this.firstColumn = Math.min(firstColumn, lastColumn);
        this.firstRow = Math.min(firstRow, lastRow);
        this.lastColumn = Math.max(firstColumn, lastColumn);
        this.lastRow = Math.max(firstRow, lastRow);
    }

    public int getFirstColumn() {
        return firstColumn;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastColumn() {
        return lastColumn;
    }

    public int getLastRow() {
        return lastRow;
    }

    public int getStartColumn() {
        return firstColumn;
    }

    public int getStartRow() {
        return firstRow;
    }

    public int getEndColumn() {
        return lastColumn;
    }

    public int getEndRow() {
        return lastRow;
    }

    public boolean contains(int row, int column) {
        return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
    }

    public boolean intersects(CellRange other) {
        // Shared edges count: rows 0–2 and rows 2–4 intersect at row 2.
        return other.firstRow <= lastRow && other.lastRow >= firstRow
                && other.firstColumn <= lastColumn && other.lastColumn >= firstColumn;
    }
}
