package app.sheet;

import android.content.Context;

import app.format.CellFormat;
import app.format.FontFactory;
import app.grid.GridCell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A table: cells by row and column, row heights and column widths in sheet pixels, merged
 * regions, the font and format tables the cells point into by key, and the sheet-wide border
 * (grid line) style and colour. Border styles 1, 2 and 4 are grid lines of that many pixels.
 */
public class SheetData {
    public static final int DEFAULT_ROW_HEIGHT = 20;
    public static final int DEFAULT_COLUMN_WIDTH = 40;

    /** Something a style table stores under a key. */
    public interface Keyed {
        String getKey();

        void setKey(String key);
    }

    /**
     * Fonts or formats by key. add keeps an item's own key while it is free and gives it a new one
     * otherwise; put stores it under its own key, replacing what was there. get of an unknown key
     * gives the first item (the sheet default).
     */
    public static class StyleTable<T extends Keyed> {
        private final LinkedHashMap<String, T> items = new LinkedHashMap<String, T>();
        private final String prefix;
        private int nextKey = 1;

        public StyleTable(String prefix) {
            this.prefix = prefix;
        }

        public String add(T item) {
            String key = item.getKey();
            if (key == null || key.length() == 0 || items.containsKey(key)) {
                do {
                    key = prefix + (nextKey++);
                } while (items.containsKey(key));
                item.setKey(key);
            }
            items.put(key, item);
            return key;
        }

        public String put(T item) {
            if (item.getKey() == null || item.getKey().length() == 0)
                return add(item);
            items.put(item.getKey(), item);
            return item.getKey();
        }

        public T get(String key) {
            T item = items.get(key);
            if (item == null && !items.isEmpty())
                item = items.values().iterator().next();
            return item;
        }

        public String getFirstKey() {
            Iterator<String> keys = items.keySet().iterator();
            return keys.hasNext() ? keys.next() : "";
        }

        public List<T> getAll() {
            return new ArrayList<T>(items.values());
        }

        public void clear() {
            items.clear();
        }
    }

    protected Context context;
    protected int style;
    private int rowCount = 0;
    private int columnCount = 0;
    private final List<Integer> rowHeights = new ArrayList<Integer>();
    private final List<Integer> columnWidths = new ArrayList<Integer>();
    private final List<List<Cell2>> rows = new ArrayList<List<Cell2>>();
    private final List<CellRange> mergedRegions = new ArrayList<CellRange>();
    private final StyleTable<FontFactory> fontTable = new StyleTable<FontFactory>("F");
    private final StyleTable<CellFormat> formatTable = new StyleTable<CellFormat>("S");
    private int borderStyle = 1;
    private int borderColor = 0xFFFF0000;
    private int printMode = 0;
    private boolean editing = false;

    public SheetData(Context context, int style) {
        this.context = context;
        this.style = style;
    }

    public Context getContext() {
        return context;
    }

    public StyleTable<FontFactory> getFontTable() {
        return fontTable;
    }

    public StyleTable<CellFormat> getFormatTable() {
        return formatTable;
    }

    public String getDefaultFormatKey() {
        return formatTable.getFirstKey();
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
        ensureSize(rowCount, columnCount);
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
        ensureSize(rowCount, columnCount);
    }

    public boolean isEmpty() {
        return rowCount == 0 || columnCount == 0;
    }

    /** Grows the storage to at least rows × columns; new cells get the default format. */
    private void ensureSize(int rowNeeded, int columnNeeded) {
        while (rowHeights.size() < rowNeeded)
            rowHeights.add(DEFAULT_ROW_HEIGHT);
        while (columnWidths.size() < columnNeeded)
            columnWidths.add(DEFAULT_COLUMN_WIDTH);
        while (rows.size() < rowNeeded)
            rows.add(new ArrayList<Cell2>());
        for (int row = 0; row < rows.size(); row++) {
            List<Cell2> cells = rows.get(row);
            while (cells.size() < columnNeeded) {
                Cell2 cell = new GridCell(this);
                cell.setFormatKey(getDefaultFormatKey());
                cell.setPosition(row, cells.size());
                cells.add(cell);
            }
        }
    }

    public Cell2 getCell(int row, int column) {
        if (row < 0 || column < 0 || row >= rows.size() || column >= rows.get(row).size())
            return null;
        return rows.get(row).get(column);
    }

    public void setCell(Cell2 cell, int row, int column) {
        ensureSize(row + 1, column + 1);
        rows.get(row).set(column, cell);
        cell.setPosition(row, column);
    }

    /** True when the cell exists and holds text. */
    public boolean hasCellAt(int row, int column) {
        Cell2 cell = getCell(row, column);
        return cell != null && cell.getTextValue().length() > 0;
    }

    public int getRowHeight(int row) {
        return row >= 0 && row < rowHeights.size() ? rowHeights.get(row) : DEFAULT_ROW_HEIGHT;
    }

    public void setRowHeight(int row, int height) {
        ensureSize(row + 1, 0);
        rowHeights.set(row, height);
    }

    public int getColumnWidth(int column) {
        return column >= 0 && column < columnWidths.size() ? columnWidths.get(column) : DEFAULT_COLUMN_WIDTH;
    }

    public void setColumnWidth(int column, int width) {
        ensureSize(0, column + 1);
        columnWidths.set(column, width);
    }

    public boolean isRowHidden(int row) {
        return getRowHeight(row) <= 0;
    }

