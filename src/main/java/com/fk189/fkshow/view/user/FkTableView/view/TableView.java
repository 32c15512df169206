/*
 * Lays out a SheetData in view pixels by summing each column's width and each row's height, scaled
 * by screen density, with a grid line before every row and column, and maps touches back to cells
 * through columnAt and rowAt. A GestureDetector turns touches into a selection, an edit request,
 * range extension from an anchor, or scrolling. The scroll offsets are clamped to the table size,
 * and both drawing and hit testing subtract them. onDraw paints the grid, the cells, the selection
 * and the partition bounds inside a clip that leaves the header strips free, then paints the
 * headers on top.
 */
package com.fk189.fkshow.view.user.FkTableView.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import app.render.RenderContext;
import app.sheet.Cell2;
import app.sheet.CellRange;
import app.sheet.SheetData;

import config.TableConfig;

/**
 * Shows a SheetData with row and column headers, the selection and the partition's bounds.
 * A tap selects a cell (a merged region as a whole) and tells the cell's listener; a double tap
 * asks for an edit; a long press starts a range that following moves extend; other moves scroll.
 */
public class TableView extends View {
    private SheetData table = null;
    private TableConfig config = new TableConfig();
    private CellRange selection = null;
    private Rect partitionBounds = null;
    /**
     * Pixel offsets of the table under the headers; only the setters clamp them, while the reset
     * methods set them straight to 0.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    private float scale;
    private int headerWidth;
    private int headerHeight;
    /**
     * True from a long press on a cell until that gesture ends; while it is true, drags extend the
     * selection instead of scrolling.
     */
    private boolean rangeMode = false;
    /**
     * The cell the range grows from, set by every selectAt; it is -1 until the first selection,
     * and extendTo does nothing while it is -1.
     */
    private int anchorRow = -1;
    private int anchorColumn = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RenderContext renderContext;
    private final GestureDetector detector;

    public TableView(Context context) {
        this(context, null);
    }

    public TableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scale = context.getResources().getDisplayMetrics().density;
        // The headers are 32 by 20 density pixels, e.g. 64 by 40 px at density 2.
        headerWidth = (int) (32 * scale);
        headerHeight = (int) (20 * scale);
        renderContext = new RenderContext(context);
        renderContext.setScale(scale);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event makes the detector return true, so this view keeps
                // receiving the rest of the gesture.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                rangeMode = false;
                Cell2 cell = selectAt(e.getX(), e.getY());
                if (cell != null && cell.getCellListener() != null)
                    cell.getCellListener().onSelected(cell);
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // The first tap's onSingleTapUp has already selected the cell and called
                // onSelected, so a double tap reaches the listener as onSelected followed by
                // onEditRequested.
                Cell2 cell = selectAt(e.getX(), e.getY());
                if (cell != null && cell.getCellListener() != null)
                    cell.getCellListener().onEditRequested(cell);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Range mode starts only when the press lands on a cell; selectAt has then set the
                // anchor that extendTo grows from.
                rangeMode = selectAt(e.getX(), e.getY()) != null;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (rangeMode) {
                    extendTo(e2.getX(), e2.getY());
                } else {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // adding them moves the content with the finger; fractions are truncated.
                    setTableScrollX(scrollX + (int) distanceX);
                    setTableScrollY(scrollY + (int) distanceY);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // After a long press the GestureDetector stops reporting scrolls, so moves are fed to
        // extendTo here rather than through onScroll.
        if (rangeMode && action == MotionEvent.ACTION_MOVE)
            extendTo(event.getX(), event.getY());
        boolean handled = detector.onTouchEvent(event) || super.onTouchEvent(event);
        // Cleared only after the detector has seen the up or cancel event, so the next drag
        // scrolls again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
            rangeMode = false;
        return handled;
    }

    public void setTable(SheetData table) {
        this.table = table;
        invalidate();
    }

    public SheetData getTable() {
        return table;
    }

    public void setConfigure(TableConfig config) {
        this.config = config;
        invalidate();
    }

    public CellRange getSelection() {
        return selection;
    }

    public void setSelection(CellRange selection) {
        this.selection = selection;
        invalidate();
    }

    public void setPartitionBounds(Rect bounds) {
        this.partitionBounds = bounds;
        invalidate();
    }

    public void refresh() {
        invalidate();
    }

    public void refreshCells(CellRange range) {
        invalidate();
    }

