/*
 * Shows a partition that plays a numbered sequence of stored bitmap frames, optionally combined
 * with a second colour-effect frame sequence, at a rotated position on the canvas. refresh starts
 * a BitmapSequenceTask that reports to the host, and onLayoutChanged stops it. While that task
 * exists, isEditable and needsRedraw follow its finished and stopped state. The save, update and
 * delete methods call the superclass first and then write the CoolModel through CoolDao, and
 * release removes the partition's directory on disk.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.CoolModel;

import app.db.CoolDao;
import app.db.FontDao;
import app.util.BitmapUtils;
import app.util.FileUtils;

import java.io.File;

public class CoolPartitionView extends EffectItem {
    private CoolModel model;
    /**
     * Starts at -1 so that the first nextColorEffectIndex call returns colour-effect frame 0.
     */
    protected int colorEffectIndex = -1;
    /**
     * Stays null until refresh runs; while it is null, isEditable and needsRedraw both return
     * true.
     */
    private BitmapSequenceTask effectThread = null;
    private long lastTime = 0L;
    /**
     * Frame counter advanced once per drawFrame call and reset to 0 when it wraps or a frame fails
     * to load.
     */
    private int frameIndex = 0;

    public CoolPartitionView(Context activity, CoolModel x) {
        super(activity, x);
        this.model = x;
    }

    /**
     * Cycles through the colour-effect frames. With a colour-effect number of 3, calls return 0,
     * 1, 2, 0, 1. With a number of 0 or less, every call returns 0.
     */
    private int nextColorEffectIndex() {
        this.colorEffectIndex++;
        if (this.colorEffectIndex >= this.model.getColorEffectNumber())
            this.colorEffectIndex = 0;
        return this.colorEffectIndex;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview, boolean forceRefresh) {
        // Nothing is drawn in preview mode or when the item is outside the visible range at this
        // scale.
        if (preview)
            return;
        if (!isInRange(bounds, scale))
            return;
        // The frame is drawn before the superclass decorations, so those decorations end up on top
        // of it.
        drawFrame(canvas, paint, bounds, canvasRect, scale, preview, forceRefresh);
        super.drawDecorations(canvas, paint, bounds, canvasRect, scale, preview, forceRefresh);
    }

    @Override
    public void refresh() {
        // Each call builds a new task, so the task state read by isEditable and needsRedraw
        // belongs to the most recent refresh.
        this.effectThread = new BitmapSequenceTask(this);
        this.effectThread.setListener(this.host);
        this.effectThread.setStopped(false);
        this.effectThread.start();
    }

    @Override
    public void onLayoutChanged(boolean waitForEnd) {
        // With waitForEnd the caller waits for the task to end. Otherwise it is only told to stop.
        if (this.effectThread != null)
            try {
                // Join can throw InterruptedException, which is swallowed here, so the call
                // returns without reporting whether the task has ended.
                this.effectThread.setStopped(true);
                if (waitForEnd)
                    this.effectThread.join();
            } catch (Exception e) {
            }
    }

    @Override
    public void resizeToFit(int dx, int dy, int dw, int dh, Rect border, int pixelsPerUnit, byte orientation) {
        super.resizeToFit(dx, dy, dw, dh, border, pixelsPerUnit, orientation);
        // Enforces a minimum model size of 8×8 after the superclass has resized, so a smaller fit
        // is raised back to 8.
        if (this.model.getWidth() < 8)
            this.model.setWidth(8);
        if (this.model.getHeight() < 8)
            this.model.setHeight(8);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        new CoolDao(db).insertCool(this.model);
    }

    @Override
    public boolean isEditable() {
        // Editing is blocked until the running task reports that it has finished.
        if (this.effectThread != null)
            return this.effectThread.isFinished();
        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        new CoolDao(db).updateCool(this.model);
    }

    @Override
    public void release() {
        // Only the files under the partition directory are removed. The database rows are left to
        // deleteFromDatabase.
        String directoryName = getPartitionDir();
        File file = new File(directoryName);
        FileUtils.deleteRecursively(file);
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        new CoolDao(db).deleteCool(this.model);
    }

    public void drawFrame(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview, boolean forceRefresh) {
        if (preview)
            return;
        // With no images nothing is drawn and the frame counter is left unchanged.
        if (this.model.getImageNum() <= 0)
            return;
        // The counter can reach getImageNum before it wraps. With 3 images, successive calls load
        // frames 1, 2, 3, then 0, 1, and so on.
        if (this.frameIndex >= this.model.getImageNum()) {
            this.frameIndex = 0;
        } else {
            this.frameIndex++;
        }
        Bitmap bitmap = loadCoolBackgroundFrame("Bitmap", this.frameIndex, 1);
        Point point = null;
        // With forceRefresh the position is taken from the bounds origin on screen. Otherwise it
        // is made relative to the bounds.
        if (forceRefresh) {
            Point orgPoint = getScreenPoint(bounds.left, bounds.top, scale);
            point = getRotatedPoint(this.model.getOrientationT(), orgPoint, canvasRect, scale);
        } else {
            Point orgPoint = getScreenPoint(0, 0, scale);
            Point rotatedPoint = getRotatedPoint(this.model.getOrientationT(), orgPoint, canvasRect, scale);
            point = new Point(rotatedPoint.x - bounds.left, rotatedPoint.y - bounds.top);
        }
        // With a border, the image is moved right and down by the scaled border height. With a
        // border height of 2 and a scale of 1.5, the shift is 3 pixels.
        if (this.model.getBorderFlag())
            point = new Point((int)((point.x + getBorderHeight() * scale)), (int)((point.y + getBorderHeight() * scale)));
        if (bitmap != null) {
            Bitmap bitmap2 = super.rotateBackground(this.model.getOrientationT(), bitmap);
            // An empty colour-effect content or a static colour effect draws the frame alone.
            // Otherwise the frame is ANDed with the next colour-effect frame, and nothing is drawn
            // if that frame or the result is null.
            if (this.model.getColorEffectContent().isEmpty() || this.model.getColorEffectStatic()) {
                drawBitmapScaled(canvas, paint, bitmap2, point.x, point.y, scale);
            } else {
                Bitmap bitmap3 = loadCoolBackgroundFrame("ColorEffect", nextColorEffectIndex(), 1);
                if (bitmap3 != null) {
                    Bitmap bitmap4 = super.rotateBackground(this.model.getOrientationT(), bitmap3);
                    bitmap2 = BitmapUtils.andBitmaps(bitmap2, bitmap4);
                    if (bitmap2 != null)
                        drawBitmapScaled(canvas, paint, bitmap2, point.x, point.y, scale);
                }
            }
        } else {
            // When the current frame fails to load, the counter restarts and frame 0 is drawn
            // instead, with colour-effect frame 0 if a moving effect is set.
            this.frameIndex = 0;
            Bitmap frame = loadCoolBackgroundFrame("Bitmap", 0, 1);
            if (frame != null) {
                Bitmap rotated = super.rotateBackground(this.model.getOrientationT(), frame);
                if (this.model.getColorEffectContent().isEmpty() || this.model.getColorEffectStatic()) {
                    drawBitmapScaled(canvas, paint, rotated, point.x, point.y, scale);
                } else {
                    Bitmap colorFrame = loadCoolBackgroundFrame("ColorEffect", 0, 1);
                    if (colorFrame != null) {
                        Bitmap rotatedColor = super.rotateBackground(this.model.getOrientationT(), colorFrame);
                        rotated = BitmapUtils.andBitmaps(rotated, rotatedColor);
                        if (rotated != null)
                            drawBitmapScaled(canvas, paint, rotated, point.x, point.y, scale);
                    }
                }
            }
        }
    }

    public CoolModel getCoolModel() {
        return this.model;
    }

    // CoolEffect and the text editors read the model under this name.
    public CoolModel getX() {
        return getCoolModel();
    }

    @Override
    public boolean needsRedraw() {
        // A redraw is needed once the task has stopped, or when no task has been started.
        if (this.effectThread != null)
            return this.effectThread.isStopped();
        return true;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long flashCapacity, Point center, int innerWidth, int innerHeight) {
        super.onPositionChanged(db, flashCapacity, center, innerWidth, innerHeight);
        // Copies the display name and font from the model. The typeface comes from the application
        // object, so the context must belong to FkShowApp or the cast throws.
        this.displayName = this.model.getPartitionName();
        this.font = (new FontDao(db)).getById(this.model.getFontID());
        setTypeface(((FkShowApp)this.context.getApplicationContext()).getTypeface(this.context, this.font));
        // The end column is set to the frame count, and lastTime keeps the flash capacity passed
        // in.
        setEndCol(this.model.getImageNum());
        this.lastTime = flashCapacity;
        // Caps the size at 64×64 and right-aligns the partition. With innerWidth = 100 the width
        // is 64 and x = 36 + center.x.
        if (this.ready) {
            this.model.setInEffectsIndex((byte)2);
            this.model.setWidth(Math.min(innerWidth, 64));
            this.model.setHeight(Math.min(innerHeight, 64));
            this.model.setX(innerWidth - this.model.getWidth() + center.x);
            this.model.setY(center.y);
        }
    }
}
