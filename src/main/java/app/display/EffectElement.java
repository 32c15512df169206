/*
 * Renders the glyph strips of a date and time display element into numbered PNG slots, each with a
 * comma-separated width file, and then works out where each part of the element sits. run starts
 * doDraw, which builds a TextPaint from the element's date model. When flag 2 or 16 is set, doDraw
 * clears and redraws slots 0–5 and custom-text slot 6, then crops, orients and pads them;
 * otherwise it only measures the bitmaps already saved. It finally writes X/Y coordinates for
 * text, date, week and time back into the date model. The fields lineHeight, maxHeight and
 * textExtent carry measurements from the drawing and layout steps into the position pass, so
 * positions must be computed last. The inherited stopped flag is checked between steps so a run
 * can be abandoned part way.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextPaint;

import app.config.ImageConstants;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EffectElement extends CoolBackgroundThread {

    /**
     * Built by initPaint and shared by every drawing and measuring method, so those must run after
     * initPaint; it stays null until then.
     */
    private TextPaint textPaint = null;
    /**
     * Extra canvas width given to each italic glyph and to the custom text so slanted strokes are
     * not clipped; it is only assigned in the italic branch of initPaint, otherwise it keeps its
     * previous value (initially 0).
     */
    private int italicPadding = 0;
    /**
     * Computed in initPaint as ceil(descent - ascent); every freshly drawn strip, combined line
     * and single glyph canvas uses this height.
     */
    private int lineHeight = 0; // 行高
    /**
     * Every assignment is a Math.max with the current value, so it only grows in measureHeights
     * and layoutAll; layoutPositions uses it as the height of each date, week and time row, and of
     * the whole line in single mode.
     */
    private int maxHeight = 0; // 最大的元素高度(组合行高)
    /**
     * Measured along the stacking axis: the text bitmap's height for orientations 0 and 2, its
     * width for 1 and 3. It stays 0 when there is no non-blank custom text, which lets
     * layoutPositions skip the text row.
     */
    private int textExtent = 0; // 文本元素高度

    // 年月日 时分秒 星期 上下午
    private String combinedChars = "年月日时分秒星期一二三四五六日上下午";
    // 日期
    private String dateChars = "0123456789/-:.,";
    // 月份
    private String monthChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    // 时间
    private String timeChars = "0123456789/-:.,";
    // 上下午
    private String amPmChars = "apmAPM";
    // 星期
    private String weekChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ.";

    /**
     * Same object handed to the superclass, kept with its DatePartition type so the date model,
     * frame files, glyph sizes and rotation helpers can be reached directly.
     */
    private DatePartition clockItem;

    /**
     * Nothing is drawn here; all work happens on run, which calls doDraw.
     */
    public EffectElement(DatePartition clockItem) {
        super(clockItem);
        this.clockItem = clockItem;
    }

    /**
     * Joins per-glyph bitmaps left to right into one strip of height lineHeight; width must be the
     * sum of the pieces' widths, which is exactly what renderGlyphs returns.
     */
    private Bitmap combineBitmaps(ArrayList<Bitmap> arrayList, int width) {
        int offset = 0;
        Bitmap createBitmap = Bitmap.createBitmap(width, this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        // -16777216 is 0xFF000000, opaque black, the background used by every canvas in this
        // class.
        canvas.drawColor(-16777216);
        Iterator<Bitmap> it = arrayList.iterator();
        while (it.hasNext()) {
            Bitmap next = it.next();
            // Pieces are top-aligned at y 0; with widths 10, 12 and 8 they land at x 0, 10 and 22
            // in a 30-wide strip.
            canvas.drawBitmap(next, (float) offset, 0.0f, null);
            offset += next.getWidth();
        }
        return createBitmap;
    }

    /**
     * Computes the origin of each visible part and stores it in the date model; it depends on
     * maxHeight and textExtent having been set by measureHeights or layoutAll, and on cellHeight
     * from initPaint.
     */
    private void layoutPositions() {
        int x = this.clockItem.getDateModel().getX();
        int y = this.clockItem.getDateModel().getY();
        // The centred point from getCenteredPoint gives the base posX/posY; the later vertical
        // centring is added on top of it.
        Point point = this.clockItem.getCenteredPoint(x, y, 1);
        int posX = point.x;
        int posY = point.y;
        // Every coordinate is reset first so parts that are not selected end up at 0,0 rather than
        // keeping values from an earlier layout.
        this.clockItem.getDateModel().setTextX(0);
        this.clockItem.getDateModel().setDateX(0);
        this.clockItem.getDateModel().setWeekX(0);
        this.clockItem.getDateModel().setTimeX(0);
        this.clockItem.getDateModel().setTextY(0);
        this.clockItem.getDateModel().setDateY(0);
        this.clockItem.getDateModel().setWeekY(0);
        this.clockItem.getDateModel().setTimeY(0);
        int gap = 0;
        // Holds the Y of each shown part, packed from index 0 in the order text, date, week, time;
        // the orientation pass below re-reads these slots by index.
        int[] positions = {0, 0, 0, 0};
        int count = 0;
        // Single mode puts every selected part at the same point, because they share one line of
        // height maxHeight.
        if (this.clockItem.getDateModel().getSingleSelect()) {
            if (this.cellHeight > this.maxHeight) {
                // Centres the line vertically: with cellHeight 40 and maxHeight 20, posY moves
                // down by 10. If the line is taller than the cell, it stays at the top.
                posY += (int) Math.ceil((this.cellHeight - this.maxHeight) / 2);
            }
            // Custom text only counts when it is selected and not blank after trimming; the same
            // test is repeated everywhere text is placed.
            if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                this.clockItem.getDateModel().setTextX(posX);
                this.clockItem.getDateModel().setTextY(posY);
            }
            if (this.clockItem.getDateModel().getDateSelect()) {
                this.clockItem.getDateModel().setDateX(posX);
                this.clockItem.getDateModel().setDateY(posY);
            }
            if (this.clockItem.getDateModel().getWeekSelect()) {
                this.clockItem.getDateModel().setWeekX(posX);
                this.clockItem.getDateModel().setWeekY(posY);
            }
            if (this.clockItem.getDateModel().getTimeSelect()) {
                this.clockItem.getDateModel().setTimeX(posX);
                this.clockItem.getDateModel().setTimeY(posY);
            }
        } else {
            if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                // gap briefly holds the text height so it can seed totalHeight; it is recomputed
                // before being used as a gap.
                gap = this.textExtent;
                count = 1;
            }
            int totalHeight = gap;
            if (this.clockItem.getDateModel().getDateSelect()) {
                totalHeight += this.maxHeight;
                count++;
            }
            if (this.clockItem.getDateModel().getWeekSelect()) {
                totalHeight += this.maxHeight;
                count++;
            }
            if (this.clockItem.getDateModel().getTimeSelect()) {
                totalHeight += this.maxHeight;
                count++;
            }
            // When the rows fit, the free space is spread between the rows; otherwise the else
            // branch below stacks them with no gaps from the top.
            if (this.cellHeight > totalHeight) {
                if (count >= 2) {
                    int gaps = count - 1;
                    // Example: cellHeight 100 with text 20 and date and time rows of 30 gives
                    // totalHeight 80, count 3 and gaps 2, so gap is 10. The leftover, 100 - 80 -
                    // 20 = 0, adds nothing to posY.
                    gap = (int) Math.floor((this.cellHeight - totalHeight) / gaps);
                    posY += (int) Math.floor((this.cellHeight - totalHeight - gaps * gap) / 2);
                } else {
                    // With one row (or none) there is nothing to spread, so the row is centred
                    // instead: cellHeight 100 and total 30 move posY down by 35.
                    posY += (int) Math.ceil((this.cellHeight - totalHeight) / 2);
                    gap = 0;
                }
                // index tracks the next free slot in positions, so each following row takes the
                // slot after the last one filled.
                int index = 0;
                if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                    this.clockItem.getDateModel().setTextY(posY);
                    positions[0] = posY;
                    // Continuing the example, text at posY, date at posY + 30, time at posY + 70.
                    posY += gap + this.textExtent;
                    index = 0 + 1;
                }
                if (this.clockItem.getDateModel().getDateSelect()) {
                    this.clockItem.getDateModel().setDateY(posY);
                    positions[index] = posY;
                    posY += gap + this.maxHeight;
                    index++;
                }
                if (this.clockItem.getDateModel().getWeekSelect()) {
                    this.clockItem.getDateModel().setWeekY(posY);
                    positions[index] = posY;
                    posY += gap + this.maxHeight;
                    index++;
                }
                if (this.clockItem.getDateModel().getTimeSelect()) {
                    this.clockItem.getDateModel().setTimeY(posY);
                    positions[index] = posY;
                }
            } else {
                // Overflow case: rows are packed edge to edge from the top and may run past
                // cellHeight.
                int index;
                if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                    this.clockItem.getDateModel().setTextY(posY);
                    positions[0] = posY;
                    posY += this.textExtent;
                    index = 0 + 1;
                } else {
                    index = 0;
                }
                if (this.clockItem.getDateModel().getDateSelect()) {
                    this.clockItem.getDateModel().setDateY(posY);
                    positions[index] = posY;
                    posY += this.maxHeight;
                    index++;
                }
                if (this.clockItem.getDateModel().getWeekSelect()) {
                    this.clockItem.getDateModel().setWeekY(posY);
                    positions[index] = posY;
                    posY += this.maxHeight;
                    index++;
                }
                if (this.clockItem.getDateModel().getTimeSelect()) {
                    this.clockItem.getDateModel().setTimeY(posY);
                    positions[index] = posY;
                }
            }
        }
        // Second pass, which rewrites the coordinates for the orientation. index starts at 1 on
        // the assumption that slot 0 is taken, and is reset to 0 where the first expected part is
        // absent.
        int index = 1;
        if (this.clockItem.getDateModel().getSingleSelect()) {
            int orientationT = this.clockItem.getDateModel().getOrientationT();
            // For orientations 1 and 3 the shared point is transposed, so X gets the centred posY
            // and Y gets posX; other orientations keep the values set above.
            if (orientationT == 1 || orientationT == 3) {
                if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                    this.clockItem.getDateModel().setTextX(posY);
                    this.clockItem.getDateModel().setTextY(posX);
                }
                if (this.clockItem.getDateModel().getDateSelect()) {
                    this.clockItem.getDateModel().setDateX(posY);
                    this.clockItem.getDateModel().setDateY(posX);
                }
                if (this.clockItem.getDateModel().getWeekSelect()) {
                    this.clockItem.getDateModel().setWeekX(posY);
                    this.clockItem.getDateModel().setWeekY(posX);
                }
                if (this.clockItem.getDateModel().getTimeSelect()) {
                    this.clockItem.getDateModel().setTimeX(posY);
                    this.clockItem.getDateModel().setTimeY(posX);
                    return;
                }
                return;
            }
            return;
        }
        // Multi mode: orientation 0 falls through every branch and returns with the stacked Y
        // values and all X values at 0.
        int orientationT2 = this.clockItem.getDateModel().getOrientationT();
        if (orientationT2 != 1) {
            if (orientationT2 != 2) {
                // Orientation 3 turns the rows into columns in forward order: each part's X
                // becomes its stacked offset and every Y is 0.
                if (orientationT2 == 3) {
                    this.clockItem.getDateModel().setTimeY(0);
                    this.clockItem.getDateModel().setWeekY(0);
                    this.clockItem.getDateModel().setDateY(0);
                    this.clockItem.getDateModel().setTextY(0);
                    if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                        this.clockItem.getDateModel().setTextX(positions[0]);
                    } else {
                        // Without text, date reads slot 0, because positions was packed without a
                        // text entry.
                        index = 0;
                    }
                    if (this.clockItem.getDateModel().getDateSelect()) {
                        this.clockItem.getDateModel().setDateX(positions[index]);
                        index++;
                    }
                    if (this.clockItem.getDateModel().getWeekSelect()) {
                        this.clockItem.getDateModel().setWeekX(positions[index]);
                        index++;
                    }
                    if (this.clockItem.getDateModel().getTimeSelect()) {
                        this.clockItem.getDateModel().setTimeX(positions[index]);
                        return;
                    }
                    return;
                }
                return;
            }
            // Orientation 2 keeps rows but assigns them in reverse: time takes slot 0, then week,
            // date and text. With positions [10, 40, 70] for text, date and time, time gets Y 10,
            // date 40 and text 70.
            this.clockItem.getDateModel().setTextX(0);
            this.clockItem.getDateModel().setDateX(0);
            this.clockItem.getDateModel().setWeekX(0);
            this.clockItem.getDateModel().setTimeX(0);
            if (this.clockItem.getDateModel().getTimeSelect()) {
                this.clockItem.getDateModel().setTimeY(positions[0]);
                // If time is not selected, week (or the next present part) starts reading from
                // slot 0 instead.
                index = 0 + 1;
            } else {
                index = 0;
            }
            if (this.clockItem.getDateModel().getWeekSelect()) {
                this.clockItem.getDateModel().setWeekY(positions[index]);
                index++;
            }
            if (this.clockItem.getDateModel().getDateSelect()) {
                this.clockItem.getDateModel().setDateY(positions[index]);
                index++;
            }
            if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                this.clockItem.getDateModel().setTextY(positions[index]);
                return;
            }
            return;
        }
        // Orientation 1 makes columns in reverse order: time gets positions[0] as X, then week,
        // date and text, and all Y values are 0.
        this.clockItem.getDateModel().setTimeY(0);
        this.clockItem.getDateModel().setWeekY(0);
        this.clockItem.getDateModel().setDateY(0);
        this.clockItem.getDateModel().setTextY(0);
        if (this.clockItem.getDateModel().getTimeSelect()) {
            this.clockItem.getDateModel().setTimeX(positions[0]);
            index = 0 + 1;
        } else {
            index = 0;
        }
        if (this.clockItem.getDateModel().getWeekSelect()) {
            this.clockItem.getDateModel().setWeekX(positions[index]);
            index++;
        }
        if (this.clockItem.getDateModel().getDateSelect()) {
            this.clockItem.getDateModel().setDateX(positions[index]);
            index++;
        }
        if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
            this.clockItem.getDateModel().setTextX(positions[index]);
        }
    }

    /**
     * Used when no redraw flag is set: reads the bitmaps saved by an earlier run, which layoutAll
     * already cropped and padded, and only raises maxHeight and sets textExtent from them. Missing
     * slots return null and are skipped.
     */
    private void measureHeights() {
        Bitmap bitmap0 = this.clockItem.loadFrameFile("Bitmap", 0);
        if (bitmap0 != null) {
            this.maxHeight = Math.max(this.maxHeight, bitmap0.getHeight());
        }
        Bitmap bitmap1 = this.clockItem.loadFrameFile("Bitmap", 1);
        if (bitmap1 != null) {
            this.maxHeight = Math.max(this.maxHeight, bitmap1.getHeight());
        }
        Bitmap bitmap2 = this.clockItem.loadFrameFile("Bitmap", 2);
        if (bitmap2 != null) {
            this.maxHeight = Math.max(this.maxHeight, bitmap2.getHeight());
        }
        Bitmap bitmap3 = this.clockItem.loadFrameFile("Bitmap", 3);
        if (bitmap3 != null) {
            this.maxHeight = Math.max(this.maxHeight, bitmap3.getHeight());
        }
        Bitmap bitmap4 = this.clockItem.loadFrameFile("Bitmap", 4);
        if (bitmap4 != null) {
            this.maxHeight = Math.max(this.maxHeight, bitmap4.getHeight());
        }
        Bitmap bitmap5 = this.clockItem.loadFrameFile("Bitmap", 5);
        if (bitmap5 != null) {
            this.maxHeight = Math.max(this.maxHeight, bitmap5.getHeight());
        }
        // Slot 6 is only consulted when custom text is shown; its extent is the height for
        // orientations 0 and 2 and the width for 1 and 3, matching how layoutAll saved it rotated.
        if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
            Bitmap bitmap6 = this.clockItem.loadFrameFile("Bitmap", 6);
            if (bitmap6 != null) {
                if (this.clockItem.getDateModel().getOrientationT() == 0 || this.clockItem.getDateModel().getOrientationT() == 2) {
                    this.textExtent = bitmap6.getHeight();
                } else {
                    this.textExtent = bitmap6.getWidth();
                }
                // Only in single mode does the text share the line height with the other parts; in
                // multi mode it keeps its own row height, textExtent.
                if (this.clockItem.getDateModel().getSingleSelect()) {
                    this.maxHeight = Math.max(this.maxHeight, this.textExtent);
                }
            }
        }
    }

    /**
     * Deletes the strips and width files for slots 0–5 and zeroes their glyph sizes and the space
     * width. A strip that is not redrawn in this run is left absent and reports size 0. Slot 6 is
     * removed separately in doDraw.
     */
    private void clearCache() {
        deleteImage("Bitmap", 0);
        deleteImage("Bitmap", 1);
        deleteImage("Bitmap", 2);
        deleteImage("Bitmap", 3);
        deleteImage("Bitmap", 4);
        deleteImage("Bitmap", 5);
        deleteTextFile("Content", 0);
        deleteTextFile("Content", 1);
        deleteTextFile("Content", 2);
        deleteTextFile("Content", 3);
        deleteTextFile("Content", 4);
        deleteTextFile("Content", 5);
        this.clockItem.setGlyphSize0(0);
        this.clockItem.setGlyphSize1(0);
        this.clockItem.setGlyphSize2(0);
        this.clockItem.setGlyphSize3(0);
        this.clockItem.setGlyphSize4(0);
        this.clockItem.setGlyphSize5(0);
        this.clockItem.getDateModel().setSpaceWidth(0);
    }

    /**
     * Each draw*Line method picks the per-glyph italic path or the one-pass upright path from the
     * fontItalic setting; both write the same slot number and width-file format.
     */
    private void drawCombinedLine() {
        if (!this.clockItem.getDateModel().getFontItalic()) {
            drawCombinedUpright();
        } else {
            drawCombinedItalic();
        }
    }

    private void drawDateLine() {
        if (!this.clockItem.getDateModel().getFontItalic()) {
            drawDateUpright();
        } else {
            drawDateItalic();
        }
    }

    private void drawMonthLine() {
        if (!this.clockItem.getDateModel().getFontItalic()) {
            drawMonthUpright();
        } else {
            drawMonthItalic();
        }
    }

    /**
     * Renders the four combined segments, each in its own colour, into one list of 3 + 3 + 9 + 3 =
     * 18 glyphs. That matches the 18 characters of combinedChars, which layoutAll later uses to
     * slice this strip.
     */
    private void drawCombinedItalic() {
        ArrayList arrayList = new ArrayList();
        int width = renderGlyphs(arrayList, "年月日", this.clockItem.getDateModel().getDateRGB(), (byte) 0);
        // Each stopped check abandons the strip before the next costly step, which can leave a
        // bitmap saved without its width file.
        if (!this.stopped) {
            int width2 = width + renderGlyphs(arrayList, "时分秒", this.clockItem.getDateModel().getTimeRGB(), (byte) 0);
            if (!this.stopped) {
                int width3 = width2 + renderGlyphs(arrayList, "星期一二三四五六日", this.clockItem.getDateModel().getWeekRGB(), (byte) 0);
                if (!this.stopped) {
                    int width4 = width3 + renderGlyphs(arrayList, "上下午", this.clockItem.getDateModel().getTimeRGB(), (byte) 0);
                    if (!this.stopped) {
                        Bitmap combined = combineBitmaps(arrayList, width4);
                        if (!this.stopped) {
                            savePngFile("Bitmap", combined, 0);
                            if (!this.stopped) {
                                // Orientations 1 and 3 store each glyph's own width; 0, 2 and any
                                // other value store running totals. readGlyphSizes undoes this, so
                                // both places must keep the same orientation split.
                                int orientationT = this.clockItem.getDateModel().getOrientationT();
                                if (orientationT == 0) {
                                    writeCumulativeWidths(arrayList, (byte) 0);
                                } else if (orientationT == 1 || orientationT == 3) {
                                    writeGlyphWidths(arrayList, (byte) 0);
                                } else {
                                    writeCumulativeWidths(arrayList, (byte) 0);
                                }
                                DatePartition clockItem = this.clockItem;
                                // Glyph size for slot 0 is set only after the bitmap and its width
                                // file have been saved.
                                clockItem.setGlyphSize0(clockItem.computeGlyphWidth((byte) 0));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Slot 1 holds the digits and separators of dateChars in the date colour.
     */
    private void drawDateItalic() {
        ArrayList arrayList = new ArrayList();
        int width = renderGlyphs(arrayList, dateChars, this.clockItem.getDateModel().getDateRGB(), (byte) 1);
        if (!this.stopped) {
            Bitmap combined = combineBitmaps(arrayList, width);
            if (!this.stopped) {
                savePngFile("Bitmap", combined, 1);
                if (!this.stopped) {
                    int orientationT = this.clockItem.getDateModel().getOrientationT();
                    if (orientationT == 0) {
                        writeCumulativeWidths(arrayList, (byte) 1);
                    } else if (orientationT == 1 || orientationT == 3) {
                        writeGlyphWidths(arrayList, (byte) 1);
                    } else {
                        writeCumulativeWidths(arrayList, (byte) 1);
                    }
                    DatePartition clockItem = this.clockItem;
                    clockItem.setGlyphSize1(clockItem.computeGlyphWidth((byte) 1));
                }
            }
        }
    }

    /**
     * Slot 3 holds the month letters of monthChars and uses the date colour rather than a separate
     * one.
     */
    private void drawMonthItalic() {
        ArrayList arrayList = new ArrayList();
        int width = renderGlyphs(arrayList, monthChars, this.clockItem.getDateModel().getDateRGB(), (byte) 3);
        if (!this.stopped) {
            Bitmap combined = combineBitmaps(arrayList, width);
            if (!this.stopped) {
                savePngFile("Bitmap", combined, 3);
                if (!this.stopped) {
                    int orientationT = this.clockItem.getDateModel().getOrientationT();
                    if (orientationT == 0) {
                        writeCumulativeWidths(arrayList, (byte) 3);
                    } else if (orientationT == 1 || orientationT == 3) {
                        writeGlyphWidths(arrayList, (byte) 3);
                    } else {
                        writeCumulativeWidths(arrayList, (byte) 3);
                    }
                    DatePartition clockItem = this.clockItem;
                    clockItem.setGlyphSize3(clockItem.computeGlyphWidth((byte) 3));
                }
            }
        }
    }

    // 斜體: 逐字繪製後裁切左右空白
    private int renderGlyphs(ArrayList<Bitmap> arrayList, String str, int color, byte type) {
        // One colour for the whole call; drawCombinedItalic calls this once per segment so each
        // segment can differ.
        this.textPaint.setColor(color);
        int total = 0;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            // Canvas width is the measured advance rounded up plus italicPadding: 11.3 measured
            // with padding 6 gives 12 + 6 = 18 pixels.
            Bitmap createBitmap = Bitmap.createBitmap(((int) Math.ceil((double) this.textPaint.measureText(substring))) + this.italicPadding, this.lineHeight, ImageConstants.config);
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawColor(-16777216);
            // The baseline sits at |ascent| so the tallest glyph touches row 0 and lineHeight
            // leaves room for the descent.
            canvas.drawText(substring, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
            // The left and right blank-column counts are passed to the crop, so each entry's
            // width, and the total returned, is the inked width rather than the advance.
            Bitmap cropTrailing = BitmapUtils.cropTrailing(createBitmap, BitmapUtils.countLeftBlankColumns(createBitmap), BitmapUtils.countRightBlankColumns(createBitmap));
            arrayList.add(cropTrailing);
            total += cropTrailing.getWidth();
        }
        return total;
    }

    /**
     * Slot 2 holds timeChars in the time colour.
     */
    private void drawTimeItalic() {
        ArrayList arrayList = new ArrayList();
        int width = renderGlyphs(arrayList, timeChars, this.clockItem.getDateModel().getTimeRGB(), (byte) 2);
        if (!this.stopped) {
            Bitmap combined = combineBitmaps(arrayList, width);
            if (!this.stopped) {
                savePngFile("Bitmap", combined, 2);
                if (!this.stopped) {
                    int orientationT = this.clockItem.getDateModel().getOrientationT();
                    if (orientationT == 0) {
                        writeCumulativeWidths(arrayList, (byte) 2);
                    } else if (orientationT == 1 || orientationT == 3) {
                        writeGlyphWidths(arrayList, (byte) 2);
                    } else {
                        writeCumulativeWidths(arrayList, (byte) 2);
                    }
                    DatePartition clockItem = this.clockItem;
                    clockItem.setGlyphSize2(clockItem.computeGlyphWidth((byte) 2));
                }
            }
        }
    }

    /**
     * Slot 4 holds the am/pm letters in the time colour.
     */
    private void drawAmPmItalic() {
        ArrayList arrayList = new ArrayList();
        int width = renderGlyphs(arrayList, amPmChars, this.clockItem.getDateModel().getTimeRGB(), (byte) 4);
        if (!this.stopped) {
            Bitmap combined = combineBitmaps(arrayList, width);
            if (!this.stopped) {
                savePngFile("Bitmap", combined, 4);
                if (!this.stopped) {
                    int orientationT = this.clockItem.getDateModel().getOrientationT();
                    if (orientationT == 0) {
                        writeCumulativeWidths(arrayList, (byte) 4);
                    } else if (orientationT == 1 || orientationT == 3) {
                        writeGlyphWidths(arrayList, (byte) 4);
                    } else {
                        writeCumulativeWidths(arrayList, (byte) 4);
                    }
                    DatePartition clockItem = this.clockItem;
                    clockItem.setGlyphSize4(clockItem.computeGlyphWidth((byte) 4));
                }
            }
        }
    }

    /**
     * Slot 5 holds the weekday letters and dot of weekChars in the week colour.
     */
    private void drawWeekItalic() {
        ArrayList arrayList = new ArrayList();
        int width = renderGlyphs(arrayList, weekChars, this.clockItem.getDateModel().getWeekRGB(), (byte) 5);
        if (!this.stopped) {
            Bitmap combined = combineBitmaps(arrayList, width);
            if (!this.stopped) {
                savePngFile("Bitmap", combined, 5);
                if (!this.stopped) {
                    int orientationT = this.clockItem.getDateModel().getOrientationT();
                    if (orientationT == 0) {
                        writeCumulativeWidths(arrayList, (byte) 5);
                    } else if (orientationT == 1 || orientationT == 3) {
                        writeGlyphWidths(arrayList, (byte) 5);
                    } else {
                        writeCumulativeWidths(arrayList, (byte) 5);
                    }
                    DatePartition clockItem = this.clockItem;
                    clockItem.setGlyphSize5(clockItem.computeGlyphWidth((byte) 5));
                }
            }
        }
    }

    /**
     * Upright text is drawn in one pass per segment onto a canvas as wide as the whole combined
     * string, so glyph boundaries come from measured widths rather than cropping.
     */
    private void drawCombinedUpright() {
        // 字型元素-合併行-直體
        Bitmap createBitmap = Bitmap.createBitmap((int) Math.ceil((double) this.textPaint.measureText(this.combinedChars)), this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        int i = 0;
        this.textPaint.setColor(this.clockItem.getDateModel().getDateRGB());
        // Each segment is drawn at the running x offset, which advances by the ceiling of that
        // segment's measured width.
        canvas.drawText("年月日", 0, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        int ceil = i + ((int) Math.ceil((double) this.textPaint.measureText("年月日")));
        this.textPaint.setColor(this.clockItem.getDateModel().getTimeRGB());
        canvas.drawText("时分秒", ceil, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        int ceil2 = ceil + ((int) Math.ceil((double) this.textPaint.measureText("时分秒")));
        this.textPaint.setColor(this.clockItem.getDateModel().getWeekRGB());
        canvas.drawText("星期一二三四五六日", ceil2, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        int ceil3 = ceil2 + ((int) Math.ceil((double) this.textPaint.measureText("星期一二三四五六日")));
        this.textPaint.setColor(this.clockItem.getDateModel().getTimeRGB());
        canvas.drawText("上下午", ceil3, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        // Stop is checked only after all four segments are drawn.
        if (!this.stopped) {
            savePngFile("Bitmap", createBitmap, 0);
            if (!this.stopped) {
                int orientationT = this.clockItem.getDateModel().getOrientationT();
                if (orientationT == 0) {
                    // The width file is measured from combinedChars as one string, not from the
                    // four coloured segments, so its 18 entries line up with the characters in
                    // drawing order.
                    writeCumulativeTextWidths(this.combinedChars, (byte) 0);
                } else if (orientationT == 1 || orientationT == 3) {
                    writeCharTextWidths(this.combinedChars, (byte) 0);
                } else {
                    writeCumulativeTextWidths(this.combinedChars, (byte) 0);
                }
                DatePartition clockItem = this.clockItem;
                clockItem.setGlyphSize0(clockItem.computeGlyphWidth((byte) 0));
            }
        }
    }

    /**
     * Slot 1 upright: the whole dateChars string is drawn at x 0 in the date colour on a canvas of
     * its rounded-up width.
     */
    private void drawDateUpright() {
        Bitmap createBitmap = Bitmap.createBitmap((int) Math.ceil((double) this.textPaint.measureText(dateChars)), this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        this.textPaint.setColor(this.clockItem.getDateModel().getDateRGB());
        canvas.drawText(dateChars, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        if (!this.stopped) {
            savePngFile("Bitmap", createBitmap, 1);
            if (!this.stopped) {
                int orientationT = this.clockItem.getDateModel().getOrientationT();
                if (orientationT == 0) {
                    // Cumulative widths come from measuring growing prefixes of the string, so
                    // they include any spacing between adjacent characters.
                    writeCumulativeTextWidths(dateChars, (byte) 1);
                } else if (orientationT == 1 || orientationT == 3) {
                    writeCharTextWidths(dateChars, (byte) 1);
                } else {
                    writeCumulativeTextWidths(dateChars, (byte) 1);
                }
                DatePartition clockItem = this.clockItem;
                clockItem.setGlyphSize1(clockItem.computeGlyphWidth((byte) 1));
            }
        }
    }

    /**
     * Slot 3 upright: monthChars in the date colour.
     */
    private void drawMonthUpright() {
        Bitmap createBitmap = Bitmap.createBitmap((int) Math.ceil((double) this.textPaint.measureText(monthChars)), this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        this.textPaint.setColor(this.clockItem.getDateModel().getDateRGB());
        canvas.drawText(monthChars, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        if (!this.stopped) {
            savePngFile("Bitmap", createBitmap, 3);
            if (!this.stopped) {
                int orientationT = this.clockItem.getDateModel().getOrientationT();
                if (orientationT == 0) {
                    writeCumulativeTextWidths(monthChars, (byte) 3);
                } else if (orientationT == 1 || orientationT == 3) {
                    writeCharTextWidths(monthChars, (byte) 3);
                } else {
                    writeCumulativeTextWidths(monthChars, (byte) 3);
                }
                DatePartition clockItem = this.clockItem;
                clockItem.setGlyphSize3(clockItem.computeGlyphWidth((byte) 3));
            }
        }
    }

    /**
     * Slot 2 upright: timeChars in the time colour.
     */
    private void drawTimeUpright() {
        Bitmap createBitmap = Bitmap.createBitmap((int) Math.ceil((double) this.textPaint.measureText(timeChars)), this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        this.textPaint.setColor(this.clockItem.getDateModel().getTimeRGB());
        canvas.drawText(timeChars, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        if (!this.stopped) {
            savePngFile("Bitmap", createBitmap, 2);
            if (!this.stopped) {
                int orientationT = this.clockItem.getDateModel().getOrientationT();
                if (orientationT == 0) {
                    writeCumulativeTextWidths(timeChars, (byte) 2);
                } else if (orientationT == 1 || orientationT == 3) {
                    writeCharTextWidths(timeChars, (byte) 2);
                } else {
                    writeCumulativeTextWidths(timeChars, (byte) 2);
                }
                DatePartition clockItem = this.clockItem;
                clockItem.setGlyphSize2(clockItem.computeGlyphWidth((byte) 2));
            }
        }
    }

    /**
     * Slot 4 upright: amPmChars in the time colour.
     */
    private void drawAmPmUpright() {
        Bitmap createBitmap = Bitmap.createBitmap((int) Math.ceil((double) this.textPaint.measureText(amPmChars)), this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        this.textPaint.setColor(this.clockItem.getDateModel().getTimeRGB());
        canvas.drawText(amPmChars, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        if (!this.stopped) {
            savePngFile("Bitmap", createBitmap, 4);
            if (!this.stopped) {
                int orientationT = this.clockItem.getDateModel().getOrientationT();
                if (orientationT == 0) {
                    writeCumulativeTextWidths(amPmChars, (byte) 4);
                } else if (orientationT == 1 || orientationT == 3) {
                    writeCharTextWidths(amPmChars, (byte) 4);
                } else {
                    writeCumulativeTextWidths(amPmChars, (byte) 4);
                }
                DatePartition clockItem = this.clockItem;
                clockItem.setGlyphSize4(clockItem.computeGlyphWidth((byte) 4));
            }
        }
    }

    /**
     * Slot 5 upright: weekChars in the week colour.
     */
    private void drawWeekUpright() {
        Bitmap createBitmap = Bitmap.createBitmap((int) Math.ceil((double) this.textPaint.measureText(weekChars)), this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        this.textPaint.setColor(this.clockItem.getDateModel().getWeekRGB());
        canvas.drawText(weekChars, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        if (!this.stopped) {
            savePngFile("Bitmap", createBitmap, 5);
            if (!this.stopped) {
                int orientationT = this.clockItem.getDateModel().getOrientationT();
                if (orientationT == 0) {
                    writeCumulativeTextWidths(weekChars, (byte) 5);
                } else if (orientationT == 1 || orientationT == 3) {
                    writeCharTextWidths(weekChars, (byte) 5);
                } else {
                    writeCumulativeTextWidths(weekChars, (byte) 5);
                }
                DatePartition clockItem = this.clockItem;
                clockItem.setGlyphSize5(clockItem.computeGlyphWidth((byte) 5));
            }
        }
    }

    /**
     * Draws the custom text into slot 6 in the font colour, with italicPadding added for slant. It
     * writes no width file and checks no stop flag; layoutAll later rotates and saves it again.
     */
    private void drawCustomText() {
        String textValue = this.clockItem.getDateModel().getTextValue();
        Bitmap createBitmap = Bitmap.createBitmap(((int) Math.ceil((double) this.textPaint.measureText(textValue))) + this.italicPadding, this.lineHeight, ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        this.textPaint.setColor(this.clockItem.getDateModel().getFontColorRGB());
        canvas.drawText(textValue, 0.0f, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        // Non-blank text is cropped on all four sides to its inked box; blank text keeps the full
        // canvas.
        savePngFile("Bitmap", !textValue.trim().equals("") ? BitmapUtils.cropBy(createBitmap, BitmapUtils.countTopBlankRows(createBitmap), BitmapUtils.countBottomBlankRows(createBitmap), BitmapUtils.countLeftBlankColumns(createBitmap), BitmapUtils.countRightBlankColumns(createBitmap)) : createBitmap, 6);
    }

    /**
     * Slot 2 dispatcher, chosen by fontItalic like the others.
     */
    private void drawTimeLine() {
        if (!this.clockItem.getDateModel().getFontItalic()) {
            drawTimeUpright();
        } else {
            drawTimeItalic();
        }
    }

    private void drawAmPmLine() {
        if (!this.clockItem.getDateModel().getFontItalic()) {
            drawAmPmUpright();
        } else {
            drawAmPmItalic();
        }
    }

    private void drawWeekLine() {
        if (!this.clockItem.getDateModel().getFontItalic()) {
            drawWeekUpright();
        } else {
            drawWeekItalic();
        }
    }

    /**
     * Returns 0 for an empty list; it is used as the strip height for orientations 1 and 3, so
     * every entry should be non-negative.
     */
    private int maxValue(List<Integer> list) {
        int max = 0;
        for (int i = 0; i < list.size(); i++) {
            max = Math.max(max, list.get(i).intValue());
        }
        return max;
    }

    /**
     * Reads a slot's width file back as one width per glyph, in the same order as the slot's
     * character string.
     */
    private List<Integer> readGlyphSizes(byte type) {
        int previous;
        ArrayList arrayList = new ArrayList();
        String content = this.clockItem.readContentFile(type);
        // A missing or empty width file gives an empty list; the orient methods would then fail on
        // their first index, and doDraw's catch handles that.
        if (content.isEmpty()) {
            return arrayList;
        }
        String[] split = content.split(",");
        if (this.clockItem.getDateModel().getOrientationT() == 0 || this.clockItem.getDateModel().getOrientationT() == 2) {
            // 横向存的是累计宽度, 转成逐字宽度
            previous = 0;
            for (String str : split) {
                int parseInt = Integer.parseInt(str);
                arrayList.add(Integer.valueOf(parseInt - previous));
                previous = parseInt;
            }
        } else {
            // Orientations 1 and 3 already store per-glyph widths, so "10,12,8" is read as is.
            for (String str2 : split) {
                arrayList.add(Integer.valueOf(Integer.parseInt(str2)));
            }
        }
        return arrayList;
    }

    /**
     * Sets up the paint and all size fields for the run; it does nothing once stopped is set.
     */
    private void initPaint() {
        if (!this.stopped) {
            // Flag 1 is Paint.ANTI_ALIAS_FLAG, which the next line switches off, so glyph edges
            // are drawn without anti-aliasing.
            TextPaint textPaint = new TextPaint(1);
            this.textPaint = textPaint;
            textPaint.setAntiAlias(false);
            this.textPaint.setDither(true);
            this.textPaint.setStyle(Paint.Style.FILL);
            this.textPaint.setColor(this.clockItem.getDateModel().getFontColorRGB());
            this.textPaint.setTypeface(this.clockItem.getTypeface());
            this.textPaint.setTextSize((float) this.clockItem.getDateModel().getFontSize());
            this.textPaint.setFakeBoldText(this.clockItem.getDateModel().getFontBold());
            this.textPaint.setUnderlineText(this.clockItem.getDateModel().getFontUnderline());
            if (this.clockItem.getDateModel().getFontItalic()) {
                // A negative skew slants glyphs to the right; italicPadding adds the descent plus
                // 2 pixels of spare width for that overhang.
                this.textPaint.setTextSkewX(-0.5f);
                this.italicPadding = ((int) Math.abs(this.textPaint.getFontMetrics().descent)) + 2;
            } else {
                this.textPaint.setTextSkewX(0.0f);
            }
            // cellHeight and cellWidth are inherited fields, taken from the partition's inner size
            // for the current orientation; layoutPositions centres within cellHeight.
            this.cellHeight = this.clockItem.getInnerHeightUnits(this.clockItem.getDateModel().getOrientationT(), 1);
            this.cellWidth = this.clockItem.getInnerWidthUnits(this.clockItem.getDateModel().getOrientationT(), 1);
            // Example: ascent -18.5 and descent 4.2 give a lineHeight of ceil(22.7) = 23.
            this.lineHeight = (int) Math.ceil((double) (this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent));
        }
    }

    /**
     * The run proceeds in stages. Update bit 16 or bit 2 clears and redraws strips 0–5 and
     * text bitmap 6. Heights and orientation come next, then positions, then the background under
     * bit 0x200, then database re-create flags under bit 1. Every exit path sets stopped and
     * finished.
     */
    private void doDraw() {
        // Created only when flag 1 requests the database step, so every cleanup path checks it for
        // null before ending the transaction.
        DatabaseManager databaseManager = null;
        try {
            initPaint();
            // Glyph widths are computed before the redraw check; clearCache may then zero them,
            // and each redrawn strip sets its own again.
            this.clockItem.computeGlyphWidths();
            // Bit 16 or bit 2 forces a full redraw of the strips; without either, the files
            // already saved are reused.
            if ((this.clockItem.getFlags() & 16) == 16 || (this.clockItem.getFlags() & 2) == 2) {
                clearCache();
                // The combined strip is only drawn when the default format is in use.
                if (this.clockItem.usesDefaultFormat()) {
                    drawCombinedLine();
                    if (this.stopped) {
                        this.stopped = true;
                        this.finished = true;
                        return;
                    }
                }
                if (!this.stopped) {
                    if (this.clockItem.getDateModel().getDateSelect()) {
                        drawDateLine();
                        if (this.stopped) {
                            this.stopped = true;
                            this.finished = true;
                            return;
                        } else if (this.clockItem.usesMonthNameDate()) {
                            drawMonthLine();
                        }
                    }
                    if (this.stopped) {
                        this.stopped = true;
                        this.finished = true;
                        return;
                    } else if (this.clockItem.getDateModel().getTimeSelect()) {
                        drawTimeLine();
                        if (this.stopped) {
                            this.stopped = true;
                            this.finished = true;
                            return;
                        } else if (this.clockItem.isUsTimeFormat()) {
                            drawAmPmLine();
                        }
                    }
                    if (this.stopped) {
                        this.stopped = true;
                        this.finished = true;
                        return;
                    } else if (this.clockItem.getDateModel().getWeekSelect() && this.clockItem.isWeekLocalized()) {
                        drawWeekLine();
                    }
                } else {
                    this.stopped = true;
                    this.finished = true;
                    return;
                }
            }
            if (this.stopped) {
                this.stopped = true;
                this.finished = true;
                return;
            }
            // The text bitmap is replaced under the same redraw flags, but only for selected
            // non-blank text; otherwise any existing slot 6 file is left as is.
            if (((this.clockItem.getFlags() & 2) == 2 || (this.clockItem.getFlags() & 16) == 16) && this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
                deleteImage("Bitmap", 6);
                if (!this.clockItem.getDateModel().getTextValue().isEmpty()) {
                    drawCustomText();
                }
            }
            if (this.stopped) {
                this.stopped = true;
                this.finished = true;
                return;
            }
            // Without redraw flags only heights are read; with them, layoutAll crops, orients,
            // pads and re-saves every strip, and sets maxHeight and textExtent as it goes.
            if ((this.clockItem.getFlags() & 16) != 16 && (this.clockItem.getFlags() & 2) != 2) {
                measureHeights();
            } else {
                layoutAll();
            }
            // Space width is refreshed after the strips are final and before positions are
            // computed.
            this.clockItem.updateSpaceWidth();
            // Positions use the maxHeight and textExtent just produced, so this call must stay
            // after measureHeights or layoutAll.
            layoutPositions();
            if (this.stopped) {
                this.stopped = true;
                this.finished = true;
                return;
            }
            // 0x200 is 512; the background is prepared only when that bit is set.
            if ((this.clockItem.getFlags() & 0x200) == 512) {
                prepareBackground();
            }
            if (this.stopped) {
                this.stopped = true;
                this.finished = true;
                return;
            }
            // Bit 1 marks the display and partition rows for re-creation and saves this element,
            // all within one transaction.
            if ((this.clockItem.getFlags() & 1) == 1) {
                DatabaseManager instance = DatabaseManager.getInstance();
                databaseManager = instance;
                instance.init(this.clockItem.getContext());
                databaseManager.beginTransaction();
                // Arguments are passed by position to the DAO; their order must match what
                // executeReCreateUpdate expects.
                new DisplayDao(databaseManager.getDatabase()).executeReCreateUpdate(new String[]{"1", this.clockItem.getDateModel().getCompanyID(), this.clockItem.getDateModel().getDisplayID()});
                // A stop here ends the transaction without first calling setTransactionSuccessful,
                // which the normal path below does call.
                if (this.stopped) {
                    databaseManager.endTransaction();
                    databaseManager.release();
                    this.stopped = true;
                    this.finished = true;
                    return;
                } else {
                    new PartitionDao(databaseManager.getDatabase()).updateReCreateFlag(new String[]{"1", this.clockItem.getDateModel().getCompanyID(), this.clockItem.getDateModel().getDisplayID(), this.clockItem.getDateModel().getProgramID(), this.clockItem.getDateModel().getProgramID(), "0", this.clockItem.getDateModel().getProgramID()});
                    if (this.stopped) {
                        databaseManager.endTransaction();
                        databaseManager.release();
                        this.stopped = true;
                        this.finished = true;
                        return;
                    } else {
                        // The model is flagged in memory before it is written back through
                        // updateInDatabase on the same database.
                        this.clockItem.getDateModel().setReCreate(true);
                        this.clockItem.updateInDatabase(databaseManager.getDatabase());
                        if (this.stopped) {
                            databaseManager.endTransaction();
                            databaseManager.release();
                            this.stopped = true;
                            this.finished = true;
                            return;
                        }
                    }
                }
            }
            // Only a run that gets through every step marks the transaction successful before
            // ending it.
            if (databaseManager != null) {
                databaseManager.setTransactionSuccessful();
            }
            if (databaseManager != null) {
                databaseManager.endTransaction();
                databaseManager.release();
            }
            this.stopped = true;
            this.finished = true;
            // The listener hears only about complete runs; stopped or failed runs just set the
            // flags.
            if (listener != null)
                listener.complete();
        } catch (Exception e) {
            e.printStackTrace();
            if (databaseManager != null) {
                databaseManager.endTransaction();
                databaseManager.release();
            }
            this.stopped = true;
            this.finished = true;
        } catch (Throwable th) {
            if (databaseManager != null) {
                databaseManager.endTransaction();
                databaseManager.release();
            }
            this.stopped = true;
            this.finished = true;
            throw th;
        }
    }

    // 逐字累计宽度, 以逗号分隔
    private void writeCumulativeWidths(ArrayList<Bitmap> arrayList, byte type) {
        // Writes running totals of the glyph widths: widths 10, 12 and 8 give "10,22,30". An empty
        // list writes an empty file.
        int size = arrayList.size();
        String content = "";
        int total = 0;
        for (int i = 0; i < size; i++) {
            total += arrayList.get(i).getWidth();
            if (i < size - 1) {
                content = content + total + ",";
            } else {
                content = content + total;
            }
        }
        writeTextFile("Content", content, type);
    }

    // 逐字宽度, 以逗号分隔
    private void writeGlyphWidths(ArrayList<Bitmap> arrayList, byte type) {
        // Writes each glyph's own width: 10, 12 and 8 give "10,12,8".
        int size = arrayList.size();
        String content = "";
        for (int i = 0; i < size; i++) {
            int width = arrayList.get(i).getWidth();
            if (i < size - 1) {
                content = content + width + ",";
            } else {
                content = content + width;
            }
        }
        writeTextFile("Content", content, type);
    }

    /**
     * Each entry is the measured width of the prefix up to and including that character, truncated
     * to int: prefixes measuring 10.6, 21.2 and 31.9 give "10,21,31".
     */
    private void writeCumulativeTextWidths(String str, byte type) {
        int length = str.length();
        String content = "";
        for (int i = 0; i < length; i++) {
            int width = (int) this.textPaint.measureText(str.substring(0, i + 1));
            if (i < length - 1) {
                content = content + width + ",";
            } else {
                content = content + width;
            }
        }
        writeTextFile("Content", content, type);
    }

    /**
     * Each entry is one character measured on its own and truncated to int, so their sum can
     * differ from the width of the whole string.
     */
    private void writeCharTextWidths(String str, byte type) {
        int length = str.length();
        String content = "";
        for (int i = 0; i < length; i++) {
            int width = (int) this.textPaint.measureText(str.substring(i, i + 1));
            if (i < length - 1) {
                content = content + width + ",";
            } else {
                content = content + width;
            }
        }
        writeTextFile("Content", content, type);
    }

    /**
     * Re-loads each saved strip, trims blank rows, raises maxHeight, and reorients it with the
     * slot's width file and character string; it then pads or saves the results. Padding must wait
     * until every strip is loaded so maxHeight is final.
     */
    private void layoutAll() {
        Bitmap glyphs0 = this.clockItem.loadFrameFile("Bitmap", 0);
        if (glyphs0 != null) {
            // The top and bottom blank-row counts are passed to the crop, so the height compared
            // with maxHeight is the inked height.
            Bitmap cropLeading = BitmapUtils.cropLeading(glyphs0, BitmapUtils.countTopBlankRows(glyphs0), BitmapUtils.countBottomBlankRows(glyphs0));
            this.maxHeight = Math.max(this.maxHeight, cropLeading.getHeight());
            // orientGlyphs reads this slot's width file, so the character string passed must match
            // the slot: combinedChars for 0, dateChars for 1, timeChars for 2, monthChars for 3,
            // amPmChars for 4, weekChars for 5.
            glyphs0 = orientGlyphs(this.clockItem.getDateModel().getOrientationT(), cropLeading, this.combinedChars, (byte) 0);
        }
        Bitmap glyphs1 = this.clockItem.loadFrameFile("Bitmap", 1);
        if (glyphs1 != null) {
            Bitmap cropLeading2 = BitmapUtils.cropLeading(glyphs1, BitmapUtils.countTopBlankRows(glyphs1), BitmapUtils.countBottomBlankRows(glyphs1));
            this.maxHeight = Math.max(this.maxHeight, cropLeading2.getHeight());
            glyphs1 = orientGlyphs(this.clockItem.getDateModel().getOrientationT(), cropLeading2, this.dateChars, (byte) 1);
        }
        Bitmap glyphs2 = this.clockItem.loadFrameFile("Bitmap", 2);
        if (glyphs2 != null) {
            Bitmap cropLeading3 = BitmapUtils.cropLeading(glyphs2, BitmapUtils.countTopBlankRows(glyphs2), BitmapUtils.countBottomBlankRows(glyphs2));
            this.maxHeight = Math.max(this.maxHeight, cropLeading3.getHeight());
            glyphs2 = orientGlyphs(this.clockItem.getDateModel().getOrientationT(), cropLeading3, this.timeChars, (byte) 2);
        }
        Bitmap glyphs3 = this.clockItem.loadFrameFile("Bitmap", 3);
        if (glyphs3 != null) {
            Bitmap cropLeading4 = BitmapUtils.cropLeading(glyphs3, BitmapUtils.countTopBlankRows(glyphs3), BitmapUtils.countBottomBlankRows(glyphs3));
            this.maxHeight = Math.max(this.maxHeight, cropLeading4.getHeight());
            glyphs3 = orientGlyphs(this.clockItem.getDateModel().getOrientationT(), cropLeading4, this.monthChars, (byte) 3);
        }
        Bitmap glyphs4 = this.clockItem.loadFrameFile("Bitmap", 4);
        if (glyphs4 != null) {
            Bitmap cropLeading5 = BitmapUtils.cropLeading(glyphs4, BitmapUtils.countTopBlankRows(glyphs4), BitmapUtils.countBottomBlankRows(glyphs4));
            this.maxHeight = Math.max(this.maxHeight, cropLeading5.getHeight());
            glyphs4 = orientGlyphs(this.clockItem.getDateModel().getOrientationT(), cropLeading5, this.amPmChars, (byte) 4);
        }
        Bitmap glyphs5 = this.clockItem.loadFrameFile("Bitmap", 5);
        if (glyphs5 != null) {
            Bitmap cropLeading6 = BitmapUtils.cropLeading(glyphs5, BitmapUtils.countTopBlankRows(glyphs5), BitmapUtils.countBottomBlankRows(glyphs5));
            this.maxHeight = Math.max(this.maxHeight, cropLeading6.getHeight());
            glyphs5 = orientGlyphs(this.clockItem.getDateModel().getOrientationT(), cropLeading6, this.weekChars, (byte) 5);
        }
        Bitmap textBitmap;
        // Text is handled as one bitmap rotated by the partition, not sliced per glyph, because
        // slot 6 has no width file.
        if (this.clockItem.getDateModel().getTextSelect() && !this.clockItem.getDateModel().getTextValue().trim().isEmpty()) {
            textBitmap = this.clockItem.loadFrameFile("Bitmap", 6);
            if (textBitmap != null) {
                // The unrotated height counts toward maxHeight only in single mode, where text
                // shares the line.
                if (this.clockItem.getDateModel().getSingleSelect()) {
                    this.maxHeight = Math.max(this.maxHeight, textBitmap.getHeight());
                }
                textBitmap = this.clockItem.rotateBitmap(this.clockItem.getDateModel().getOrientationT(), textBitmap);
            }
        } else {
            textBitmap = null;
        }
        // Orientations 1 and 3 save the oriented strips without padding.
        if (this.clockItem.getDateModel().getOrientationT() != 0 && this.clockItem.getDateModel().getOrientationT() != 2) {
            if (glyphs0 != null) {
                savePngFile("Bitmap", glyphs0, 0);
            }
            if (glyphs1 != null) {
                savePngFile("Bitmap", glyphs1, 1);
            }
            if (glyphs2 != null) {
                savePngFile("Bitmap", glyphs2, 2);
            }
            if (glyphs3 != null) {
                savePngFile("Bitmap", glyphs3, 3);
            }
            if (glyphs4 != null) {
                savePngFile("Bitmap", glyphs4, 4);
            }
            if (glyphs5 != null) {
                savePngFile("Bitmap", glyphs5, 5);
            }
            if (this.clockItem.getDateModel().getTextSelect() && !StringUtils.isEmpty(this.clockItem.getDateModel().getTextValue()) && textBitmap != null) {
                savePngFile("Bitmap", textBitmap, 6);
                // In multi mode the rotated text's width becomes textExtent, its extent along the
                // column axis.
                if (!this.clockItem.getDateModel().getSingleSelect()) {
                    if (this.clockItem.getDateModel().getOrientationT() != 0 && this.clockItem.getDateModel().getOrientationT() != 2) {
                        this.textExtent = textBitmap.getWidth();
                    } else {
                        this.textExtent = textBitmap.getHeight();
                    }
                }
            }
        } else {
            // 横向: 底部对齐到最大高度
            if (glyphs0 != null) {
                // Bottom alignment example: with maxHeight 30 and a strip 22 high, the strip is
                // drawn at y 8 on a 30-high canvas.
                Bitmap padded = Bitmap.createBitmap(glyphs0.getWidth(), this.maxHeight, ImageConstants.config);
                Canvas canvas = new Canvas(padded);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(glyphs0, 0.0f, (float) (this.maxHeight - glyphs0.getHeight()), null);
                savePngFile("Bitmap", padded, 0);
            }
            if (glyphs1 != null) {
                Bitmap padded = Bitmap.createBitmap(glyphs1.getWidth(), this.maxHeight, ImageConstants.config);
                Canvas canvas = new Canvas(padded);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(glyphs1, 0.0f, (float) (this.maxHeight - glyphs1.getHeight()), null);
                savePngFile("Bitmap", padded, 1);
            }
            if (glyphs2 != null) {
                Bitmap padded = Bitmap.createBitmap(glyphs2.getWidth(), this.maxHeight, ImageConstants.config);
                Canvas canvas = new Canvas(padded);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(glyphs2, 0.0f, (float) (this.maxHeight - glyphs2.getHeight()), null);
                savePngFile("Bitmap", padded, 2);
            }
            if (glyphs3 != null) {
                Bitmap padded = Bitmap.createBitmap(glyphs3.getWidth(), this.maxHeight, ImageConstants.config);
                Canvas canvas = new Canvas(padded);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(glyphs3, 0.0f, (float) (this.maxHeight - glyphs3.getHeight()), null);
                savePngFile("Bitmap", padded, 3);
            }
            if (glyphs4 != null) {
                Bitmap padded = Bitmap.createBitmap(glyphs4.getWidth(), this.maxHeight, ImageConstants.config);
                Canvas canvas = new Canvas(padded);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(glyphs4, 0.0f, (float) (this.maxHeight - glyphs4.getHeight()), null);
                savePngFile("Bitmap", padded, 4);
            }
            if (glyphs5 != null) {
                Bitmap padded = Bitmap.createBitmap(glyphs5.getWidth(), this.maxHeight, ImageConstants.config);
                Canvas canvas = new Canvas(padded);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(glyphs5, 0.0f, (float) (this.maxHeight - glyphs5.getHeight()), null);
                savePngFile("Bitmap", padded, 5);
            }
            // In single mode the text is padded like the strips so all parts share one baseline
            // height.
            if (this.clockItem.getDateModel().getTextSelect() && !StringUtils.isEmpty(this.clockItem.getDateModel().getTextValue()) && textBitmap != null) {
                if (this.clockItem.getDateModel().getSingleSelect()) {
                    Bitmap padded = Bitmap.createBitmap(textBitmap.getWidth(), this.maxHeight, ImageConstants.config);
                    Canvas canvas = new Canvas(padded);
                    canvas.drawColor(-16777216);
                    canvas.drawBitmap(textBitmap, 0.0f, (float) (this.maxHeight - textBitmap.getHeight()), null);
                    savePngFile("Bitmap", padded, 6);
                } else {
                    // In multi mode the text keeps its own height, which becomes textExtent for
                    // its row.
                    savePngFile("Bitmap", textBitmap, 6);
                    this.textExtent = textBitmap.getHeight();
                }
            }
        }
    }

    /**
     * Orientation 2: slices the rotated copy right to left and lays the slices out left to right.
     * With widths 10, 12 and 8 in a 30-wide strip, sources [20,30), [8,20) and [0,8) go to [0,10),
     * [10,22) and [22,30). The width file needs at least str.length() entries.
     */
    protected Bitmap orientGlyphsReversed(Bitmap bitmap, String str, byte type) {
        List<Integer> sizes = readGlyphSizes(type);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        // The rotation code passed is 2, the same value as this orientation.
        Bitmap rotate = BitmapUtils.rotate(bitmap, 2);
        int width = bitmap.getWidth();
        int left = 0;
        for (int i = 0; i < str.length(); i++) {
            width -= sizes.get(i).intValue();
            Rect rect = new Rect(width, 0, sizes.get(i).intValue() + width, bitmap.getHeight());
            int right = left + sizes.get(i).intValue();
            canvas.drawBitmap(rotate, rect, new Rect(left, 0, right, bitmap.getHeight()), this.textPaint);
            left = right;
        }
        return createBitmap;
    }

    /**
     * Orientation 1: the rotated copy is cut into horizontal bands of each glyph's width and
     * placed side by side, top-aligned. With widths 10, 12 and 8, bands [0,10), [10,22) and
     * [22,30) land at x 0, w and 2w, where w is the rotated width.
     */
    protected Bitmap orientGlyphsClockwise(Bitmap bitmap, String str, byte type) {
        List<Integer> sizes = readGlyphSizes(type);
        // The canvas is sized as source height times character count, while the glyphs advance by
        // the rotated copy's width; the two agree only when the rotation swaps width and height.
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getHeight() * str.length(), maxValue(sizes), ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        Bitmap rotate = BitmapUtils.rotate(bitmap, 1);
        int top = 0;
        int left = 0;
        for (int i = 0; i < str.length(); i++) {
            canvas.drawBitmap(rotate, new Rect(0, top, rotate.getWidth(), sizes.get(i).intValue() + top), new Rect(left, 0, rotate.getWidth() + left, sizes.get(i).intValue()), this.textPaint);
            top += sizes.get(i).intValue();
            left += rotate.getWidth();
        }
        return createBitmap;
    }

    /**
     * Orientation 3: like the clockwise case, but the bands are taken from the bottom up, so with
     * widths 10, 12 and 8 in a 30-high copy, rows [20,30), [8,20) and [0,8) go to columns 0, 1 and
     * 2.
     */
    protected Bitmap orientGlyphsCounterClockwise(Bitmap bitmap, String str, byte type) {
        List<Integer> sizes = readGlyphSizes(type);
        Bitmap createBitmap = Bitmap.createBitmap(bitmap.getHeight() * str.length(), maxValue(sizes), ImageConstants.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        Bitmap rotate = BitmapUtils.rotate(bitmap, 3);
        int height = rotate.getHeight();
        int left = 0;
        for (int i = 0; i < str.length(); i++) {
            int top = height - sizes.get(i).intValue();
            Rect rect = new Rect(0, top, rotate.getWidth(), sizes.get(i).intValue() + top);
            canvas.drawBitmap(rotate, rect, new Rect(left, 0, rotate.getWidth() + left, sizes.get(i).intValue()), this.textPaint);
            height -= sizes.get(i).intValue();
            left += rotate.getWidth();
        }
        return createBitmap;
    }

    /**
     * Orientation 0 and any value outside 1–3 return the bitmap unchanged.
     */
    protected Bitmap orientGlyphs(int orientation, Bitmap bitmap, String str, byte type) {
        if (orientation == 0) {
            return bitmap;
        }
        if (orientation == 1) {
            return orientGlyphsClockwise(bitmap, str, type);
        }
        if (orientation == 2) {
            return orientGlyphsReversed(bitmap, str, type);
        }
        if (orientation != 3) {
            return bitmap;
        }
        return orientGlyphsCounterClockwise(bitmap, str, type);
    }

    /**
     * Thread entry point; the whole render and layout pass runs on this thread.
     */
    @Override // java.lang.Runnable
    public void run() {
        doDraw();
    }
}
