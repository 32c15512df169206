/*
 * Shows a spreadsheet-style table as a display item and loads and saves its contents. Sizes,
 * merged ranges and grid-line settings live in a TableModel that a TableDao keeps in the database,
 * while cell styles and cell text live in a table.json file inside the item's partition directory.
 * buildTable reads both into a SheetModelImpl, and saveTable writes an edited SheetData back to
 * the same two places. A SheetPrintTask started by refresh runs on its own thread; its stopped and
 * finished flags decide whether the item needs redrawing or can be edited, and onLayoutChanged
 * stops it.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.db.DatabaseManager;
import app.db.TableDao;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.CellModel;
import com.fk189.fkshow.model.CellStyleModel;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.TableFileModel;
import com.fk189.fkshow.model.TableModel;

import app.grid.GridCell;
import app.grid.SheetModelImpl;
import app.sheet.CellContent;
import app.sheet.CellRange;
import app.sheet.SheetData;
import app.format.CellFormat;
import app.format.FontFactory;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TableItem extends EffectItem {
    /**
     * The same object passed to the superclass constructor, kept here with its table type so the
     * table getters and TableDao can use it.
     */
    private TableModel model = null;
    private SheetData listener = null;
    private boolean modified = false;

    /**
     * Filled by loadColumnWidths and loadRowHeights and read by index in buildTable, so each needs
     * one entry per column or row before the sheet is sized.
     */
    private List columnWidths = new ArrayList();
    private List rowHeights = new ArrayList();
    /**
     * Replaced by the app's downloaded-font list during buildTable; findFont searches whatever
     * list is here at the time of the call.
     */
    private List fonts = new ArrayList();

    /**
     * Shared by every instance and replaced with a new Gson on each buildTable call.
     */
    public static Gson jsonParser = null;

    /**
     * Empty until getTableFilePath first builds the path, then reused.
     */
    private String tableFilePath = "";
    private SheetPrintTask worker = null;

    public TableItem(Context context, TableModel band) {
        super(context, band);
        model = band;
    }

    /**
     * Linear search by font ID; when nothing matches, a new default FontModel is returned, so
     * callers never get null.
     */
    private FontModel findFont(String fontID) {
        for(int i = 0; i < fonts.size(); i++) {
            if( fontID.equals(((FontModel)fonts.get(i)).getFontID()) ) {
                return (FontModel)fonts.get(i);
            }
        }

        FontModel font = new FontModel();
        return font;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect dest, Rect limit, float scale, boolean useRedirect, boolean printing) {
        // Redirected drawing draws nothing for this item.
        if (useRedirect)
            return;

        if (!isInRange(dest, scale))
            return;

        // The bitmap is drawn before the superclass decorations, so decorations end up on top of
        // it.
        super.drawBitmap2(this.endRow, canvas, paint, dest, limit, scale, printing, useRedirect);
        super.drawDecorations(canvas, paint, dest, limit, scale, useRedirect, printing);
    }

    @Override
    public void refresh() {
        // Each call makes a new task, so a task started earlier is no longer referenced here and
        // is not stopped by later onLayoutChanged calls.
        worker = new SheetPrintTask(this);
        worker.setListener(this.host);
        worker.setStopped(false);

        worker.start();
    }

    @Override
    public void onLayoutChanged(boolean needJoin) {
        // Only the stopped flag is set; the caller waits for the thread to end only when needJoin
        // is true, and any exception from stopping or joining is ignored.
        if( worker != null ) {
            try {
                worker.setStopped(true);
                if (needJoin) {
                    worker.join();
                }
            } catch(Exception ex) {
            }
        }
    }

    @Override
    public void resizeToFit(int startX, int startY, int endX, int endY, Rect outRect, int frameIndex, byte rotation) {
        super.resizeToFit(startX, startY, endX, endY, outRect, frameIndex, rotation);

        // Keeps the table at least 8 by 8 after the superclass resize; for example, a width of 5
        // becomes 8.
        if (model.getWidth() < 8)
            model.setWidth(8);

        if (model.getHeight() < 8)
            model.setHeight(8);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);

        TableDao tableDao = new TableDao(db);
        tableDao.insert(model);
    }

    @Override
    public boolean isEditable() {
        // Editing is blocked while a started task has not finished; with no task ever started it
        // is allowed.
        if( worker != null ) {
            return worker.isFinished();
        }
        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);

        TableDao tableDao = new TableDao(db);
        tableDao.update(model);
    }

    @Override
    public void release() {
        // Deleting the partition directory also removes table.json, because getTableFilePath
        // places that file in the same directory.
        String path = this.getPartitionDir();
        FileUtils.deleteRecursively(new File(path));
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);

        TableDao tableDao = new TableDao(db);
        tableDao.delete(model);
    }

    public String getTableFilePath() {
        // The path is computed once from the partition directory and then cached, so a later
        // change to that directory is not picked up.
        if( StringUtils.isEmpty(tableFilePath) )
            tableFilePath = this.getPartitionDir() + File.separator + "table.json";

        return tableFilePath;
    }

    public SheetData getListener() {
        return listener;
    }

    @Override
    public boolean needsRedraw() {
        // With no task started, a redraw is always requested; otherwise only once the task has
        // been stopped.
        if( worker != null ) {
            return worker.isStopped();
        }
        return true;
    }

    public TableModel getModel() {
        return this.model;
    }

    public boolean isModified() {
        return this.modified;
    }

    /**
     * When useDefault is false and stored widths exist, the loop runs over model.getColumnCount()
     * rather than tableColumnCount. Stored text "60;80" with three columns gives [60, 80, 40],
     * missing entries falling back to 40.
     */
    public void loadColumnWidths(boolean useDefault, int tableColumnCount) {
        columnWidths.clear();

        if (useDefault) {
            for (int i = 0; i < tableColumnCount; i++) {
                columnWidths.add(40);
            }
        } else {
            if (StringUtils.isEmpty(model.getColumnWidths())) {
                for (int i = 0; i < tableColumnCount; i++) {
                    columnWidths.add(40);
                }
                return;
            }

            String list[] = model.getColumnWidths().split(";");
            for (int i = 0; i < model.getColumnCount(); i++) {
                if (i < list.length)
                    columnWidths.add(Integer.parseInt(list[i]));
                else
                    columnWidths.add(40);
            }
        }
    }

    /**
     * Same scheme as loadColumnWidths with a default of 20: stored "30" with two rows gives [30,
     * 20], and the loop count comes from model.getRowCount().
     */
    public void loadRowHeights(boolean useDefalultValue, int tableRowCount) {
        rowHeights.clear();

        if (useDefalultValue) {
            for (int i = 0; i < tableRowCount; i++) {
                rowHeights.add(20);
            }
        } else {
            if (StringUtils.isEmpty(model.getRowHeights())) {
                for (int i = 0; i < tableRowCount; i++) {
                    rowHeights.add(20);
                }
                return;
            }

            String list[] = model.getRowHeights().split(";");
            for (int i = 0; i < model.getRowCount(); i++) {
                if (i < list.length)
                    rowHeights.add(Integer.parseInt(list[i]));
                else
                    rowHeights.add(20);
            }
        }
    }

    public void setListener(SheetData listener) {
        this.listener = listener;
    }

    public void setModified(boolean flag) {
        this.modified = flag;
    }

    public SheetData buildTable(int style) {
        // The sizes must be loaded first, because the sheet is sized from the model and reads one
        // width and one height per column and row.
        loadColumnWidths(false, model.getColumnCount());
        loadRowHeights(false, model.getRowCount());

        jsonParser = new Gson();
        String content = "";

        List<CellStyleModel> styleList = new ArrayList<CellStyleModel>();
        List<CellModel> cellList = new ArrayList<CellModel>();

        // A missing or empty file makes the default branch below run.
        content = FileUtils.readTextFile(getTableFilePath(), "");

        if (!StringUtils.isEmpty(content)) {
            TableFileModel contentModel = jsonParser.fromJson(content, TableFileModel.class);

            styleList = contentModel.getStyleList();
            cellList = contentModel.getCellList();
            // If either list is absent from the JSON, both are discarded and rebuilt as one
            // default style plus one blank cell per position, e.g. 3 rows by 4 columns gives 12
            // cells.
            if ((styleList == null) || (cellList == null)) {
                styleList = new ArrayList<CellStyleModel>();
                cellList = new ArrayList<CellModel>();

                styleList.add(new CellStyleModel());
                int totalCount = model.getRowCount() * model.getColumnCount();
                for (int cellIndex = 0; cellIndex < totalCount; cellIndex++) {
                    cellList.add(new CellModel());
                }
            }
        } else {
            styleList.add(new CellStyleModel());
            int totalCount = model.getRowCount() * model.getColumnCount();
            for (int cellIndex = 0; cellIndex < totalCount; cellIndex++) {
                cellList.add(new CellModel());
            }
        }

        SheetModelImpl sheet = new SheetModelImpl(context, style);
        sheet.setRowCount(model.getRowCount());
        sheet.setColumnCount(model.getColumnCount());

        for (int i = 0; i < sheet.getColumnCount(); i++) {
            sheet.setColumnWidth(i, (Integer) columnWidths.get(i));
        }

        for (int i = 0; i < sheet.getRowCount(); i++) {
            sheet.setRowHeight(i, (Integer) rowHeights.get(i));
        }

        // Merged ranges: groups separated by ';', each holding four comma-separated numbers
        if (!StringUtils.isEmpty(model.getMergedCells())) {
            String list[] = model.getMergedCells().split(";");
            for (int i = 0; i < list.length; i++) {
                // Each group is row1,col1,row2,col2, but CellRange takes columns first, so
                // "1,2,3,4" becomes CellRange(2, 1, 4, 3); groups with fewer than four parts or a
                // non-numeric part are skipped.
                String subList[] = list[i].split(",");
                if (subList.length >= 4) {
                    try {
                        int row1 = Integer.parseInt(subList[0]);
                        int col1 = Integer.parseInt(subList[1]);
                        int row2 = Integer.parseInt(subList[2]);
                        int col2 = Integer.parseInt(subList[3]);
                        CellRange range = new CellRange(col1, row1, col2, row2);
                        sheet.addMergedRegion(range);
                    } catch(Exception ex) {
                    }
                }
            }
        }

        sheet.setBorderColor(model.getLineColor());
        sheet.setBorderStyle(model.getLineSize());

        // Any context of the app reaches FkShowApp through its application context.
        FkShowApp fkShowApp = (FkShowApp)context.getApplicationContext();

        // Must run before the style loop, since findFont searches this list.
        fonts = fkShowApp.getDownloadedFonts();

        // Each stored style becomes a font registered in the sheet's font table and a CellFormat
        // keyed by the style ID that points to that font through the key the table returns.
        for(int i = 0; i < styleList.size(); i++) {
            CellStyleModel cellStyle = styleList.get(i);

            FontFactory fontFactory = FontFactory.create(context, cellStyle.getFID());
            FontModel fontModel = findFont(cellStyle.getFontID());
            fontFactory.setFontId(fontModel.getFontID());
            fontFactory.setFontName(fontModel.getFontName());
            fontFactory.setTypeface(fkShowApp.getTypeface(this.context, fontModel));
            fontFactory.setFontSize(cellStyle.getFontSize());
            fontFactory.setColor(cellStyle.getColor());
            fontFactory.setStyle(cellStyle.getStyle());
            fontFactory.setUnderline(cellStyle.getUnderline());

            String fontKey = sheet.getFontTable().add(fontFactory);

            CellFormat cellFormat = new CellFormat(cellStyle.getID());
            cellFormat.setBackColor(cellStyle.getBackColor());
            cellFormat.setAlign(cellStyle.getAlign());
            cellFormat.setVAlign(cellStyle.getVAlign());
            cellFormat.setFontKey(fontKey);

            sheet.getFormatTable().add(cellFormat);
        }

        for (int row = 0; row < sheet.getRowCount(); row++) {
            for (int col = 0; col < sheet.getColumnCount(); col++) {
                // Cells are stored row by row, so with 4 columns the cell at row 2, column 1 is
                // entry 9; the list must hold at least rows times columns entries.
                CellModel cellModel = cellList.get(sheet.getColumnCount() * row + col);
                GridCell cell = new GridCell(sheet);
                CellContent cellContent = new CellContent();

                // An empty style ID means the sheet's default format is used instead of a stored
                // style.
                if (cellModel.getStyleID().equals(""))
                    cell.setFormatKey(sheet.getDefaultFormatKey());
                else
                    cell.setFormatKey(cellModel.getStyleID());

                cellContent.setText(cellModel.getText());

                cell.setContent(cellContent);

                sheet.setCell(cell, row, col);
            }
        }

        return sheet;
    }

    /**
     * The reverse of buildTable: the sheet's size, row heights, column widths, merged ranges and
     * grid line go into the model, its styles and cells into table.json.
     */
    public void saveTable(SheetData sheet) {
        // The counts are written before the loops so that the model and the saved sizes describe
        // the same grid.
        model.setRowCount(sheet.getRowCount());
        model.setColumnCount(sheet.getColumnCount());

        StringBuilder heights = new StringBuilder();
        for (int i = 0; i < sheet.getRowCount(); i++)
            heights.append(i > 0 ? ";" : "").append(sheet.getRowHeight(i));
        model.setRowHeights(heights.toString());

        StringBuilder widths = new StringBuilder();
        for (int i = 0; i < sheet.getColumnCount(); i++)
            widths.append(i > 0 ? ";" : "").append(sheet.getColumnWidth(i));
        model.setColumnWidths(widths.toString());

        StringBuilder merged = new StringBuilder();
        for (CellRange range : sheet.getMergedRegions()) {
            // Written in row1,col1,row2,col2 order, the order buildTable parses back into a
            // CellRange.
            merged.append(merged.length() > 0 ? ";" : "").append(range.getFirstRow()).append(",").append(range.getFirstColumn())
                    .append(",").append(range.getLastRow()).append(",").append(range.getLastColumn());
        }
        model.setMergedCells(merged.toString());
        model.setLineColor(sheet.getBorderColor());
        model.setLineSize(sheet.getBorderStyle());

        List<CellStyleModel> styleList = new ArrayList<CellStyleModel>();
        // One style entry per format, with the font fields copied from the font that the format's
        // font key points to, matching the fields buildTable reads.
        for (CellFormat format : sheet.getFormatTable().getAll()) {
            FontFactory font = sheet.getFontTable().get(format.getFontKey());
            CellStyleModel cellStyle = new CellStyleModel();
            cellStyle.setID(format.getKey());
            cellStyle.setFID(font.getKey());
            cellStyle.setFontID(font.getFontId());
            cellStyle.setFontSize(font.getFontSize());
            cellStyle.setColor(font.getColor());
            cellStyle.setStyle(font.getStyle());
            cellStyle.setUnderline(font.isUnderline());
            cellStyle.setBackColor(format.getBackColor());
            cellStyle.setAlign(format.getAlign());
            cellStyle.setVAlign(format.getVAlign());
            styleList.add(cellStyle);
        }

        List<CellModel> cellList = new ArrayList<CellModel>();
        // Cells are written row by row, the layout buildTable reads with columnCount * row + col.
        for (int row = 0; row < sheet.getRowCount(); row++) {
            for (int col = 0; col < sheet.getColumnCount(); col++) {
                CellModel cellModel = new CellModel();
                cellModel.setText(sheet.getCell(row, col).getTextValue().toString());
                cellModel.setStyleID(sheet.getCell(row, col).getFormatKey());
                cellList.add(cellModel);
            }
        }

        TableFileModel contentModel = new TableFileModel();
        contentModel.setStyleList(styleList);
        contentModel.setCellList(cellList);
        // Only the styles and cells go to the file; the fields set on the model above are not
        // written to the database here.
        FileUtils.writeTextFile(getTableFilePath(), new Gson().toJson(contentModel));
    }

    public void reloadModel() {
        // The database manager is initialised before the reload and released after it.
        DatabaseManager databaseManager = DatabaseManager.getInstance();
        databaseManager.init(this.context);

        TableDao tableDao = new TableDao(databaseManager.getDatabase());
        tableDao.reload(model);
        databaseManager.release();
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long selfId, Point pt, int trackWidth, int trackHeight) {
        super.onPositionChanged(db, selfId, pt, trackWidth, trackHeight);

        // The name and end column are refreshed from the model even when the item is not ready;
        // only the resizing below is skipped.
        this.displayName = model.getPartitionName();
        this.setEndCol(model.getImageNum());

        if( !ready ) {
            return;
        }

        // The item becomes a square whose side is the smaller track dimension, capped at 64,
        // placed against the track's right edge. For a 200 by 50 track at (10, 5) the side is 50,
        // x is 10 + 200 - 50 = 160, and y is 5.
        int height = trackWidth < trackHeight ? trackWidth : trackHeight;
        if( height > 64 )
            height = 64;

        model.setWidth(height);
        model.setHeight(height);
        model.setX(pt.x + (trackWidth - model.getWidth()));
        model.setY(pt.y);
    }
}
