/*
 * Renders a date, weekday and time partition by joining glyph images sliced from per-partition
 * strip bitmaps, then clips the result onto the screen canvas through drawDecorations. Each
 * element's text comes from a SimpleDateFormat pattern that onPositionChanged loads from string
 * resources. Each character maps through a fixed lookup string to a glyph file id from 0 to 5,
 * whose Content/<id>.txt lists the slice offsets. Multi-line mode draws each element at its own
 * stored position, while single-line mode joins them with spaceWidth gaps. refresh starts an
 * EffectElement that onLayoutChanged stops and whose state answers isEditable and needsRedraw.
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
import android.text.TextPaint;

import app.config.BitmapConfigs;
import app.db.DateDao;
import app.db.FontDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.DateModel;
import com.fk189.fkshow.model.FontModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatePartition extends PartitionRenderer {
    /**
     * Countdown of time builds left before the colon blink state flips. It starts at 4 and is
     * refilled to 4 on each flip, so the first flip comes on the fifth call to buildTimeGlyphs and
     * then one every four calls.
     */
    private int flickerCount;

    /**
     * Widest slice, in pixels, of glyph files 0 to 5 as found by computeGlyphWidth. Zero means the
     * file was empty or the width was never computed, and updateSpaceWidth ignores zeros.
     */
    private int glyphSize0;
    private int glyphSize1;
    private int glyphSize2;
    private int glyphSize3;
    private int glyphSize4;
    private int glyphSize5;

    private DateModel dateModel = null;
    private FontModel fontModel = null;
    private Typeface typeface = Typeface.DEFAULT;

    /**
     * SimpleDateFormat patterns for date, time and week, empty until onPositionChanged or the
     * setters fill them. formatDate, formatTime and formatWeek cut pieces out of their own copy of
     * the argument, so these fields keep the full pattern.
     */
    private String dateFormat = "";
    private String timeFormat = "";
    private String weekFormat = "";

    /**
     * Whether the two colon segments of the time are drawn while the double flicker flag is on;
     * buildTimeGlyphs toggles it.
     */
    private boolean flickerOn = true;

    /**
     * Element started by refresh. While it is null, isEditable and needsRedraw both report true.
     */
    private EffectElement refresher = null;

    /**
     * Keeps a typed reference to the same model object that the superclass receives, so changes
     * made through either are seen by both.
     */
    public DatePartition(Context context, DateModel dateModel) {
        super(context, dateModel);

        flickerCount = 4;

        // Zero widths stay until computeGlyphWidths or the setters run, and updateSpaceWidth skips
        // them, falling back to its cap if all are zero.
        glyphSize0 = 0;
        glyphSize1 = 0;
        glyphSize2 = 0;
        glyphSize3 = 0;
        glyphSize4 = 0;
        glyphSize5 = 0;

        this.dateModel = dateModel;
    }

    /**
     * Estimates pixel width by charging zh for every char above 255 and en for every other char.
     * With zh 16 and en 8, two CJK characters and one digit give 16 + 16 + 8 = 40; empty text
     * gives 0.
     */
    private int measureWidth(String text, int zh, int en) {
        int len = 0, i;
        for(i = 0; i < text.length(); i++) {
            if(text.charAt(i) > 255)
                len += zh;
            else
                len += en;
        }
        return len;
    }

    /**
     * Returns the current time shifted by the model's hour and minute offset, added when the
     * equation flag is set and subtracted otherwise. Calendar is lenient by default, so
     * out-of-range fields carry over: minute 50 plus 20 becomes minute 10 of the next hour, and a
     * negative hour borrows from the earlier half-day.
     */
    private Date getAdjustedDate() {
        Calendar calendar = Calendar.getInstance();
        if(dateModel.getEquationSelect()) {
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) + dateModel.getEquationHour());
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) + dateModel.getEquationMinute());
        } else {
            calendar.set(Calendar.HOUR, calendar.get(Calendar.HOUR) - dateModel.getEquationHour());
            calendar.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE) - dateModel.getEquationMinute());
        }
        return calendar.getTime();
    }

    /**
     * Draws the rendered partition inside a clip of the scaled oriented size after filling that
     * area black, so nothing from earlier frames shows through. When processed is true the origin
     * is the rotated screen point of realRect's top-left; otherwise it is the rotated screen point
     * of (0, 0), shifted left and up by realRect's corner. The save and restore pair keeps the
     * clip from affecting later drawing on the same canvas.
     */
    private void drawClipped(Canvas canvas, Paint paint, Rect realRect, Rect processRect, float stretchFactor, boolean needCommonBuffer, boolean processed) {
        if(needCommonBuffer) return;
        Bitmap bitmap;
        Point point, scaledPoint;

        canvas.save();

        int newWidth = getScaledOrientedWidth(dateModel.getOrientationT(), stretchFactor);
        int newHeight = getScaledOrientedHeight(dateModel.getOrientationT(), stretchFactor);

        if(processed) {
            point = getScreenPoint(realRect.left, realRect.top, stretchFactor);
            scaledPoint = getRotatedPoint(dateModel.getOrientationT(), point, processRect, stretchFactor);
        }
        else {
            point = getScreenPoint(0, 0, stretchFactor);
            scaledPoint = getRotatedPoint(dateModel.getOrientationT(), point, processRect, stretchFactor);
            scaledPoint = new Point(scaledPoint.x - realRect.left, scaledPoint.y - realRect.top);
        }
        canvas.clipRect(scaledPoint.x, scaledPoint.y, scaledPoint.x + newWidth, scaledPoint.y + newHeight);
        canvas.drawColor(Color.BLACK);

        // A fresh bitmap is built on every call, so each draw shows the current adjusted time and
        // the current blink state.
        bitmap = renderBitmap(paint, needCommonBuffer, stretchFactor);

        if(needCommonBuffer) return;

        // renderBitmap can return null, in which case only the black clip area is left.
        if(bitmap != null) canvas.drawBitmap(bitmap, scaledPoint.x, scaledPoint.y, paint);
        canvas.restore();
    }

    /**
     * Orientations 0 and 2 lay the five time segments out in a row and 1 and 3 in a column. Any
     * other value falls back to the row.
     */
    private void drawTimeBitmaps(int orientationT, Canvas canvas, Paint paint, float stretchFactor, int x, int y, Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3, Bitmap bitmap4) {
        switch(orientationT) {
            case 0:
            case 2:
                drawHorizontalTime(canvas, paint, stretchFactor, x, y, bitmap0, bitmap1, bitmap2, bitmap3, bitmap4);
                break;
            case 1:
            case 3:
                drawVerticalTime(canvas, paint, stretchFactor, x, y, bitmap0, bitmap1, bitmap2, bitmap3, bitmap4);
                break;
            default:
                drawHorizontalTime(canvas, paint, stretchFactor, x, y, bitmap0, bitmap1, bitmap2, bitmap3, bitmap4);
                break;
        }
    }

    /**
     * Sums the widths of the non-null segments to choose the start x, while y is used as given.
     * Each segment is drawn at the running x, which then advances by the segment's width times
     * stretchFactor.
     */
    private void drawHorizontalTime(Canvas canvas, Paint paint, float stretchFactor, int x, int y, Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3, Bitmap bitmap4) {
        int newX, newY, width = 0;

        if(bitmap0 != null) width += bitmap0.getWidth();
        if(bitmap1 != null) width += bitmap1.getWidth();
        if(bitmap2 != null) width += bitmap2.getWidth();
        if(bitmap3 != null) width += bitmap3.getWidth();
        if(bitmap4 != null) width += bitmap4.getWidth();

        // When the block fits, it is centred. With an oriented width of 64 units and a block 40
        // wide, the start is (64 - 40) / 2 = 12 units, then scaled.
        if(getInnerWidthUnits((byte) 0, 1) > width) {
            newX = (int) (((int) Math.ceil((getOrientedWidthUnits((byte) 0, 1) - width) / 2)) * stretchFactor);
        }
        else {
            // When the block is at least as wide as the inner area, orientation 0 starts at half
            // the gap between scaled oriented height and inner height. Other orientations put the
            // block's end at the inner width plus the border height: inner 60, block 70 and border
            // 2 give 60 - 70 + 2 = -8 units before scaling.
            if(dateModel.getOrientationT() == 0) {
                newX = (int) ((getScaledOrientedHeight((byte) 0, stretchFactor) - getInnerHeight((byte) 0, stretchFactor)) / 2.0F);
            }
            else {
                newX = getInnerWidthUnits((byte) 0, 1) - width + getBorderHeight();
                newX = (int) (newX * stretchFactor);
            }
        }
        newY = y;

        if(bitmap0 != null) {
            drawBitmapScaled(canvas, paint, bitmap0, newX, newY, stretchFactor);
            newX += bitmap0.getWidth() * stretchFactor;
        }

        // Under the double flicker flag the colon is drawn only while flickerOn is true, but x
        // advances by its width either way, so the digits after it stay in place while it blinks.
        if(bitmap1 != null) {
            if(dateModel.getDoubleFlickerFlag()) {
                if(flickerOn) drawBitmapScaled(canvas, paint, bitmap1, newX, newY, stretchFactor);
            }
            else {
                drawBitmapScaled(canvas, paint, bitmap1, newX, newY, stretchFactor);
            }
            newX += bitmap1.getWidth() * stretchFactor;
        }

        if(bitmap2 != null) {
            drawBitmapScaled(canvas, paint, bitmap2, newX, newY, stretchFactor);
            newX += bitmap2.getWidth() * stretchFactor;
        }

        // Second colon segment, with the same blink rule and the same fixed advance as the first.
        if(bitmap3 != null) {
            if(dateModel.getDoubleFlickerFlag()) {
                if(flickerOn) drawBitmapScaled(canvas, paint, bitmap3, newX, newY, stretchFactor);
            }
            else {
                drawBitmapScaled(canvas, paint, bitmap3, newX, newY, stretchFactor);
            }
            newX += bitmap3.getWidth() * stretchFactor;
        }

        if(bitmap4 != null) {
            drawBitmapScaled(canvas, paint, bitmap4, newX, newY, stretchFactor);
        }
    }

    /**
     * Column counterpart of drawHorizontalTime: heights are summed to choose the start y, x is
     * used as given, and y advances by each segment's height times stretchFactor.
     */
    private void drawVerticalTime(Canvas canvas, Paint paint, float stretchFactor, int x, int y, Bitmap bitmap0, Bitmap bitmap1, Bitmap bitmap2, Bitmap bitmap3, Bitmap bitmap4) {
        int newX, newY, height = 0;

        if(bitmap0 != null) height += bitmap0.getHeight();
        if(bitmap1 != null) height += bitmap1.getHeight();
        if(bitmap2 != null) height += bitmap2.getHeight();
        if(bitmap3 != null) height += bitmap3.getHeight();
        if(bitmap4 != null) height += bitmap4.getHeight();

        // Centres along y when the column fits inside the inner height. An oriented height of 48
        // units and a column 30 high start at (48 - 30) / 2 = 9 units, then scaled.
        if(getInnerHeightUnits((byte) 0, 1) > height) {
            newY = (int) (((int) Math.ceil((getOrientedHeightUnits((byte) 0, 1) - height) / 2)) * stretchFactor);
        }
        else {
            // Otherwise orientation 1 starts at half the gap between scaled oriented width and
            // inner width. Orientation 3 puts the column's end at the inner height plus the border
            // height.
            if(dateModel.getOrientationT() == 1) {
                newY = (int) ((getScaledOrientedWidth((byte) 0, stretchFactor) - getInnerWidth((byte) 0, stretchFactor)) / 2.0F);
            }
            else {
                newY = getInnerHeightUnits((byte) 0, 1) - height + getBorderHeight();
                newY = (int) (newY * stretchFactor);
            }
        }
        newX = x;

        if(bitmap0 != null) {
            drawBitmapScaled(canvas, paint, bitmap0, newX, newY, stretchFactor);
            newY += bitmap0.getHeight() * stretchFactor;
        }

        if(bitmap1 != null) {
            // Colon segments blink under the double flicker flag while y still advances, keeping
            // the later segments fixed.
            if(dateModel.getDoubleFlickerFlag()) {
                if(flickerOn) {
                    drawBitmapScaled(canvas, paint, bitmap1, newX, newY, stretchFactor);
                }
            }
            else {
                drawBitmapScaled(canvas, paint, bitmap1, newX, newY, stretchFactor);
            }
            newY += bitmap1.getHeight() * stretchFactor;
        }

        if(bitmap2 != null) {
            drawBitmapScaled(canvas, paint, bitmap2, newX, newY, stretchFactor);
            newY += bitmap2.getHeight() * stretchFactor;
        }

        if(bitmap3 != null) {
            if(dateModel.getDoubleFlickerFlag()) {
                if(flickerOn) {
                    drawBitmapScaled(canvas, paint, bitmap3, newX, newY, stretchFactor);
                }
            }
            else {
                drawBitmapScaled(canvas, paint, bitmap3, newX, newY, stretchFactor);
            }
            newY += bitmap3.getHeight() * stretchFactor;
        }

        if(bitmap4 != null) {
            drawBitmapScaled(canvas, paint, bitmap4, newX, newY, stretchFactor);
        }
    }

    /**
     * Row orientations slice glyphs by cumulative x offsets and column orientations by equal-width
     * columns, with unknown values treated as rows. The result may be null, and every caller then
     * skips the character.
     */
    private Bitmap loadGlyph(int orientation, int index, byte fileIndex) {
        switch(orientation) {
            case 0:
            case 2:
                return sliceHorizontalGlyph(index, fileIndex);
            case 1:
            case 3:
                return sliceVerticalGlyph(index, fileIndex);
            default:
                return sliceHorizontalGlyph(index, fileIndex);
        }
    }

    /**
     * The content file lists cumulative right edges separated by commas. Glyph index spans from
     * the previous entry, or 0 for the first, to its own entry, over the strip's full height: with
     * "8,16,25", index 2 gives x 16 and width 9. The list must cover every index the caller's
     * lookup string can produce, because an index past its end throws.
     */
    private Bitmap sliceHorizontalGlyph(int index, byte fileIndex) {
        int start, end;

        String txtContent = readContentFile(fileIndex);
        if(txtContent.isEmpty())
            return null;

        String[] data = txtContent.split(",");
        if(index == 0) {
            start = 0;
            end = Integer.parseInt(data[index]);
        }
        else {
            start = Integer.parseInt(data[index - 1]);
            end = Integer.parseInt(data[index]);
        }

        Bitmap bitmap = loadFrameFile("Bitmap", fileIndex);
        if(bitmap == null)
            return null;

        return Bitmap.createBitmap(bitmap, start, 0, end - start, bitmap.getHeight());
    }

    /**
     * Column strips hold glyphs in equal-width columns: the column width is the strip width
     * divided by the entry count, glyph index sits in column index, and its entry gives the height
     * cut from the top. A 48-pixel strip with entries "14,15,14" gives 16-pixel columns, so index
     * 1 is x 16, width 16 and height 15.
     */
    private Bitmap sliceVerticalGlyph(int index, byte fileIndex) {
        int end;

        String txtContent = readContentFile(fileIndex);
        if(txtContent.isEmpty())
            return null;

        Bitmap bitmap = loadFrameFile("Bitmap", fileIndex);
        String[] data = txtContent.split(",");
        int p = bitmap.getWidth() / data.length;
        end = Integer.parseInt(data[index]);
        return Bitmap.createBitmap(bitmap, p * index, 0, p, end);
    }

    /**
     * Single-line mode joins all elements into one run, while multi-line mode draws each element
     * at its own coordinates.
     */
    private Bitmap renderBitmap(Paint paint, boolean needCommonBuffer, float stretchFactor) {
        if(dateModel.getSingleSelect())
            return renderSingleLine(paint, needCommonBuffer, stretchFactor);
        else
            return renderMultiLine(paint, needCommonBuffer, stretchFactor);
    }

    /**
     * Splits the formatted time into five segments so the colons can blink apart from the digits:
     * before the first colon, the first colon, between the colons, the second colon, and the rest.
     * k marks the first colon and i the second. "12:30:45" gives "12", ":", "30", ":", "45", while
     * "10:30 PM" gives "10", ":", "30 PM", null, null. Each call also advances the blink
     * countdown.
     */
    private List buildTimeGlyphs(String timeText) {
        List<Bitmap> bitmaps = new ArrayList<>();
        int i, k = -1, index1, index2;
        Bitmap bitmap0, bitmap1, bitmap2, bitmap3, bitmap4;

        // When the countdown has run out it refills to 4 and flickerOn flips, before this call's
        // own decrement.
        if(flickerCount <= 0) {
            flickerCount = 4;
            flickerOn = !flickerOn;
        }
        flickerCount--;

        bitmap0 = bitmap1 = bitmap2 = bitmap3 = bitmap4 = null;
        i = -1;

        for(index1 = 0; index1 < timeText.length(); index1++) {
            String subText = timeText.substring(index1, index1 + 1);
            // A space widens the segment currently being filled by spaceWidth instead of adding a
            // glyph.
            if(subText.equals(" ")) {
                if(k == -1) {
                    bitmap0 = extendBitmap(dateModel.getOrientationT(), bitmap0, dateModel.getSpaceWidth());
                }
                else if((k != -1) && (i == -1)) {
                    bitmap2 = extendBitmap(dateModel.getOrientationT(), bitmap2, dateModel.getSpaceWidth());
                }
                else {
                    bitmap4 = extendBitmap(dateModel.getOrientationT(), bitmap4, dateModel.getSpaceWidth());
                }
                continue;
            }
            // CJK characters come from glyph file 0, at their position in this lookup string.
            index2 = "年月日时分秒星期一二三四五六日上下午".indexOf(subText);
            if(index2 >= 0) {
                Bitmap bitmap = loadGlyph(dateModel.getOrientationT(), index2, (byte) 0);
                if(bitmap == null)
                    continue;

                if(k == -1) {
                    bitmap0 = combineBitmaps(dateModel.getOrientationT(), bitmap0, bitmap);
                }
                else if((k != -1) && (i == -1)) {
                    bitmap2 = combineBitmaps(dateModel.getOrientationT(), bitmap2, bitmap);
                }
                else {
                    bitmap4 = combineBitmaps(dateModel.getOrientationT(), bitmap4, bitmap);
                }
                continue;
            }
            // Digits and separators come from file 2, the time's own digit set; the date uses file
            // 1 for the same characters.
            index2 = "0123456789/-:.,".indexOf(subText);
            if(index2 >= 0) {
                Bitmap bitmap = loadGlyph(dateModel.getOrientationT(), index2, (byte) 2);
                if(bitmap == null)
                    continue;

                // Only the first two colons become separate segments. Once both are taken, a later
                // colon falls through and joins segment 4 like any other glyph.
                if(subText.equals(":")) {
                    if(k == -1) {
                        k = 1;
                        bitmap1 = bitmap;
                        continue;
                    }
                    if(i == -1) {
                        i = 1;
                        bitmap3 = bitmap;
                        continue;
                    }
                }

                if(k == -1) {
                    bitmap0 = combineBitmaps(dateModel.getOrientationT(), bitmap0, bitmap);
                }
                else if((k != -1) && (i == -1)) {
                    bitmap2 = combineBitmaps(dateModel.getOrientationT(), bitmap2, bitmap);
                }
                else {
                    bitmap4 = combineBitmaps(dateModel.getOrientationT(), bitmap4, bitmap);
                }
                continue;
            }
            // Lowercase and uppercase am/pm letters come from file 4. A character that matches
            // none of the tables is dropped.
            index2 = "apmAPM".indexOf(subText);
            if(index2 >= 0) {
                Bitmap bitmap = loadGlyph(dateModel.getOrientationT(), index2, (byte) 4);
                if(bitmap == null)
                    continue;

                if(k == -1) {
                    bitmap0 = combineBitmaps(dateModel.getOrientationT(), bitmap0, bitmap);
                }
                else if((k != -1) && (i == -1)) {
                    bitmap2 = combineBitmaps(dateModel.getOrientationT(), bitmap2, bitmap);
                }
                else {
                    bitmap4 = combineBitmaps(dateModel.getOrientationT(), bitmap4, bitmap);
                }
            }
        }
        bitmaps.add(bitmap0);
        bitmaps.add(bitmap1);
        bitmaps.add(bitmap2);
        bitmaps.add(bitmap3);
        bitmaps.add(bitmap4);
        return bitmaps;
    }

    /**
     * Draws each selected element at its own stored x and y onto a black buffer, in the order
     * text, date, week and time. The buffer is then turned by rotateBackground for the partition
     * orientation. A set needCommonBuffer stops the method right after the date and returns null,
     * so week and time are not built in that pass.
     */
    private Bitmap renderMultiLine(Paint paint, boolean needCommonBuffer, float stretchFactor) {
        Bitmap buffer = Bitmap.createBitmap(
                getScaledOrientedWidth((byte) 0, stretchFactor),
                getScaledOrientedHeight((byte) 0, stretchFactor),
                BitmapConfigs.DEFAULT_CONFIG);
        Canvas processCanvas = new Canvas(buffer);
        String timeText;
        Bitmap bitmap;
        List<Bitmap> bitmaps;
        int newX, newY;

        processCanvas.drawColor(Color.BLACK);

        // 绘制字符串文字
        if (dateModel.getTextSelect() && !dateModel.getTextValue().isEmpty()) {
            // The free text is a single prepared bitmap from loadCoolBackgroundFrame, not one
            // built from per-character glyphs.
            bitmap = loadCoolBackgroundFrame("Bitmap", 6, 1);

            newX = (int)(dateModel.getTextX() * stretchFactor);
            newY = (int)(dateModel.getTextY() * stretchFactor);
            drawAligned(dateModel.getOrientationT(), processCanvas, paint, stretchFactor, newX, newY, bitmap);
        }

        // 绘制日期
        if (dateModel.getDateSelect()) {
            timeText = formatDate(dateFormat);
            // For orientations 2 and 3 the characters are reversed before their glyphs are joined;
            // the finished buffer is later passed to rotateBackground with the same orientation.
            if (dateModel.getOrientationT() == 2 || dateModel.getOrientationT() == 3) {
                timeText = StringUtils.reverse(timeText);
            }

            bitmap = buildDateGlyphs(timeText);

            newX = (int)(dateModel.getDateX() * stretchFactor);
            newY = (int)(dateModel.getDateY() * stretchFactor);
            drawAligned(dateModel.getOrientationT(), processCanvas, paint, stretchFactor, newX, newY, bitmap);
        }

        if(needCommonBuffer) return null;

        // 绘制星期
        if (dateModel.getWeekSelect()) {
            timeText = formatWeek(weekFormat);
            if (dateModel.getOrientationT() == 2 || dateModel.getOrientationT() == 3) {
                timeText = StringUtils.reverse(timeText);
            }

            bitmap = buildWeekGlyphs(timeText);

            newX = (int)(dateModel.getWeekX() * stretchFactor);
            newY = (int)(dateModel.getWeekY() * stretchFactor);
            drawAligned(dateModel.getOrientationT(), processCanvas, paint, stretchFactor, newX, newY, bitmap);
        }

        if(needCommonBuffer) return null;

        // 绘制时间
        if (dateModel.getTimeSelect()) {
            timeText = formatTime(timeFormat);
            if (dateModel.getOrientationT() == 2 || dateModel.getOrientationT() == 3) {
                timeText = StringUtils.reverse(timeText);
            }

            // Time is passed on as five segments rather than one bitmap, so drawTimeBitmaps can
            // hide the colons while they blink.
            bitmaps = buildTimeGlyphs(timeText);

            newX = (int)(dateModel.getTimeX() * stretchFactor);
            newY = (int)(dateModel.getTimeY() * stretchFactor);
            drawTimeBitmaps(dateModel.getOrientationT(), processCanvas, paint, stretchFactor, newX, newY,
                    bitmaps.get(0), bitmaps.get(1), bitmaps.get(2),
                    bitmaps.get(3), bitmaps.get(4));
        }

        return super.rotateBackground(dateModel.getOrientationT(), buffer);
    }

    /**
     * Builds every selected element, then joins them into one run: text, date, week, time for
     * orientations 0 and 1, and the reverse order for 2 and 3. The cross-axis position newY comes
     * from the last selected element's Y (orientations 0 and 2) or X (1 and 3). With text Y 2,
     * date Y 10 and time Y 20 all selected in orientation 0, the run is drawn at 20.
     */
    private Bitmap renderSingleLine(Paint paint, boolean needCommonBuffer, float stretchFactor) {
        String timeText;
        Bitmap bitmap, bitmap2, bitmap3, line;
        List<Bitmap> bitmaps = new ArrayList<>();
        int newY, k;

        int width = getScaledOrientedWidth((byte) 0, stretchFactor);
        int height = getScaledOrientedHeight((byte) 0, stretchFactor);

        Bitmap buffer = Bitmap.createBitmap(width, height, BitmapConfigs.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(buffer);
        canvas.drawColor(Color.BLACK);

        // 绘制字符串及对齐
        if (dateModel.getTextSelect() && !dateModel.getTextValue().isEmpty()) {
            bitmap = loadCoolBackgroundFrame("Bitmap", 6, 1);
            if ((dateModel.getOrientationT() == 0) || (dateModel.getOrientationT() == 2))
                newY = dateModel.getTextY();
            else
                newY = dateModel.getTextX();
        }
        else {
            bitmap = null;
            newY = 0;
        }

        // 绘制日期及对齐
        if (dateModel.getDateSelect()) {
            timeText = formatDate(dateFormat);
            if (dateModel.getOrientationT() == 2 || dateModel.getOrientationT() == 3)
                timeText = StringUtils.reverse(timeText);
            bitmap2 = buildDateGlyphs(timeText);

            if ((dateModel.getOrientationT() == 0) || (dateModel.getOrientationT() == 2))
                newY = dateModel.getDateY();
            else
                newY = dateModel.getDateX();
        }
        else {
            bitmap2 = null;
        }

        // As in the multi-line path, needCommonBuffer stops the build early with null before
        // anything is drawn.
        if(needCommonBuffer) return null;

        // 绘制星期
        if (dateModel.getWeekSelect()) {
            timeText = formatWeek(weekFormat);
            if (dateModel.getOrientationT() == 2 || dateModel.getOrientationT() == 3)
                timeText = StringUtils.reverse(timeText);

            bitmap3 = buildWeekGlyphs(timeText);

            if ((dateModel.getOrientationT() == 0) || (dateModel.getOrientationT() == 2))
                newY = dateModel.getWeekY();
            else
                newY = dateModel.getWeekX();
        }
        else {
            bitmap3 = null;
        }

        if(needCommonBuffer) return null;

        // 绘制时间
        if (dateModel.getTimeSelect()) {
            timeText = formatTime(timeFormat);
            if (dateModel.getOrientationT() == 2 || dateModel.getOrientationT() == 3) {
                timeText = StringUtils.reverse(timeText);
            }

            bitmaps = buildTimeGlyphs(timeText);

            if ((dateModel.getOrientationT() == 0) || (dateModel.getOrientationT() == 2))
                newY = dateModel.getTimeY();
            else
                newY = dateModel.getTimeX();
        }

        if(needCommonBuffer) return null;

        // k stays -1 until an element is placed, so extendBitmap adds a gap only between elements,
        // never before the first. Orientation 0 and any unknown value draw the run with the scaled
        // border as x and newY as y.
        switch(dateModel.getOrientationT()) {
            case 0:
            default:
                if (dateModel.getTextSelect() && !dateModel.getTextValue().isEmpty()) {
                    k = 1;
                }
                else {
                    k = -1;
                    bitmap = null;
                }

                if (dateModel.getDateSelect()) {
                    if (k != -1)
                        bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
                    bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap2);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getWeekSelect()) {
                    if (k != -1)
                        bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
                    bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap3);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getTimeSelect()) {
                    if (k != -1)
                        bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
                    // Time segments are appended in order, skipping nulls. In this run the colons
                    // are always shown, because the blink check lives only in the multi-line
                    // drawTimeBitmaps path.
                    for (int n = 0; n < bitmaps.size(); n++) {
                        if (bitmaps.get(n) != null)
                            bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmaps.get(n));
                    }
                }

                if(needCommonBuffer) return null;

                drawBitmapScaled(canvas, paint, bitmap,
                        (int)(getBorderHeight() * stretchFactor),
                        (int)(newY * stretchFactor), stretchFactor);
                break;
            // Same join order as orientation 0, but drawn with newY as x and the border as y. The
            // whole buffer then goes through BitmapUtils.rotate with 3.
            case 1:
                if (dateModel.getTextSelect() && !dateModel.getTextValue().isEmpty()) {
                    k = 1;
                }
                else {
                    k = -1;
                    bitmap = null;
                }

                if (dateModel.getDateSelect()) {
                    if (k != -1)
                        bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
                    bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap2);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getWeekSelect()) {
                    if (k != -1)
                        bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
                    bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap3);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getTimeSelect()) {
                    if (k != -1)
                        bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
                    for (int n1 = 0; n1 < bitmaps.size(); n1++) {
                        if (bitmaps.get(n1) != null)
                            bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmaps.get(n1));
                    }
                }

                if(needCommonBuffer) return null;

                drawBitmapScaled(canvas, paint, bitmap,
                        (int)(newY * stretchFactor),
                        (int)(getBorderHeight() * stretchFactor),
                        stretchFactor);
                buffer = BitmapUtils.rotate(buffer, 3);
                break;
            // Joins in reverse order starting with the time, then rotates the run itself with
            // BitmapUtils.rotate and 2 before drawing it at the border on x and newY on y. line
            // stays null when nothing is selected, and the rotate is skipped then.
            case 2:
                if (dateModel.getTimeSelect()) {
                    line = null;
                    for (int n = 0; n < bitmaps.size(); n++) {
                        if (bitmaps.get(n) != null)
                            line = combineBitmaps(dateModel.getOrientationT(), line, bitmaps.get(n));
                    }

                    k = 1;
                }
                else {
                    k = -1;
                    line = null;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getWeekSelect()) {
                    if (k != -1)
                        line = extendBitmap(dateModel.getOrientationT(), line, dateModel.getSpaceWidth());
                    line = combineBitmaps(dateModel.getOrientationT(), line, bitmap3);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getDateSelect()) {
                    if (k != -1)
                        line = extendBitmap(dateModel.getOrientationT(), line, dateModel.getSpaceWidth());
                    line = combineBitmaps(dateModel.getOrientationT(), line, bitmap2);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getTextSelect() && !dateModel.getTextValue().isEmpty()) {
                    if (k != -1)
                        line = extendBitmap(dateModel.getOrientationT(), line, dateModel.getSpaceWidth());
                    line = combineBitmaps(dateModel.getOrientationT(), line, bitmap);
                }

                if(needCommonBuffer) return null;

                if (line != null)
                    line = BitmapUtils.rotate(line, 2);

                drawBitmapScaled(canvas, paint, line,
                        (int)(getBorderHeight() * stretchFactor),
                        (int)(newY * stretchFactor), stretchFactor);
                break;
            // Reverse order again, but the run is drawn with its far edge on the bottom border: y
            // is the buffer height minus the scaled border and the scaled run height. Buffer
            // height 128, border 2 and run height 40 at stretch 1 give y 86. The buffer is then
            // rotated with 1.
            case 3:
                if (dateModel.getTimeSelect()) {
                    line = null;
                    for (int n1 = 0; n1 < bitmaps.size(); n1++) {
                        if (bitmaps.get(n1) != null)
                            line = combineBitmaps(dateModel.getOrientationT(), line, bitmaps.get(n1));
                    }

                    k = 1;
                }
                else {
                    line = null;
                    k = -1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getWeekSelect()) {
                    if (k != -1)
                        line = extendBitmap(dateModel.getOrientationT(), line, dateModel.getSpaceWidth());
                    line = combineBitmaps(dateModel.getOrientationT(), line, bitmap3);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getDateSelect()) {
                    if (k != -1)
                        line = extendBitmap(dateModel.getOrientationT(), line, dateModel.getSpaceWidth());
                    line = combineBitmaps(dateModel.getOrientationT(), line, bitmap2);
                    k = 1;
                }

                if(needCommonBuffer) return null;

                if (dateModel.getTextSelect() && !dateModel.getTextValue().isEmpty()) {
                    if (k != -1)
                        line = extendBitmap(dateModel.getOrientationT(), line, dateModel.getSpaceWidth());
                    line = combineBitmaps(dateModel.getOrientationT(), line, bitmap);
                }

                if(needCommonBuffer) return null;

                if (line != null)
                    drawBitmapScaled(canvas, paint, line,
                            (int)(newY * stretchFactor),
                            (int)(buffer.getHeight() - getBorderHeight() * stretchFactor - line.getHeight() * stretchFactor),
                            stretchFactor);
                buffer = BitmapUtils.rotate(buffer, 1);
                break;
        }

        return buffer;
    }

    /**
     * Joins week glyphs, taking CJK characters from file 0 and a to z, A to Z and '.' from file 5
     * by their index in the lookup string, so 'M' is 38 and '.' is 52. Unlike the date, a space or
     * any other character is dropped without leaving a gap. Returns null when nothing matched.
     */
    private Bitmap buildWeekGlyphs(String timeText) {
        int index;
        Bitmap bitmap = null;

        for(int i = 0; i < timeText.length(); i++) {
            String subText = timeText.substring(i, i + 1);
            index = "年月日时分秒星期一二三四五六日上下午".indexOf(subText);
            if(index >= 0) {
                Bitmap bitmap1 = loadGlyph(dateModel.getOrientationT(), index, (byte) 0);
                if (bitmap1 == null) continue;

                bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap1);
            }
            else {
                index = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.".indexOf(subText);
                if(index >= 0) {
                    Bitmap bitmap1 = loadGlyph(dateModel.getOrientationT(), index, (byte) 5);
                    if (bitmap1 == null) continue;

                    bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap1);
                }
            }
        }

        return bitmap;
    }

    /**
     * Joins date glyphs: a space adds a spaceWidth gap, CJK characters come from file 0, digits
     * and the separators / - : . , from file 1 (so '-' is index 11), and letters from file 3.
     * Unmatched characters and missing glyphs are skipped, and an empty result is null.
     */
    private Bitmap buildDateGlyphs(String timeText) {
        int index;
        Bitmap bitmap = null;

        for(int i = 0; i < timeText.length(); i++) {
            String subText = timeText.substring(i, i + 1);
            if(subText.equals(" ")) {
                bitmap = extendBitmap(dateModel.getOrientationT(), bitmap, dateModel.getSpaceWidth());
            }
            else {
                index = "年月日时分秒星期一二三四五六日上下午".indexOf(subText);
                if(index >= 0) {
                    Bitmap bitmap1 = loadGlyph(dateModel.getOrientationT(), index, (byte) 0);
                    if (bitmap1 == null) continue;

                    bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap1);
                }
                else {
                    index = "0123456789/-:.,".indexOf(subText);

                    if(index >= 0) {
                        Bitmap bitmap1 = loadGlyph(dateModel.getOrientationT(), index, (byte) 1);
                        if (bitmap1 == null) continue;

                        bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap1);
                    }
                    else {
                        index = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(subText);

                        if(index >= 0) {
                            Bitmap bitmap1 = loadGlyph(dateModel.getOrientationT(), index, (byte) 3);
                            if (bitmap1 == null) continue;

                            bitmap = combineBitmaps(dateModel.getOrientationT(), bitmap, bitmap1);
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Formats the adjusted time with the given pattern after cutting out the pieces for a disabled
     * hour, minute or second. Removal is a literal replace per format family, so a pattern without
     * that piece is left as it is: "HH:mm:ss" with seconds off becomes "HH:mm", and with minutes
     * off "HH:ss". Indexes 0, 4 and 5 use Locale.CHINA and 1 to 3 Locale.US, which decides
     * locale-dependent text such as the am/pm marker; any other index gives an empty string.
     */
    private String formatTime(String timeText) {
        // This local shadows the field of the same name; the field is not touched here.
        String dateFormat;
        Date date = getAdjustedDate();
        switch(dateModel.getTimeFormatIndex()) {
            case 0:
                if(!dateModel.getHourFlag())
                    timeText = timeText.replace("HH时", "");
                if(!dateModel.getMinuteFlag())
                    timeText = timeText.replace("mm分", "");
                if(!dateModel.getSecondFlag())
                    timeText = timeText.replace("ss秒", "");
                dateFormat = new SimpleDateFormat(timeText, Locale.CHINA).format(date);
                break;
            case 1:
                if(!dateModel.getHourFlag())
                    timeText = timeText.replace("HH:", "");
                if(!dateModel.getMinuteFlag())
                    timeText = timeText.replace("mm:", "");
                if(!dateModel.getSecondFlag())
                    timeText = timeText.replace(":ss", "");
                dateFormat = new SimpleDateFormat(timeText, Locale.US).format(date);
                break;
            case 2:
            case 3:
                if(!dateModel.getHourFlag())
                    timeText = timeText.replace("hh:", "");
                if(!dateModel.getMinuteFlag())
                    timeText = timeText.replace("mm:", "");
                if(!dateModel.getSecondFlag())
                    timeText = timeText.replace(":ss", "");
                dateFormat = new SimpleDateFormat(timeText, Locale.US).format(date);
                break;
            case 4:
            case 5:
                if(!dateModel.getHourFlag())
                    timeText = timeText.replace("hh:", "");
                if(!dateModel.getMinuteFlag())
                    timeText = timeText.replace("mm:", "");
                if(!dateModel.getSecondFlag())
                    timeText = timeText.replace(":ss", "");
                dateFormat = new SimpleDateFormat(timeText, Locale.CHINA).format(date);
                break;
            default:
                dateFormat = "";
                break;
        }
        return dateFormat;
    }

    /**
     * Index 0 formats the pattern with Locale.CHINA, 1 with Locale.US, 2 ignores the pattern and
     * uses StringUtils.formatWeekDay, and any other index gives an empty string.
     */
    private String formatWeek(String weekText) {
        Date date = getAdjustedDate();
        switch(dateModel.getWeekFormatIndex()) {
            case 0:
                weekText = new SimpleDateFormat(weekText, Locale.CHINA).format(date);
                break;
            case 1:
                weekText = new SimpleDateFormat(weekText, Locale.US).format(date);
                break;
            case 2:
                weekText = StringUtils.formatWeekDay(date);
                break;
            default:
                weekText = "";
                break;
        }
        return weekText;
    }

    /**
     * Formats the adjusted date after removing the pieces for a disabled year, month or day. Each
     * index has its own separators and field order, so each case removes the separator on the side
     * that keeps the pattern joined: for index 1, "yyyy-MM-dd" with the year off becomes "MM-dd".
     * Index 0 uses Locale.CHINA and the others Locale.US, which sets the month names for indexes 5
     * and 6; unknown indexes give an empty string.
     */
    private String formatDate(String dateText) {
        String dateFormat;
        Date date = getAdjustedDate();
        switch(dateModel.getDateFormatIndex()) {
            case 0:
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace("yyyy年", "");
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM月", "");
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("dd日", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.CHINA).format(date);
                break;
            case 1:
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace("yyyy-", "");
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM-", "");
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("-dd", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            case 2:
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace("yyyy/", "");
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM/", "");
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("/dd", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            // In the slash forms 3 and 4 the year comes last, so its separator is removed from the
            // left as "/yyyy".
            case 3:
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM/", "");
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("dd/", "");
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace("/yyyy", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            case 4:
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("dd/", "");
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM/", "");
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace("/yyyy", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            case 5:
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("dd ", "");
                // Order matters here: the day piece is removed first, and the month piece then
                // depends on it. For "dd MMM.,yyyy", month off with the day kept leaves "dd,yyyy",
                // while both off leave "MMM.,yyyy" after the day step and then "yyyy".
                if(!dateModel.getMonthFlag())
                    if(dateModel.getDayFlag())
                        dateText = dateText.replace(" MMM.", "");
                    else
                        dateText = dateText.replace("MMM.,", "");
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace(",yyyy", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            case 6:
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MMM. ", "");
                // For "MMM. dd,yyyy", a month already removed leaves "dd,yyyy", so a disabled day
                // takes "dd," with it and leaves "yyyy"; with the month kept only "dd" is removed.
                if(!dateModel.getDayFlag())
                    if(dateModel.getMonthFlag())
                        dateText = dateText.replace("dd", "");
                    else
                        dateText = dateText.replace("dd,", "");

                if(!dateModel.getYearFlag())
                    dateText = dateText.replace(",yyyy", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            case 7:
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace("yyyy.", "");
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM.", "");
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace(".dd", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            case 8:
            case 9:
                if(!dateModel.getMonthFlag())
                    dateText = dateText.replace("MM.", "");
                if(!dateModel.getDayFlag())
                    dateText = dateText.replace("dd.", "");
                if(!dateModel.getYearFlag())
                    dateText = dateText.replace(".yyyy", "");
                dateFormat = new SimpleDateFormat(dateText, Locale.US).format(date);
                break;
            default:
                dateFormat = "";
                break;
        }

        return dateFormat;
    }

    /**
     * Estimates the widest selected element in pixels using the partition's font settings. One CJK
     * character and one digit are measured with a TextPaint, and measureWidth charges those widths
     * per character of the text value and of each formatted string. With a digit 8 wide, a time
     * "12:30" counts 5 × 8 = 40. Returns 0 when nothing is selected.
     */
    public int measureMaxWidth() {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setAntiAlias(false);
        textPaint.setDither(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTypeface(this.getTypeface());
        textPaint.setTextSize(this.getDateModel().getFontSize());
        textPaint.setFakeBoldText(this.getDateModel().getFontBold());
        textPaint.setUnderlineText(this.getDateModel().getFontUnderline());
        if (this.getDateModel().getFontItalic()) {
            textPaint.setTextSkewX(-0.5F);
        }
        else {
            textPaint.setTextSkewX(0.0F);
        }

        int textMaxWidth = 0;
        // Every char above 255 is priced as this CJK glyph and every other char as a digit, so
        // Latin letters of other widths are only approximated.
        int zh = (int)(textPaint.measureText("秒"));
        int en = (int)(textPaint.measureText("8"));

        // Whitespace-only text is skipped, but when text is measured its spaces count at the digit
        // width.
        if(dateModel.getTextSelect() && !dateModel.getTextValue().trim().isEmpty())
            textMaxWidth = measureWidth(dateModel.getTextValue(), zh, en);

        if (dateModel.getDateSelect()) {
            int _textMaxWidth = measureWidth(formatDate(dateFormat), zh, en);
            if(_textMaxWidth > textMaxWidth)
                textMaxWidth = _textMaxWidth;
        }

        if (dateModel.getWeekSelect()) {
            int _textMaxWidth = measureWidth(formatWeek(weekFormat), zh, en);
            if(_textMaxWidth > textMaxWidth)
                textMaxWidth = _textMaxWidth;
        }

        if(dateModel.getTimeSelect()) {
            int _textMaxWidth = measureWidth(formatTime(timeFormat), zh, en);
            if(_textMaxWidth > textMaxWidth)
                textMaxWidth = _textMaxWidth;
        }

        return textMaxWidth;
    }

    /**
     * Path of the slice list for glyph file id, e.g. id 2 reads Content/2.txt under the partition
     * directory. Callers treat an empty result as no glyphs for that file.
     */
    public String readContentFile(byte id) {
        String path = getPartitionDir() + File.separator + "Content" + File.separator + id + ".txt";
        return FileUtils.readTextFile(path, "");
    }

    /**
     * Widest slice in a cumulative offset list: "8,16,25" gives widths 8, 8 and 9, so 9. An empty
     * file gives 0, and a non-numeric entry throws NumberFormatException.
     */
    public int computeGlyphWidth(byte id) {
        int start, end;

        String txtContent = readContentFile(id);
        if(txtContent.isEmpty())
            return 0;

        int res = 0;

        String[] data = txtContent.split(",");
        for(int i = 0; i < data.length; i++) {
            if(i == 0) {
                start = 0;
                end = Integer.parseInt(data[i]);
            }
            else {
                start = Integer.parseInt(data[i - 1]);
                end = Integer.parseInt(data[i]);
            }

            res = Math.max(res, end - start);
        }
        return res;
    }

    /**
     * Re-reads all six cached widths from disk. updateSpaceWidth uses them, so it needs this first
     * to reflect the current glyph files.
     */
    public void computeGlyphWidths() {
        glyphSize0 = computeGlyphWidth((byte) 0);
        glyphSize1 = computeGlyphWidth((byte) 1);
        glyphSize2 = computeGlyphWidth((byte) 2);
        glyphSize3 = computeGlyphWidth((byte) 3);
        glyphSize4 = computeGlyphWidth((byte) 4);
        glyphSize5 = computeGlyphWidth((byte) 5);
    }

    /**
     * Skips all drawing in the common-buffer pass and when the partition is outside the visible
     * range. Otherwise the date content is drawn first and the superclass decorations after it, on
     * top.
     */
    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect realRect, Rect processRect, float stretchFactor, boolean needCommonBuffer, boolean processed) {
        if(needCommonBuffer) return;
        if(!isInRange(realRect, stretchFactor)) return;
        drawClipped(canvas, paint, realRect, processRect, stretchFactor, needCommonBuffer, processed);
        super.drawDecorations(canvas, paint, realRect, processRect, stretchFactor, needCommonBuffer, processed);
    }

    /**
     * onPositionChanged reloads this pattern from resources, so a value set here lasts only until
     * the next position change; the same holds for the time and week patterns.
     */
    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    @Override
    public void refresh() {
        // Each call builds and starts a new EffectElement with host as listener. onLayoutChanged
        // and the state queries act only on the most recent one.
        refresher = new EffectElement(this);
        refresher.setListener(host);
        refresher.setStopped(false);
        refresher.start();
    }

    /**
     * Asks the running element to stop, and when flag is true also waits for its thread to end. An
     * exception from the wait, such as an interruption, is caught and ignored.
     */
    @Override
    public void onLayoutChanged(boolean flag) {
        if(refresher != null) {
            try {
                refresher.setStopped(true);
                if(flag) refresher.join();
            }
            catch(Exception e) {;}
        }
    }

    /**
     * onPositionChanged replaces this model with the row read by font id, just as it replaces the
     * typeface.
     */
    public void setFontModel(FontModel fontModel) {
        this.fontModel = fontModel;
    }

    public void setGlyphSize0(int glyphSize0) {
        this.glyphSize0 = glyphSize0;
    }

    public void setGlyphSize1(int glyphSize1) {
        this.glyphSize1 = glyphSize1;
    }

    public void setGlyphSize3(int glyphSize3) {
        this.glyphSize3 = glyphSize3;
    }

    @Override
    public void resizeToFit(int phyID, int pageID, int scaleType, int width, Rect displaySize, int style, byte orientationTo) {
        super.resizeToFit(phyID, pageID, scaleType, width, displaySize, style, orientationTo);
    }

    public void setGlyphSize2(int glyphSize2) {
        this.glyphSize2 = glyphSize2;
    }

    public void setGlyphSize4(int glyphSize4) {
        this.glyphSize4 = glyphSize4;
    }

    public void setGlyphSize5(int glyphSize5) {
        this.glyphSize5 = glyphSize5;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setWeekFormat(String weekFormat) {
        this.weekFormat = weekFormat;
    }

    /**
     * True only when the time is shown with index 2 or 3, the two formats that formatTime runs
     * with "hh" pieces under Locale.US.
     */
    public boolean isUsTimeFormat() {
        if(dateModel.getTimeSelect() && (dateModel.getTimeFormatIndex() == 2 || dateModel.getTimeFormatIndex() == 3))
            return true;
        return false;
    }

    /**
     * True when the week is shown with index 1, formatted under Locale.US, or 2, formatted by
     * StringUtils.formatWeekDay.
     */
    public boolean isWeekLocalized() {
        if(dateModel.getWeekSelect() && (dateModel.getWeekFormatIndex() == 1 || dateModel.getWeekFormatIndex() == 2))
            return true;
        return false;
    }

    /**
     * The base partition row is written before the date row; update and delete follow the same
     * order.
     */
    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        DateDao dateDao = new DateDao(db);
        dateDao.insertDate(dateModel);
    }

    /**
     * Editable once the element reports finished, or when refresh has never run.
     */
    @Override
    public boolean isEditable() {
        if(refresher != null)
            return refresher.isFinished();
        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        DateDao dateDao = new DateDao(db);
        dateDao.updateDate(dateModel);
    }

    /**
     * Space width is the narrowest non-zero glyph width across the six files, capped at 1000 and
     * cut to 60% rounded up for italic fonts. Widths 12, 9 and zeros give 9, or ceil(5.4) = 6 in
     * italic, and all zeros give 1000, or 600 in italic. The value is stored on the model, where
     * the glyph builders read it for gaps.
     */
    public void updateSpaceWidth() {
        int size = 1000;

        if(glyphSize0 != 0) size = Math.min(size, glyphSize0);
        if(glyphSize1 != 0) size = Math.min(size, glyphSize1);
        if(glyphSize2 != 0) size = Math.min(size, glyphSize2);
        if(glyphSize3 != 0) size = Math.min(size, glyphSize3);
        if(glyphSize4 != 0) size = Math.min(size, glyphSize4);
        if(glyphSize5 != 0) size = Math.min(size, glyphSize5);

        if (dateModel.getFontItalic())
            size = (int)Math.ceil(size * 0.6);
        dateModel.setSpaceWidth(size);
    }

    /**
     * True when the date is shown with index 5 or 6, the two formats built around "MMM." pieces in
     * formatDate.
     */
    public boolean usesMonthNameDate() {
        if(dateModel.getDateSelect() && (dateModel.getDateFormatIndex() == 5 || dateModel.getDateFormatIndex() == 6))
            return true;
        return false;
    }

    /**
     * Deletes the partition directory recursively, including the Content slice lists that
     * readContentFile reads.
     */
    @Override
    public void release() {
        String path = getPartitionDir();
        FileUtils.deleteRecursively(new File(path));
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        DateDao dateDao = new DateDao(db);
        dateDao.deleteDate(dateModel);
    }

    /**
     * Reports true until refresh has started an element, then follows that element's stopped
     * state.
     */
    @Override
    public boolean needsRedraw() {
        if(refresher != null)
            return refresher.isStopped();
        return true;
    }

    public DateModel getDateModel() {
        return dateModel;
    }

    public FontModel getFontModel() {
        return fontModel;
    }

    /**
     * Centres the bitmap when it fits inside the inner width by adding the offset to newX:
     * oriented width 64 units and a bitmap 20 wide add (64 - 20) / 2 = 22 units, scaled. A bitmap
     * at least as wide as the inner area replaces newX with half the border gap instead, (64 - 60)
     * / 2 = 2 units for inner width 60.
     */
    @Override
    protected void drawAlignLeft(Canvas canvas, Paint paint, float stretchFactor, int newX, int newY, Bitmap bitmap) {
        int m = getOrientedWidthUnits((byte) 0, 1);
        int n = getInnerWidthUnits((byte) 0, 1);

        // 左右居中
        if(n > bitmap.getWidth()) {
            newX += (int) (((int) Math.ceil((m - bitmap.getWidth()) / 2)) * stretchFactor);
        }
        else {
            newX = (int) (((int) Math.ceil((m - n) / 2)) * stretchFactor);
        }
        drawBitmapScaled(canvas, paint, bitmap, newX, newY, stretchFactor);
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Vertical counterpart of drawAlignTop's left twin: a fitting bitmap gets half the spare
     * oriented height added to newY, and a bitmap at least as tall as the inner height starts at
     * half the gap between oriented and inner height.
     */
    @Override
    protected void drawAlignTop(Canvas canvas, Paint paint, float stretchFactor, int newX, int newY, Bitmap bitmap) {
        int m = getOrientedHeightUnits((byte) 0, 1);
        int n = getInnerHeightUnits((byte) 0, 1);

        // 上下居中
        if(n > bitmap.getHeight()) {
            newY += (int) (((int) Math.ceil((m - bitmap.getHeight()) / 2)) * stretchFactor);
        }
        else {
            newY = (int) (((int) Math.ceil((m - n) / 2)) * stretchFactor);
        }
        drawBitmapScaled(canvas, paint, bitmap, newX, newY, stretchFactor);
    }

    /**
     * Any context of the app reaches FkShowApp through its application context.
     */
    @Override
    public void onPositionChanged(SQLiteDatabase db, long id, Point point, int width, int height) {
        super.onPositionChanged(db, id, point, width, height);

        displayName = dateModel.getPartitionName();

        // Loads the font row named by the model's font id and resolves its typeface, which
        // measureMaxWidth later measures with.
        FontDao fontDao = new FontDao(db);
        fontModel = fontDao.getById(dateModel.getFontID());
        setTypeface(((FkShowApp) context.getApplicationContext()).getTypeface(context, fontModel));

        // When ready is set, the partition is limited to 64 by 64 and its right edge aligned with
        // the given area: width 100 at point.x 10 gives size 64 and x 100 - 64 + 10 = 46, with y
        // taken from point.y.
        if (ready) {
            dateModel.setWidth(Math.min(width, 64));
            dateModel.setHeight(Math.min(height, 64));
            dateModel.setX(width - dateModel.getWidth() + point.x);
            dateModel.setY(point.y);
        }

        // Format patterns are string resources whose names end in the format index plus one, so
        // date index 0 reads the name ending in item1. getIdentifier returns 0 for a missing name,
        // and getString then throws Resources.NotFoundException.
        String id0 = "program_property_date_date_format_item" + (dateModel.getDateFormatIndex() + 1);
        int r = context.getResources().getIdentifier(id0, "string", context.getPackageName());
        dateFormat = context.getString(r);

        id0 = "program_property_date_week_format_item" + (dateModel.getWeekFormatIndex() + 1);
        r = context.getResources().getIdentifier(id0, "string", context.getPackageName());
        weekFormat = context.getString(r);

        id0 = "program_property_date_time_format_item" + (dateModel.getTimeFormatIndex() + 1);
        r = context.getResources().getIdentifier(id0, "string", context.getPackageName());
        timeFormat = context.getString(r);
    }

    /**
     * True when any shown element uses a format that formatDate, formatTime or formatWeek run
     * under Locale.CHINA: date index 0, time index 0, 4 or 5, or week index 0.
     */
    public boolean usesDefaultFormat() {
        if(dateModel.getDateSelect() && dateModel.getDateFormatIndex() == 0)
            return true;

        if(dateModel.getTimeSelect() && (dateModel.getTimeFormatIndex() == 0 || dateModel.getTimeFormatIndex() == 4 || dateModel.getTimeFormatIndex() == 5))
            return true;

        if(dateModel.getWeekSelect() && dateModel.getWeekFormatIndex() == 0)
            return true;

        return false;
    }
}
