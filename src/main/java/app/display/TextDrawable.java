/*
 * A text partition element that draws pre-rendered text page bitmaps and keeps its TextModel in
 * the database. refresh starts a TextPageRenderer thread, onLayoutChanged stops it and can wait
 * for it, and isEditable and needsRedraw read the worker's flags. onPositionChanged loads the
 * name, font and image count from the model and database and, when ready, caps the box size and
 * places it at the preview's right edge. Database writes call the parent first, then TextDao;
 * release deletes the partition directory from disk.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.db.FontDao;
import app.db.TextDao;
import app.util.FileUtils;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.TextModel;

import java.io.File;

public class TextDrawable extends EffectItem {
    /**
     * Row id received by the latest onPositionChanged; it stays zero until then.
     */
    private long rowId = 0;
    private TextModel textModel;
    private TextPageRenderer worker = null;

    public TextDrawable(Context context, TextModel textModelModel) {
        super(context, textModelModel);
        this.textModel = textModelModel;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect zoomRect, Rect offsetRect, float scale, boolean isDrawTextBitmap, boolean isDrawFocus) {
        // Drawing is skipped entirely when asked for the text bitmap or when the box lies outside
        // the zoomed view; otherwise the page image at endRow is drawn before the parent's
        // decorations, so they land on top of it.
        if (isDrawTextBitmap)
            return;
        if (!isInRange(zoomRect, scale))
            return;

        super.drawBitmap2(endRow, canvas, paint, zoomRect, offsetRect, scale, isDrawFocus, isDrawTextBitmap);
        super.drawDecorations(canvas, paint, zoomRect, offsetRect, scale, isDrawTextBitmap, isDrawFocus);
    }

    @Override
    public void refresh() {
        // A fresh renderer is made on each call; stopped is cleared before start, and host
        // receives its completion.
        worker = new TextPageRenderer(this);
        worker.setListener(host);
        worker.setStopped(false);
        worker.start();
    }

    @Override
    public void onLayoutChanged(boolean isWaitForEnd) {
        if (null != worker) {
            try {
                // Sets the renderer's stop flag; with isWaitForEnd the caller blocks on join until
                // the thread ends, and any exception is swallowed.
                worker.setStopped(true);
                if (isWaitForEnd) {
                    worker.join();
                }

            } catch (Exception e) {
            }
        }

    }

    @Override
    public void resizeToFit(int width, int height, int maxWidth, int maxHeight, Rect dragRect, int positionX, byte wrap) {
        super.resizeToFit(width, height, maxWidth, maxHeight, dragRect, positionX, wrap);
        // The parent's sizing runs first, then each side is raised to at least 8, so a drag to 3
        // by 20 ends as 8 by 20.
        if (textModel.getWidth() < 8) {
            textModel.setWidth(8);
        }

        if (textModel.getHeight() < 8) {
            textModel.setHeight(8);
        }
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);

        TextDao dao = new TextDao(db);
        dao.insertText(textModel);
    }

    @Override
    public boolean isEditable() {
        // Editable when no renderer exists, otherwise only after the renderer reports it has
        // finished.
        if (null != worker) {
            return worker.isFinished();
        }

        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);

        TextDao dao = new TextDao(db);
        dao.updateText(textModel);
    }

    @Override
    public void release() {
        // Deletes the partition directory and everything under it; the parent's release is not
        // called.
        String dir = getPartitionDir();
        FileUtils.deleteRecursively(new File(dir));
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);

        TextDao dao = new TextDao(db);
        dao.deleteText(textModel);
    }

    public long getRowId() {
        return rowId;
    }

    public TextModel getTextModel() {
        return textModel;
    }

    /**
     * 是否需要重新刷新
     */
    @Override
    public boolean needsRedraw() {
        // True when no renderer exists or when its stop flag is set.
        if (null != worker) {
            return worker.isStopped();
        }

        return true;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long rowId, Point readPoint, int previewWidth, int previewHeight) {
        super.onPositionChanged(db, rowId, readPoint, previewWidth, previewHeight);
        displayName = textModel.getPartitionName();

        FontDao fontDao = new FontDao(db);
        // The font row is looked up by the model's font id and turned into a typeface by the
        // application object, which is cast from the context's application.
        font = fontDao.getById(textModel.getFontID());
        setTypeface(((FkShowApp) context.getApplicationContext()).getTypeface(context, font));

        // The model's image count becomes the end column.
        this.setEndCol(textModel.getImageNum());

        this.rowId = rowId;

        // When ready, each side is capped at 64 and the box is right-aligned in the preview,
        // offset by the read point: a preview width of 200 and a read point of (10, 20) give width
        // 64, x = 200 - 64 + 10 = 146 and y = 20.
        if (ready) {
            textModel.setWidth(Math.min(previewWidth, 64));
            textModel.setHeight(Math.min(previewHeight, 64));

            textModel.setX(previewWidth - textModel.getWidth() + readPoint.x);
            textModel.setY(readPoint.y);
        }
    }
}
