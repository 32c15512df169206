/*
 * Renders a count-up or count-down timer partition from a TimeModel. elapsedMillis measures the
 * gap between now and the stored target date. formatDuration turns that gap into a
 * day/hour/minute/second string using unit characters or colons. charBitmap and renderText then
 * map each character to a cell of a pre-rendered glyph strip and join the cells into one image.
 * One of two layouts places the timer and an optional caption on a black canvas sized for the
 * partition and rotates it for the orientation, and drawPartition clips that image onto the
 * screen. refresh starts a ClockTextTask with host as listener; onLayoutChanged stops it, and
 * isEditable and needsRedraw read its state.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.config.BitmapConfigs;
import app.db.FontDao;
import app.db.TimeDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.TimeModel;

import java.io.File;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// 正计时/倒计时
public class TablePartition extends PartitionRenderer {

    /**
     * 计时结构
     */
    private TimeModel timeModel = null;

    /**
     * 字体
     */
    private FontModel fontModel = null;

    /**
     * Stays the platform default until onPositionChanged replaces it with the typeface resolved
     * for the model's font ID; only the getter reads it here.
     */
    private Typeface typeface = Typeface.DEFAULT;

    /**
     * 有效字符最大高度
     */
    public int maxCharHeight = 0;

    /**
     * 单位字符（简体）高度
     */
    public int dayHeight = 0;

    /**
     * 单位字符（繁体）高度
     */
    public int hourHeight = 0;

    /**
     * 分隔符高度
     */
    public int separatorHeight = 0;

    /**
     * 数字高度
     */
    public int minuteHeight = 0;

    /**
     * 文字高度
     */
    public int secondHeight = 0;

    /**
     * 刷新线程
     */
    private ClockTextTask refreshThread = null;

    /**
     * When getTypeSelect is true the timer counts up and returns now minus target once the target
     * has passed; otherwise it counts down and returns target minus now while the target is still
     * ahead. The other side of the target yields 0, so a finished countdown or an unreached
     * count-up shows zeros. For example, counting down with the target 90 seconds ahead returns
     * 90000.
     */
    private long elapsedMillis() {
        DateFormat dateFormatMTargetDate = new SimpleDateFormat("yyyyMMddHHmmss");
        Date targetDate = new Date();
        try {
            // If the stored string does not parse, targetDate keeps the instant created just
            // above, so the difference is at most a few milliseconds.
            targetDate = dateFormatMTargetDate.parse(timeModel.getTargetDate());
        } catch (ParseException ignored) { }

        Date currentDate = new Date();
        long differenceInMilliseconds = 0;

        if (timeModel.getTypeSelect()) {
            if (currentDate.getTime() > targetDate.getTime())
            {
                differenceInMilliseconds = currentDate.getTime() - targetDate.getTime();
            }
        }
        else {
            if (currentDate.getTime() < targetDate.getTime())
            {
                differenceInMilliseconds = targetDate.getTime() - currentDate.getTime();
            }
        }
        return differenceInMilliseconds;
    }

    private String formatDuration(long differenceInMilliseconds) {
        // The pattern pads each value to at least two digits but never truncates, so 123 days
        // still prints as 123.
        NumberFormat numberFormat = new DecimalFormat("00");
        String strDate = "";
        long days = 0, hours = 0, minutes = 0, seconds = 0;

        // Each unit is taken from what remains after the larger selected units are subtracted, so
        // an unselected unit folds into the next one: with days off, 26 hours shows as 26. For
        // 93784000 ms with every unit on, this gives 1 day, 2 hours, 3 minutes and 4 seconds,
        // printed as 01天02小时03分04秒 for format 0, 01天02小時03分04秒 for format 1 and 01:02:03:04 for
        // format 2.
        if (timeModel.getDaySelect()) {
            days = differenceInMilliseconds / 1000 / 60 / 60 / 24;
            // Format index 2 is the colon style; every other index appends unit characters.
            if (timeModel.getFormatIndex() != 2) {
                strDate += numberFormat.format(days) + "天";
            } else {
                strDate += numberFormat.format(days) + ":";
            }
        }

        if (timeModel.getHourSelect()) {
            hours = (differenceInMilliseconds - days * 24 * 60 * 60 * 1000) / 1000 / 60 / 60;
            // Index 1 is the only format that uses the traditional hour character; 0 and the other
            // non-colon indices use the simplified one.
            switch (timeModel.getFormatIndex()) {
                case 1:
                    strDate += numberFormat.format(hours) + "小時";
                    break;

                case 2:
                    strDate += numberFormat.format(hours) + ":";
                    break;

                default:
                    strDate += numberFormat.format(hours) + "小时";
                    break;
            }
        }

        if (timeModel.getMinuteSelect()) {
            minutes = (differenceInMilliseconds - days * 24 * 60 * 60 * 1000 - hours * 60 * 60 * 1000) / 1000 / 60;
            if (timeModel.getFormatIndex() != 2) {
                strDate += numberFormat.format(minutes) + "分";
            } else {
                strDate += numberFormat.format(minutes) + ":";
            }
        }

        if (timeModel.getSecondSelect()) {
            seconds = (differenceInMilliseconds - days * 24 * 60 * 60 * 1000 - hours * 60 * 60 * 1000 - minutes * 60 * 1000) / 1000;
            if (timeModel.getFormatIndex() != 2) {
                strDate += numberFormat.format(seconds) + "秒";
            } else {
                strDate += numberFormat.format(seconds);
            }
        }

        // In colon style every field except seconds ends with a colon, so when seconds are off the
        // trailing colon is removed: days and hours alone give 01:02.
        if (timeModel.getFormatIndex() == 2 && strDate.substring(strDate.length() - 1, strDate.length()).equals(":") )
            strDate = strDate.substring(0, strDate.length() - 1);

        return strDate;
    }

    /**
     * Cuts one glyph out of a horizontal strip of childCount equal cells stored for the given
     * mode, keeping the strip's full height. Cell width uses integer division, so leftover pixels
     * at the right edge are never used: a 503-pixel strip of 5 cells has 100-pixel cells, and
     * index 2 starts at x 200. Returns null when the strip does not load.
     */
    private Bitmap cropGlyph(int childIndex, byte mode, int childCount) {
        Bitmap sourceBitmap = loadFrameFile("Bitmap", mode);

        if (sourceBitmap == null)
            return null;

        int Width = sourceBitmap.getWidth() / childCount;

        Bitmap childBitmap = Bitmap.createBitmap(sourceBitmap, childIndex * Width, 0, Width, sourceBitmap.getHeight());
        return childBitmap;
    }

    /**
     * Tries the strips in a fixed order: simplified unit characters (mode 0), traditional unit
     * characters (mode 1), separator (mode 2), then digits (mode 3). A character present in both
     * unit strips, such as 天, comes from mode 1 only when the mode 0 strip fails to load. Returns
     * null for a character found in no strip.
     */
    private Bitmap charBitmap(String textChar) {
        String strDays = "天小时分秒";
        Bitmap bitmapDays = null;
        int iDays = strDays.indexOf(textChar);
        if (iDays >= 0) {
            bitmapDays = cropGlyph(iDays, (byte) 0, 5);
            if (bitmapDays != null)
                return bitmapDays;
        }

        String strHours = "天小時分秒";
        int iHours = strHours.indexOf(textChar);
        if (iHours >= 0) {
            bitmapDays = bitmapDays = cropGlyph(iHours, (byte) 1, 5);
            if (bitmapDays != null)
                return bitmapDays;
        }

        String strSeparator = ":::::";
        int iSeparator = strSeparator.indexOf(textChar);
        // The lookup string is five identical colons, so indexOf always yields 0 and every colon
        // uses the first cell of the mode 2 strip.
        if (iSeparator >= 0) {
            bitmapDays = bitmapDays = cropGlyph(iSeparator, (byte) 2, 5);
            if (bitmapDays != null)
                return bitmapDays;
        }

        String strMinutes = "0123456789";
        int iMinutes = strMinutes.indexOf(textChar);
        if (iMinutes >= 0) {
            bitmapDays = bitmapDays = cropGlyph(iMinutes, (byte) 3, 10);
            if (bitmapDays != null)
                return bitmapDays;
        }

        return  bitmapDays;
    }

    /**
     * Joins glyphs left to right onto an accumulator that starts as null, using combineBitmaps in
     * the partition's orientation. Characters with no glyph are skipped, and the result stays null
     * if no glyph is found, which callers must handle.
     */
    private Bitmap renderText(String text) {
        int i = 0;
        Bitmap dayBitmap = null;
        while (i < text.length()) {
            Bitmap dBitmap = null;
            dBitmap = charBitmap(text.substring(i, i + 1));
            if (dBitmap != null) {
                dayBitmap = combineBitmaps(
                        timeModel.getOrientationT(),
                        dayBitmap, dBitmap);
            }
            i += 1;
        };

        return  dayBitmap;
    }

    /**
     * Layout for when the caption and the timer are placed independently, each at its own scaled
     * X/Y. Drawing happens on a black, unrotated canvas sized for orientation 0, and
     * rotateBackground then turns the whole image to the partition's orientation.
     */
    private Bitmap renderMultiSelect(Paint paint,
                                     boolean cancelDraw,
                                     float radio) {
        Bitmap bitmap = Bitmap.createBitmap(
                getScaledOrientedWidth((byte) 0, radio),
                getScaledOrientedHeight((byte) 0, radio),
                BitmapConfigs.config);

        Canvas partitionCanvas = new Canvas(bitmap);

        partitionCanvas.drawColor(Color.BLACK);

        if (timeModel.getTextSelect()
                && !timeModel.getTextValue().isEmpty())
        {
            // The caption is the mode 4 strip taken as a single cell, not text drawn with the
            // typeface.
            Bitmap textBitmap =
                    loadCoolBackgroundFrame("Bitmap", 4, 1);

            int x = (int)(timeModel.getTextX() * radio);
            int y = (int)(timeModel.getTextY() * radio);

            drawAligned(
                    timeModel.getOrientationT(),
                    partitionCanvas,
                    paint,
                    radio,
                    x,
                    y,
                    textBitmap);
        }

        // A null return leaves drawPartition with nothing to blit, even though the caption has
        // already been drawn onto the discarded canvas.
        if (cancelDraw)
            return null;

        Bitmap dayBitmap = null;

        long differenceInMilliseconds = elapsedMillis();

        String strDate = formatDuration(differenceInMilliseconds);

        // For orientations 2 and 3 the string is reversed before the glyphs are joined, so the
        // characters are laid out last to first.
        if (timeModel.getOrientationT() == 2
                || timeModel.getOrientationT() == 3)
        {
            strDate = StringUtils.reverse(strDate);
        }

        dayBitmap = renderText(strDate);

        int x = (int)(timeModel.getContentX() * radio);
        int y = (int)(timeModel.getContentY() * radio);

        drawAligned(
                timeModel.getOrientationT(),
                partitionCanvas,
                paint,
                radio,
                x,
                y,
                dayBitmap);

        bitmap = super.rotateBackground(timeModel.getOrientationT(), bitmap);

        return bitmap;
    }

    /**
     * Layout for when the caption and the timer form one joined strip, separated by getSpaceWidth
     * pixels as set by measureGlyphs. In orientations 0 and 1 the caption comes first and is
     * padded with extendBitmap. In 2 and 3 the already-reversed timer is padded and the caption is
     * appended after it. Returns null when no timer glyph was produced.
     */
    private Bitmap renderSingleSelect(Paint paint, boolean cancelDraw, float radio) {

        Bitmap bitmap = Bitmap.createBitmap(
                getScaledOrientedWidth((byte) 0, radio),
                getScaledOrientedHeight((byte) 0, radio),
                BitmapConfigs.config);

        Canvas partitionCanvas = new Canvas(bitmap);

        partitionCanvas.drawColor(Color.BLACK);

        Bitmap textBitmap = null;
        // The caption loads only when it is enabled and non-empty, and every branch below repeats
        // the same test before using it, so textBitmap is only read when it was loaded.
        if (timeModel.getTextSelect() && !timeModel.getTextValue().isEmpty()) {
            textBitmap = loadCoolBackgroundFrame("Bitmap", 4, 1);
        }

        if (cancelDraw)
            return null;

        String strDate = formatDuration(elapsedMillis());
        if (timeModel.getOrientationT() == 2
                ||
            timeModel.getOrientationT() == 3)
        {
            strDate = StringUtils.reverse(strDate);
        }

        Bitmap totalBitmap = renderText(strDate);

        if (totalBitmap == null)
            return null;

        // For orientations 0 to 3 this makes each branch below draw at (contentX, contentY),
        // except that case 3 recomputes Y from the bottom edge.
        int position = 0;
        if (timeModel.getOrientationT() == 0
                || timeModel.getOrientationT() == 2)
            position = timeModel.getContentY();
        else
            position = timeModel.getContentX();

        if (cancelDraw)
            return null;

        switch (timeModel.getOrientationT()) {
            case 3:
                if (cancelDraw)
                    return null;

                if (timeModel.getTextSelect() && !timeModel.getTextValue().isEmpty())
                {
                    Bitmap tempBitmap = extendBitmap(
                            timeModel.getOrientationT(),
                            totalBitmap,
                            timeModel.getSpaceWidth());

                    totalBitmap = combineBitmaps(
                            timeModel.getOrientationT(),
                            tempBitmap,
                            textBitmap);
                }

                if (cancelDraw)
                    return null;

                // Y is measured up from the bottom. With a 200-pixel canvas, content Y 10, a
                // 30-pixel strip and radio 1, the strip starts at y 160 (200 - 10 - 30). The whole
                // canvas is then rotated with code 1.
                drawBitmapScaled(
                        partitionCanvas,
                        paint,
                        totalBitmap,
                        (int)(position * radio),
                        (int)(bitmap.getHeight() - timeModel.getContentY() * radio - totalBitmap.getHeight() * radio),
                        radio);

                bitmap = BitmapUtils.rotate(bitmap, 1);
                break;

            case 2:
                if (cancelDraw)
                    return null;

                if (timeModel.getTextSelect() && !timeModel.getTextValue().isEmpty())
                {
                    Bitmap tempBitmap = extendBitmap(
                            timeModel.getOrientationT(),
                            totalBitmap,
                            timeModel.getSpaceWidth());

                    totalBitmap = combineBitmaps(
                            timeModel.getOrientationT(),
                            tempBitmap,
                            textBitmap);
                }

                if (cancelDraw)
                    return null;

                // Here only the strip is rotated, with code 2; the canvas itself is not rotated.
                Bitmap bmLast = BitmapUtils.rotate(totalBitmap, 2);

                drawBitmapScaled(
                        partitionCanvas,
                        paint,
                        bmLast,
                        (int)(timeModel.getContentX() * radio),
                        (int)(position * radio),
                        radio);

                break;

            case 1: {
                Bitmap tempBitmap = null;

                if (timeModel.getTextSelect() && !timeModel.getTextValue().isEmpty())
                {
                    tempBitmap = extendBitmap(
                            timeModel.getOrientationT(),
                            textBitmap,
                            timeModel.getSpaceWidth());
                }

                // tempBitmap stays null when the caption is off, so combineBitmaps receives null
                // as its first image and the strip holds only the timer.
                totalBitmap = combineBitmaps(
                        timeModel.getOrientationT(),
                        tempBitmap,
                        totalBitmap);

                if (cancelDraw)
                    return null;

                drawBitmapScaled(
                        partitionCanvas,
                        paint,
                        totalBitmap,
                        (int)(position * radio),
                        (int)(timeModel.getContentY() * radio),
                        radio);

                // Orientation 1 draws on the unrotated canvas first and then rotates the whole
                // canvas with code 3.
                bitmap = BitmapUtils.rotate(bitmap, 3);
            }
            break;

            default:
                Bitmap tempBitmap = null;

                if (timeModel.getTextSelect() && !timeModel.getTextValue().isEmpty())
                {
                    tempBitmap = extendBitmap(
                            timeModel.getOrientationT(),
                            textBitmap,
                            timeModel.getSpaceWidth());
                }

                totalBitmap = combineBitmaps(
                        timeModel.getOrientationT(),
                        tempBitmap,
                        totalBitmap);

                if (cancelDraw)
                    return null;

                drawBitmapScaled(
                        partitionCanvas,
                        paint,
                        totalBitmap,
                        (int)(timeModel.getContentX() * radio),
                        (int)(position * radio),
                        radio);
                break;
        }

        return bitmap;
    }

    /**
     * Uses the joined-strip layout when getSingleSelect is true and the independent layout
     * otherwise; either layout may return null.
     */
    private Bitmap renderPartition(
            Paint paint,
            boolean cancelDraw,
            float radio) {

        Bitmap bitmap = null;

        if (timeModel.getSingleSelect()) {
            bitmap = renderSingleSelect(paint, cancelDraw, radio);
        } else {
            bitmap = renderMultiSelect(paint, cancelDraw, radio);
        }

        return bitmap;
    }

    /**
     * Skips drawing when cancelled or when the partition is outside the viewport at this scale.
     * The base decorations are drawn after the partition so they sit on top of it.
     */
    @Override
    public void drawDecorations(
            Canvas canvas,
            Paint paint,
            Rect viewportR,
            Rect screenR,
            float radio,
            boolean cancelDraw,
            boolean selected) {

        if (cancelDraw)
            return;

        if (!isInRange(viewportR, radio))
            return ;

        // The viewport rectangle is passed as drawPartition's srcBound, and the screen rectangle
        // as its viewportR.
        drawPartition(canvas, paint, viewportR, screenR, radio, cancelDraw);
        super.drawDecorations(canvas, paint, viewportR, screenR, radio, cancelDraw, selected);

    }

    /**
     * Each call builds a new task that reports to host, and stores it in refreshThread in place of
     * the previous one.
     */
    @Override
    public void refresh() {
        refreshThread = new ClockTextTask(this);
        refreshThread.setListener(host);
        refreshThread.setStopped(false);
        refreshThread.start();
    }

    public TimeModel getTimeModel() {
        return this.timeModel;
    }

    public TablePartition(Context context, TimeModel timeModel) {
        super(context, timeModel);
        this.timeModel = timeModel;
    }

    /**
     * Marks the refresh task stopped; when b is true it also waits with join until the task ends.
     * Any exception from the wait is ignored, and nothing happens if refresh has never been
     * called.
     */
    @Override
    public void onLayoutChanged(boolean b) {
        if (refreshThread == null)
            return;

        try {
            refreshThread.setStopped(true);
            if (b)
                refreshThread.join();
        } catch (Exception exp) {
        }
    }

    @Override
    public void resizeToFit(
            int x,
            int y,
            int maxWidth,
            int maxHeight,
            Rect viewportR,
            int screenWidth,
            byte orientation) {
        super.resizeToFit(x, y, maxWidth, maxHeight, viewportR, screenWidth, orientation);
    }

    /**
     * Editing is allowed only when no refresh task exists or the current task reports that it has
     * finished.
     */
    @Override
    public boolean isEditable() {
        if (refreshThread != null)
            return refreshThread.isFinished();
        return true;
    }

    /**
     * The base partition row is written first and the timer row second, through TimeDao; the
     * update and delete methods follow the same order.
     */
    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        TimeDao timeDao = new TimeDao(db);
        timeDao.insertTime(timeModel);
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        TimeDao timeDao = new TimeDao(db);
        timeDao.updateTime(timeModel);
    }

    /**
     * Measures the glyph strips and stores the results in the public height fields and in the
     * model's space width. Space width is the narrowest cell among the two unit strips (5 cells
     * each) and the digit strip (10 cells); the separator and caption strips count only toward
     * heights. For example, a 500-pixel unit strip and a 600-pixel digit strip give cells of 100
     * and 60 pixels, so the space width is 60.
     */
    public void measureGlyphs() {

        // 10000 means that no strip has been measured yet; if the value survives every load, the
        // space width becomes 0.
        int diffTotal = 10000;
        // Every height is reset first, so a strip that no longer loads leaves its height at 0
        // instead of keeping an older value.
        maxCharHeight = 0;
        dayHeight = 0;
        hourHeight = 0;
        separatorHeight = 0;
        minuteHeight = 0;
        secondHeight = 0;

        int diffDay = diffTotal;
        Bitmap sourceBitmap = loadCoolBackgroundFrame(
                "Bitmap",
                0,
                1);

        if (sourceBitmap != null) {
            diffDay = sourceBitmap.getWidth() / 5;
            diffTotal = Math.min(diffTotal, diffDay);

            maxCharHeight = Math.max(
                    maxCharHeight,
                    sourceBitmap.getHeight());

            dayHeight = sourceBitmap.getHeight();
        }

        int diffHour = diffTotal;
        sourceBitmap = loadCoolBackgroundFrame(
                "Bitmap",
                1,
                1);

        if (sourceBitmap != null) {
            diffHour = sourceBitmap.getWidth() / 5;
            diffTotal = Math.min(diffTotal, diffHour);

            maxCharHeight = Math.max(maxCharHeight,
                    sourceBitmap.getHeight());

            hourHeight = sourceBitmap.getHeight();
        }

        sourceBitmap = loadCoolBackgroundFrame("Bitmap", 2, 1);

        if (sourceBitmap != null) {
            maxCharHeight = Math.max(maxCharHeight, sourceBitmap.getHeight());
            separatorHeight = sourceBitmap.getHeight();
        }

        int diffMinute = diffTotal;
        sourceBitmap = loadCoolBackgroundFrame("Bitmap", 3, 1);

        if (sourceBitmap != null) {
            diffMinute = sourceBitmap.getWidth() / 10;
            diffTotal = Math.min(diffTotal, diffMinute);

            maxCharHeight = Math.max(maxCharHeight, sourceBitmap.getHeight());
            minuteHeight = sourceBitmap.getHeight();
        }

        sourceBitmap = loadCoolBackgroundFrame("Bitmap", 4, 1);
        if (sourceBitmap != null) {
            maxCharHeight = Math.max(maxCharHeight, sourceBitmap.getHeight());
            secondHeight = sourceBitmap.getHeight();
        }

        if (diffTotal == 10000) {
            diffTotal = 0;
        }

        timeModel.setSpaceWidth(diffTotal);
    }

    /**
     * Clips to the partition's rotated screen rectangle, clears it to black and blits the rendered
     * image at the clip's top-left corner. The save and restore calls keep the clip from affecting
     * later drawing on the same canvas.
     */
    protected void drawPartition(Canvas canvas, Paint paint, Rect srcBound,
                                 Rect viewportR, float radio,
                                 boolean cancelDraw) {

        if (cancelDraw)
            return;

        canvas.save();

        // The clip follows the partition's rotation.
        int viewportWidth =
                getScaledOrientedWidth(timeModel.getOrientationT(), radio);

        int viewportHeight =
                getScaledOrientedHeight(timeModel.getOrientationT(), radio);

        // Converts srcBound's top-left corner to screen coordinates, then shifts it for the
        // orientation relative to viewportR.
        Point pt = getScreenPoint(srcBound.left, srcBound.top, radio);

        Point ptViewportR = getRotatedPoint(timeModel.getOrientationT(), pt, viewportR, radio);

        canvas.clipRect(
                ptViewportR.x,
                ptViewportR.y,
                viewportWidth + ptViewportR.x,
                viewportHeight + ptViewportR.y);

        canvas.drawColor(Color.BLACK);

        Bitmap bitmap = renderPartition(paint, cancelDraw, radio);

        if (cancelDraw)
            return;

        if (bitmap != null) {
            canvas.drawBitmap(
                    bitmap,
                    ptViewportR.x,
                    ptViewportR.y,
                    paint);
        }

        canvas.restore();
    }

    /**
     * Deletes the partition's directory and everything under it; the database rows are handled
     * separately by deleteFromDatabase.
     */
    @Override
    public void release() {
        String directoryPath = getPartitionDir();
        File directory = new File(directoryPath);
        FileUtils.deleteRecursively(directory);
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        TimeDao timeDao = new TimeDao(db);
        timeDao.deleteTime(timeModel);
    }

    public FontModel getFontModel() {
        return fontModel;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setFontModel(FontModel fontModel) {
        this.fontModel = fontModel;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * A redraw is needed when no refresh task exists or when the current task has been stopped.
     */
    @Override
    public boolean needsRedraw() {
        if (refreshThread != null)
            return refreshThread.isStopped();
        return true;
    }

    /**
     * Reloads the state that depends on the stored model: display name, font and typeface, then
     * the glyph measurements and a default target date. measureGlyphs runs on every call, so the
     * heights and space width are recomputed each time the position changes.
     */
    @Override
    public void onPositionChanged(
            SQLiteDatabase db,
            long nPageID,
            Point position,
            int width,
            int height) {

        super.onPositionChanged(db, nPageID, position, width, height);

        displayName = timeModel.getPartitionName();

        FontDao fontDao = new FontDao(db);
        fontModel =
                fontDao.getById(timeModel.getFontID());

        // The typeface is resolved through the application object, which must be an instance of
        // that application class or the cast fails.
        Typeface typeface =
                ((FkShowApp)(context.getApplicationContext()))
                        .getTypeface(context, fontModel);

        setTypeface(typeface);

        // When ready, the size is capped at 64 by 64 and the box is right-aligned in the given
        // area. For example, width 100 at position x 20 gives a model width of 64 and x 56 (20 +
        // 100 - 64), while Y stays at position.y.
        if (ready) {
            timeModel.setWidth(Math.min(width, 64));
            timeModel.setHeight(Math.min(height, 64));
            timeModel.setX(
                    (width - timeModel.getWidth()) + position.x);
            timeModel.setY(position.y);
        }

        measureGlyphs();

        // An empty target defaults to one month from now, written in the same yyyyMMddHHmmss
        // pattern that elapsedMillis parses.
        if (timeModel.getTargetDate().isEmpty())
        {
            Calendar cal = Calendar.getInstance();
            DateFormat dateFormatMTargetDate = new SimpleDateFormat("yyyyMMddHHmmss");
            cal.setTime(new Date());
            cal.add(Calendar.MONTH, 1);

            String strMonthDate = dateFormatMTargetDate.format(cal.getTime());

            timeModel.setTargetDate(strMonthDate);
        }
    }
}
