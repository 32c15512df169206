/*
 * Renders a display partition that shows calendar text from LunarCalendar: a prepared text image,
 * a year text, a date text, a solar term text and a countdown to the nearest configured holiday.
 * Each text is built by cutting fixed-width glyphs out of numbered strip bitmaps and joining them
 * along the orientation's axis. drawDecorations clips to the partition, fills it black and asks
 * renderContent for either a composite layout, where each part sits at its own offset, or one
 * joined line. Every switch, offset, orientation and table choice comes from the NongliModel, and
 * each glyph string's character positions must match the glyph order in its strip. The class also
 * reads and writes holidays through DatabaseManager and HolidayDao, persists its model through
 * NongliDao, and starts and stops a CalendarTextRenderer thread whose state decides isEditable and
 * needsRedraw.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.config.BitmapConfigs;
import app.db.DatabaseManager;
import app.db.FontDao;
import app.db.HolidayDao;
import app.db.NongliDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.LunarCalendar;
import app.util.StringUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.HolidayModel;
import com.fk189.fkshow.model.NongliModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NongliPartitionView extends PartitionRenderer {
    /**
     * Read afresh by every render method for selection flags, offsets, orientation, space width
     * and the getIsSimpleChinese table choice, so model changes show on the next render.
     */
    private NongliModel nongliModel = null;
    private FontModel fontModel = null;
    /**
     * Starts as Typeface.DEFAULT and is replaced in onPositionChanged with the typeface the
     * application returns for the model's font.
     */
    private Typeface typeface;
    /**
     * Null until the first refresh; while null, isEditable and needsRedraw both report true.
     */
    private CalendarTextRenderer graphicsThread = null;
    /**
     * Each character's position is its glyph index in strip 4; renderHoliday fills it through
     * buildGlyphChars when StringUtils.isEmpty accepts it, and setGlyphChars can replace it.
     */
    private String glyphChars = "";
    /**
     * Built on first use by findNearestHoliday from the model's holiday content and then reused;
     * setHolidayList(null) forces a rebuild.
     */
    private List holidayList = null;
    /**
     * Day count for the holiday last found; renderHoliday resets it to 0 before each search, so it
     * stays 0 when no holiday is found.
     */
    private int daysUntil = 0;

    public NongliPartitionView(Context context, NongliModel nongliModel) {
        super(context, nongliModel);
        this.typeface = Typeface.DEFAULT;
        this.nongliModel = nongliModel;
    }

    /**
     * Keeps only the offset along one axis: orientations 0 and 2 pass x as 0 and keep y,
     * orientations 1 and 3 keep x and pass y as 0, and any other value passes both. For example,
     * orientation 1 with x = 10 and y = 20 draws with (10, 0).
     */
    private void drawAligned2(int orientation, Canvas canvas, Paint paint, float scale, int x, int y, Bitmap bitmap) {
        if (orientation != 0) {
            if (orientation == 1) {
                super.drawAligned(orientation, canvas, paint, scale, x, 0, bitmap);
                return;
            } else if (orientation != 2) {
                if (orientation != 3) {
                    super.drawAligned(orientation, canvas, paint, scale, x, y, bitmap);
                    return;
                } else {
                    super.drawAligned(orientation, canvas, paint, scale, x, 0, bitmap);
                    return;
                }
            }
        }
        super.drawAligned(orientation, canvas, paint, scale, 0, y, bitmap);
    }

    /**
     * Works in screen space: the partition's top-left is mapped by getScreenPoint, then by
     * getRotatedPoint for the model's orientation, and the clip uses the scaled width and height
     * for that orientation, so the rendered bitmap lands on the same rotated corner. save and
     * restore keep the clip from reaching later drawing on the shared canvas.
     */
    private void drawPartition(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
        if (preview) {
            return;
        }
        canvas.save();
        int scaledOrientedHeight = getScaledOrientedHeight(this.nongliModel.getOrientationT(), scale);
        int scaledOrientedWidth = getScaledOrientedWidth(this.nongliModel.getOrientationT(), scale);
        Point screenPoint = getScreenPoint(bounds.left, bounds.top, scale);
        Point rotatedPoint = getRotatedPoint(this.nongliModel.getOrientationT(), screenPoint, canvasRect, scale);
        int x = rotatedPoint.x;
        int y = rotatedPoint.y;
        canvas.clipRect(x, y, scaledOrientedWidth + x, scaledOrientedHeight + y);
        // Fills the clipped area with opaque black (ARGB 0xFF000000), so a null result from
        // renderContent leaves a black partition.
        canvas.drawColor(-16777216);
        // A new bitmap is rendered on each call, reading the current date each time.
        Bitmap renderContent = renderContent(paint, preview, scale);
        if (preview) {
            return;
        }
        if (renderContent != null) {
            canvas.drawBitmap(renderContent, (float) rotatedPoint.x, (float) rotatedPoint.y, paint);
        }
        canvas.restore();
    }

    /**
     * Returns null when the strip's content file is empty or its frame bitmap is missing, and
     * every caller then skips that glyph. The content text must be a plain decimal integer;
     * Integer.parseInt throws NumberFormatException on anything else, including surrounding
     * whitespace.
     */
    private Bitmap cropGlyph(int index, byte strip) {
        String readContentFile = readContentFile(strip);
        if (readContentFile.isEmpty()) {
            return null;
        }
        int parseInt = Integer.parseInt(readContentFile);
        Bitmap loadFrameFile = loadFrameFile("Bitmap", strip);
        if (loadFrameFile == null) {
            return null;
        }
        // Glyph index occupies columns index*w to (index+1)*w - 1 of the strip, at full height,
        // where w is the width read from the content file. With w = 12, index 3 takes columns 36
        // to 47. The strip must be at least (index+1)*w wide or createBitmap throws.
        return Bitmap.createBitmap(loadFrameFile, index * parseInt, 0, parseInt, loadFrameFile.getHeight());
    }

    /**
     * Builds the countdown label. Zero days gives "今日" followed by the name. Any other count gives
     * "距", the name, the count padded with leading zeros to three digits, and "天". For example, 7
     * gives 007, 42 gives 042 and 150 stays 150.
     */
    private String buildDayOffsetText(String name, int days, boolean simpleChinese) {
        String text;
        if (days == 0) {
            text = "" + "今日" + name;
        } else {
            String prefix = "" + "距" + name;
            if (days >= 100) {
                text = prefix + days;
            } else {
                StringBuilder sb;
                if (days >= 10) {
                    sb = new StringBuilder();
                    sb.append(prefix);
                    sb.append("0");
                } else {
                    sb = new StringBuilder();
                    sb.append(prefix);
                    sb.append("00");
                }
                sb.append(days);
                text = sb.toString();
            }
            // The trailing "天" is added only for nonzero counts.
            StringBuilder sb2 = new StringBuilder();
            sb2.append(text);
            sb2.append("天");
            text = sb2.toString();
        }
        return text;
    }

    /**
     * Walks the date text one character at a time. A space widens the result by the model's space
     * width, a character found in the table is cut from strip 1 at its table position, and any
     * other character is dropped. Returns null when nothing was added, as for an empty string. The
     * two tables have the same length and differ at one position only, so a character keeps its
     * index in either.
     */
    private Bitmap renderDateGlyphs(String str) {
        String table = this.nongliModel.getIsSimpleChinese() ? "一二三四五六七八九十正冬腊月初廿" : "一二三四五六七八九十正冬臘月初廿";
        Bitmap bitmap = null;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                int indexOf = table.indexOf(substring);
                if (indexOf >= 0) {
                    Bitmap cropGlyph = cropGlyph(indexOf, (byte) 1);
                    if (cropGlyph != null) {
                        bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Finds the holiday with the fewest remaining days, builds its countdown label and renders it
     * glyph by glyph. Returns null when the holiday list is empty, or when no character of the
     * label produced a glyph.
     */
    private Bitmap renderHoliday(Calendar calendar, LunarCalendar lunarCalendar) {
        if (StringUtils.isEmpty(this.glyphChars)) {
            this.glyphChars = buildGlyphChars();
        }
        // Cleared first so that a search finding nothing leaves 0 and not the previous count.
        this.daysUntil = 0;
        HolidayModel findNearestHoliday = findNearestHoliday(calendar, lunarCalendar);
        if (findNearestHoliday == null) {
            return null;
        }
        // Repeats the count findNearestHoliday just stored, with the same solar-or-lunar rule, so
        // daysUntil ends as the chosen holiday's count.
        this.daysUntil = daysUntilHoliday(findNearestHoliday, calendar, lunarCalendar);
        String buildDayOffsetText = buildDayOffsetText(findNearestHoliday.getName().trim(), this.daysUntil, this.nongliModel.getIsSimpleChinese());
        // Reversed for orientations 2 and 3, like the other part texts, because glyphs are joined
        // in string order.
        if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
            buildDayOffsetText = StringUtils.reverse(buildDayOffsetText);
        }
        Bitmap bitmap = null;
        for (int i = 0; i < buildDayOffsetText.length(); i++) {
            String substring = buildDayOffsetText.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                // glyphChars is checked before the digit string, so a digit that appears anywhere
                // in the holiday content is cut from strip 4 and not from digit strip 5.
                int indexOf = this.glyphChars.indexOf(substring);
                if (indexOf >= 0) {
                    Bitmap cropGlyph = cropGlyph(indexOf, (byte) 4);
                    if (cropGlyph != null) {
                        bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph);
                    }
                } else {
                    // Characters found in neither string are skipped without error.
                    int indexOf2 = "0123456789".indexOf(substring);
                    if (indexOf2 >= 0) {
                        Bitmap cropGlyph2 = cropGlyph(indexOf2, (byte) 5);
                        if (cropGlyph2 != null) {
                            bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph2);
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Same walk as renderDateGlyphs over two strips: table characters come from strip 2 at their
     * table index, and digits come from strip 3 at their digit value, so "7" takes columns 7*w to
     * 8*w - 1. Both tables have 31 characters in matching positions.
     */
    private Bitmap renderSolarTerm(String str) {
        String table = this.nongliModel.getIsSimpleChinese() ? "小大寒立春雨水惊蛰分清明谷夏满芒种至暑秋处白露霜降冬雪距天今日" : "小大寒立春雨水驚蟄分清明穀夏滿芒種至暑秋處白露霜降冬雪距天今日";
        Bitmap bitmap = null;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                int indexOf = table.indexOf(substring);
                if (indexOf >= 0) {
                    Bitmap cropGlyph = cropGlyph(indexOf, (byte) 2);
                    if (cropGlyph != null) {
                        bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph);
                    }
                } else {
                    int indexOf2 = "0123456789".indexOf(substring);
                    if (indexOf2 >= 0) {
                        Bitmap cropGlyph2 = cropGlyph(indexOf2, (byte) 3);
                        if (cropGlyph2 != null) {
                            bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph2);
                        }
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Draws each selected part at its own scaled model offset on a black buffer, then rotates the
     * buffer to the model's orientation. Parts are drawn in the order text, year, date, solar
     * term, holiday. Offsets are scaled and truncated to int: an offset of 5 at scale 1.5 gives 7.
     * drawAligned2 decides which coordinate of each pair is used.
     */
    private Bitmap renderComposite(Paint paint, boolean preview, float scale) {
        Canvas canvas;
        // The buffer is taken at orientation 0; rotateBackground then applies the model's
        // orientation.
        Bitmap createBitmap = Bitmap.createBitmap(getScaledOrientedWidth((byte) 0, scale), getScaledOrientedHeight((byte) 0, scale), BitmapConfigs.config);
        Canvas canvas2 = new Canvas(createBitmap);
        canvas2.drawColor(-16777216);
        if (!this.nongliModel.getTextSelect() || this.nongliModel.getTextValue().isEmpty()) {
            canvas = canvas2;
        } else {
            // The text part is a prepared image fetched with loadCoolBackgroundFrame at index 6;
            // the text value is only tested for emptiness here.
            Bitmap loadCoolBackgroundFrame = loadCoolBackgroundFrame("Bitmap", 6, 1);
            int x = (int) (((float) this.nongliModel.getTextX()) * scale);
            int y = (int) (((float) this.nongliModel.getTextY()) * scale);
            canvas = canvas2;
            drawAligned2(this.nongliModel.getOrientationT(), canvas2, paint, scale, x, y, loadCoolBackgroundFrame);
        }
        // A true preview aborts rendering and returns null, which drawPartition treats as nothing
        // to draw.
        if (preview) {
            return null;
        }
        // The current time is read once and shared, so year, date, solar term and holiday all
        // describe the same moment.
        Calendar instance = Calendar.getInstance();
        LunarCalendar lunarCalendar = new LunarCalendar(instance);
        if (this.nongliModel.getYearSelect()) {
            String yearText = lunarCalendar.getYearText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                yearText = StringUtils.reverse(yearText);
            }
            Bitmap renderGanzhiYear = renderGanzhiYear(yearText);
            int yearX = (int) (((float) this.nongliModel.getYearX()) * scale);
            int yearY = (int) (((float) this.nongliModel.getYearY()) * scale);
            drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, scale, yearX, yearY, renderGanzhiYear);
        }
        if (preview) {
            return null;
        }
        if (this.nongliModel.getDateSelect()) {
            String dateText = lunarCalendar.getDateText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                dateText = StringUtils.reverse(dateText);
            }
            Bitmap renderDateGlyphs = renderDateGlyphs(dateText);
            int dateX = (int) (((float) this.nongliModel.getDateX()) * scale);
            int dateY = (int) (((float) this.nongliModel.getDateY()) * scale);
            drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, scale, dateX, dateY, renderDateGlyphs);
        }
        if (preview) {
            return null;
        }
        if (this.nongliModel.getJieQiSelect()) {
            String solarTermText = lunarCalendar.getSolarTermText(this.nongliModel.getIsSimpleChinese());
            // A five-character solar term text gets "0" inserted after its third character, making
            // six; for example "abc12" becomes "abc012".
            if (solarTermText.length() == 5) {
                solarTermText = solarTermText.substring(0, 3) + "0" + solarTermText.substring(3, 5);
            }
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                solarTermText = StringUtils.reverse(solarTermText);
            }
            Bitmap renderSolarTerm = renderSolarTerm(solarTermText);
            int jieQiX = (int) (((float) this.nongliModel.getJieQiX()) * scale);
            int jieQiY = (int) (((float) this.nongliModel.getJieQiY()) * scale);
            drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, scale, jieQiX, jieQiY, renderSolarTerm);
        }
        // Skipped when no holiday content is set. A null from renderHoliday, when the holiday list
        // is empty or no glyph was cut, draws nothing.
        if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            Bitmap renderHoliday = renderHoliday(instance, lunarCalendar);
            int holidayX = (int) (((float) this.nongliModel.getHolidayX()) * scale);
            int holidayY = (int) (((float) this.nongliModel.getHolidayY()) * scale);
            if (renderHoliday != null) {
                drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, scale, holidayX, holidayY, renderHoliday);
            }
        }
        return super.rotateBackground(this.nongliModel.getOrientationT(), createBitmap);
    }

    /**
     * The single-line flag selects renderSingleLine; otherwise the composite layout is used. Both
     * return null for a preview.
     */
    private Bitmap renderContent(Paint paint, boolean preview, float scale) {
        if (this.nongliModel.getSingleSelect()) {
            return renderSingleLine(paint, preview, scale);
        }
        return renderComposite(paint, preview, scale);
    }

    // Joins the selected parts into one line; orientations 2 and 3 join them in reverse order.
    private Bitmap renderSingleLine(Paint paint, boolean preview, float scale) {
        int placed = 0;
        int crossOffset;
        Bitmap textBitmap;
        Bitmap yearBitmap;
        Bitmap dateBitmap;
        Bitmap solarTermBitmap;
        Bitmap holidayBitmap;
        // The buffer has orientation 0 dimensions. Orientations 1 and 3 rotate the finished
        // buffer, orientation 2 rotates only the joined line, and orientation 0 does no rotation.
        Bitmap createBitmap = Bitmap.createBitmap(getScaledOrientedWidth((byte) 0, scale), getScaledOrientedHeight((byte) 0, scale), BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
            textBitmap = loadCoolBackgroundFrame("Bitmap", 6, 1);
            // crossOffset is the offset across the line: the text part's offset when text is
            // shown, else 0.
            crossOffset = (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) ? this.nongliModel.getTextY() : this.nongliModel.getTextX();
        } else {
            textBitmap = null;
            crossOffset = 0;
        }
        if (preview) {
            return null;
        }
        // Each preview check returns null before more dates are read or glyphs cut.
        Calendar instance = Calendar.getInstance();
        LunarCalendar lunarCalendar = new LunarCalendar(instance);
        if (this.nongliModel.getYearSelect()) {
            String yearText = lunarCalendar.getYearText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                yearText = StringUtils.reverse(yearText);
            }
            yearBitmap = renderGanzhiYear(yearText);
            // Each selected part overwrites crossOffset, so the whole line is placed at the
            // cross-axis offset of the last selected part, in the order text, year, date, solar term,
            // holiday. Orientations 0 and 2 take the Y value, 1 and 3 the X value.
            crossOffset = (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) ? this.nongliModel.getYearY() : this.nongliModel.getYearX();
        } else {
            yearBitmap = null;
        }
        if (preview) {
            return null;
        }
        if (this.nongliModel.getDateSelect()) {
            String dateText = lunarCalendar.getDateText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                dateText = StringUtils.reverse(dateText);
            }
            dateBitmap = renderDateGlyphs(dateText);
            if (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) {
                crossOffset = this.nongliModel.getDateY();
            } else {
                crossOffset = this.nongliModel.getDateX();
            }
        } else {
            dateBitmap = null;
        }
        if (preview) {
            return null;
        }
        if (this.nongliModel.getJieQiSelect()) {
            String solarTermText = lunarCalendar.getSolarTermText(this.nongliModel.getIsSimpleChinese());
            if (solarTermText.length() == 5) {
                solarTermText = solarTermText.substring(0, 3) + "0" + solarTermText.substring(3, 5);
            }
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                solarTermText = StringUtils.reverse(solarTermText);
            }
            solarTermBitmap = renderSolarTerm(solarTermText);
            if (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) {
                crossOffset = this.nongliModel.getJieQiY();
            } else {
                crossOffset = this.nongliModel.getJieQiX();
            }
        } else {
            solarTermBitmap = null;
        }
        if (preview) {
            return null;
        }
        if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            holidayBitmap = renderHoliday(instance, lunarCalendar);
            if (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) {
                crossOffset = this.nongliModel.getHolidayY();
            } else {
                crossOffset = this.nongliModel.getHolidayX();
            }
        } else {
            holidayBitmap = null;
        }
        if (preview) {
            return null;
        }
        // Joining order and final placement depend on orientation; any value other than 1, 2 or 3
        // takes the orientation 0 branch.
        byte orientationT = this.nongliModel.getOrientationT();
        if (orientationT == 1) {
            // textBitmap is cleared when text is not shown, so the line starts empty and placed
            // stays 0.
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                placed = 1;
            } else {
                textBitmap = null;
            }
            if (this.nongliModel.getYearSelect()) {
                // placed records whether a part has already been placed, so a space gap is
                // inserted only between parts and never before the first one.
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, yearBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, dateBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, solarTermBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, holidayBitmap);
            }
            if (preview) {
                return null;
            }
            // The line goes at the cross offset on x and the border on y; for example, crossOffset
            // 10, border 2 and scale 2 give (20, 4). The whole buffer is then turned with
            // BitmapUtils.rotate and 3.
            drawBitmapScaled(canvas, paint, textBitmap, (int) (((float) crossOffset) * scale), (int) (((float) getBorderHeight()) * scale), scale);
            return BitmapUtils.rotate(createBitmap, 3);
        } else if (orientationT == 2) {
            // Orientations 2 and 3 join the parts in reverse order, holiday first and text last,
            // into holidayBitmap. Orientations 0 and 1 join from text to holiday into textBitmap.
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                placed = 1;
            } else {
                // A shown holiday seeds the reversed line with the bitmap from renderHoliday;
                // otherwise the line starts empty.
                holidayBitmap = null;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, solarTermBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, dateBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getYearSelect()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, yearBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, textBitmap);
            }
            if (preview) {
                return null;
            }
            // Only the joined line is turned, with BitmapUtils.rotate and 2. It is drawn at the
            // border on x and the cross offset on y, and the buffer is returned unrotated.
            drawBitmapScaled(canvas, paint, BitmapUtils.rotate(holidayBitmap, 2), (int) (((float) getBorderHeight()) * scale), (int) (((float) crossOffset) * scale), scale);
            return createBitmap;
        } else if (orientationT == 3) {
            // Joins in the same reversed order as orientation 2, but places the line at the bottom
            // and rotates the whole buffer afterwards.
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                placed = 1;
            } else {
                holidayBitmap = null;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, solarTermBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, dateBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getYearSelect()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, yearBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                if (placed != 0) {
                    holidayBitmap = extendBitmap(this.nongliModel.getOrientationT(), holidayBitmap, this.nongliModel.getSpaceWidth());
                }
                holidayBitmap = combineBitmaps(this.nongliModel.getOrientationT(), holidayBitmap, textBitmap);
            }
            if (preview) {
                return null;
            }
            // Bottom-aligns the line: with scale = 2, a 128-pixel canvas, border 2 and a 16-pixel
            // line, y = 128 - 4 - 32 = 92. holidayBitmap must be non-null here; with no part
            // selected getHeight throws NullPointerException.
            drawBitmapScaled(canvas, paint, holidayBitmap, (int) (((float) crossOffset) * scale),
                    (int) (createBitmap.getHeight() - getBorderHeight() * scale - holidayBitmap.getHeight() * scale), scale);
            // After drawing, the buffer is turned with BitmapUtils.rotate and 1.
            return BitmapUtils.rotate(createBitmap, 1);
        } else {
            // Orientation 0 and any unlisted value join text to holiday, like orientation 1, but
            // draw without rotation.
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                placed = 1;
            } else {
                textBitmap = null;
            }
            if (this.nongliModel.getYearSelect()) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, yearBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, dateBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, solarTermBitmap);
                placed = 1;
            }
            if (preview) {
                return null;
            }
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                if (placed != 0) {
                    textBitmap = extendBitmap(this.nongliModel.getOrientationT(), textBitmap, this.nongliModel.getSpaceWidth());
                }
                textBitmap = combineBitmaps(this.nongliModel.getOrientationT(), textBitmap, holidayBitmap);
            }
            if (preview) {
                return null;
            }
            // For example, border 1, crossOffset 20 and scale 1.5 give (1, 30), since 1.5
            // truncates to 1.
            drawBitmapScaled(canvas, paint, textBitmap, (int) (((float) getBorderHeight()) * scale), (int) (((float) crossOffset) * scale), scale);
            return createBitmap;
        }
    }

    /**
     * Uses strip 0 and a 35-character table whose two variants keep the same positions. Spaces
     * widen the bitmap and unknown characters are dropped. Returns null when nothing matched.
     */
    private Bitmap renderGanzhiYear(String str) {
        String table = this.nongliModel.getIsSimpleChinese() ? "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龙蛇马羊猴鸡狗猪" : "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龍蛇馬羊猴雞狗豬";
        Bitmap bitmap = null;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                int indexOf = table.indexOf(substring);
                if (indexOf >= 0) {
                    Bitmap cropGlyph = cropGlyph(indexOf, (byte) 0);
                    if (cropGlyph != null) {
                        bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph);
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Type 0 counts with daysUntilSolarDate against the given Calendar; every other type uses
     * daysUntilLunarDate. findNearestHoliday applies the same rule.
     */
    private int daysUntilHoliday(HolidayModel holidayModel, Calendar calendar, LunarCalendar lunarCalendar) {
        if (holidayModel.getType() == 0) {
            return lunarCalendar.daysUntilSolarDate(calendar, holidayModel.getMonth(), holidayModel.getDay());
        }
        return lunarCalendar.daysUntilLunarDate(holidayModel.getMonth(), holidayModel.getDay());
    }

    /**
     * Reads every holiday from the database on each call, with built-in names already replaced by
     * resource strings, and compares names exactly without trimming. Returns false when the load
     * yields null; str must be non-null because equals is called on it.
     */
    public boolean hasHolidayNamed(String str) {
        List loadHolidays = loadHolidays();
        if (loadHolidays == null) {
            return false;
        }
        for (int i = 0; i < loadHolidays.size(); i++) {
            if (str.equals(((HolidayModel) loadHolidays.get(i)).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Loads holidays afresh, like hasHolidayNamed. name and id must be non-null because equals is
     * called on both.
     */
    public boolean hasOtherHolidayNamed(String name, String id) {
        List loadHolidays = loadHolidays();
        if (loadHolidays == null) {
            return false;
        }
        for (int i = 0; i < loadHolidays.size(); i++) {
            // Matches the name only on entries whose ID differs from id, so a holiday is not
            // counted against its own name.
            if (name.equals(((HolidayModel) loadHolidays.get(i)).getName()) && !id.equals(((HolidayModel) loadHolidays.get(i)).getID())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text read is the glyph width that cropGlyph uses to slice that strip.
     */
    public String readContentFile(byte strip) {
        String partitionDir = getPartitionDir();
        String separator = File.separator;
        // Path is <partition dir>/Content/<strip>.txt, with the byte printed as a number, so 4 reads
        // "4.txt".
        return FileUtils.readTextFile(partitionDir + separator + "Content" + separator + ((int) strip) + ".txt", "");
    }

    public void setFontModel(FontModel fontModel) {
        this.fontModel = fontModel;
    }

    /**
     * Replaces the list findNearestHoliday searches; null makes the next search rebuild it from
     * the model's holiday content.
     */
    public void setHolidayList(List list) {
        this.holidayList = list;
    }

    /**
     * Draws nothing in preview or when isInRange rejects the bounds. Otherwise the partition
     * content is drawn first and the base decorations over it; forceRefresh goes only to the base
     * class.
     */
    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview, boolean forceRefresh) {
        if (!preview) {
            if (isInRange(bounds, scale)) {
                drawPartition(canvas, paint, bounds, canvasRect, scale, preview);
                super.drawDecorations(canvas, paint, bounds, canvasRect, scale, preview, forceRefresh);
            }
        }
    }

    /**
     * Character positions must match the glyph order in strip 4; a value StringUtils.isEmpty
     * accepts makes the next renderHoliday rebuild it with buildGlyphChars.
     */
    public void setGlyphChars(String str) {
        this.glyphChars = str;
    }

    /**
     * Creates a new CalendarTextRenderer bound to this view, sets host as its listener, clears its
     * stop flag and starts it. onLayoutChanged sets the flag again.
     */
    @Override
    public void refresh() {
        CalendarTextRenderer clockElement = new CalendarTextRenderer(this);
        this.graphicsThread = clockElement;
        clockElement.setListener(this.host);
        this.graphicsThread.setStopped(false);
        this.graphicsThread.start();
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void onLayoutChanged(boolean waitForEnd) {
        // Reads the field once so the null check and the stop call act on the same thread.
        CalendarTextRenderer clockElement = this.graphicsThread;
        if (clockElement != null) {
            try {
                // This sets the stop flag. The code waits for the thread to end only when waitForEnd
                // is true. Any exception, including an interrupted join, is ignored.
                clockElement.setStopped(true);
                if (waitForEnd) {
                    this.graphicsThread.join();
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Opens the shared DatabaseManager with this view's context, deletes through HolidayDao and
     * releases the manager. Any Exception is swallowed, so the caller never learns of a failed
     * delete; any other Throwable releases the manager and is rethrown.
     */
    public void deleteHoliday(HolidayModel holidayModel) {
        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.context);
            new HolidayDao(databaseManager.getDatabase()).delete(holidayModel);
        } catch (Exception unused) {
        } catch (Throwable th) {
            if (databaseManager != null) {
                databaseManager.release();
            }
            throw th;
        }
        // Reached after success or a swallowed Exception, so release runs on both paths.
        if (databaseManager != null) {
            databaseManager.release();
        }
    }

    /**
     * Adds nothing to the base resize.
     */
    @Override
    public void resizeToFit(int dx, int dy, int dw, int dh, Rect border, int pixelsPerUnit, byte orientation) {
        super.resizeToFit(dx, dy, dw, dh, border, pixelsPerUnit, orientation);
    }

    /**
     * Writes the base partition row first, then this view's NongliModel row through NongliDao on
     * the same database.
     */
    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        new NongliDao(db).insert(this.nongliModel);
    }

    /**
     * Editable when no renderer thread exists or the existing one reports finished.
     */
    @Override
    public boolean isEditable() {
        CalendarTextRenderer clockElement = this.graphicsThread;
        if (clockElement != null) {
            return clockElement.isFinished();
        }
        return true;
    }

    /**
     * Same order as saveToDatabase, updating instead of inserting.
     */
    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        new NongliDao(db).update(this.nongliModel);
    }

    /**
     * Same open, insert and release pattern as deleteHoliday, with Exceptions swallowed.
     */
    public void addHoliday(HolidayModel holidayModel) {
        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.context);
            new HolidayDao(databaseManager.getDatabase()).insert(holidayModel);
        } catch (Exception unused) {
        } catch (Throwable th) {
            if (databaseManager != null) {
                databaseManager.release();
            }
            throw th;
        }
        if (databaseManager != null) {
            databaseManager.release();
        }
    }

    /**
     * Same open, update and release pattern as deleteHoliday, with Exceptions swallowed.
     */
    public void updateHoliday(HolidayModel holidayModel) {
        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.context);
            new HolidayDao(databaseManager.getDatabase()).update(holidayModel);
        } catch (Exception unused) {
        } catch (Throwable th) {
            if (databaseManager != null) {
                databaseManager.release();
            }
            throw th;
        }
        if (databaseManager != null) {
            databaseManager.release();
        }
    }

    /**
     * Deletes the whole partition directory, including the Content files that readContentFile
     * reads; database rows are removed by deleteFromDatabase.
     */
    @Override
    public void release() {
        FileUtils.deleteRecursively(new File(getPartitionDir()));
    }

    /**
     * Removes the base row, then the NongliModel row.
     */
    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        new NongliDao(db).delete(this.nongliModel);
    }

    /**
     * True when no renderer thread exists or its stop flag is set, as after onLayoutChanged.
     */
    @Override
    public boolean needsRedraw() {
        CalendarTextRenderer clockElement = this.graphicsThread;
        if (clockElement != null) {
            return clockElement.isStopped();
        }
        return true;
    }

    /**
     * Reads all holidays, then for each entry whose getIsUser is false swaps the name for a string
     * resource and clears its selected flag; other entries keep their stored name and selection.
     * The resource name is nongli_holiday_item plus the order number, plus 100 when
     * getIsSimpleChinese is false: order 5 looks up nongli_holiday_item5 or
     * nongli_holiday_item105. Returns null when the query throws.
     */
    public List loadHolidays() {
        List all = null;
        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.context);
            all = new HolidayDao(databaseManager.getDatabase()).getAll();
        } catch (Exception unused) {
        } catch (Throwable th) {
            if (databaseManager != null) {
                databaseManager.release();
            }
            throw th;
        }
        if (databaseManager != null) {
            databaseManager.release();
        }
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                HolidayModel holidayModel = (HolidayModel) all.get(i);
                if (!holidayModel.getIsUser()) {
                    int orderNo = holidayModel.getOrderNo();
                    if (!this.nongliModel.getIsSimpleChinese()) {
                        orderNo += 100;
                    }
                    int identifier = this.context.getResources().getIdentifier("nongli_holiday_item" + orderNo, "string", this.context.getPackageName());
                    // A missing resource gives identifier 0, and the stored name is kept.
                    if (identifier != 0) {
                        ((HolidayModel) all.get(i)).setName(this.context.getString(identifier));
                    }
                    holidayModel.setSelected(false);
                }
            }
        }
        return all;
    }

    public FontModel getFontModel() {
        return this.fontModel;
    }

    /**
     * Trims only the argument, not stored names, and returns the first entry in loaded order whose
     * name matches; null when none match or the load yields null.
     */
    public HolidayModel findHolidayByName(String str) {
        List loadHolidays = loadHolidays();
        if (loadHolidays == null) {
            return null;
        }
        for (int i = 0; i < loadHolidays.size(); i++) {
            if (str.trim().equals(((HolidayModel) loadHolidays.get(i)).getName())) {
                return (HolidayModel) loadHolidays.get(i);
            }
        }
        return null;
    }

    /**
     * Splits the holiday content on semicolons and keeps each distinct character once, in
     * first-seen order, after the four fixed countdown characters. For example, "AB;BC" gives
     * "距天今日ABC", so A is glyph 4 and C glyph 6 in strip 4. A tail character may repeat one of the
     * fixed four, but indexOf returns the first.
     */
    public String buildGlyphChars() {
        if (StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            return "距天今日";
        }
        String[] split = this.nongliModel.getHolidaysContent().split(";");
        String chars = "";
        for (int i = 0; i < split.length; i++) {
            for (int j = 0; j < split[i].length(); j++) {
                String substring = split[i].substring(j, j + 1);
                if (!chars.contains(substring)) {
                    chars = chars + substring;
                }
            }
        }
        return "距天今日" + chars;
    }

    /**
     * Picks the holiday with the fewest days remaining. Ties keep the earlier list entry because
     * the comparison is strict, and the scan stops at 0. With an empty list, it returns null.
     */
    public HolidayModel findNearestHoliday(Calendar calendar, LunarCalendar lunarCalendar) {
        int days;
        // Built once and reused, so changes to the holiday content are not seen until
        // setHolidayList replaces the list.
        if (this.holidayList == null) {
            this.holidayList = buildHolidayList();
        }
        if (this.holidayList.isEmpty()) {
            return null;
        }
        int minDays = Integer.MAX_VALUE;
        int nearest = 0;
        for (int i = 0; i < this.holidayList.size(); i++) {
            HolidayModel holidayModel = (HolidayModel) this.holidayList.get(i);
            if (holidayModel.getType() == 0) {
                days = lunarCalendar.daysUntilSolarDate(calendar, holidayModel.getMonth(), holidayModel.getDay());
            } else {
                days = lunarCalendar.daysUntilLunarDate(holidayModel.getMonth(), holidayModel.getDay());
            }
            if (days < minDays) {
                nearest = i;
                minDays = days;
            }
            if (minDays == 0) {
                break;
            }
        }
        // Stores the smallest count; renderHoliday recomputes it after this returns.
        this.daysUntil = minDays;
        return (HolidayModel) this.holidayList.get(nearest);
    }

    public NongliModel getNongliModel() {
        return this.nongliModel;
    }

    /**
     * Follows the order of names in the holiday content and adds, for each name, the first loaded
     * holiday with exactly that name. Unmatched names are dropped, and a name listed twice is
     * added twice. Comparison uses names after loadHolidays swapped in resource strings, so the
     * content must use those strings.
     */
    public List buildHolidayList() {
        ArrayList arrayList = new ArrayList();
        if (StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            return arrayList;
        }
        List loadHolidays = loadHolidays();
        String[] split = this.nongliModel.getHolidaysContent().split(";");
        for (int i = 0; i < split.length; i++) {
            for (int j = 0; j < loadHolidays.size(); j++) {
                if (split[i].equals(((HolidayModel) loadHolidays.get(j)).getName())) {
                    arrayList.add((HolidayModel) loadHolidays.get(j));
                    break;
                }
            }
        }
        return arrayList;
    }

    /**
     * After the base update, takes the display name from the model, loads the font row by the
     * model's font ID and asks the application for the matching typeface.
     */
    @Override
    public void onPositionChanged(SQLiteDatabase db, long flashCapacity, Point center, int innerWidth, int innerHeight) {
        super.onPositionChanged(db, flashCapacity, center, innerWidth, innerHeight);
        this.displayName = this.nongliModel.getPartitionName();
        FontDao fontDao = new FontDao(db);
        this.fontModel = fontDao.getById(this.nongliModel.getFontID());
        setTypeface(((FkShowApp) this.context.getApplicationContext()).getTypeface(this.context, this.fontModel));
        if (this.ready) {
            // Caps the size at 64 in each direction and keeps the right edge aligned. For example,
            // innerWidth = 100 gives width 64 and x = 36 + center.x, while innerWidth = 40 gives
            // width 40 and x = center.x.
            this.nongliModel.setWidth(Math.min(innerWidth, 64));
            this.nongliModel.setHeight(Math.min(innerHeight, 64));
            this.nongliModel.setX((innerWidth - this.nongliModel.getWidth()) + center.x);
            this.nongliModel.setY(center.y);
        }
    }

    public Typeface getTypeface() {
        return this.typeface;
    }
}
