/*
 * Renders the text fields of a calendar partition (year, date, solar term with its digits, holiday
 * with its digits, and a free-text line) into PNG strips, then positions them inside the
 * partition. run() calls renderAll, which sets up the paint, draws each strip according to the
 * host's flag bits, pads and orients the strips in composeBitmaps, measures the field spacing,
 * computes each field's X/Y in layoutElements, and can mark the display and partition for
 * re-creation inside a database transaction. Each field uses a fixed slot number (0 year, 1 date,
 * 2 solar-term names, 3 solar-term digits, 4 holiday, 5 holiday digits, 6 text). That number is
 * used for savePngFile, for host.loadFrameFile, and for the per-character width written by
 * publishContent and read back by readIntSetting. Shared state lives in the fields: initPaint sets
 * textPaint, textHeight, italicPadding and the cell size, and composeBitmaps raises
 * maxSegmentHeight, so the call order in renderAll matters.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextPaint;

import java.util.ArrayList;

import app.config.ImageConstants;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.StringUtils;

/**
 * Background worker that renders one partition's calendar text once per run and sets finished when
 * it ends, whether or not an error occurred.
 */
public class CalendarTextRenderer extends CoolBackgroundThread {
    /**
     * Partition view that supplies the model, typeface, file access and geometry helpers; it is
     * the same object passed to the superclass.
     */
    private NongliPartitionView host;
    /**
     * Created by initPaint; every draw method reuses this one paint and changes its colour and
     * alignment before drawing.
     */
    private TextPaint textPaint = null;

    /**
     * Extra pixels added to each character's measured width in italic mode, set to |descent| + 2
     * so the skewed glyph is not clipped on the right; it stays 0 when the font is upright.
     */
    private int italicPadding = 0;
    /**
     * Bitmap height for every glyph and strip, taken from the font's descent minus ascent and
     * rounded up.
     */
    private int textHeight = 0;

    /**
     * Tallest strip height seen by composeBitmaps, used as the common row height in
     * layoutElements; it is only updated through Math.max, so it never shrinks within this
     * instance.
     */
    private int maxSegmentHeight = 0;
    /**
     * Height or width of the saved text bitmap, depending on orientation, recorded when the fields
     * are laid out as separate lines.
     */
    private int textExtent = 0;
    /**
     * Year character set passed to applyStripMode and used as the divisor when composeBitmaps
     * derives the per-character width of a rotated year strip.
     */
    private String yearStems = "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龙蛇马羊猴鸡狗猪";
    private String monthNames = "一二三四五六七八九十正冬腊月初廿";
    private String solarTermNames = "小大寒立春雨水惊蛰分清明谷夏满芒种至暑秋处白露霜降冬雪距天今日";
    /**
     * Digit set rendered for the solar-term and holiday counters; the strip holds ten cells in
     * this order.
     */
    private String digitChars = "0123456789";
    /**
     * Holiday characters, filled lazily from host.buildGlyphChars() the first time a holiday strip
     * is drawn and reused after that while it is non-empty.
     */
    private String holidayText = "";

    /**
     * The view is kept both in the superclass and in host so this class can call
     * partition-specific methods on it.
     */
    public CalendarTextRenderer(NongliPartitionView view) {
        super(view);
        host = view;
    }

    /**
     * Lays the character bitmaps side by side, each centred in a cell of fontWidth.
     */

    private Bitmap combineBitmaps(ArrayList bitmapList, int totalWidth, int fontWidth) {
        // Every cell gets the full glyph height and the canvas is filled opaque black first; with
        // fontWidth 20 and a 14-pixel-wide third glyph, leftPad is 3 and it is drawn at x = 2 * 20
        // + 3 = 43.
        int canvasHeight = textHeight;
        Bitmap composedBitmap = Bitmap.createBitmap(totalWidth, canvasHeight, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(composedBitmap);
        canvas.drawColor(Color.BLACK);
        float drawX = 0;
        float leftPad = 0;

        for (int i = 0; i < bitmapList.size(); i++) {
            leftPad = (float) (fontWidth - ((Bitmap) bitmapList.get(i)).getWidth()) / 2;
            drawX = i * fontWidth + leftPad;
            canvas.drawBitmap((Bitmap) bitmapList.get(i), drawX, 0, null);

        }
        return composedBitmap;
    }

    /**
     * Computes each visible field's position inside the partition and stores it on the model,
     * either all on one row (single mode) or stacked one field per line, and then remaps the
     * coordinates for the rotation in getOrientationT(). It relies on maxSegmentHeight, cellWidth,
     * cellHeight and the model's space width having been set earlier by composeBitmaps, initPaint
     * and measureSpaceWidth.
     */
    private void layoutElements() {

        int startY = 0;
        int finalWidth = 0;
        int finalHeight = 0;
        // Starts from the model's X/Y and converts it through host.getCenteredPoint before any
        // field offsets are added.
        int partitionRight = host.getNongliModel().getX();
        int partitionTop = host.getNongliModel().getY();

        Point coord = host.getCenteredPoint(partitionRight, partitionTop, 1);

        partitionRight = coord.x;
        partitionTop = coord.y;

        //初始化所有row和col
        host.getNongliModel().setTextX(0);
        host.getNongliModel().setTextY(0);
        host.getNongliModel().setYearX(0);
        host.getNongliModel().setYearY(0);
        host.getNongliModel().setDateX(0);
        host.getNongliModel().setDateY(0);
        host.getNongliModel().setJieQiX(0);
        host.getNongliModel().setJieQiY(0);
        host.getNongliModel().setHolidayX(0);
        host.getNongliModel().setHolidayY(0);

        // Holds the Y of each stacked line in top-to-bottom order, so the rotation step below can
        // hand those values out again in forward or reverse order; five entries cover the five
        // fields.
        int[] reviseValue = new int[]{0, 0, 0, 0, 0};
        int reviseIndex = 0;

        //为各分量位元赋值
        if (host.getNongliModel().getSingleSelect()) {
            // Single row: the row is centred vertically by half the spare height, e.g. cellHeight
            // 40 and maxSegmentHeight 20 move the row down by 10.
            if (cellHeight > maxSegmentHeight) {
                partitionTop = partitionTop + (int) Math.ceil((cellHeight - maxSegmentHeight) / 2);
            }

            // The text field only counts when it is selected and its value is not blank after
            // trimming, the same test renderAll uses before drawing it.
            if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                host.getNongliModel().setTextX(partitionRight);
                host.getNongliModel().setTextY(partitionTop);
                // Advances the cursor by the text strip width stored under slot 6 plus the model's
                // space width, so the next field starts after a gap.
                partitionRight += readIntSetting((byte) 6) + host.getNongliModel().getSpaceWidth();
            }

            if (host.getNongliModel().getYearSelect()) {
                host.getNongliModel().setYearX(partitionRight);
                host.getNongliModel().setYearY(partitionTop);
                // A year field takes four cells of the slot 0 character width, e.g. 4 * 18 + 9 =
                // 81 pixels with an 18-pixel cell and a 9-pixel space.
                partitionRight += readIntSetting((byte) 0) * 4 + host.getNongliModel().getSpaceWidth();
            }

            if (host.getNongliModel().getDateSelect()) {
                host.getNongliModel().setDateX(partitionRight);
                host.getNongliModel().setDateY(partitionTop);
                // The date field also reserves four cells of its slot 1 character width.
                partitionRight += readIntSetting((byte) 1) * 4 + host.getNongliModel().getSpaceWidth();
            }

            if (host.getNongliModel().getJieQiSelect()) {
                host.getNongliModel().setJieQiX(partitionRight);
                host.getNongliModel().setJieQiY(partitionTop);
                // The solar-term field is four name cells (slot 2 width) plus two digit cells
                // (slot 3 width), e.g. 4 * 20 + 2 * 10 = 100 before the space.
                partitionRight += (readIntSetting((byte) 2) * 4 + readIntSetting((byte) 3) * 2) + host.getNongliModel().getSpaceWidth();
            }

            // Holiday is last on the row, so the cursor is not advanced after it.
            if (host.getNongliModel().getHolidaySelect()) {
                host.getNongliModel().setHolidayX(partitionRight);
                host.getNongliModel().setHolidayY(partitionTop);
            }


        } else {
            // totalElements sums one maxSegmentHeight per visible line, and lineCount counts those
            // lines for the gaps between them.
            int totalElements = 0;
            int lineCount = 0;

            //垂直排列对各位元水平位置进行置位
            if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                // Each stacked line is centred horizontally in cellWidth: cellWidth 100 and a
                // 64-pixel line give (100 - 64) / 2 = 18, and a line wider than the cell is
                // clamped to 0 so it starts at the left edge.
                totalElements = maxSegmentHeight;
                lineCount = 1;
                finalWidth = readIntSetting((byte) 6);

                startY = cellWidth - finalWidth;
                startY = startY / 2;
                if (startY < 0) {
                    startY = 0;
                }
                host.getNongliModel().setTextX(partitionRight + startY);

            }

            if (host.getNongliModel().getYearSelect()) {
                totalElements += maxSegmentHeight;
                lineCount += 1;
                finalWidth = readIntSetting((byte) 0) * 4;

                startY = cellWidth - finalWidth;
                startY = startY / 2;
                if (startY < 0) {
                    startY = 0;
                }
                host.getNongliModel().setYearX(partitionRight + startY);
            }

            if (host.getNongliModel().getDateSelect()) {
                totalElements += maxSegmentHeight;
                lineCount += 1;
                finalWidth = readIntSetting((byte) 1) * 4;

                startY = cellWidth - finalWidth;
                startY = startY / 2;
                if (startY < 0) {
                    startY = 0;
                }
                host.getNongliModel().setDateX(partitionRight + startY);
            }

            if (host.getNongliModel().getJieQiSelect()) {
                totalElements += maxSegmentHeight;
                lineCount += 1;
                // Same width as the single-row case: four name cells plus two digit cells.
                finalWidth = readIntSetting((byte) 2) * 4 + readIntSetting((byte) 3) * 2;

                startY = cellWidth - finalWidth;
                startY = startY / 2;
                if (startY < 0) {
                    startY = 0;
                }
                host.getNongliModel().setJieQiX(partitionRight + startY);
            }

            if (host.getNongliModel().getHolidaySelect()) {
                totalElements += maxSegmentHeight;
                lineCount += 1;
                // The holiday width depends on the longest configured holiday entry; with none the
                // X stays 0, although the line still counts towards the stack height.
                finalHeight = countHolidayChars();

                if (finalHeight != 0) {
                    // Width is (longest entry + 2) slot 4 cells plus three slot 5 digit cells,
                    // e.g. a 4-character entry with 16 and 8 pixel cells gives 6 * 16 + 3 * 8 =
                    // 120.
                    finalWidth = (finalHeight + 2) * readIntSetting((byte) 4) + readIntSetting((byte) 5) * 3;

                    startY = cellWidth - finalWidth;
                    startY = startY / 2;
                    if (startY < 0) {
                        startY = 0;
                    }
                    host.getNongliModel().setHolidayX(partitionRight + startY);
                }

            }

            // Total stack height: three lines of 20 with a line space of 4 give 60 + 4 * 2 = 68;
            // finalWidth is reused here to hold that height.
            finalWidth = totalElements + host.getNongliModel().getLineSpace() * (lineCount - 1);


            //计算单元应当的垂直偏移
            if (cellHeight > finalWidth) {
                // Centres the stack vertically, e.g. cellHeight 120 and a 68-pixel stack give
                // floor(52 / 2) = 26; a taller stack starts at the top.
                startY = (int) Math.floor((float) (cellHeight - finalWidth) / 2);
            } else {
                startY = 0;
            }

            // idx tracks the next free slot in reviseValue, so only lines that are actually shown
            // take an entry.
            int idx = 0;

            // Lines are placed in the fixed order text, year, date, solar term, holiday, each one
            // row height plus the line space below the previous one.
            if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                host.getNongliModel().setTextY(partitionTop + startY);
                reviseValue[idx] = host.getNongliModel().getTextY();
                idx = 1;
                startY = startY + maxSegmentHeight + host.getNongliModel().getLineSpace();
            }

