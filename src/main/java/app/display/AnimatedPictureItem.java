/*
 * Draws a picture partition in the offline editor and keeps its PictureModel in the database
 * through PictureDao. When offline, it paints a black cell with a prebuilt background frame, then
 * the base class's decorations on top. refresh starts a BitmapRenderTask that builds frames in the
 * background, and onLayoutChanged tells that task to stop. isEditable and needsRedraw read the
 * task's finished and stopped flags, and both return true while no task has been created.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.db.PictureDao;
import app.util.FileUtils;

import com.fk189.fkshow.model.PictureModel;

import java.io.File;

public class AnimatedPictureItem extends EffectItem {

    private PictureModel picture;
    private long partitionId = 0;
    private BitmapRenderTask backgroundThread = null;

    public AnimatedPictureItem(Context ctx, PictureModel picture) {
        super(ctx, picture);
        this.picture = picture;
    }

    /**
     * Draws nothing online; the canvas is clipped to the inner cell, so the background cannot
     * spill over the border.
     */
    private void drawBackgroundCell(Canvas canvas, Paint paint, Rect dest, Rect clip, float scale, boolean isOnline) {
        if (isOnline) return;

        canvas.save();

        int cellHeight = getInnerHeight(picture.getOrientationT(), scale);
        int cellWidth = getInnerWidth(picture.getOrientationT(), scale);
        Point pt = getScreenPoint(dest.left, dest.top, scale);
        pt = getRotatedPoint(picture.getOrientationT(), pt, clip, scale);

        // With a border, the origin moves in by the border thickness in scaled units; border 2 at
        // scale 3 shifts it 6 px right and down.
        if (picture.getBorderFlag()) {
            pt = new Point((int)(pt.x+getBorderHeight()*scale), (int)(pt.y+getBorderHeight()*scale));
        }

        canvas.clipRect(pt.x, pt.y, pt.x + cellWidth, pt.y + cellHeight);
        // Filling black first means a missing frame still leaves a blank cell.
        canvas.drawColor(0xFF000000);

        Bitmap background = loadCoolBackgroundFrame("Bitmap", 0, 1);
        if (background != null) {
            Bitmap bmBackground = super.rotateBackground(picture.getOrientationT(), background);
            if (bmBackground != null)
                drawBitmapScaled(canvas, paint, bmBackground, pt.x, pt.y, scale);
        }
        // Pairs with save() so the clip does not affect later drawing.
        canvas.restore();
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect dest, Rect clip,
                                float scale, boolean isOnline, boolean inOfflineMenu) {

        if (isOnline) return;
        if (!isInRange(dest, scale)) return;

        // Background goes first so the base decorations paint over it.
        drawBackgroundCell(canvas, paint, dest, clip, scale, isOnline);
        super.drawDecorations(canvas, paint, dest, clip, scale, isOnline, inOfflineMenu);
    }

    @Override
    public void refresh() {
        // A new task is made on each call, and the field then refers only to the newest one.
        backgroundThread = new BitmapRenderTask(this);
        backgroundThread.setListener(host);
        // The stopped flag is cleared before start so the task does its work.
        backgroundThread.setStopped(false);
        backgroundThread.start();
    }

    @Override
    public void onLayoutChanged(boolean bWaitFinish) {
        try {
            if (backgroundThread != null) {
                backgroundThread.setStopped(true);
                // Joins only when asked, so layout changes can return at once; any exception,
                // including interruption while joining, is ignored.
                if (bWaitFinish) backgroundThread.join();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void resizeToFit(int x, int y, int width, int height,
                            Rect bounds, int fixMode, byte screenType) {
        super.resizeToFit(x, y, width, height, bounds, fixMode, screenType);
        // Keeps an 8x8 minimum after the base resize; a width of 5 becomes 8.
        if (picture.getWidth() < 8)
            picture.setWidth(8);
        if (picture.getHeight() < 8)
            picture.setHeight(8);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        // The base row is written first, then the picture row.
        new PictureDao(db).insert(picture);
    }

    @Override
    public boolean isEditable() {
        if (backgroundThread != null)
            return backgroundThread.isFinished();
        else
            return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        new PictureDao(db).update(picture);
    }

    @Override
    public void release() {
        // Deletes the partition's whole directory on disk and leaves database rows alone.
        String strPath = getPartitionDir();
        FileUtils.deleteRecursively(new File(strPath));
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        new PictureDao(db).delete(picture);
    }

    public PictureModel getPicture() {
        return picture;
    }

    @Override
    public boolean needsRedraw() {
        if (backgroundThread != null)
            return backgroundThread.isStopped();
        else
            return true;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long partitionId, Point pt,
                                  int maxWidth, int maxHeight) {
        super.onPositionChanged(db, partitionId, pt, maxWidth, maxHeight);

        displayName = picture.getPartitionName();
        this.partitionId = partitionId;

        // When ready, size is capped at 64 and the item is right-aligned; maxWidth 100 and pt.x 10
        // give width 64 and x = 100 - 64 + 10 = 46.
        if (ready) {
            picture.setWidth(Math.min(maxWidth, 64));
            picture.setHeight(Math.min(maxHeight, 64));
            picture.setX(maxWidth - picture.getWidth() + pt.x);
            picture.setY(pt.y);
        }
    }
}
