/*
 * Display element for a subtitle model that extends EffectItem with a ScrollFrameRenderer
 * background thread: refresh starts a new renderer, onLayoutChanged asks it to stop, and
 * isEditable and needsRedraw read its state. After each base save, update or delete it mirrors the
 * change to the subtitle's row through SubtitleDao. On a position change it loads the font,
 * typeface and image count and, when ready, resizes and places the subtitle. applyWordDirection
 * derives the word direction from font type, mirror flag, text orientation and a mode number.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.SubtitleModel;

import app.db.FontDao;
import app.db.SubtitleDao;
import app.util.FileUtils;

import java.io.File;

public class SubtitleElement extends EffectItem {

    /**
     * Model shared with the base class; its size, position and word direction are changed in place
     * by the methods below.
     */
    private SubtitleModel subtitle;                                //字幕组件模型
    /**
     * Holds the imgId passed to onPositionChanged, which getStartTime returns.
     */
    private long startTime = 0;                                    //开始时间

    /**
     * Null until refresh first runs; each refresh replaces it with a newly started thread.
     */
    private ScrollFrameRenderer worker = null;                            // 渲染线程

    public SubtitleElement(Context context, SubtitleModel subtitle) {
        super(context, subtitle);
        this.subtitle = subtitle;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect bounds, Rect cliprect,
                              float scale, boolean sentOrEditing, boolean isPlayback) {
        // Nothing is drawn while sent or editing, or when isInRange rejects the bounds at this
        // scale; otherwise the bitmap is drawn from endRow before the base decorations.
        if (sentOrEditing) return;

        if (!isInRange(bounds, scale)) return;
        super.drawBitmap2(
                endRow, canvas, paint, bounds, cliprect, scale,
                isPlayback, sentOrEditing
        );

        super.drawDecorations(canvas, paint, bounds, cliprect, scale, sentOrEditing, isPlayback);
    }

    @Override
    public void refresh(){
        // 创建渲染线程
        worker = new ScrollFrameRenderer(this);
        worker.setListener(host);
        worker.setStopped(false);
        worker.start();
    }

    @Override
    public void onLayoutChanged(boolean isAnimating) {
        // Only signals the worker to stop, and waits for the thread to end when isAnimating is
        // true; any exception, such as an interrupted join, is ignored.
        if (worker != null) {
            try {
                worker.setStopped(true);
                if (isAnimating) worker.join();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void resizeToFit(int maxWidth, int maxHeight, int imageCount, int startRow,
                            Rect animRect, int speed, byte autoExpand) {
        super.resizeToFit(maxWidth, maxHeight, imageCount, startRow, animRect, speed, autoExpand);
        // After the base resize, width and height are raised to at least 8.
        if (subtitle.getWidth() < 8) subtitle.setWidth(8);
        if (subtitle.getHeight() < 8) subtitle.setHeight(8);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        // The base element's row is written first, then the subtitle row; update and delete follow
        // the same order.
        super.saveToDatabase(db);
        SubtitleDao dao = new SubtitleDao(db);
        dao.insert(subtitle);
    }

    @Override
    public boolean isEditable() {
        // Editable when no renderer has been started or the last one has finished.
        return worker == null || worker.isFinished();
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        SubtitleDao dao = new SubtitleDao(db);
        dao.update(subtitle);
    }

    @Override
    public void release() {
        // Deletes the element's partition folder and everything in it.
        String dir = getPartitionDir();
        FileUtils.deleteRecursively(new File(dir));
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        SubtitleDao dao = new SubtitleDao(db);
        dao.delete(subtitle);
    }

    public long getStartTime(){
        return startTime;
    }

    public SubtitleModel getSubtitle(){
        return subtitle;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long imgId, Point pt,
                              int width, int height) {
        super.onPositionChanged(db, imgId, pt, width, height);

        // Refreshes the display name, the font row found by the subtitle's font ID, the typeface
        // built from that font, and the end column from the image count.
        displayName = subtitle.getPartitionName();
        font = new FontDao(db).getById(subtitle.getFontID());

        setTypeface(((FkShowApp) context.getApplicationContext()).getTypeface(
                context, font
        ));
        this.setEndCol(subtitle.getImageNum());
        this.startTime = imgId;

        // When ready, the subtitle is capped at 64 by 64 and placed at the top right of the given
        // area: pt.x 10 with width 100 gives width 64 and x 46.
        if (ready) {
            subtitle.setInEffectsIndex((byte) 2);
            subtitle.setWidth(Math.min(width, 64));
            subtitle.setHeight(Math.min(height, 64));
            subtitle.setX(pt.x + width - subtitle.getWidth());
            subtitle.setY(pt.y);

        }
    }

    //根据字体类型、镜像和方向设置文字方向
    public void applyWordDirection(byte mode){
        // Starts true and is cleared only for the listed cases. Unmirrored, font types 0 and 1
        // clear it for modes 3 or 7 with horizontal text and for 5 or 9 otherwise, while font
        // types 2 and 3 clear it for modes 2 or 6 and for 4 or 8.
        subtitle.setWordDirection(true);
        if (!subtitle.getMirrorFlag()) {
            byte fontT = subtitle.getFontT();
            if (fontT == 0 || fontT == 1) {
                if (subtitle.getIsHorizontalText()) {
                    if (mode == 3 || mode == 7)
                        subtitle.setWordDirection(false);
                } else if (mode == 5 || mode == 9) {
                    subtitle.setWordDirection(false);
                }
            } else if (fontT == 2 || fontT == 3) {
                if (subtitle.getIsHorizontalText()) {
                    if (mode == 2 || mode == 6)
                        subtitle.setWordDirection(false);
                } else if (mode == 4 || mode == 8) {
                    subtitle.setWordDirection(false);
                }
            }
        } else {
            // Mirroring swaps font types 0 and 2 between the two groups: font type 0, horizontal
            // text and mode 3 clears the flag unmirrored but keeps it true when mirrored. Font
            // types outside 0-3 always stay true.
            byte fontT = subtitle.getFontT();
            if (fontT == 1 || fontT == 2) {
                if (subtitle.getIsHorizontalText()) {
                    if (mode == 3 || mode == 7)
                        subtitle.setWordDirection(false);
                } else if (mode == 5 || mode == 9) {
                    subtitle.setWordDirection(false);
                }
            } else if (fontT == 0 || fontT == 3) {
                if (subtitle.getIsHorizontalText()) {
                    if (mode == 2 || mode == 6)
                        subtitle.setWordDirection(false);
                } else if (mode == 4 || mode == 8) {
                    subtitle.setWordDirection(false);
                }
            }
        }
    }

    @Override
    public boolean needsRedraw() {
        // A redraw is needed when no renderer exists or it has been told to stop.
        return worker == null || worker.isStopped();
    }

}