    public void relayout() {
        // A selection that ends past the table's current rows or columns is dropped, and the
        // scroll offsets are clamped again to the new size.
        if (selection != null && table != null
                && (selection.getLastRow() >= table.getRowCount() || selection.getLastColumn() >= table.getColumnCount()))
            selection = null;
        setTableScrollX(scrollX);
        setTableScrollY(scrollY);
        invalidate();
    }

    public void reset() {
        selection = null;
        rangeMode = false;
        scrollX = 0;
        scrollY = 0;
        invalidate();
    }

    public int getTableScrollX() {
        return scrollX;
    }

    public int getTableScrollY() {
        return scrollY;
    }

    public void setTableScrollX(int x) {
        // Clamps to the range from 0 to the table width minus the view width plus the row header
        // width, e.g. a 206 px table in a 150 px view with a 64 px header gives 0..120; a table
        // narrower than that space gives 0.
        scrollX = Math.max(0, Math.min(x, Math.max(0, tableWidth() - (getWidth() - headerWidth))));
        invalidate();
    }

    public void setTableScrollY(int y) {
        scrollY = Math.max(0, Math.min(y, Math.max(0, tableHeight() - (getHeight() - headerHeight))));
        invalidate();
    }

    public void resetScrollX() {
        // Unlike reset, this does not redraw; the change shows only after refresh or another call
        // that invalidates.
        scrollX = 0;
    }

    public void resetScrollY() {
        scrollY = 0;
    }

    private int line() {
        // At least 1 px, so even a grid line width of zero still separates cells by one pixel.
        return Math.max(1, (int) (table.getGridLineWidth() * scale));
    }

    private int columnLeft(int column) {
        // Left edge of a column in table pixels: a leading line, then each earlier column's scaled
        // width plus its line, e.g. a 2 px line and widths 40 and 60 at scale 2 give 2, 84 and
        // 206; each call sums again from column 0.
        int x = line();
        for (int i = 0; i < column; i++)
            x += (int) (table.getColumnWidth(i) * scale) + line();
        return x;
    }

    private int rowTop(int row) {
        int y = line();
        for (int i = 0; i < row; i++)
            y += (int) (table.getRowHeight(i) * scale) + line();
        return y;
    }

    private int tableWidth() {
        // This is the left edge one past the last column, so the width includes the trailing grid
        // line.
        return table == null ? 0 : columnLeft(table.getColumnCount());
    }

    private int tableHeight() {
        return table == null ? 0 : rowTop(table.getRowCount());
    }

    private int offsetX() {
        // View x of the table's left edge: the row header's width when that header shows, less the
        // scroll.
        return (config.isShowRowHeader() ? headerWidth : 0) - scrollX;
    }

    private int offsetY() {
        return (config.isShowColumnHeader() ? headerHeight : 0) - scrollY;
    }

    /** The column under x in view pixels, or -1. */
    public int columnAt(float x) {
        if (table == null)
            return -1;
        int position = (int) x - offsetX();
        for (int column = 0; column < table.getColumnCount(); column++) {
            // Each column owns the grid line after it, because the test is against the next
            // column's left edge, e.g. with edges 2, 84 and 206 and no offset, x=90 gives column 1
            // and x=1 gives column 0; an x in the header gives a negative position and -1.
            if (position < columnLeft(column + 1))
                return position >= 0 ? column : -1;
        }
        return -1;
    }

    /** The row under y in view pixels, or -1. */
    public int rowAt(float y) {
        if (table == null)
            return -1;
        int position = (int) y - offsetY();
        for (int row = 0; row < table.getRowCount(); row++) {
            if (position < rowTop(row + 1))
                return position >= 0 ? row : -1;
        }
        return -1;
    }

    private Cell2 selectAt(float x, float y) {
        int row = rowAt(y);
        int column = columnAt(x);
        if (row < 0 || column < 0)
            return null;
        // A tap anywhere in a merged region selects the whole region and anchors at its top-left
        // cell, which is also the cell returned.
        CellRange merged = table.findMergedRegion(row, column, true);
        if (merged != null) {
            row = merged.getFirstRow();
            column = merged.getFirstColumn();
            selection = merged;
        } else {
            selection = new CellRange(column, row, column, row);
        }
        anchorRow = row;
        anchorColumn = column;
        invalidate();
        return table.getCell(row, column);
    }

    private void extendTo(float x, float y) {
        int row = rowAt(y);
        int column = columnAt(x);
        if (row < 0 || column < 0 || anchorRow < 0)
            return;
        // The anchor stays one corner and the cell under the finger becomes the other, whichever
        // side of the anchor that cell lies on.
        selection = new CellRange(anchorColumn, anchorRow, column, row);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.DKGRAY);
        if (table == null)
            return;

