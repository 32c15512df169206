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

/**
 * Shows a sequence of stored frames, optionally ANDed with a colour-effect frame sequence.
 */
public class CoolPartitionView extends EffectItem {
    private CoolModel model;
    protected int colorEffectIndex = -1;
    private BitmapSequenceTask effectThread = null;
    private long lastTime = 0L;
    private int frameIndex = 0;

    public CoolPartitionView(Context activity, CoolModel x) {
        super(activity, x);
        this.model = x;
    }

    /**
     * Starting at -1 makes the first call return 0. When the effect count is 0 or less it always
     * returns 0.
     */
    private int nextColorEffectIndex() {
        this.colorEffectIndex++;
        if (this.colorEffectIndex >= this.model.getColorEffectNumber())
            this.colorEffectIndex = 0;
        return this.colorEffectIndex;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect rect, Rect rect2, float f, boolean z, boolean z2) {
        if (z)
            return;
        if (!isInRange(rect, f))
            return;
        drawFrame(canvas, paint, rect, rect2, f, z, z2);
        super.drawDecorations(canvas, paint, rect, rect2, f, z, z2);
    }

    @Override
    public void refresh() {
        this.effectThread = new BitmapSequenceTask(this);
        this.effectThread.setListener(this.host);
        this.effectThread.setStopped(false);
        this.effectThread.start();
    }

    @Override
    public void onLayoutChanged(boolean z) {
        // With z the caller waits for the task to end. Otherwise the task is only told to stop.
        if (this.effectThread != null)
            try {
                this.effectThread.setStopped(true);
                if (z)
                    this.effectThread.join();
            } catch (Exception e) {
            }
    }

    @Override
    public void resizeToFit(int i, int i2, int i3, int i4, Rect rect, int i5, byte b) {
        super.resizeToFit(i, i2, i3, i4, rect, i5, b);
        // Width and height are kept at 8 or more.
        if (this.model.getWidth() < 8)
            this.model.setWidth(8);
        if (this.model.getHeight() < 8)
            this.model.setHeight(8);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase sQLiteDatabase) {
        super.saveToDatabase(sQLiteDatabase);
        new CoolDao(sQLiteDatabase).insertCool(this.model);
    }

    @Override
    public boolean isEditable() {
        // Editing is allowed only when no task has been started or the last one has finished.
        if (this.effectThread != null)
            return this.effectThread.isFinished();
        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase sQLiteDatabase) {
        super.updateInDatabase(sQLiteDatabase);
        new CoolDao(sQLiteDatabase).updateCool(this.model);
    }

    @Override
    public void release() {
        String directoryName = getPartitionDir();
        File file = new File(directoryName);
        FileUtils.deleteRecursively(file);
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase sQLiteDatabase) {
        super.deleteFromDatabase(sQLiteDatabase);
        new CoolDao(sQLiteDatabase).deleteCool(this.model);
    }

    public void drawFrame(Canvas canvas, Paint paint, Rect rect, Rect rect2, float f, boolean z, boolean z2) {
        if (z)
            return;
        if (this.model.getImageNum() <= 0)
            return;
        // The index can reach getImageNum() itself: with 3 images it runs 1, 2, 3, then 0. When a
        // load returns null, the branch below restarts at frame 0.
        if (this.frameIndex >= this.model.getImageNum()) {
            this.frameIndex = 0;
        } else {
            this.frameIndex++;
        }
        Bitmap bitmap = loadCoolBackgroundFrame("Bitmap", this.frameIndex, 1);
        Point point = null;
        // With z2 the position is taken from the rect origin on screen. Otherwise it is made
        // relative to the rect.
        if (z2) {
            Point orgPoint = getScreenPoint(rect.left, rect.top, f);
            point = getRotatedPoint(this.model.getOrientationT(), orgPoint, rect2, f);
        } else {
            Point orgPoint = getScreenPoint(0, 0, f);
            Point rotatedPoint = getRotatedPoint(this.model.getOrientationT(), orgPoint, rect2, f);
            point = new Point(rotatedPoint.x - rect.left, rotatedPoint.y - rect.top);
        }
        if (this.model.getBorderFlag())
            point = new Point((int)((point.x + getBorderHeight() * f)), (int)((point.y + getBorderHeight() * f)));
        if (bitmap != null) {
            Bitmap bitmap2 = super.rotateBackground(this.model.getOrientationT(), bitmap);
            // The colour effect is applied only when there is effect content and it is not static.
            // The frame is then drawn only where both bitmaps allow.
            if (this.model.getColorEffectContent().isEmpty() || this.model.getColorEffectStatic()) {
                drawBitmapScaled(canvas, paint, bitmap2, point.x, point.y, f);
            } else {
                Bitmap bitmap3 = loadCoolBackgroundFrame("ColorEffect", nextColorEffectIndex(), 1);
                if (bitmap3 != null) {
                    Bitmap bitmap4 = super.rotateBackground(this.model.getOrientationT(), bitmap3);
                    bitmap2 = BitmapUtils.andBitmaps(bitmap2, bitmap4);
                    if (bitmap2 != null)
                        drawBitmapScaled(canvas, paint, bitmap2, point.x, point.y, f);
                }
            }
        } else {
            this.frameIndex = 0;
            Bitmap frame = loadCoolBackgroundFrame("Bitmap", 0, 1);
            if (frame != null) {
                Bitmap rotated = super.rotateBackground(this.model.getOrientationT(), frame);
                if (this.model.getColorEffectContent().isEmpty() || this.model.getColorEffectStatic()) {
                    drawBitmapScaled(canvas, paint, rotated, point.x, point.y, f);
                } else {
                    Bitmap colorFrame = loadCoolBackgroundFrame("ColorEffect", 0, 1);
                    if (colorFrame != null) {
                        Bitmap rotatedColor = super.rotateBackground(this.model.getOrientationT(), colorFrame);
                        rotated = BitmapUtils.andBitmaps(rotated, rotatedColor);
                        if (rotated != null)
                            drawBitmapScaled(canvas, paint, rotated, point.x, point.y, f);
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
        // A redraw is needed while no task exists or once the current one has stopped.
        if (this.effectThread != null)
            return this.effectThread.isStopped();
        return true;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase sQLiteDatabase, long j, Point point, int i, int i2) {
        super.onPositionChanged(sQLiteDatabase, j, point, i, i2);
        this.displayName = this.model.getPartitionName();
        this.font = (new FontDao(sQLiteDatabase)).getById(this.model.getFontID());
        setTypeface(((FkShowApp)this.context.getApplicationContext()).getTypeface(this.context, this.font));
        setEndCol(this.model.getImageNum());
        this.lastTime = j;
        // Caps the size at 64×64 and right-aligns the partition. With i = 100 the width is 64 and
        // x = 36 + point.x.
        if (this.ready) {
            this.model.setInEffectsIndex((byte)2);
            this.model.setWidth(Math.min(i, 64));
            this.model.setHeight(Math.min(i2, 64));
            this.model.setX(i - this.model.getWidth() + point.x);
            this.model.setY(point.y);
        }
    }
}
