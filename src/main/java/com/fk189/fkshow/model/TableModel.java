/*
 * Extends EffectModel with a table layout: row and column counts, row and column sizes as
 * semicolon-separated strings, merged cells, line color and size, page orientation, frozen leading
 * rows and columns, and a stored bitmap column total. Each method reads or writes one field, with
 * no parsing and no check between the counts and the sizes.
 */
package com.fk189.fkshow.model;

/**
 * 表格业务模型。
 */
public class TableModel extends EffectModel {

    private int _RowCount = 3;                           // 行数。
    private int _ColumnCount = 3;                        // 列数。
    /**
     * By default "40;40;40" splits on ';' into three widths of 40 and "20;20;20" into three
     * heights of 20, one for each default column and row. setColumnCount and setRowCount do not
     * update these strings, so the number of entries and the count can differ.
     */
    private String _ColumnWidths = "40;40;40";           // 列宽，以分号分隔。
    private String _RowHeights = "20;20;20";             // 行高，以分号分隔。
    /**
     * _MergedCells starts empty, and its contents are stored unparsed.
     */
    private String _MergedCells = "";                    // 所有合并的单元格。
    private int _LineColor = 0xffff0000;                 // 表格线颜色。
    private int _LineSize = 1;                           // 表格线大小。
    private byte _PageOrientation = 0x01;                // 页面方向。
    /**
     * The frozen counts start at 0 and are not limited by the row and column counts.
     */
    private int _FrozenRowCount = 0;                     // 冻结首行数。
    private int _FrozenColumnCount = 0;                  // 冻结首列数。
    /**
     * As in SubtitleModel, _LastBmpLength starts at 0 and is only stored, never computed here.
     */
    private int _LastBmpLength = 0;                      // 表格生成位图总列数。

    public int getColumnCount() {
        return _ColumnCount;
    }

    public String getColumnWidths() {
        return _ColumnWidths;
    }

    public int getFrozenColumnCount() {
        return _FrozenColumnCount;
    }

    public int getFrozenRowCount() {
        return _FrozenRowCount;
    }

    public int getLastBmpLength() {
        return _LastBmpLength;
    }

    public int getLineColor() {
        return _LineColor;
    }

    public int getLineSize() {
        return _LineSize;
    }

    public String getMergedCells() {
        return _MergedCells;
    }

    public byte getPageOrientation() {
        return _PageOrientation;
    }

    public int getRowCount() {
        return _RowCount;
    }

    public String getRowHeights() {
        return _RowHeights;
    }

    public void setColumnCount(int value) {
        this._ColumnCount = value;
    }

    public void setColumnWidths(String value) {
        this._ColumnWidths = value;
    }

    public void setFrozenColumnCount(int value) {
        this._FrozenColumnCount = value;
    }

    public void setFrozenRowCount(int value) {
        this._FrozenRowCount = value;
    }

    public void setLastBmpLength(int value) {
        this._LastBmpLength = value;
    }

    public void setLineColor(int value) {
        this._LineColor = value;
    }

    public void setLineSize(int value) {
        this._LineSize = value;
    }

    public void setMergedCells(String value) {
        this._MergedCells = value;
    }

    public void setPageOrientation(byte value) {
        this._PageOrientation = value;
    }

    public void setRowCount(int value) {
        this._RowCount = value;
    }

    public void setRowHeights(String value) {
        this._RowHeights = value;
    }
}