        int ox = offsetX();
        int oy = offsetY();
        int line = line();
        canvas.save();
        // The clip starts at the header edge, since ox+scrollX is the header size or 0, so
        // scrolled cells never paint over the headers.
        canvas.clipRect(ox + scrollX, oy + scrollY, getWidth(), getHeight());
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(table.getBorderColor());
        // Filling the whole table with the border colour first lets the line-wide gaps between
        // cell rects show as grid lines.
        canvas.drawRect(ox, oy, ox + tableWidth(), oy + tableHeight(), paint);

        Rect rect = new Rect();
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                CellRange merged = table.findMergedRegion(row, column, true);
                // Cells that a merge covers, other than its top-left cell, are skipped; the
                // top-left cell draws over the whole merged rect.
                if (merged != null && (merged.getFirstRow() != row || merged.getFirstColumn() != column))
                    continue;
                int lastRow = merged == null ? row : merged.getLastRow();
                int lastColumn = merged == null ? column : merged.getLastColumn();
                // The right and bottom edges stop one line short of the next cell's edge, leaving
                // that grid line uncovered.
                rect.set(ox + columnLeft(column), oy + rowTop(row),
                        ox + columnLeft(lastColumn + 1) - line, oy + rowTop(lastRow + 1) - line);
                Cell2 cell = table.getCell(row, column);
                if (cell != null) {
                    int save = canvas.save();
                    // Each cell is clipped to its own rect so its content cannot spill into
                    // neighbouring cells; restoreToCount drops exactly this save.
                    canvas.clipRect(rect);
                    cell.draw(canvas, paint, rect, Cell2.LAYER_BACKGROUND | Cell2.LAYER_TEXT, renderContext);
                    canvas.restoreToCount(save);
                }
            }
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * scale);
        if (selection != null) {
            paint.setColor(Color.CYAN);
            canvas.drawRect(ox + columnLeft(selection.getFirstColumn()), oy + rowTop(selection.getFirstRow()),
                    ox + columnLeft(selection.getLastColumn() + 1) - line, oy + rowTop(selection.getLastRow() + 1) - line, paint);
        }
        if (partitionBounds != null) {
            paint.setColor(Color.YELLOW);
            // Partition bounds are given in unscaled units and multiplied by scale here, with no
            // grid line widths added in.
            canvas.drawRect(ox + partitionBounds.left * scale, oy + partitionBounds.top * scale,
                    ox + partitionBounds.right * scale, oy + partitionBounds.bottom * scale, paint);
        }
        // Restored before the headers so that they draw outside the table clip, over the strips
        // that the clip left free.
        canvas.restore();

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(11 * scale);
        paint.setTextAlign(Paint.Align.CENTER);
        if (config.isShowColumnHeader()) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                // Column headers are shifted by ox, so they scroll horizontally with the table and
                // span each column's cell width.
                int left = ox + columnLeft(column);
                int right = ox + columnLeft(column + 1) - line;
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(left, 0, right, headerHeight - 1, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(columnName(column), (left + right) / 2f, headerHeight * 0.7f, paint);
            }
        }
        if (config.isShowRowHeader()) {
            for (int row = 0; row < table.getRowCount(); row++) {
                int top = oy + rowTop(row);
                int bottom = oy + rowTop(row + 1) - line;
                paint.setColor(Color.LTGRAY);
                canvas.drawRect(0, top, headerWidth - 1, bottom, paint);
                paint.setColor(Color.BLACK);
                // Row numbers are one-based, and the 4 density-pixel drop moves the text baseline
                // below the row's centre.
                canvas.drawText(String.valueOf(row + 1), headerWidth / 2f, (top + bottom) / 2f + 4 * scale, paint);
            }
        }
        // Puts the shared paint back to left alignment before the cells are drawn with it on the
        // next frame.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    /** A, B, ..., Z, AA, AB, ... */
    private static String columnName(int column) {
        StringBuilder name = new StringBuilder();
        // Bijective base 26 with the digits A to Z: e.g. column 27 gives n=28, whose last letter
        // is 'B', then n=1 gives 'A', so the name is AB.
        for (int n = column + 1; n > 0; n = (n - 1) / 26)
            name.insert(0, (char) ('A' + (n - 1) % 26));
        return name.toString();
    }
}