            if (host.getNongliModel().getYearSelect()) {
                host.getNongliModel().setYearY(partitionTop + startY);
                reviseValue[idx] = host.getNongliModel().getYearY();
                idx = idx + 1;
                startY = startY + maxSegmentHeight + host.getNongliModel().getLineSpace();
            }


            if (host.getNongliModel().getDateSelect()) {
                host.getNongliModel().setDateY(partitionTop + startY);
                reviseValue[idx] = host.getNongliModel().getDateY();
                idx = idx + 1;
                startY = startY + maxSegmentHeight + host.getNongliModel().getLineSpace();
            }

            if (host.getNongliModel().getJieQiSelect()) {
                host.getNongliModel().setJieQiY(partitionTop + startY);
                reviseValue[idx] = host.getNongliModel().getJieQiY();
                idx = idx + 1;
                startY = startY + maxSegmentHeight + host.getNongliModel().getLineSpace();
            }

            if (host.getNongliModel().getHolidaySelect()) {
                host.getNongliModel().setHolidayY(partitionTop + startY);
                reviseValue[idx] = host.getNongliModel().getHolidayY();
            }
        }

        //基于旋转角度，进行位元重置
        if (host.getNongliModel().getSingleSelect()) {
            // Rotated a quarter turn (1 or 3), the single row becomes a column: each field's Y
            // takes its former X and every X becomes the shared partitionTop. Orientations 0 and 2
            // keep the row unchanged.
            int orientation = host.getNongliModel().getOrientationT();

            switch (orientation) {
                case 3:
                case 1:
                    //交换横纵坐标

                    if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                        host.getNongliModel().setTextY(host.getNongliModel().getTextX());
                        host.getNongliModel().setTextX(partitionTop);
                    }

                    if (host.getNongliModel().getYearSelect()) {
                        host.getNongliModel().setYearY(host.getNongliModel().getYearX());
                        host.getNongliModel().setYearX(partitionTop);
                    }

                    if (host.getNongliModel().getDateSelect()) {
                        host.getNongliModel().setDateY(host.getNongliModel().getDateX());
                        host.getNongliModel().setDateX(partitionTop);
                    }

                    if (host.getNongliModel().getJieQiSelect()) {
                        host.getNongliModel().setJieQiY(host.getNongliModel().getJieQiX());
                        host.getNongliModel().setJieQiX(partitionTop);
                    }

                    if (host.getNongliModel().getHolidaySelect()) {
                        host.getNongliModel().setHolidayY(host.getNongliModel().getHolidayX());
                        host.getNongliModel().setHolidayX(partitionTop);
                    }
            }


        } else {
            // Stacked mode reuses the recorded line Ys. Orientation 1 hands them out in reverse
            // field order and turns them into X values, 2 only reverses the Ys, and 3 keeps the
            // order and turns them into X values. Orientation 0 leaves the stack as laid out.
            int orientation = host.getNongliModel().getOrientationT();

            switch (orientation) {
                case 1:
                    //倒序取回各行坐标，交换横纵坐标

                    if (host.getNongliModel().getHolidaySelect()) {
                        host.getNongliModel().setHolidayY(host.getNongliModel().getHolidayX());
                        host.getNongliModel().setHolidayX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getJieQiSelect()) {
                        host.getNongliModel().setJieQiY(host.getNongliModel().getJieQiX());
                        host.getNongliModel().setJieQiX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getDateSelect()) {
                        host.getNongliModel().setDateY(host.getNongliModel().getDateX());
                        host.getNongliModel().setDateX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getYearSelect()) {
                        host.getNongliModel().setYearY(host.getNongliModel().getYearX());
                        host.getNongliModel().setYearX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                        host.getNongliModel().setTextY(host.getNongliModel().getTextX());
                        host.getNongliModel().setTextX(reviseValue[reviseIndex]);
                    }


                    break;
                // Reversal example: text at Y 10 and year at Y 34 become year Y 10 and text Y 34,
                // flipping the stack for the upside-down orientation.
                case 2:
                    //倒序取回各行纵坐标

                    if (host.getNongliModel().getHolidaySelect()) {
                        host.getNongliModel().setHolidayY(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getJieQiSelect()) {
                        host.getNongliModel().setJieQiY(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getDateSelect()) {
                        host.getNongliModel().setDateY(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getYearSelect()) {
                        host.getNongliModel().setYearY(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                        host.getNongliModel().setTextY(reviseValue[reviseIndex]);
                    }

                    break;
                // Forward order here, so the first line's Y becomes the first field's X, mirroring
                // case 1.
                case 3:
                    //顺序取回各行坐标，交换横纵坐标

                    if (host.getNongliModel().getTextSelect() && !host.getNongliModel().getTextValue().trim().isEmpty()) {
                        host.getNongliModel().setTextY(host.getNongliModel().getTextX());
                        host.getNongliModel().setTextX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getYearSelect()) {
                        host.getNongliModel().setYearY(host.getNongliModel().getYearX());
                        host.getNongliModel().setYearX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getDateSelect()) {
                        host.getNongliModel().setDateY(host.getNongliModel().getDateX());
                        host.getNongliModel().setDateX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getJieQiSelect()) {
                        host.getNongliModel().setJieQiY(host.getNongliModel().getJieQiX());
                        host.getNongliModel().setJieQiX(reviseValue[reviseIndex]);
                        reviseIndex = reviseIndex + 1;
                    }

                    if (host.getNongliModel().getHolidaySelect()) {
                        host.getNongliModel().setHolidayY(host.getNongliModel().getHolidayX());
                        host.getNongliModel().setHolidayX(reviseValue[reviseIndex]);
                    }


                    break;
            }
        }

    }

    /**
     * Italic date strip: renders each month character separately, crops it, combines the glyphs
     * into evenly spaced cells and saves the result to slot 1 together with its cell width.
     */
    private void drawMonth() {
        String monthNames = null;

        // The variant string is chosen when getIsSimpleChinese() is false; both strings have the
        // same length, so the cell indices line up.
        if (!host.getNongliModel().getIsSimpleChinese())
            monthNames = "一二三四五六七八九十正冬臘月初廿";
        else
            monthNames = "一二三四五六七八九十正冬腊月初廿";

        int paddingWidth = 0;
        ArrayList bitmapList = new ArrayList();

        //对各字符分别生成位图
        int rgb = host.getNongliModel().getDateRGB();
        // Returns the widest cropped glyph, which becomes the uniform cell width of the strip.
        paddingWidth = renderCharBitmaps(this.textPaint, bitmapList, monthNames, rgb);

        // Stop checks between the steps let a cancelled render skip the rest of the work; a strip
        // that is saved without its width published is possible if the stop lands between them.
        if (this.stopped)
            return;

        // Strip width is cell width times character count, e.g. 16 characters at 20 pixels give
        // 320.
        Bitmap bitmap = combineBitmaps(bitmapList, paddingWidth * monthNames.length(), paddingWidth);

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 1);
        if (this.stopped)
            return;

        // Publishes the cell width under the same slot number, so readIntSetting(1) later returns
        // it.
        publishContent((byte) 1, paddingWidth);
    }

    /**
     * Italic holiday strip, built like drawMonth but from the lazily filled holidayText and saved
     * to slot 4.
     */
    private void drawHolidayText() {
        int paddingWidth = 0;
        ArrayList bitmapList = new ArrayList();

        // Only asks the host for the glyph characters when the cache is empty, so repeated renders
        // reuse the first result.
        if (holidayText.equals("")) {

            holidayText = host.buildGlyphChars();
        }

        int rgb = host.getNongliModel().getHolidayRGB();
        paddingWidth = renderCharBitmaps(this.textPaint, bitmapList, holidayText, rgb);

        if (this.stopped)
            return;

        Bitmap bitmap = combineBitmaps(bitmapList, paddingWidth * holidayText.length(), paddingWidth);

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 4);

        if (this.stopped)
            return;

        publishContent((byte) 4, paddingWidth);
    }

    /**
     * Italic holiday digit strip: the ten digits in the holiday colour, saved to slot 5.
     */
    private void drawHolidayNumbers() {
        int paddingWidth = 0;
        String numberChars = digitChars;
        ArrayList bitmapList = new ArrayList();

        //对各字符分别生成位图
        int rgb = host.getNongliModel().getHolidayRGB();
        paddingWidth = renderCharBitmaps(this.textPaint, bitmapList, numberChars, rgb);

        if (this.stopped)
            return;

        Bitmap bitmap = combineBitmaps(bitmapList, paddingWidth * numberChars.length(), paddingWidth);

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 5);

        if (this.stopped)
            return;

        publishContent((byte) 5, paddingWidth);
    }

    /**
     * Italic solar-term name strip in the solar-term colour, saved to slot 2.
     */
    private void drawSolarTermNames() {
        int paddingWidth = 0;
        String jieqiNames = null;
        // The variant string is picked when getIsSimpleChinese() is false; its order must match
        // solarTermNames for applyStripMode and the width division in composeBitmaps.
        if (!host.getNongliModel().getIsSimpleChinese())
            jieqiNames = "小大寒立春雨水驚蟄分清明穀夏滿芒種至暑秋處白露霜降冬雪距天今日";
        else
            jieqiNames = "小大寒立春雨水惊蛰分清明谷夏满芒种至暑秋处白露霜降冬雪距天今日";

        ArrayList bitmapList = new ArrayList();

        //对各字符分别生成位图
        int rgb = host.getNongliModel().getJieQiRGB();
        paddingWidth = renderCharBitmaps(this.textPaint, bitmapList, jieqiNames, rgb);

        if (this.stopped)
            return;

        Bitmap bitmap = combineBitmaps(bitmapList, paddingWidth * jieqiNames.length(), paddingWidth);

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 2);

        if (this.stopped)
            return;

        publishContent((byte) 2, paddingWidth);
    }

    /**
     * Italic solar-term digit strip, the same digits as the holiday counter but in the solar-term
     * colour and saved to slot 3.
     */
    private void drawSolarTermNumbers() {
        int paddingWidth = 0;
        String numberChars = digitChars;
        ArrayList bitmapList = new ArrayList();

        //对各字符分别生成位图
        int rgb = host.getNongliModel().getJieQiRGB();
        paddingWidth = renderCharBitmaps(this.textPaint, bitmapList, numberChars, rgb);

        if (this.stopped)
            return;

        Bitmap bitmap = combineBitmaps(bitmapList, paddingWidth * numberChars.length(), paddingWidth);

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 3);

        if (this.stopped)
            return;

        publishContent((byte) 3, paddingWidth);
    }

    /**
     * Italic year strip in the year colour, saved to slot 0.
     */
    private void drawYearNames() {
        String yearNames = null;

        if (!host.getNongliModel().getIsSimpleChinese())
            yearNames = "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龍蛇馬羊猴雞狗豬";
        else
            yearNames = "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龙蛇马羊猴鸡狗猪";

        int paddingWidth = 0;
        ArrayList bitmapList = new ArrayList();

        //对各字符分别生成位图
        int rgb = host.getNongliModel().getYearRGB();
        paddingWidth = renderCharBitmaps(this.textPaint, bitmapList, yearNames, rgb);

        if (this.stopped)
            return;

        Bitmap bitmap = combineBitmaps(bitmapList, paddingWidth * yearNames.length(), paddingWidth);

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 0);

        if (this.stopped)
            return;

        publishContent((byte) 0, paddingWidth);
    }

    /**
     * Draws each character into its own textHeight-tall bitmap, trims the blank columns on both
     * sides, appends the result to bitmapList in string order, and returns the widest trimmed
     * width as the common cell size.
     */
    private int renderCharBitmaps(TextPaint paint, ArrayList bitmapList, String characters, int colorValue) {
        int paddingWidth = 0;

        paint.setColor(colorValue);
        // Alignment is set on the shared textPaint; the callers pass that same paint, so left
        // alignment starts each glyph at x = 0.
        this.textPaint.setTextAlign(Paint.Align.LEFT);


        for (int i = 0; i < characters.length(); ++i) {
            String currentChar = characters.substring(i, i + 1);
            // Width is rounded up and widened by italicPadding so the skewed glyph fits, e.g. 17.3
            // measured plus 7 padding gives 25.
            int charWidth = (int) Math.ceil(paint.measureText(currentChar)) + this.italicPadding;

            //使用高度进行图片创建
            Bitmap charBitmap = Bitmap.createBitmap(charWidth, this.textHeight, ImageConstants.BitmapConfigs.config);
            // The bitmap is cleared to transparent before drawing, so the column-trimming helpers
            // below can find the empty edges.
            Canvas canvas = new Canvas(charBitmap);
            canvas.drawColor(0x00000000);

            float xCoord = 0;
            // The baseline sits at |ascent|, so the tallest ascender touches the top of the
            // bitmap.
            float yCoord = Math.abs(paint.getFontMetrics().ascent);

            canvas.drawText(currentChar, xCoord, yCoord, paint);

            // The left and right blank-column counts go to cropTrailing, so each stored glyph is
            // as narrow as its ink; combineBitmaps later re-centres it.
            int leftOffset = BitmapUtils.countLeftBlankColumns(charBitmap);
            int rightOffset = BitmapUtils.countRightBlankColumns(charBitmap);

            Bitmap croppedCharBitmap = BitmapUtils.cropTrailing(charBitmap, leftOffset, rightOffset);

            bitmapList.add(croppedCharBitmap);

            //添加最大字符串宽度值；
            paddingWidth = Math.max(paddingWidth, croppedCharBitmap.getWidth());
        }

        // Returns 0 for an empty string, which would make the strip zero pixels wide.
        return paddingWidth;
    }

    /**
     * Upright fonts draw the strip directly at measured widths; italic fonts use the per-glyph
     * crop path to handle the skew.
     */
    private void drawDateField() {
        if (!host.getNongliModel().getFontItalic())
            drawDateUpright();
        else
            drawMonth();
    }

    /**
     * Picks the holiday renderer by italic style and then clears the host's glyph characters and
     * holiday list; this class keeps its own copy in holidayText.
     */
    private void drawHolidayField() {
        if (!host.getNongliModel().getFontItalic())
            drawHolidayUpright();
        else
            drawHolidayText();

        // Runs even when the draw returned early because of a stop, so the host's holiday data is
        // always reset after this call.
        host.setGlyphChars("");
        host.setHolidayList(null);
    }

    /**
     * Picks the holiday digit renderer by italic style.
     */
    private void drawHolidayNumberField() {
        if (!host.getNongliModel().getFontItalic())
            drawHolidayNumbersUpright();
        else
            drawHolidayNumbers();
    }

    /**
     * Picks the solar-term name renderer by italic style.
     */
    private void drawSolarTermField() {
        if (!host.getNongliModel().getFontItalic())
            drawSolarTermUpright();
        else
            drawSolarTermNames();
    }

    /**
     * Picks the solar-term digit renderer by italic style.
     */
    private void drawSolarTermNumberField() {
        if (!host.getNongliModel().getFontItalic())
            drawSolarTermNumbersUpright();
        else
            drawSolarTermNumbers();
    }

    /**
     * Picks the year renderer by italic style.
     */
    private void drawYearField() {
        if (!host.getNongliModel().getFontItalic())
            drawYearUpright();
        else
            drawYearNames();
    }

    /**
     * Upright date strip: each month character is drawn centred in a fixed cell sized by the
     * widest measured glyph, without cropping, then saved to slot 1.
     */
    private void drawDateUpright() {
        String monthNames = null;

        if (!host.getNongliModel().getIsSimpleChinese())
            monthNames = "一二三四五六七八九十正冬臘月初廿";
        else
            monthNames = "一二三四五六七八九十正冬腊月初廿";

        // Cell width is the widest ceil-rounded advance, with no italic padding.
        int paddingWidth = measureMaxWidth(monthNames, this.textPaint, false);

        //使用高度进行图片创建
        Bitmap bitmap = Bitmap.createBitmap(paddingWidth * monthNames.length(), this.textHeight, ImageConstants.BitmapConfigs.config);

        // Cleared to transparent, unlike the black fill used by combineBitmaps on the italic path.
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        // Centre alignment lets the x coordinate below mark the middle of each cell.
        this.textPaint.setColor(host.getNongliModel().getDateRGB());
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        {
            for (int i = 0; i < monthNames.length(); ++i) {
                String currentChar = monthNames.substring(i, i + 1);

                // Cell centres fall at half a cell plus i cells, e.g. 10, 30 and 50 for a 20-pixel
                // cell; the value is cast to int before drawing.
                float xCoord = (float) (paddingWidth / 2.0 + i * paddingWidth);
                float yCoord = Math.abs(this.textPaint.getFontMetrics().ascent);

                canvas.drawText(currentChar, (int) xCoord, yCoord, this.textPaint);
            }
        }

        // Drawing is not interruptible; only the save and publish steps are skipped after a stop.
        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 1);

        if (this.stopped)
            return;

        publishContent((byte) 1, paddingWidth);

    }

    /**
     * Upright holiday strip from holidayText, filled from the host on first use, drawn in fixed
     * centred cells and saved to slot 4.
     */
    private void drawHolidayUpright() {
        if (this.holidayText.equals("")) {
            this.holidayText = host.buildGlyphChars();
        }

        // An empty holidayText after the host call gives a width of 0; Bitmap.createBitmap rejects
        // a zero width by throwing, and renderAll's catch ends the render.
        int paddingWidth = measureMaxWidth(this.holidayText, this.textPaint, false);

        //使用高度进行图片创建
        Bitmap bitmap = Bitmap.createBitmap(paddingWidth * this.holidayText.length(), this.textHeight, ImageConstants.BitmapConfigs.config);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        this.textPaint.setColor(host.getNongliModel().getHolidayRGB());
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        {
            for (int i = 0; i < this.holidayText.length(); ++i) {
                String currentChar = this.holidayText.substring(i, i + 1);

                float xCoord = (float) (paddingWidth / 2.0 + i * paddingWidth);
                float yCoord = Math.abs(this.textPaint.getFontMetrics().ascent);

                canvas.drawText(currentChar, (int) xCoord, yCoord, this.textPaint);
            }
        }

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 4);

        if (this.stopped)
            return;

        publishContent((byte) 4, paddingWidth);
    }

    /**
     * Upright holiday digit strip in the holiday colour, saved to slot 5.
     */
    private void drawHolidayNumbersUpright() {
        String numberChars = this.digitChars;

        int paddingWidth = measureMaxWidth(numberChars, this.textPaint, false);

        //使用高度进行图片创建
        Bitmap bitmap = Bitmap.createBitmap(paddingWidth * numberChars.length(), this.textHeight, ImageConstants.BitmapConfigs.config);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        this.textPaint.setColor(host.getNongliModel().getHolidayRGB());
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        {
            for (int i = 0; i < numberChars.length(); ++i) {
                String currentChar = numberChars.substring(i, i + 1);

                float xCoord = (float) (paddingWidth / 2.0 + i * paddingWidth);
                float yCoord = Math.abs(this.textPaint.getFontMetrics().ascent);

                canvas.drawText(currentChar, (int) xCoord, yCoord, this.textPaint);
            }
        }

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 5);

        if (this.stopped)
            return;

        publishContent((byte) 5, paddingWidth);
    }

    /**
     * Upright solar-term name strip in the solar-term colour, saved to slot 2.
     */
    private void drawSolarTermUpright() {
        String jieqiNames = null;

        if (!host.getNongliModel().getIsSimpleChinese())
            jieqiNames = "小大寒立春雨水驚蟄分清明穀夏滿芒種至暑秋處白露霜降冬雪距天今日";
        else
            jieqiNames = "小大寒立春雨水惊蛰分清明谷夏满芒种至暑秋处白露霜降冬雪距天今日";

        int paddingWidth = measureMaxWidth(jieqiNames, this.textPaint, false);

        //使用高度进行图片创建
        Bitmap bitmap = Bitmap.createBitmap(paddingWidth * jieqiNames.length(), this.textHeight, ImageConstants.BitmapConfigs.config);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        this.textPaint.setColor(host.getNongliModel().getJieQiRGB());
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        {
            for (int i = 0; i < jieqiNames.length(); ++i) {
                String currentChar = jieqiNames.substring(i, i + 1);

                float xCoord = (float) (paddingWidth / 2.0 + i * paddingWidth);
                float yCoord = Math.abs(this.textPaint.getFontMetrics().ascent);

                canvas.drawText(currentChar, (int) xCoord, yCoord, this.textPaint);
            }
        }

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 2);

        if (this.stopped)
            return;

        publishContent((byte) 2, paddingWidth);
    }

    /**
     * Upright solar-term digit strip in the solar-term colour, saved to slot 3.
     */
    private void drawSolarTermNumbersUpright() {
        String numberChars = this.digitChars;

        int paddingWidth = measureMaxWidth(numberChars, this.textPaint, false);

        //使用高度进行图片创建
        Bitmap bitmap = Bitmap.createBitmap(paddingWidth * numberChars.length(), this.textHeight, ImageConstants.BitmapConfigs.config);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        this.textPaint.setColor(host.getNongliModel().getJieQiRGB());
        this.textPaint.setTextAlign(Paint.Align.CENTER);

        {
            for (int i = 0; i < numberChars.length(); ++i) {
                String currentChar = numberChars.substring(i, i + 1);

                float xCoord = (float) (paddingWidth / 2.0 + i * paddingWidth);
                float yCoord = Math.abs(this.textPaint.getFontMetrics().ascent);

                canvas.drawText(currentChar, (int) xCoord, yCoord, this.textPaint);
            }
        }

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 3);

        if (this.stopped)
            return;

        publishContent((byte) 3, paddingWidth);
    }

    /**
     * Upright year strip in the year colour, saved to slot 0.
     */
    private void drawYearUpright() {
        String yearNames = null;

        if (!host.getNongliModel().getIsSimpleChinese())
            yearNames = "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龍蛇馬羊猴雞狗豬";
        else
            yearNames = "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龙蛇马羊猴鸡狗猪";

        int paddingWidth = measureMaxWidth(yearNames, this.textPaint, false);

        //使用高度进行图片创建
        Bitmap bitmap = Bitmap.createBitmap(paddingWidth * yearNames.length(), this.textHeight, ImageConstants.BitmapConfigs.config);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        textPaint.setColor(host.getNongliModel().getYearRGB());
        textPaint.setTextAlign(Paint.Align.CENTER);

        {
            for (int i = 0; i < yearNames.length(); ++i) {
                String currentChar = yearNames.substring(i, i + 1);

                float xCoord = (float) (paddingWidth / 2.0 + i * paddingWidth);
                float yCoord = Math.abs(textPaint.getFontMetrics().ascent);

                canvas.drawText(currentChar, (int) xCoord, yCoord, textPaint);
            }
        }

        if (this.stopped)
            return;

        savePngFile("Bitmap", bitmap, 0);

        if (this.stopped)
            return;

        publishContent((byte) 0, paddingWidth);
    }

    //方法：计算节日文本的最大字数
    private int countHolidayChars() {
        // Returns the length of the longest ';'-separated holiday entry, e.g. "AB;CDEF" gives 4,
        // and 0 when the content is null or empty.
        if (StringUtils.isNullOrEmpty(host.getNongliModel().getHolidaysContent()))
            return 0;

        // String.split drops trailing empty pieces, so a trailing ';' does not add an entry.
        String[] holidayArray = host.getNongliModel().getHolidaysContent().split(";");

        int finalWidth = 0;

        for (int i = 0; i < holidayArray.length; ++i) {
            finalWidth = Math.max(finalWidth, holidayArray[i].length());
        }

        return finalWidth;
    }

    /**
     * Widest single-character advance in the string, rounded up, optionally plus italicPadding;
     * every caller in this class passes false.
     */
    private int measureMaxWidth(String currentString, TextPaint paint, boolean withPadding) {
        int charWidth = 0;
        int paddingWidth = 0;
        for (int i = 0; i < currentString.length(); ++i) {
            String currentChar = currentString.substring(i, i + 1);
            // Each character is measured on its own, so kerning between neighbours never affects
            // the cell size.
            charWidth = (int) Math.ceil(paint.measureText(currentChar));
            if (withPadding)
                charWidth += this.italicPadding;

            paddingWidth = Math.max(charWidth, paddingWidth);
        }
        return paddingWidth;
    }

    //方法：读取指定内容值
    private int readIntSetting(byte fieldIndex) {
        // Reads the per-slot value from the host; slots 0 to 6 match the numbers given to
        // publishContent when each strip's cell width was recorded.
        String fieldValue = host.readContentFile(fieldIndex);

        // A missing value counts as 0 width, so a field whose strip was never published takes no
        // horizontal space.
        if (fieldValue.isEmpty()) {
            return 0;
        } else {
            // A non-numeric value makes parseInt throw NumberFormatException, which reaches
            // renderAll's catch and ends the render.
            return Integer.parseInt(fieldValue);
        }
    }

    /**
     * Configures textPaint from the model's font settings and derives textHeight, italicPadding
     * and the cell size that every other step uses, so it must run first.
     */
    private void initPaint() {
        if (stopped)
            return;

        // The constructor flag turns anti-aliasing on and the next call turns it off, so glyphs
        // end up drawn without anti-aliasing.
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setAntiAlias(false);
        this.textPaint.setDither(true);
        this.textPaint.setStyle(Paint.Style.FILL);

        this.textPaint.setTypeface(this.host.getTypeface());
        this.textPaint.setTextSize(this.host.getNongliModel().getFontSize());
        this.textPaint.setFakeBoldText(this.host.getNongliModel().getFontBold());
        this.textPaint.setUnderlineText(this.host.getNongliModel().getFontUnderline());

        // Italic is simulated with a horizontal skew of -0.5; italicPadding is |descent| + 2, e.g.
        // a 5-pixel descent gives 7.
        if (this.host.getNongliModel().getFontItalic()) {
            this.textPaint.setTextSkewX(-(float) 0.5);
            this.italicPadding = (int) Math.abs(this.textPaint.getFontMetrics().descent) + 2;
        } else {
            this.textPaint.setTextSkewX(0);
        }

        // With ascent -20 and descent 5 the glyph height is ceil(25) = 25.
        this.textHeight = (int) Math.ceil(this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent);

        // Cell size comes from the host's inner units for the current orientation and is what
        // layoutElements centres against.
        this.cellHeight = this.host.getInnerHeightUnits(this.host.getNongliModel().getOrientationT(), 1);
        this.cellWidth = this.host.getInnerWidthUnits(this.host.getNongliModel().getOrientationT(), 1);
    }

    /**
     * Runs the whole pipeline, checking stopped between steps, and always marks the thread stopped
     * and finished in the finally block, even on success or failure.
     */
    private void renderAll() {
        DatabaseManager manager = null;

        try {
            // initPaint returns early if stopped is already set, leaving textPaint null for the
            // later steps.
            this.initPaint();

            boolean drawTextField = false;

            // Bit 0x10 of the host flags requests redrawing the calendar strips; drawTextField
            // records that they were redrawn so composeBitmaps re-crops and re-orients them.
            if ((this.host.getFlags() & 0x10) == 0x10) {
                this.drawFields();

                drawTextField = true;
            }


            if (this.stopped)
                return;

            boolean drawTxtField = false;

            // Bit 2 requests the text strip; the old slot 6 image is deleted first, so blank text
            // leaves no image behind.
            if ((this.host.getFlags() & 2) == 2 && this.host.getNongliModel().getTextSelect() && !StringUtils.isNullOrEmpty(this.host.getNongliModel().getTextValue())) {
                this.deleteImage("Bitmap", 6);

                // Text made only of whitespace passes the null/empty check but is not drawn.
                if (!this.host.getNongliModel().getTextValue().trim().isEmpty()) {
                    this.drawTextField();

                    drawTxtField = true;
                }

            }


            if (this.stopped)
                return;

            // Composes from the saved files even when nothing was redrawn, so maxSegmentHeight is
            // still computed from the existing strips.
            this.composeBitmaps(drawTextField, drawTxtField);

            if (this.stopped)
                return;

            // Must come after initPaint and before layoutElements, which adds the space width
            // between fields.
            this.measureSpaceWidth();

            if (this.stopped)
                return;

            // Needs maxSegmentHeight from composeBitmaps and the published widths, so it must
            // follow both.
            this.layoutElements();

            if (this.stopped)
                return;


            // Bit 0x200 requests the background preparation.
            if ((this.host.getFlags() & 0x200) == 0x200) {
                this.prepareBackground();
            }


            if (this.stopped)
                return;

            //在事务中标记显示屏和分区需要重建
            if ((this.host.getFlags() & 1) == 1) {
                // Bit 1 marks the display and the partition for re-creation and saves the model,
                // all inside one transaction started here.
                manager = DatabaseManager.getInstance();
                manager.init(this.host.getContext());
                manager.beginTransaction();

                DisplayDao displaydao;
                PartitionDao partitionDao;
                // Positional arguments for the display update: a literal "1", then the company and
                // display IDs from the model.
                String[] args = new String[3];
                args[0] = "1";
                args[1] = this.host.getNongliModel().getCompanyID();
                args[2] = this.host.getNongliModel().getDisplayID();

                displaydao = new DisplayDao(manager.getDatabase());
                displaydao.executeReCreateUpdate(args);

                if (this.stopped)
                    return;

                partitionDao = new PartitionDao(manager.getDatabase());

                // Positional arguments for the partition update; the program ID fills three
                // positions and two literals fill the others, in the order this DAO expects.
                String[] args2 = new String[7];
                args2[0] = "1";
                args2[1] = this.host.getNongliModel().getCompanyID();
                args2[2] = this.host.getNongliModel().getDisplayID();
                args2[3] = this.host.getNongliModel().getProgramID();
                args2[4] = this.host.getNongliModel().getProgramID();
                args2[5] = "0";
                args2[6] = this.host.getNongliModel().getProgramID();

                // A stop between the DAO calls returns without setTransactionSuccessful, so
                // endTransaction in the finally block runs without that mark.
                partitionDao.updateReCreateFlag(args2);

                if (this.stopped)
                    return;

                // Sets the model's re-create flag before host.updateInDatabase saves it through
                // the same database object.
                this.host.getNongliModel().setReCreate(true);

                this.host.updateInDatabase(manager.getDatabase());
                if (this.stopped)
                    return;
            }

            // manager is only non-null when bit 1 was set, so success is marked only for that
            // transaction.
            if (manager != null)
                manager.setTransactionSuccessful();
            if (listener != null)
                listener.complete();

        } catch (Exception ex) {
            //渲染失败时记录错误，直接结束
            ex.printStackTrace();
        } finally {
            // Ends and releases the transaction whenever it was opened, including after an
            // exception or an early return.
            if (manager != null) {
                manager.endTransaction();
                manager.release();
            }
            // stopped blocks any further step in this instance and finished tells observers the
            // run is over.
            stopped = true;
            this.finished = true;
        }
    }

    /**
     * Writes the width as decimal text to the "Content" file for the given slot.
     */
    private void publishContent(byte colIndex, int width) {
        writeTextFile("Content", "" + width, colIndex);
    }

    /**
     * Measures the width of "8" and stores it as the spacing between fields.
     */

    public void measureSpaceWidth() {
        // Spacing is the advance of the character "8", truncated to an int; in italic it becomes
        // ceil(0.6 * width), e.g. 12 becomes 8.
        int spaceWidth = 0;
        if (this.textPaint == null) {
            this.initPaint();
        }

        // initPaint leaves textPaint null when stopped is already set, and this call then throws
        // NullPointerException.
        spaceWidth = (int) textPaint.measureText("8");
        if (this.host.getNongliModel().getFontItalic()) {
            spaceWidth = (int) (Math.ceil(spaceWidth * 0.6));
        }

        this.host.getNongliModel().setSpaceWidth(spaceWidth);
    }

    /**
     * Draws the strips for each selected field in a fixed order, returning as soon as stopped is
     * set.
     */
    protected void drawFields() {
        if (host.getNongliModel().getYearSelect()) {
            drawYearField();

            if (this.stopped) return;
        }
        if (host.getNongliModel().getDateSelect()) {
            this.drawDateField();
            if (this.stopped) return;
        }
        // A solar-term field needs two strips, the names in slot 2 and the digits in slot 3.
        if (host.getNongliModel().getJieQiSelect()) {
            drawSolarTermField();
            if (this.stopped) return;

            drawSolarTermNumberField();
            if (this.stopped) return;
        }
        // A holiday field needs the text strip in slot 4 and the digit strip in slot 5.
        if (host.getNongliModel().getHolidaySelect()) {
            drawHolidayField();
            if (this.stopped) return;

            drawHolidayNumberField();
        }
    }

    /**
     * Renders the trimmed custom text as one line in the text colour, crops the blank margin on
     * all four sides, saves it to slot 6 and publishes its cropped width.
     */
    public void drawTextField() {
        textPaint.setColor(this.host.getNongliModel().getTextFontColorRGB());
        textPaint.setTextAlign(Paint.Align.LEFT);

        //构建文本以及背景画板
        String textString = this.host.getNongliModel().getTextValue().trim();
        // Width is the measured advance rounded up plus italicPadding, so the skewed last glyph is
        // not clipped.
        int textWidth = (int) Math.ceil(this.textPaint.measureText(textString)) + this.italicPadding;

        Bitmap bitmap = Bitmap.createBitmap(textWidth, this.textHeight, ImageConstants.BitmapConfigs.config);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0x00000000);

        float xCoord = 0;
        float yCoord = Math.abs(this.textPaint.getFontMetrics().ascent);

        canvas.drawText(textString, xCoord, yCoord, this.textPaint);

        //对位图进行裁切

        int topOffset = BitmapUtils.countTopBlankRows(bitmap);
        // Cropping all four sides makes the saved text as tight as its ink, unlike the field
        // strips, which keep their full height here and are trimmed in composeBitmaps.
        int bottomOffset = BitmapUtils.countBottomBlankRows(bitmap);
        int leftOffset = BitmapUtils.countLeftBlankColumns(bitmap);
        int rightOffset = BitmapUtils.countRightBlankColumns(bitmap);

        Bitmap croppedBitmap = BitmapUtils.cropBy(bitmap, topOffset, bottomOffset, leftOffset, rightOffset);

        //写入文件之中；
        this.savePngFile("Bitmap", croppedBitmap, 6);
        // The published width is the cropped width, which is what layoutElements reads back from
        // slot 6.
        this.publishContent((byte) 6, croppedBitmap.getWidth());
    }

    //函数：文字元件画布合成
    public void composeBitmaps(boolean drawFieldFlag, boolean drawTextFlag) {
        // Loads each saved strip, trims its blank rows, raises maxSegmentHeight, orients the
        // strip, and re-saves it. Horizontal orientations pad each strip to a shared height, and
        // vertical orientations publish per-character widths. drawFieldFlag and drawTextFlag say
        // whether the strips and the text were redrawn in this run; if not, the saved images are
        // only measured.
        Bitmap yearBitmap = null;
        Bitmap monthBitmap = null;
        Bitmap jieQiBitmap = null;
        Bitmap jieQiNumberBitmap = null;
        Bitmap holidayBitmap = null;
        Bitmap holidayNumberBitmap = null;
        Bitmap textBitmap = null;

        //年份
        yearBitmap = this.host.loadFrameFile("Bitmap", 0);
        // A missing file returns null and the field is skipped entirely.
        if (yearBitmap != null) {
            if (drawFieldFlag) {
                int topOffset = BitmapUtils.countTopBlankRows(yearBitmap);
                int bottomOffset = BitmapUtils.countBottomBlankRows(yearBitmap);

                // Only freshly drawn strips are trimmed and rotated; a strip saved by an earlier
                // run has already been through this step, so it is just measured.
                yearBitmap = BitmapUtils.cropLeading(yearBitmap, topOffset, bottomOffset);

                //内容高度信息
                maxSegmentHeight = Math.max(maxSegmentHeight, yearBitmap.getHeight());

                //根据旋转角度，对各字符进行角度修正
                yearBitmap = this.applyStripMode(this.host.getNongliModel().getOrientationT(), yearBitmap, yearStems);
            } else {
                // Reused strips still count towards the common row height so layoutElements
                // centres rows correctly.
                maxSegmentHeight = Math.max(maxSegmentHeight, yearBitmap.getHeight());
            }
        }

        //月日
        monthBitmap = this.host.loadFrameFile("Bitmap", 1);
        if (monthBitmap != null) {
            if (drawFieldFlag) {
                int topOffset = BitmapUtils.countTopBlankRows(monthBitmap);
                int bottomOffset = BitmapUtils.countBottomBlankRows(monthBitmap);

                monthBitmap = BitmapUtils.cropLeading(monthBitmap, topOffset, bottomOffset);

                maxSegmentHeight = Math.max(maxSegmentHeight, monthBitmap.getHeight());

                monthBitmap = this.applyStripMode(this.host.getNongliModel().getOrientationT(), monthBitmap, monthNames);
            } else {
                maxSegmentHeight = Math.max(maxSegmentHeight, monthBitmap.getHeight());
            }
        }

        //节气
        jieQiBitmap = this.host.loadFrameFile("Bitmap", 2);
        if (jieQiBitmap != null) {
            if (drawFieldFlag) {
                int topOffset = BitmapUtils.countTopBlankRows(jieQiBitmap);
                int bottomOffset = BitmapUtils.countBottomBlankRows(jieQiBitmap);

                jieQiBitmap = BitmapUtils.cropLeading(jieQiBitmap, topOffset, bottomOffset);

                maxSegmentHeight = Math.max(maxSegmentHeight, jieQiBitmap.getHeight());

                jieQiBitmap = this.applyStripMode(this.host.getNongliModel().getOrientationT(), jieQiBitmap, solarTermNames);
            } else {
                maxSegmentHeight = Math.max(maxSegmentHeight, jieQiBitmap.getHeight());
            }
        }

        //节气数字
        jieQiNumberBitmap = this.host.loadFrameFile("Bitmap", 3);
        if (jieQiNumberBitmap != null) {
            if (drawFieldFlag) {
                int topOffset = BitmapUtils.countTopBlankRows(jieQiNumberBitmap);
                int bottomOffset = BitmapUtils.countBottomBlankRows(jieQiNumberBitmap);

                jieQiNumberBitmap = BitmapUtils.cropLeading(jieQiNumberBitmap, topOffset, bottomOffset);

                maxSegmentHeight = Math.max(maxSegmentHeight, jieQiNumberBitmap.getHeight());

                jieQiNumberBitmap = this.applyStripMode(this.host.getNongliModel().getOrientationT(), jieQiNumberBitmap, digitChars);
            } else {
                maxSegmentHeight = Math.max(maxSegmentHeight, jieQiNumberBitmap.getHeight());
            }
        }

        //假日
        holidayBitmap = this.host.loadFrameFile("Bitmap", 4);
        // The holiday strip is only used when the holiday field is selected and holidayText is
        // set; otherwise a stale slot 4 file is ignored.
        if (this.host.getNongliModel().getHolidaySelect() && !StringUtils.isNullOrEmpty(this.holidayText)) {
            if (holidayBitmap != null) {
                if (drawFieldFlag) {
                    int topOffset = BitmapUtils.countTopBlankRows(holidayBitmap);
                    int bottomOffset = BitmapUtils.countBottomBlankRows(holidayBitmap);

                    holidayBitmap = BitmapUtils.cropLeading(holidayBitmap, topOffset, bottomOffset);

                    maxSegmentHeight = Math.max(maxSegmentHeight, holidayBitmap.getHeight());

                    holidayBitmap = this.applyStripMode(this.host.getNongliModel().getOrientationT(), holidayBitmap, holidayText);
                } else {
                    maxSegmentHeight = Math.max(maxSegmentHeight, holidayBitmap.getHeight());
                }
            }
        }

        //假日数字
        holidayNumberBitmap = this.host.loadFrameFile("Bitmap", 5);
        if (holidayNumberBitmap != null) {
            if (drawFieldFlag) {
                int topOffset = BitmapUtils.countTopBlankRows(holidayNumberBitmap);
                int bottomOffset = BitmapUtils.countBottomBlankRows(holidayNumberBitmap);

                holidayNumberBitmap = BitmapUtils.cropLeading(holidayNumberBitmap, topOffset, bottomOffset);

                maxSegmentHeight = Math.max(maxSegmentHeight, holidayNumberBitmap.getHeight());
                holidayNumberBitmap = this.applyStripMode(this.host.getNongliModel().getOrientationT(), holidayNumberBitmap, digitChars);
            } else {
                maxSegmentHeight = Math.max(maxSegmentHeight, holidayNumberBitmap.getHeight());
            }
        }

        //自定义文本
        textBitmap = this.host.loadFrameFile("Bitmap", 6);
        // The text is rotated as a whole with host.rotateBitmap rather than glyph by glyph, and
        // only when it was redrawn in this run.
        if (this.host.getNongliModel().getTextSelect() && !StringUtils.isNullOrEmpty(this.host.getNongliModel().getTextValue()) && textBitmap != null && drawTextFlag) {
            textBitmap = this.host.rotateBitmap(this.host.getNongliModel().getOrientationT(), textBitmap);
        }

        // Saved strips are only rewritten when they were redrawn, so a run that only redraws the
        // text leaves them unchanged.
        if (drawFieldFlag) {
            // Horizontal orientations: each strip is copied into a canvas maxSegmentHeight tall
            // and drawn at y = maxSegmentHeight - height, so all strips are bottom-aligned; e.g. a
            // 20-pixel strip in a 24-pixel row starts at y = 4.
            if (this.host.getNongliModel().getOrientationT() == 0 || this.host.getNongliModel().getOrientationT() == 2) {
                //逐个进行各个图片合成
                if (yearBitmap != null) {
                    Bitmap tempBitmap = Bitmap.createBitmap(yearBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawColor(0x00000000);

                    // The strip keeps its own width; only the height is padded.
                    tempCanvas.drawBitmap(yearBitmap, 0, maxSegmentHeight - yearBitmap.getHeight(), null);
                    this.savePngFile("Bitmap", tempBitmap, 0);
                }

                if (monthBitmap != null) {
                    Bitmap tempBitmap = Bitmap.createBitmap(monthBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawColor(0x00000000);

                    tempCanvas.drawBitmap(monthBitmap, 0, maxSegmentHeight - monthBitmap.getHeight(), null);
                    this.savePngFile("Bitmap", tempBitmap, 1);
                }

                if (jieQiBitmap != null) {
                    Bitmap tempBitmap = Bitmap.createBitmap(jieQiBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawColor(0x00000000);

                    tempCanvas.drawBitmap(jieQiBitmap, 0, maxSegmentHeight - jieQiBitmap.getHeight(), null);
                    this.savePngFile("Bitmap", tempBitmap, 2);
                }

                if (jieQiNumberBitmap != null) {
                    Bitmap tempBitmap = Bitmap.createBitmap(jieQiNumberBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawColor(0x00000000);

                    tempCanvas.drawBitmap(jieQiNumberBitmap, 0, maxSegmentHeight - jieQiNumberBitmap.getHeight(), null);
                    this.savePngFile("Bitmap", tempBitmap, 3);
                }

                if (holidayBitmap != null) {
                    Bitmap tempBitmap = Bitmap.createBitmap(holidayBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawColor(0x00000000);

                    tempCanvas.drawBitmap(holidayBitmap, 0, maxSegmentHeight - holidayBitmap.getHeight(), null);
                    this.savePngFile("Bitmap", tempBitmap, 4);
                }

                if (holidayNumberBitmap != null) {
                    Bitmap tempBitmap = Bitmap.createBitmap(holidayNumberBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                    Canvas tempCanvas = new Canvas(tempBitmap);
                    tempCanvas.drawColor(0x00000000);

                    tempCanvas.drawBitmap(holidayNumberBitmap, 0, maxSegmentHeight - holidayNumberBitmap.getHeight(), null);
                    this.savePngFile("Bitmap", tempBitmap, 5);
                }

            } else {
                //逐个进行各个图片合成
                if (yearBitmap != null) {
                    // Vertical orientations: the rotated strip is saved as is and the published
                    // cell width is recomputed from the new strip width.
                    this.savePngFile("Bitmap", yearBitmap, 0);

                    // Per-character width is strip width divided by the character count, e.g. 600
                    // pixels over 30 characters gives 20.
                    this.publishContent((byte) 0, yearBitmap.getWidth() / yearStems.length());
                }

                if (monthBitmap != null) {
                    this.savePngFile("Bitmap", monthBitmap, 1);

                    this.publishContent((byte) 1, monthBitmap.getWidth() / monthNames.length());
                }

                if (jieQiBitmap != null) {
                    this.savePngFile("Bitmap", jieQiBitmap, 2);

                    this.publishContent((byte) 2, jieQiBitmap.getWidth() / solarTermNames.length());
                }

                if (jieQiNumberBitmap != null) {
                    this.savePngFile("Bitmap", jieQiNumberBitmap, 3);

                    this.publishContent((byte) 3, jieQiNumberBitmap.getWidth() / digitChars.length());
                }

                // Repeats the holiday guard because holidayBitmap can be non-null even when the
                // earlier branch skipped it.
                if (this.host.getNongliModel().getHolidaySelect() && !StringUtils.isNullOrEmpty(holidayText) && holidayBitmap != null) {
                    this.savePngFile("Bitmap", holidayBitmap, 4);

                    this.publishContent((byte) 4, holidayBitmap.getWidth() / holidayText.length());

                }

                if (holidayNumberBitmap != null) {
                    this.savePngFile("Bitmap", holidayNumberBitmap, 5);

                    this.publishContent((byte) 5, holidayNumberBitmap.getWidth() / digitChars.length());
                }
            }
        }

        //自定义文本图片合成
        if (drawTextFlag) {
            // Single-row mode pads the text to the shared row size for each orientation; stacked
            // mode saves it unchanged and records its height.
            if (textBitmap != null) {
                // Orientations 0 and 2 pad the height, bottom-aligned for 0 and top-aligned for 2.
                // Orientations 1 and 3 pad the width, right-aligned for 1 and left-aligned for 3,
                // matching the way the rotated row is read.
                if (this.host.getNongliModel().getSingleSelect()) {
                    switch (this.host.getNongliModel().getOrientationT()) {
                        case 0:
                            if (true) {
                                // Raising maxSegmentHeight before allocating lets a tall text line
                                // set the row height for every field.
                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getHeight());
                                Bitmap tempBitmap = Bitmap.createBitmap(textBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                                Canvas tempCanvas = new Canvas(tempBitmap);
                                tempCanvas.drawColor(0x00000000);

                                tempCanvas.drawBitmap(textBitmap, 0, maxSegmentHeight - textBitmap.getHeight(), null);
                                this.savePngFile("Bitmap", tempBitmap, 6);

                                // maxSegmentHeight includes the text height, so layoutElements
                                // centres the row using the text extent as well.
                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getHeight());
                            }
                            break;
                        case 1:
                            if (true) {
                                // After a quarter turn the text's width runs across the row, so
                                // width is compared with maxSegmentHeight.
                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getWidth());
                                Bitmap tempBitmap = Bitmap.createBitmap(maxSegmentHeight, textBitmap.getHeight(), ImageConstants.BitmapConfigs.config);
                                Canvas tempCanvas = new Canvas(tempBitmap);
                                tempCanvas.drawColor(0x00000000);

                                // Drawing at x = maxSegmentHeight - width pushes the text to the
                                // right edge, e.g. 30 - 22 = 8.
                                tempCanvas.drawBitmap(textBitmap, maxSegmentHeight - textBitmap.getWidth(), 0, null);
                                this.savePngFile("Bitmap", tempBitmap, 6);

                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getWidth());
                            }
                            break;
                        case 2:
                            if (true) {
                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getHeight());
                                Bitmap tempBitmap = Bitmap.createBitmap(textBitmap.getWidth(), maxSegmentHeight, ImageConstants.BitmapConfigs.config);
                                Canvas tempCanvas = new Canvas(tempBitmap);
                                tempCanvas.drawColor(0x00000000);

                                // Drawn at the origin, so any extra row height ends up below the
                                // text.
                                tempCanvas.drawBitmap(textBitmap, 0, 0, null);
                                this.savePngFile("Bitmap", tempBitmap, 6);

                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getHeight());
                            }
                            break;
                        case 3:
                            if (true) {
                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getWidth());
                                Bitmap tempBitmap = Bitmap.createBitmap(maxSegmentHeight, textBitmap.getHeight(), ImageConstants.BitmapConfigs.config);
                                Canvas tempCanvas = new Canvas(tempBitmap);
                                tempCanvas.drawColor(0x00000000);

                                // Drawn at the origin, so any extra width ends up to the right of
                                // the text.
                                tempCanvas.drawBitmap(textBitmap, 0, 0, null);
                                this.savePngFile("Bitmap", tempBitmap, 6);

                                maxSegmentHeight = Math.max(maxSegmentHeight, textBitmap.getWidth());
                            }
                            break;
                    }

                } else {
                    // In stacked mode the text keeps its own size, since each line is centred
                    // separately in layoutElements.
                    this.savePngFile("Bitmap", textBitmap, 6);

                    textExtent = textBitmap.getHeight();
                }
            }
        } else {
            //画布合成

            if (textBitmap != null) {
                // When the text was not redrawn, the existing slot 6 image is written back
                // unchanged and only its extent is recorded.
                this.savePngFile("Bitmap", textBitmap, 6);

                //记录文本所占范围
                if (this.host.getNongliModel().getTextSelect() && !StringUtils.isNullOrEmpty(this.host.getNongliModel().getTextValue())) {
                    // Extent is only tracked for stacked mode: height for horizontal orientations,
                    // width for rotated ones.
                    if (!this.host.getNongliModel().getSingleSelect()) {
                        if (this.host.getNongliModel().getOrientationT() == 0 || this.host.getNongliModel().getOrientationT() == 2) {
                            this.textExtent = textBitmap.getHeight();
                        } else {
                            this.textExtent = textBitmap.getWidth();
                        }
                    }
                }
            }
        }
    }

    /**
     * The whole render runs on this thread; results leave only through the saved files, the model,
     * the database and listener.complete().
     */
    @Override
    public void run() {

        //绘制画布
        this.renderAll();
    }

}
