/*
 * Renders a table sheet into a series of page-sized bitmaps saved as numbered frames, then updates
 * display and partition records in one database transaction. run calls execute, which can call
 * renderSheet. renderSheet picks one of eight paging orders from the rotated in-effect index:
 * equal page slices in one of four scroll directions, or blocks of whole rows or columns taken
 * forward or backward. For each frame a strategy sets the shared scrollX or scrollY, derives the
 * CellRange to show, and paints grid lines and two cell layers on a black bitmap. The draw helpers
 * read those scroll fields, cellWidth and cellHeight, so they must run after each page has set
 * them.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.config.BitmapConfigs;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.render.RenderContext;
import app.sheet.Cell2;
import app.sheet.CellRange;
import app.sheet.SheetData;
import app.util.FileUtils;

import java.io.File;

public class SheetPrintTask extends TextEffectBase {
    /**
     * Sheet-space x and y of the bitmap's top-left corner for the page being rendered. Every draw
     * helper subtracts them, so a negative value moves the sheet right or down inside the bitmap.
     * Each render method sets them per frame before drawing.
     */
    private int scrollX;
    private int scrollY;

    /**
     * Results of totalHeight and totalWidth; -1 means not yet computed. Nothing in this class
     * resets them after the first computation, so they keep describing the sheet as first
     * measured.
     */
    private int cachedHeight;
    private int cachedWidth;

    /**
     * Assigned by renderSheet. The layout helpers below dereference it without a null check, so
     * they must run only after renderSheet has set it.
     */
    private SheetData sheet;
    private TableItem host2;
    /**
     * In-effect index after the host's orientation rotation; renderSheet switches on it to pick
     * the paging order.
     */
    private byte effectIndex;

    /**
     * Starts with no sheet, zero scroll and both size caches at -1, so the first totalWidth or
     * totalHeight call computes them.
     */
    public SheetPrintTask(TableItem tableItem) {
        super(tableItem);
        this.sheet = null;
        this.scrollX = 0;
        this.scrollY = 0;
        this.cachedWidth = -1;
        this.cachedHeight = -1;
        this.effectIndex = 0;
        this.host2 = tableItem;
    }

    /**
     * Draws one cell into rect with its own clip. A merge is drawn from its first cell, or from a
     * cell at the edge, with the rect grown to cover the whole merged range.
     */
    private void drawCell(Canvas canvas, Paint paint, int layer, int row, int column, Rect rect, boolean atEdge) {
        int gridLineWidth = this.sheet.getGridLineWidth();
        CellRange mergeRange = this.sheet.getMergeRange(row, column, false);
        int cellRow;
        int cellColumn;
        // A cell inside a merge is drawn only as the merge's start cell, so the merge is painted
        // once per page. atEdge lets the first row or column of the page range draw it as well,
        // because the start cell may lie above or left of the page and would otherwise never be
        // visited.
        if (mergeRange != null) {
            if (!atEdge && (mergeRange.getStartRow() != row || mergeRange.getStartColumn() != column)) {
                return;
            }
            cellRow = mergeRange.getStartRow();
            cellColumn = mergeRange.getStartColumn();
        } else {
            cellRow = row;
            cellColumn = column;
        }
        // Content always comes from the merge's start cell when there is a merge; a null cell
        // draws nothing.
        Cell2 cell = this.sheet.getCell(cellRow, cellColumn);
        if (cell != null) {
            if (cell.isMerged()) {
                CellRange cellMergeRange = cell.getMergeRange();
                int startColumn = cellMergeRange.getStartColumn();
                int startRow = cellMergeRange.getStartRow();
                int endColumn = cellMergeRange.getEndColumn();
                int endRow = cellMergeRange.getEndRow();
                // Walk from the start column up to the current column, subtracting each visible
                // column plus its grid line, so left becomes the merge's start x even when that
                // lies off the bitmap. Example with grid 1, start column 2, current column 4, and
                // widths 40 and 30 for columns 2 and 3: left moves back by 41 + 31 = 72.
                int left = rect.left;
                for (; cellColumn < column; cellColumn++) {
                    if (!this.sheet.isColumnHidden(cellColumn)) {
                        left -= this.sheet.getColumnWidth(cellColumn) + gridLineWidth;
                    }
                }
                // The same walk over rows moves top back to the merge's first row.
                int top = rect.top;
                for (; cellRow < row; cellRow++) {
                    if (!this.sheet.isRowHidden(cellRow)) {
                        top -= this.sheet.getRowHeight(cellRow) + gridLineWidth;
                    }
                }
                // Only visible columns add width, but a grid line is added for every gap in the
                // range, hidden or not. Example: columns 2..4 of widths 40, 30 and 50 with grid 1
                // give 120 + 2 = 122.
                int mergedWidth = 0;
                for (int mergedColumn = startColumn; mergedColumn <= endColumn; mergedColumn++) {
                    if (!this.sheet.isColumnHidden(mergedColumn)) {
                        mergedWidth += this.sheet.getColumnWidth(mergedColumn);
                    }
                }
                int width = mergedWidth + ((endColumn - startColumn) * gridLineWidth);
                int mergedHeight = 0;
                for (int mergedRow = startRow; mergedRow <= endRow; mergedRow++) {
                    if (!this.sheet.isRowHidden(mergedRow)) {
                        mergedHeight += this.sheet.getRowHeight(mergedRow);
                    }
                }
                int height = mergedHeight + ((endRow - startRow) * gridLineWidth);
                // rect now spans the whole merged block. Mutating the caller's rect is harmless
                // because drawRowCells sets it afresh before each call.
                rect.set(left, top, width + left, top + height);
            }
            Rect clipRect = new Rect();
            // Unwrapped content may spill sideways, so its clip is widened across neighbouring
            // columns. Wrapped content is clipped to its own rect.
            if (!cell.getCellStyle().isWrapped()) {
                int left = rect.left;
                int right = rect.right;
                // Extend left across earlier visible columns while hasCellAt reports true for
                // them, skipping hidden ones. A merge never extends left.
                for (int previousColumn = column - 1; previousColumn >= 0; previousColumn--) {
                    if (!this.sheet.isColumnHidden(previousColumn)) {
                        if (!this.sheet.hasCellAt(row, previousColumn) || mergeRange != null) {
                            break;
                        }
                        left -= this.sheet.getColumnWidth(previousColumn) + gridLineWidth;
                    }
                }
                // The canvas's current clip supplies the vertical limits and caps the rightward
                // spread. getClipBounds returns false for an empty clip, which turns that cap off.
                boolean clipBounds = canvas.getClipBounds(clipRect);
                int columnCount = this.sheet.getColumnCount();
                int nextColumn = column;
                // Extend right across later visible columns while hasCellAt is true. The walk
                // stops at the last column, or once right passes the clip's right edge. Unlike the
                // left walk, this applies to merges too.
                while (++nextColumn < columnCount) {
                    if (this.sheet.isColumnHidden(nextColumn)) {
                        continue;
                    }
                    if (!this.sheet.hasCellAt(row, nextColumn)) {
                        break;
                    }
                    right += this.sheet.getColumnWidth(nextColumn) + gridLineWidth;
                    if (clipBounds && right > clipRect.right) {
                        break;
                    }
                }
                clipRect.set(left, clipRect.top, right, clipRect.bottom);
            } else {
                clipRect.set(rect.left, rect.top, rect.right, rect.bottom);
            }
            // The save/restore pair scopes the clip to this one cell, so the next cell drawn on
            // the same canvas is not clipped by it.
            int save = canvas.save();
            canvas.clipRect(clipRect);
            cell.setRenderState(cell.getRenderState());
            cell.release();
            RenderContext renderContext = new RenderContext(this.host2.getContext());
            // draw gets rect, possibly grown to the merge, while the clip may be wider than rect.
            cell.draw(canvas, paint, rect, layer, renderContext);
            canvas.restoreToCount(save);
        }
    }

    /**
     * Draws one layer of the cells in cellRange. It walks every row from the sheet's top, offset
     * by scrollY, so rows above the range still advance rowTop. It stops once a row would start at
     * or below the bitmap's bottom. Rows outside the range are skipped, and one Paint is shared by
     * the whole pass.
     */
    private void drawRowRange(Canvas canvas, int layer, CellRange cellRange) {
        Point point = new Point();
        Paint paint = new Paint();
        int top = 0 - this.scrollY;
        int viewHeight = this.cellHeight;
        // The first row starts below the top grid line, hence the added grid width.
        int rowTop = top + this.sheet.getGridLineWidth();
        int row = 0;
        while (viewHeight > rowTop && row < this.sheet.getRowCount()) {
            boolean firstRow = row == cellRange.getStartRow();
            point.set(0, rowTop);
            if (row >= cellRange.getStartRow() && row <= cellRange.getEndRow()) {
                drawRowCells(canvas, paint, layer, row, point, firstRow, cellRange);
            }
            rowTop += this.sheet.getRowHeight(row) + this.sheet.getGridLineWidth();
            row++;
        }
    }

    /**
     * Paints grid lines as filled rectangles of the grid width in the grid colour. Horizontal
     * lines run from offsetX for width pixels, and vertical lines from offsetY for height pixels,
     * so callers limit line length to the sheet or block. Positions come from scrollY and scrollX.
     * Only lines bordering the range, indexes start through end + 1, are drawn, plus the sheet's
     * closing line when the walk reaches it.
     */
    private void drawGridLines(Canvas canvas, CellRange cellRange, int width, int height, int offsetX, int offsetY) {
        Paint paint = new Paint();
        paint.setColor(this.sheet.getGridColor());
        int gridLineWidth = this.sheet.getGridLineWidth();
        int lineTop = 0 - this.scrollY;
        int viewHeight = this.cellHeight;
        int lineRight = offsetX + width;
        int lineBottom = lineTop + gridLineWidth;
        int row = 0;
        // Line r is the top edge of row r. The walk continues until a line would start below the
        // bitmap.
        while (viewHeight >= lineTop) {
            int rowCount = this.sheet.getRowCount();
            if (row < rowCount) {
                if (row >= cellRange.getStartRow() && row <= cellRange.getEndRow() + 1) {
                    canvas.drawRect((float) offsetX, (float) lineTop, (float) lineRight, (float) lineBottom, paint);
                }
                lineTop += this.sheet.getRowHeight(row) + gridLineWidth;
                lineBottom = lineTop + gridLineWidth;
                row++;
            } else if (row == rowCount) {
                canvas.drawRect((float) offsetX, (float) lineTop, (float) lineRight, (float) lineBottom, paint);
                break;
            } else {
                break;
            }
        }
        // Vertical lines mirror the horizontal walk, using scrollX and the column widths.
        int lineLeft = 0 - this.scrollX;
        int viewWidth = this.cellWidth;
        int lineEnd = lineLeft + gridLineWidth;
        int lineBottomY = offsetY + height;
        int column = 0;
        while (viewWidth >= lineLeft) {
            int columnCount = this.sheet.getColumnCount();
            if (column < columnCount) {
                if (column >= cellRange.getStartColumn() && column <= cellRange.getEndColumn() + 1) {
                    canvas.drawRect((float) lineLeft, (float) offsetY, (float) lineEnd, (float) lineBottomY, paint);
                }
                lineLeft += this.sheet.getColumnWidth(column) + gridLineWidth;
                lineEnd = lineLeft + gridLineWidth;
                column++;
            } else if (column == columnCount) {
                canvas.drawRect((float) lineLeft, (float) offsetY, (float) lineEnd, (float) lineBottomY, paint);
                break;
            } else {
                break;
            }
        }
    }

    /**
     * Lays out one row's cells left to right from scrollX. Each rect is as wide as its column and
     * as tall as the row, with one grid width between columns. Only columns in cellRange reach
     * drawCell, but earlier columns still advance left. The walk stops at the bitmap's right edge
     * or the last column.
     */
    private void drawRowCells(Canvas canvas, Paint paint, int layer, int row, Point point, boolean firstRow, CellRange cellRange) {
        int gridLineWidth = this.sheet.getGridLineWidth();
        int columnCount = this.sheet.getColumnCount();
        Rect rect = new Rect();
        int top = point.y;
        int bottom = top + this.sheet.getRowHeight(row);
        int left = 0 - this.scrollX + gridLineWidth;
        int viewWidth = this.cellWidth;
        int column = 0;
        while (viewWidth > left && column < columnCount) {
            int right = left + this.sheet.getColumnWidth(column);
            rect.set(left, top, right, bottom);
            boolean firstColumn = column == cellRange.getStartColumn();
            if (column >= cellRange.getStartColumn() && column <= cellRange.getEndColumn()) {
                // atEdge is true only in the first row or first column of the range.
                drawCell(canvas, paint, layer, row, column, rect, firstRow | firstColumn);
            }
            left = right + gridLineWidth;
            column++;
        }
    }

    /**
     * Maps a sheet-space x to the first column whose right grid line ends at or beyond it; column
     * c ends at grid + sum over 0..c of (width + grid). Example with grid 1 and widths of 50:
     * column 0 ends at 52 and column 1 at 103, so 60 gives 1 and any negative x gives 0. Positions
     * past the sheet clamp to the last column, and an empty sheet yields -1.
     */
    private int columnAt(int position) {
        int right = this.sheet.getGridLineWidth();
        int column = 0;
        while (true) {
            int columnCount = this.sheet.getColumnCount();
            if (column >= columnCount) {
                return columnCount - 1;
            }
            right += this.sheet.getColumnWidth(column) + this.sheet.getGridLineWidth();
            if (position <= right) {
                return column;
            }
            column++;
        }
    }

    /**
     * Same mapping as columnAt, applied to y with row heights, and clamped to the last row.
     */
    private int rowAt(int position) {
        int bottom = this.sheet.getGridLineWidth();
        int row = 0;
        while (true) {
            int rowCount = this.sheet.getRowCount();
            if (row >= rowCount) {
                return rowCount - 1;
            }
            bottom += this.sheet.getRowHeight(row) + this.sheet.getGridLineWidth();
            if (position <= bottom) {
                return row;
            }
            row++;
        }
    }

    /**
     * Slices the padded height into page-high frames saved from the sheet's bottom upward. Frame 0
     * holds the last rows, and each later frame scrolls one page up. frameCount is set only when
     * every page was rendered; a stop returns early and leaves it as renderSheet set it.
     */
    private void renderRowPagesDown(int paddedHeight) {
        int pageCount = paddedHeight / this.cellHeight;
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        // shift so that the last row ends at the bottom of the last page
        int topOffset = this.cellHeight - rowSpanHeight(0, this.sheet.getRowCount() - 1) % this.cellHeight;
        // A sheet that fills its pages exactly needs no shift.
        if (topOffset == this.cellHeight) {
            topOffset = 0;
        }
        for (int page = 0; page < pageCount; page++) {
            if (this.stopped) {
                return;
            }
            int lastPage = pageCount - 1;
            // Example: sheet height 308, page 128, pageCount 3, so topOffset is 128 - 52 = 76.
            // Page 0 gets scrollY 180 and shows sheet y 180..308. Page 2 gets -76, placing the
            // sheet's top 76 pixels down the bitmap.
            this.scrollY = ((lastPage - page) * this.cellHeight) - topOffset;
            // rect is this page in sheet space. rowAt and columnAt clamp its edges to valid
            // indexes, including the negative top on the last frame.
            Rect rect = new Rect(0, this.scrollY, this.cellWidth, this.cellHeight + this.scrollY);
            int startRow = rowAt(rect.top);
            int endRow = rowAt(rect.bottom);
            int startColumn = columnAt(rect.left);
            int endColumn = columnAt(rect.right);
            CellRange cellRange = new CellRange(startColumn, startRow, endColumn, endRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            int min = Math.min(totalWidth(), this.cellWidth);
            // Full pages get vertical lines as tall as the page. The last frame, which holds the
            // sheet's top, starts them at topOffset and runs them for the remainder (52 in the
            // example above).
            if (page != lastPage) {
                drawGridLines(canvas, cellRange, min, this.cellHeight, 0, 0);
            } else {
                int totalHeight = totalHeight() % this.cellHeight;
                if (totalHeight == 0) {
                    totalHeight = this.cellHeight;
                }
                drawGridLines(canvas, cellRange, min, totalHeight, 0, topOffset);
            }
            // Layer 1 is drawn first and layer 14 second, so anything layer 14 paints lands over
            // layer 1.
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, page);
        }
        this.frameCount = pageCount;
    }

    /**
     * Slices the padded width into page-wide frames from left to right, with scrollX advancing one
     * page per frame. The row range and the vertical line length come from the sheet's top page.
     */
    private void renderColumnPagesRight(int paddedWidth) {
        int pageCount = paddedWidth / this.cellWidth;
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        for (int page = 0; page < pageCount; page++) {
            if (this.stopped) {
                return;
            }
            this.scrollX = this.cellWidth * page;
            Rect rect = new Rect(this.scrollX, 0, this.cellWidth + this.scrollX, this.cellHeight);
            int startRow = rowAt(rect.top);
            int endRow = rowAt(rect.bottom);
            int startColumn = columnAt(rect.left);
            int endColumn = columnAt(rect.right);
            CellRange cellRange = new CellRange(startColumn, startRow, endColumn, endRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            int min = Math.min(totalHeight(), this.cellHeight);
            if (page != pageCount - 1) {
                drawGridLines(canvas, cellRange, this.cellWidth, min, 0, 0);
            } else {
                // On the last page, the sheet's leftover width (a full page when it divides
                // evenly), minus one grid width, becomes the last bitmap's length stored on the
                // model.
                int totalWidth = totalWidth() % this.cellWidth;
                if (totalWidth == 0) {
                    totalWidth = this.cellWidth;
                }
                this.lastSize = totalWidth - this.sheet.getGridLineWidth();
                // A leftover of exactly one grid width means the last page would hold only the
                // closing grid line, so it is dropped. The model records a full page as the last
                // length, and the count shrinks by one without saving. Example: total width 257,
                // page 128, grid 1 gives pageCount 3 and remainder 1, so only 2 frames remain.
                if (this.lastSize == 0) {
                    this.lastSize = this.cellWidth;
                    this.host2.getModel().setLastBmpLength(this.lastSize);
                    pageCount--;
                    break;
                }
                this.host2.getModel().setLastBmpLength(this.lastSize);
                drawGridLines(canvas, cellRange, totalWidth, min, 0, 0);
            }
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, page);
        }
        this.frameCount = pageCount;
    }

    /**
     * Column counterpart of the bottom-up row paging. Frame 0 shows the rightmost page, and each
     * later frame scrolls one page left. The final frame holds the sheet's left edge, shifted
     * leftOffset pixels in.
     */
    private void renderColumnPagesLeft(int paddedWidth) {
        int pageCount = paddedWidth / this.cellWidth;
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        // shift so that the last column ends at the right edge of the last page
        int leftOffset = this.cellWidth - columnSpanWidth(0, this.sheet.getColumnCount() - 1) % this.cellWidth;
        if (leftOffset == this.cellWidth) {
            leftOffset = 0;
        }
        for (int page = 0; page < pageCount; page++) {
            if (this.stopped) {
                return;
            }
            int lastPage = pageCount - 1;
            this.scrollX = ((lastPage - page) * this.cellWidth) - leftOffset;
            Rect rect = new Rect(this.scrollX, 0, this.cellWidth + this.scrollX, this.cellHeight);
            int startRow = rowAt(rect.top);
            int endRow = rowAt(rect.bottom);
            int startColumn = columnAt(rect.left);
            int endColumn = columnAt(rect.right);
            CellRange cellRange = new CellRange(startColumn, startRow, endColumn, endRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            int min = Math.min(totalHeight(), this.cellHeight);
            if (page != lastPage) {
                drawGridLines(canvas, cellRange, this.cellWidth, min, 0, 0);
            } else {
                int totalWidth = totalWidth() % this.cellWidth;
                if (totalWidth == 0) {
                    totalWidth = this.cellWidth;
                }
                this.lastSize = totalWidth - this.sheet.getGridLineWidth();
                // The same drop rule as in left-to-right paging applies when only the closing grid
                // line would remain.
                if (this.lastSize == 0) {
                    this.lastSize = this.cellWidth;
                    this.host2.getModel().setLastBmpLength(this.lastSize);
                    pageCount--;
                    break;
                }
                this.host2.getModel().setLastBmpLength(this.lastSize);
                // On the last frame the sheet begins leftOffset pixels in, so horizontal lines
                // start there.
                drawGridLines(canvas, cellRange, totalWidth, min, leftOffset, 0);
            }
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, page);
        }
        this.frameCount = pageCount;
    }

    /**
     * Slices the padded height into page-high frames from top to bottom, with scrollY advancing
     * one page per frame. On the last frame, vertical lines stop at the sheet's leftover height,
     * or run a full page if the height divides evenly.
     */
    private void renderRowPagesUp(int paddedHeight) {
        int pageCount = paddedHeight / this.cellHeight;
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        for (int page = 0; page < pageCount; page++) {
            if (this.stopped) {
                return;
            }
            this.scrollY = this.cellHeight * page;
            Rect rect = new Rect(0, this.scrollY, this.cellWidth, this.cellHeight + this.scrollY);
            int startRow = rowAt(rect.top);
            int endRow = rowAt(rect.bottom);
            int startColumn = columnAt(rect.left);
            int endColumn = columnAt(rect.right);
            CellRange cellRange = new CellRange(startColumn, startRow, endColumn, endRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            int min = Math.min(totalWidth(), this.cellWidth);
            if (page != pageCount - 1) {
                drawGridLines(canvas, cellRange, min, this.cellHeight, 0, 0);
            } else {
                int totalHeight = totalHeight() % this.cellHeight;
                if (totalHeight == 0) {
                    totalHeight = this.cellHeight;
                }
                drawGridLines(canvas, cellRange, min, totalHeight, 0, 0);
            }
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, page);
        }
        this.frameCount = pageCount;
    }

    /**
     * Pages by whole rows from the sheet's bottom up. Each frame holds the longest run of rows
     * ending at lastRow that fits a page, aligned to the bitmap's bottom, and frames are numbered
     * in render order. rowStartBefore returns at most lastRow, so each step moves up at least one
     * row, and the loop ends after row 0.
     */
    private void renderRowBlocksReverse() {
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        int previousRow;
        for (int lastRow = this.sheet.getRowCount() - 1; lastRow >= 0; lastRow = previousRow) {
            if (this.stopped) {
                return;
            }
            int firstRow = rowStartBefore(lastRow);
            // The column range assumes the bitmap starts at sheet x 0.
            int startColumn = columnAt(0);
            int endColumn = columnAt(this.cellWidth);
            // topOffset is the unused space above the block. It turns negative when a single row
            // is taller than the page.
            int topOffset = this.cellHeight - rowSpanHeight(firstRow, lastRow);
            previousRow = firstRow - 1;
            // rowSpanHeight(0, previousRow) minus one grid width is the sheet y of firstRow's top
            // line, so this places that line at y = topOffset. For firstRow 0 the span of no rows
            // is one grid width, giving scrollY = -topOffset.
            this.scrollY = rowSpanHeight(0, previousRow) - this.sheet.getGridLineWidth() - topOffset;
            CellRange cellRange = new CellRange(startColumn, firstRow, endColumn, lastRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            drawGridLines(canvas, cellRange, Math.min(totalWidth(), this.cellWidth), rowSpanHeight(firstRow, lastRow), 0, topOffset);
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, this.frameCount);
            this.frameCount++;
        }
    }

    /**
     * Pages by whole columns from left to right. Each frame holds the columns from firstColumn
     * that fit a page, with rows taken from the sheet's top page, and horizontal lines only as
     * long as the block. columnEndAfter returns at least firstColumn, so each step advances.
     */
    private void renderColumnBlocks() {
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        int lastColumn;
        for (int firstColumn = 0; firstColumn <= this.sheet.getColumnCount() - 1; firstColumn = lastColumn + 1) {
            if (this.stopped) {
                return;
            }
            int startRow = rowAt(0);
            int endRow = rowAt(this.cellHeight);
            lastColumn = columnEndAfter(firstColumn);
            CellRange cellRange = new CellRange(firstColumn, startRow, lastColumn, endRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            drawGridLines(canvas, cellRange, columnSpanWidth(firstColumn, lastColumn), Math.min(totalHeight(), this.cellHeight), 0, 0);
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, this.frameCount);
            this.frameCount++;
            // columnSpanWidth(0, lastColumn) minus one grid width is the sheet x of the line after
            // lastColumn, which becomes x 0 of the next frame. The first frame relies on scrollX
            // still being 0.
            this.scrollX = columnSpanWidth(0, lastColumn) - this.sheet.getGridLineWidth();
        }
    }

    /**
     * Mirror of the column blocks, running from the last column leftward. Each block is
     * right-aligned, with leftOffset being the unused width to its left. scrollX puts the block's
     * left grid line at x = leftOffset, the same way rows are placed in the reverse row blocks.
     */
    private void renderColumnBlocksReverse() {
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        int previousColumn;
        for (int lastColumn = this.sheet.getColumnCount() - 1; lastColumn >= 0; lastColumn = previousColumn) {
            if (this.stopped) {
                return;
            }
            int startRow = rowAt(0);
            int endRow = rowAt(this.cellHeight);
            int firstColumn = columnStartBefore(lastColumn);
            int leftOffset = this.cellWidth - columnSpanWidth(firstColumn, lastColumn);
            previousColumn = firstColumn - 1;
            this.scrollX = columnSpanWidth(0, previousColumn) - this.sheet.getGridLineWidth() - leftOffset;
            CellRange cellRange = new CellRange(firstColumn, startRow, lastColumn, endRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            drawGridLines(canvas, cellRange, columnSpanWidth(firstColumn, lastColumn), Math.min(totalHeight(), this.cellHeight), leftOffset, 0);
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, this.frameCount);
            this.frameCount++;
        }
    }

    /**
     * Pages by whole rows from top to bottom, with rows from rowEndAfter and columns from the
     * sheet's left page. Vertical lines are only as tall as the block.
     */
    private void renderRowBlocks() {
        if (this.sheet == null || this.sheet.isEmpty()) {
            return;
        }
        int lastRow;
        for (int firstRow = 0; firstRow <= this.sheet.getRowCount() - 1; firstRow = lastRow + 1) {
            if (this.stopped) {
                return;
            }
            lastRow = rowEndAfter(firstRow);
            int startColumn = columnAt(0);
            int endColumn = columnAt(this.cellWidth);
            CellRange cellRange = new CellRange(startColumn, firstRow, endColumn, lastRow);
            Bitmap bitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, BitmapConfigs.config);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            drawGridLines(canvas, cellRange, Math.min(totalWidth(), this.cellWidth), rowSpanHeight(firstRow, lastRow), 0, 0);
            drawRowRange(canvas, 1, cellRange);
            drawRowRange(canvas, 14, cellRange);
            savePngFile("Bitmap", bitmap, this.frameCount);
            this.frameCount++;
            // The line after lastRow becomes y 0 of the next frame.
            this.scrollY = rowSpanHeight(0, lastRow) - this.sheet.getGridLineWidth();
        }
    }

    /**
     * Clears the partition's Bitmap folder so no stale frames remain, sizes the page from the host
     * for the current orientation, chooses the sheet, then dispatches on effectIndex.
     */
    private void renderSheet() {
        FileUtils.deleteRecursively(new File(this.host2.getPartitionDir() + File.separator + "Bitmap"));
        this.cellHeight = this.host2.getInnerHeightUnits(this.host2.getModel().getOrientationT(), 1);
        this.cellWidth = this.host2.getInnerWidthUnits(this.host2.getModel().getOrientationT(), 1);
        this.effectIndex = this.host2.getModel().getInEffectsIndex();
        // The switch uses the index as rotated by the host for the orientation, not the raw model
        // value.
        this.effectIndex = this.host2.rotateOrientationLeft(this.host2.getModel().getOrientationT(), this.effectIndex);
        // A modified host gets a freshly built table. Otherwise the table from getListener is
        // reused (built if absent) and put in print mode 1, which execute later sets back to 0.
        if (this.host2.isModified()) {
            this.sheet = this.host2.buildTable(1);
        } else {
            this.sheet = this.host2.getListener();
            if (this.sheet == null) {
                this.sheet = this.host2.buildTable(1);
            }
            this.sheet.setPrintMode(1);
        }
        // Padded sizes are whole multiples of the page and feed only the four slicing strategies.
        // The block strategies size their own frames.
        int paddedSheetWidth = paddedSheetWidth();
        int paddedSheetHeight = paddedSheetHeight();
        // Block strategies use frameCount as the next frame number, so it must start at 0.
        this.frameCount = 0;
        // the in-effect decides the order in which the pages are rendered
        switch (this.effectIndex) {
            case 2:
                renderColumnPagesRight(paddedSheetWidth);
                return;
            case 3:
                renderColumnPagesLeft(paddedSheetWidth);
                return;
            case 4:
                renderRowPagesUp(paddedSheetHeight);
                return;
            case 5:
                renderRowPagesDown(paddedSheetHeight);
                return;
            case 6:
                renderColumnBlocks();
                return;
            case 7:
                renderColumnBlocksReverse();
                return;
            case 8:
                renderRowBlocks();
                return;
            case 9:
                renderRowBlocksReverse();
                return;
            // Any index outside 2..9 uses row blocks when the page orientation is 1, and column
            // blocks otherwise.
            default:
                if (this.host2.getModel().getPageOrientation() != 1) {
                    renderColumnBlocks();
                    return;
                } else {
                    renderRowBlocks();
                    return;
                }
        }
    }

    /**
     * Height of rows firstRow..lastRow plus count + 1 grid lines. Example: rows 2..4 of height 20
     * with grid 1 give 60 + 4 = 64. When lastRow is firstRow - 1 the result is one grid width.
     */
    private int rowSpanHeight(int firstRow, int lastRow) {
        int height = 0;
        for (int row = firstRow; row <= lastRow; row++) {
            height += this.sheet.getRowHeight(row);
        }
        return height + (lastRow - firstRow + 2) * this.sheet.getGridLineWidth();
    }

    /**
     * Column counterpart of rowSpanHeight, with the same count + 1 grid lines.
     */
    private int columnSpanWidth(int firstColumn, int lastColumn) {
        int width = 0;
        for (int column = firstColumn; column <= lastColumn; column++) {
            width += this.sheet.getColumnWidth(column);
        }
        return width + (lastColumn - firstColumn + 2) * this.sheet.getGridLineWidth();
    }

    /**
     * Finds the leftmost column such that the columns from it through lastColumn, with their grid
     * lines and the leading one, fit in cellWidth. The walk left stops at the first column that
     * overflows. The result never exceeds lastColumn, so a column wider than the page forms a
     * block alone; a walk reaching past column 0 returns 0.
     */
    private int columnStartBefore(int lastColumn) {
        int width = this.sheet.getGridLineWidth();
        int column;
        for (column = lastColumn; column >= 0; column--) {
            width += this.sheet.getColumnWidth(column) + this.sheet.getGridLineWidth();
            if (width > this.cellWidth) {
                break;
            }
        }
        return ++column <= lastColumn ? column : lastColumn;
    }

    /**
     * Row counterpart of columnStartBefore, fitting rows that end at lastRow into cellHeight.
     */
    private int rowStartBefore(int lastRow) {
        int height = this.sheet.getGridLineWidth();
        int row;
        for (row = lastRow; row >= 0; row--) {
            height += this.sheet.getRowHeight(row) + this.sheet.getGridLineWidth();
            if (height > this.cellHeight) {
                break;
            }
        }
        return ++row <= lastRow ? row : lastRow;
    }

    /**
     * Column counterpart of rowEndAfter, fitting columns from firstColumn into cellWidth.
     */
    private int columnEndAfter(int firstColumn) {
        int width = this.sheet.getGridLineWidth();
        int column;
        for (column = firstColumn; column < this.sheet.getColumnCount(); column++) {
            width += this.sheet.getColumnWidth(column) + this.sheet.getGridLineWidth();
            if (width > this.cellWidth) {
                break;
            }
        }
        return --column >= firstColumn ? column : firstColumn;
    }

    /**
     * Example: page 100, grid 1, rows of 30 give running sums 32, 63 and 94, then 125 overflows at
     * the fourth row, so firstRow + 2 is returned. Running off the sheet returns the last row, and
     * firstRow is returned even when it overflows alone.
     */
    private int rowEndAfter(int firstRow) {
        int height = this.sheet.getGridLineWidth();
        int row;
        for (row = firstRow; row < this.sheet.getRowCount(); row++) {
            height += this.sheet.getRowHeight(row) + this.sheet.getGridLineWidth();
            if (height > this.cellHeight) {
                break;
            }
        }
        return --row >= firstRow ? row : firstRow;
    }

    /**
     * Each row height is rounded before summing, and rowCount + 1 grid lines are added. The result
     * is cached in cachedHeight after the first call.
     */
    private int totalHeight() {
        int height = this.cachedHeight;
        if (height == -1) {
            int rowsHeight = 0;
            for (int row = 0; row < this.sheet.getRowCount(); row++) {
                rowsHeight += Math.round(this.sheet.getRowHeight(row));
            }
            height = rowsHeight + (this.sheet.getGridLineWidth() * (this.sheet.getRowCount() + 1));
            this.cachedHeight = height;
        }
        return height;
    }

    /**
     * Same as totalHeight, using column widths and cachedWidth.
     */
    private int totalWidth() {
        int width = this.cachedWidth;
        if (width == -1) {
            int columnsWidth = 0;
            for (int column = 0; column < this.sheet.getColumnCount(); column++) {
                columnsWidth += Math.round(this.sheet.getColumnWidth(column));
            }
            width = columnsWidth + (this.sheet.getGridLineWidth() * (this.sheet.getColumnCount() + 1));
            this.cachedWidth = width;
        }
        return width;
    }

    /**
     * Sheet height rounded up to whole pages. Example: three rows of 100 with grid 2 give 300 + 8
     * = 308; with a 128 page that is about 2.41 pages, so 3 × 128 = 384. Unlike totalHeight, this
     * is not cached.
     */
    private int paddedSheetHeight() {
        float height = 0.0f;
        for (int row = 0; row < this.sheet.getRowCount(); row++) {
            height += (float) this.sheet.getRowHeight(row);
        }
        return (int) Math.ceil((height + (this.sheet.getRowCount() + 1) * this.sheet.getGridLineWidth()) / this.cellHeight) * this.cellHeight;
    }

    /**
     * Width counterpart of paddedSheetHeight, in page widths.
     */
    private int paddedSheetWidth() {
        float width = 0.0f;
        for (int column = 0; column < this.sheet.getColumnCount(); column++) {
            width += (float) this.sheet.getColumnWidth(column);
        }
        return (int) Math.ceil((width + (this.sheet.getColumnCount() + 1) * this.sheet.getGridLineWidth()) / this.cellWidth) * this.cellWidth;
    }

    /**
     * Runs the job: optional rendering, optional background preparation, then the database updates
     * in one transaction. stopped and finished are both set at each return and before the rethrow.
     */
    private void execute() {
        DatabaseManager databaseManager = null;
        try {
            // Flag bit 2 requests rendering. The frame count goes to the model and to the host as
            // one row of frameCount columns, then to applyOrientation for orientations 1 to 3;
            // other orientations skip that step.
            if ((this.host2.getFlags() & 2) == 2) {
                renderSheet();
                // A stop during rendering ends the job before any database work.
                if (this.stopped) {
                    this.stopped = true;
                    this.finished = true;
                    return;
                }
                this.host2.getModel().setImageNum(this.frameCount);
                this.host2.setEndRow(1);
                this.host2.setEndCol(this.frameCount);
                byte orientationT = this.host2.getModel().getOrientationT();
                switch (orientationT) {
                    case 1:
                        applyOrientation(1, this.frameCount);
                        break;
                    case 2:
                        applyOrientation(2, this.frameCount);
                        break;
                    case 3:
                        applyOrientation(3, this.frameCount);
                        break;
                }
                if (this.stopped) {
                    this.stopped = true;
                    this.finished = true;
                    return;
                }
            }
            // Takes a reused sheet out of print mode. This runs whether or not rendering was
            // requested.
            if (!this.host2.isModified() && this.host2.getListener() != null) {
                this.host2.getListener().setPrintMode(0);
            }
            if ((this.host2.getFlags() & 512) == 512) {
                prepareBackground();
            }
            if (this.stopped) {
                this.stopped = true;
                this.finished = true;
                return;
            }
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.host2.getContext());
            // Each update runs only if no stop has arrived since the previous one.
            // setTransactionSuccessful and listener.complete are reached only when all three
            // updates ran, so a stop leaves the transaction unmarked when it is ended below.
            databaseManager.beginTransaction();
            new DisplayDao(databaseManager.getDatabase()).executeReCreateUpdate(new String[]{"1", this.host2.getModel().getCompanyID(), this.host2.getModel().getDisplayID()});
            if (!this.stopped) {
                new PartitionDao(databaseManager.getDatabase()).updateReCreateFlag(new String[]{"1", this.host2.getModel().getCompanyID(), this.host2.getModel().getDisplayID(), this.host2.getModel().getProgramID(), this.host2.getModel().getProgramID(), "0", this.host2.getModel().getProgramID()});
                if (!this.stopped) {
                    this.host2.getModel().setReCreate(true);
                    this.host2.updateInDatabase(databaseManager.getDatabase());
                    if (!this.stopped) {
                        databaseManager.setTransactionSuccessful();
                        if (this.listener != null) {
                            this.listener.complete();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If an Exception occurs before the manager exists, the task finishes and returns.
            // Once the manager exists, control falls through to endTransaction and release below.
            if (databaseManager == null) {
                this.stopped = true;
                this.finished = true;
                return;
            }
        } catch (Throwable th) {
            // Only non-Exception throwables reach this branch, since Exception is caught above.
            // The transaction is ended and the manager released before rethrowing.
            if (databaseManager != null) {
                databaseManager.endTransaction();
                databaseManager.release();
            }
            this.stopped = true;
            this.finished = true;
            throw th;
        }
        databaseManager.endTransaction();
        databaseManager.release();
        this.stopped = true;
        this.finished = true;
    }

    /**
     * Runs the whole job through execute on the calling thread.
     */
    @Override
    public void run() {
        execute();
    }
}