    public boolean isColumnHidden(int column) {
        return getColumnWidth(column) <= 0;
    }

    public int getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(int borderStyle) {
        this.borderStyle = borderStyle;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /** The grid line width in pixels: the border style. */
    public int getGridLineWidth() {
        return borderStyle;
    }

    public int getGridColor() {
        return borderColor;
    }

    public int getPrintMode() {
        return printMode;
    }

    public void setPrintMode(int printMode) {
        this.printMode = printMode;
    }

    /** The use the sheet is built for: 5 the editor, 1 the LED frames. */
    public void setEditType(int style) {
        this.style = style;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    public List<CellRange> getMergedRegions() {
        return mergedRegions;
    }

    public int getMergedRegionCount() {
        return mergedRegions.size();
    }

    /** Adds the region, dropping the regions it overlaps. A single cell is no region. */
    public void addMergedRegion(CellRange range) {
        if (range.getFirstRow() == range.getLastRow() && range.getFirstColumn() == range.getLastColumn())
            return;
        for (int i = mergedRegions.size() - 1; i >= 0; i--) {
            if (mergedRegions.get(i).intersects(range))
                mergedRegions.remove(i);
        }
        mergedRegions.add(range);
    }

    public void removeMergedRegion(CellRange range) {
        mergedRegions.remove(range);
    }

    /** The merged region holding the cell, or null. */
    public CellRange findMergedRegion(int row, int column, boolean any) {
        for (CellRange range : mergedRegions) {
            if (range.contains(row, column))
                return range;
        }
        return null;
    }

    /**
     * The merged region covering the cell, or null. With any false, the region's first (top-left)
     * cell, which draws the whole region, gets null too.
     */
    public CellRange getMergeRange(int row, int column, boolean any) {
        CellRange range = findMergedRegion(row, column, true);
        if (range != null && !any && range.getFirstRow() == row && range.getFirstColumn() == column)
            return null;
        return range;
    }

    /** Inserts an empty row before index row (rowCount appends). */
    public void insertRow(int row) {
        row = Math.max(0, Math.min(row, rowCount));
        ensureSize(rowCount, columnCount);
        List<Cell2> cells = new ArrayList<Cell2>();
        for (int column = 0; column < columnCount; column++) {
            Cell2 cell = new GridCell(this);
            cell.setFormatKey(getDefaultFormatKey());
            cells.add(cell);
        }
        rows.add(row, cells);
        rowHeights.add(row, row > 0 ? getRowHeight(row - 1) : DEFAULT_ROW_HEIGHT);
        rowCount++;
        shiftRegions(row, 1, true);
        reindex();
    }

    /** Inserts an empty column before index column (columnCount appends). */
    public void insertColumn(int column) {
        column = Math.max(0, Math.min(column, columnCount));
        ensureSize(rowCount, columnCount);
        for (List<Cell2> cells : rows) {
            Cell2 cell = new GridCell(this);
            cell.setFormatKey(getDefaultFormatKey());
            cells.add(Math.min(column, cells.size()), cell);
        }
        columnWidths.add(column, column > 0 ? getColumnWidth(column - 1) : DEFAULT_COLUMN_WIDTH);
        columnCount++;
        shiftRegions(column, 1, false);
        reindex();
    }

    public void deleteRows(int from, int to) {
        for (int row = Math.min(to, rowCount - 1); row >= from && row >= 0; row--) {
            rows.remove(row);
            rowHeights.remove(row);
            rowCount--;
            shiftRegions(row, -1, true);
        }
        reindex();
    }

    public void deleteColumns(int from, int to) {
        for (int column = Math.min(to, columnCount - 1); column >= from && column >= 0; column--) {
            for (List<Cell2> cells : rows) {
                if (column < cells.size())
                    cells.remove(column);
            }
            columnWidths.remove(column);
            columnCount--;
            shiftRegions(column, -1, false);
        }
        reindex();
    }

    /**
     * Moves the merged regions after an insert (delta 1) or delete (delta -1) at index; a region
     * that shrinks to one cell is dropped.
     */
    private void shiftRegions(int index, int delta, boolean isRow) {
        List<CellRange> shifted = new ArrayList<CellRange>();
        for (CellRange range : mergedRegions) {
            int first = isRow ? range.getFirstRow() : range.getFirstColumn();
            int last = isRow ? range.getLastRow() : range.getLastColumn();
            if (delta > 0) {
                if (first >= index)
                    first++;
                if (last >= index)
                    last++;
            } else {
                if (first > index)
                    first--;
                if (last >= index)
                    last--;
                if (last < first)
                    continue;
            }
            CellRange moved = isRow
                    ? new CellRange(range.getFirstColumn(), first, range.getLastColumn(), last)
                    : new CellRange(first, range.getFirstRow(), last, range.getLastRow());
            if (moved.getFirstRow() != moved.getLastRow() || moved.getFirstColumn() != moved.getLastColumn())
                shifted.add(moved);
        }
        mergedRegions.clear();
        mergedRegions.addAll(shifted);
    }

    private void reindex() {
        for (int row = 0; row < rows.size(); row++) {
            List<Cell2> cells = rows.get(row);
            for (int column = 0; column < cells.size(); column++)
                cells.get(column).setPosition(row, column);
        }
    }

    public void destroy() {
        rows.clear();
        rowHeights.clear();
        columnWidths.clear();
        mergedRegions.clear();
        rowCount = 0;
        columnCount = 0;
    }
}
