/*
 * Represents one sheet cell and draws it. SheetData creates the cells and sets their row and
 * column through the package-private setPosition, updating them after inserts and deletes. The
 * cell stores only a format key and looks up its format and font in the sheet's tables on every
 * draw. draw fills the background with the caller's paint, then places the text with a fresh
 * paint, and sets renderState to 1 once text is drawn; refresh clears that state.
 */
package app.sheet;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.format.CellFormat;
import app.format.FontFactory;
import app.render.RenderContext;

import listener.CellListener;

/**
 * One cell of a sheet: its text, the key of its format in the sheet's format table, and the
 * listener the table view tells about taps. It knows its row and column from the sheet.
 */
public class Cell2 {
    /** Layer bit that fills the cell background. */
    public static final int LAYER_BACKGROUND = 1;
    /** Layer bit that draws the text. */
    public static final int LAYER_TEXT = 2;

    protected final SheetData sheet;
    /**
     * Starts empty; the format table's get falls back to its first format for an unknown key, so a
     * new cell still draws.
     */
    private String formatKey = "";
    private CellContent content = new CellContent();
    private CellListener cellListener = null;
    private int row = 0;
    private int column = 0;
    private int renderState = 0;
    private Paint.FontMetrics metrics = null;

    public Cell2(SheetData sheet) {
        this.sheet = sheet;
    }

    void setPosition(int row, int column) {
        this.row = row;
        this.column = column;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }

    public String getFormatKey() {
        return formatKey;
    }

    public void setFormatKey(String formatKey) {
        this.formatKey = formatKey;
    }

    public CellContent getContent() {
        return content;
    }

    public void setContent(CellContent content) {
        // A null argument becomes empty content, so getTextValue never meets a null content
        // object.
        this.content = content == null ? new CellContent() : content;
    }

    public CharSequence getTextValue() {
        return content.getText();
    }

    public CellListener getCellListener() {
        return cellListener;
    }

    public void setCellListener(CellListener cellListener) {
        this.cellListener = cellListener;
    }

    public CellFormat getCellStyle() {
        // This is null only while the sheet's format table is empty.
        return sheet.getFormatTable().get(formatKey);
    }

    public boolean isMerged() {
        return getMergeRange() != null;
    }

    public CellRange getMergeRange() {
        // Any cell inside a region, including its top-left one, gets that region.
        return sheet.findMergedRegion(row, column, true);
    }

    public int getRenderState() {
        return renderState;
    }

    public void setRenderState(int renderState) {
        this.renderState = renderState;
    }

    /** Drops what was measured for the last draw, so the next draw measures the text again. */
    public void refresh() {
        metrics = null;
        renderState = 0;
    }

    public void release() {
        // Unlike refresh, this keeps renderState.
        metrics = null;
    }

    /**
     * Draws the layers asked for (LAYER_BACKGROUND, LAYER_TEXT) into rect, aligned as the cell's
     * format says.
     */
    public void draw(Canvas canvas, Paint paint, Rect rect, int layer, RenderContext renderContext) {
        CellFormat format = getCellStyle();
        // Without a format nothing is drawn, not even the background.
        if (format == null)
            return;

        if ((layer & LAYER_BACKGROUND) != 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(format.getBackColor());
            canvas.drawRect(rect, paint);
        }

        String text = getTextValue().toString();
        // The background is already drawn, so a cell with no text still gets its fill.
        if ((layer & LAYER_TEXT) == 0 || text.length() == 0)
            return;

        FontFactory font = sheet.getFontTable().get(format.getFontKey());
        // A separate paint keeps the font settings off the caller's paint, which draws the
        // backgrounds.
        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (font != null)
            font.apply(textPaint, renderContext == null ? 1f : renderContext.getScale());
        metrics = textPaint.getFontMetrics();

        float width = textPaint.measureText(text);
        float x;
        // Align 1 is left, 3 is right and anything else is centred: left 0, width 100 and text 40
        // wide give x = 30.
        switch (format.getAlign()) {
            case 1:
                x = rect.left;
                break;
            case 3:
                x = rect.right - width;
                break;
            default:
                x = rect.left + (rect.width() - width) / 2f;
                break;
        }

        float textHeight = metrics.descent - metrics.ascent;
        float y;
        switch (format.getVAlign()) {
            case 0:
                y = rect.top - metrics.ascent;
                break;
            case 2:
                y = rect.bottom - metrics.descent;
                break;
            default:
                // Ascent is negative, so subtracting it moves the baseline down: top 0, height 20,
                // ascent -12 and descent 4 give a text height of 16 and y = 0 + 2 + 12 = 14.
                // VAlign 0 is top, 2 is bottom and anything else is centred.
                y = rect.top + (rect.height() - textHeight) / 2f - metrics.ascent;
                break;
        }

        canvas.drawText(text, x, y, textPaint);
        renderState = 1;
    }
}
