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
    private NongliModel nongliModel = null;
    private FontModel fontModel = null;
    private Typeface typeface;
    private CalendarTextRenderer graphicsThread = null;
    /**
     * An empty value means not yet built; renderHoliday builds it on first use.
     */
    private String glyphChars = "";
    /**
     * A null value means build on demand from the holidays content.
     */
    private List holidayList = null;
    private int daysUntil = 0;

    public NongliPartitionView(Context context, NongliModel nongliModel) {
        super(context, nongliModel);
        // The default typeface stays until onPositionChanged loads the model's font.
        this.typeface = Typeface.DEFAULT;
        this.nongliModel = nongliModel;
    }

    /**
     * Orientations 0 and 2 use only the vertical offset and pass 0 for x. Orientations 1 and 3 use
     * only the horizontal offset and pass 0 for y. Any other value passes both offsets.
     */
    private void drawAligned2(int i, Canvas canvas, Paint paint, float f, int i2, int i3, Bitmap bitmap) {
        if (i != 0) {
            if (i == 1) {
                super.drawAligned(i, canvas, paint, f, i2, 0, bitmap);
                return;
            } else if (i != 2) {
                if (i != 3) {
                    super.drawAligned(i, canvas, paint, f, i2, i3, bitmap);
                    return;
                } else {
                    super.drawAligned(i, canvas, paint, f, i2, 0, bitmap);
                    return;
                }
            }
        }
        super.drawAligned(i, canvas, paint, f, 0, i3, bitmap);
    }

    private void drawPartition(Canvas canvas, Paint paint, Rect rect, Rect rect2, float f, boolean z) {
        if (z) {
            return;
        }
        canvas.save();
        int scaledOrientedHeight = getScaledOrientedHeight(this.nongliModel.getOrientationT(), f);
        int scaledOrientedWidth = getScaledOrientedWidth(this.nongliModel.getOrientationT(), f);
        Point screenPoint = getScreenPoint(rect.left, rect.top, f);
        Point rotatedPoint = getRotatedPoint(this.nongliModel.getOrientationT(), screenPoint, rect2, f);
        int i = rotatedPoint.x;
        int i2 = rotatedPoint.y;
        canvas.clipRect(i, i2, scaledOrientedWidth + i, scaledOrientedHeight + i2);
        // Fills the clipped area with opaque black before the content is drawn over it.
        canvas.drawColor(-16777216);
        Bitmap renderContent = renderContent(paint, z, f);
        if (z) {
            return;
        }
        if (renderContent != null) {
            canvas.drawBitmap(renderContent, (float) rotatedPoint.x, (float) rotatedPoint.y, paint);
        }
        canvas.restore();
    }

    private Bitmap cropGlyph(int i, byte b) {
        String readContentFile = readContentFile(b);
        if (readContentFile.isEmpty()) {
            return null;
        }
        // The content file holds the glyph width as a decimal integer. Text that is not a number
        // throws NumberFormatException.
        int parseInt = Integer.parseInt(readContentFile);
        Bitmap loadFrameFile = loadFrameFile("Bitmap", b);
        if (loadFrameFile == null) {
            return null;
        }
        // Glyph i occupies columns i*w to (i+1)*w - 1 of the strip, at full height, where w is the
        // width read from the content file. With w = 12, index 3 takes columns 36 to 47. The strip
        // must be at least (i+1)*w wide or createBitmap throws.
        return Bitmap.createBitmap(loadFrameFile, i * parseInt, 0, parseInt, loadFrameFile.getHeight());
    }

    private String buildDayOffsetText(String str, int i, boolean z) {
        String str2;
        // 0 days gives "今日" plus the name. Otherwise the count is zero-padded to three digits
        // between "距" plus the name and "天": 7 gives "距X007天", 42 gives "距X042天", 365 gives
        // "距X365天".
        if (i == 0) {
            str2 = "" + "今日" + str;
        } else {
            String str3 = "" + "距" + str;
            if (i >= 100) {
                str2 = str3 + i;
            } else {
                StringBuilder sb;
                if (i >= 10) {
                    sb = new StringBuilder();
                    sb.append(str3);
                    sb.append("0");
                } else {
                    sb = new StringBuilder();
                    sb.append(str3);
                    sb.append("00");
                }
                sb.append(i);
                str2 = sb.toString();
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(str2);
            sb2.append("天");
            str2 = sb2.toString();
        }
        return str2;
    }

    private Bitmap renderDateGlyphs(String str) {
        // Year, date, solar term and holiday use separate glyph strips, numbered 0 to 5. Each
        // table's character order must match the column order of its strip. The two scripts share
        // positions, so one strip order serves both.
        String str2 = this.nongliModel.getIsSimpleChinese() ? "一二三四五六七八九十正冬腊月初廿" : "一二三四五六七八九十正冬臘月初廿";
        Bitmap bitmap = null;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                // Characters missing from the table are skipped and add no width. A space adds the
                // model's space width instead of a glyph. The result is null if nothing was drawn.
                int indexOf = str2.indexOf(substring);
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

    private Bitmap renderHoliday(Calendar calendar, LunarCalendar lunarCalendar) {
        if (StringUtils.isEmpty(this.glyphChars)) {
            this.glyphChars = buildGlyphChars();
        }
        // findNearestHoliday also sets daysUntil. The next line recomputes it for the chosen
        // holiday and gets the same value.
        this.daysUntil = 0;
        HolidayModel findNearestHoliday = findNearestHoliday(calendar, lunarCalendar);
        if (findNearestHoliday == null) {
            return null;
        }
        this.daysUntil = daysUntilHoliday(findNearestHoliday, calendar, lunarCalendar);
        String buildDayOffsetText = buildDayOffsetText(findNearestHoliday.getName().trim(), this.daysUntil, this.nongliModel.getIsSimpleChinese());
        // Orientations 2 and 3 reverse the character order before glyph lookup, the same way as
        // every other part.
        if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
            buildDayOffsetText = StringUtils.reverse(buildDayOffsetText);
        }
        Bitmap bitmap = null;
        for (int i = 0; i < buildDayOffsetText.length(); i++) {
            String substring = buildDayOffsetText.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                // Holiday glyphs in strip 4 are indexed by position in glyphChars, so the strip's
                // columns must follow the same order that buildGlyphChars produces.
                int indexOf = this.glyphChars.indexOf(substring);
                if (indexOf >= 0) {
                    Bitmap cropGlyph = cropGlyph(indexOf, (byte) 4);
                    if (cropGlyph != null) {
                        bitmap = combineBitmaps(this.nongliModel.getOrientationT(), bitmap, cropGlyph);
                    }
                } else {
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

    private Bitmap renderSolarTerm(String str) {
        String str2 = this.nongliModel.getIsSimpleChinese() ? "小大寒立春雨水惊蛰分清明谷夏满芒种至暑秋处白露霜降冬雪距天今日" : "小大寒立春雨水驚蟄分清明穀夏滿芒種至暑秋處白露霜降冬雪距天今日";
        Bitmap bitmap = null;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                int indexOf = str2.indexOf(substring);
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

    private Bitmap renderComposite(Paint paint, boolean z, float f) {
        Canvas canvas;
        // The buffer is taken at orientation 0; rotateBackground then applies the model's
        // orientation.
        Bitmap createBitmap = Bitmap.createBitmap(getScaledOrientedWidth((byte) 0, f), getScaledOrientedHeight((byte) 0, f), BitmapConfigs.config);
        Canvas canvas2 = new Canvas(createBitmap);
        canvas2.drawColor(-16777216);
        if (!this.nongliModel.getTextSelect() || this.nongliModel.getTextValue().isEmpty()) {
            canvas = canvas2;
        } else {
            // The text part comes from a prebuilt frame, strip 6, placed at the model's text
            // offset.
            Bitmap loadCoolBackgroundFrame = loadCoolBackgroundFrame("Bitmap", 6, 1);
            int x = (int) (((float) this.nongliModel.getTextX()) * f);
            int y = (int) (((float) this.nongliModel.getTextY()) * f);
            canvas = canvas2;
            drawAligned2(this.nongliModel.getOrientationT(), canvas2, paint, f, x, y, loadCoolBackgroundFrame);
        }
        // A true z aborts rendering and returns null, which drawPartition treats as nothing to
        // draw.
        if (z) {
            return null;
        }
        // One Calendar snapshot feeds the year, date, solar term and holiday parts, so they all
        // describe the same moment.
        Calendar instance = Calendar.getInstance();
        LunarCalendar lunarCalendar = new LunarCalendar(instance);
        if (this.nongliModel.getYearSelect()) {
            String yearText = lunarCalendar.getYearText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                yearText = StringUtils.reverse(yearText);
            }
            Bitmap renderGanzhiYear = renderGanzhiYear(yearText);
            int yearX = (int) (((float) this.nongliModel.getYearX()) * f);
            int yearY = (int) (((float) this.nongliModel.getYearY()) * f);
            drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, f, yearX, yearY, renderGanzhiYear);
        }
        if (z) {
            return null;
        }
        if (this.nongliModel.getDateSelect()) {
            String dateText = lunarCalendar.getDateText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                dateText = StringUtils.reverse(dateText);
            }
            Bitmap renderDateGlyphs = renderDateGlyphs(dateText);
            int dateX = (int) (((float) this.nongliModel.getDateX()) * f);
            int dateY = (int) (((float) this.nongliModel.getDateY()) * f);
            drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, f, dateX, dateY, renderDateGlyphs);
        }
        if (z) {
            return null;
        }
        if (this.nongliModel.getJieQiSelect()) {
            String solarTermText = lunarCalendar.getSolarTermText(this.nongliModel.getIsSimpleChinese());
            if (solarTermText.length() == 5) {
                // A five-character solar-term text is padded to six by inserting "0" after the
                // third character, e.g. "abcde" becomes "abc0de". Padding happens before the
                // reversal below, so orientations 2 and 3 reverse the padded text.
                solarTermText = solarTermText.substring(0, 3) + "0" + solarTermText.substring(3, 5);
            }
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                solarTermText = StringUtils.reverse(solarTermText);
            }
            Bitmap renderSolarTerm = renderSolarTerm(solarTermText);
            int jieQiX = (int) (((float) this.nongliModel.getJieQiX()) * f);
            int jieQiY = (int) (((float) this.nongliModel.getJieQiY()) * f);
            drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, f, jieQiX, jieQiY, renderSolarTerm);
        }
        // Holidays are drawn only when holiday names are configured.
        if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            Bitmap renderHoliday = renderHoliday(instance, lunarCalendar);
            int holidayX = (int) (((float) this.nongliModel.getHolidayX()) * f);
            int holidayY = (int) (((float) this.nongliModel.getHolidayY()) * f);
            if (renderHoliday != null) {
                drawAligned2(this.nongliModel.getOrientationT(), canvas, paint, f, holidayX, holidayY, renderHoliday);
            }
        }
        return super.rotateBackground(this.nongliModel.getOrientationT(), createBitmap);
    }

    private Bitmap renderContent(Paint paint, boolean z, float f) {
        if (this.nongliModel.getSingleSelect()) {
            return renderSingleLine(paint, z, f);
        }
        return renderComposite(paint, z, f);
    }

    // Joins the selected parts into one line; orientations 2 and 3 join them in reverse order.
    private Bitmap renderSingleLine(Paint paint, boolean z, float f) {
        int i2 = 0;
        int i11;
        Bitmap bitmap3;
        Bitmap bitmap6;
        Bitmap bitmap8;
        Bitmap bitmap10;
        Bitmap bitmap2;
        Bitmap createBitmap = Bitmap.createBitmap(getScaledOrientedWidth((byte) 0, f), getScaledOrientedHeight((byte) 0, f), BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
            bitmap3 = loadCoolBackgroundFrame("Bitmap", 6, 1);
            i11 = (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) ? this.nongliModel.getTextY() : this.nongliModel.getTextX();
        } else {
            bitmap3 = null;
            i11 = 0;
        }
        if (z) {
            return null;
        }
        Calendar instance = Calendar.getInstance();
        LunarCalendar lunarCalendar = new LunarCalendar(instance);
        if (this.nongliModel.getYearSelect()) {
            String yearText = lunarCalendar.getYearText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                yearText = StringUtils.reverse(yearText);
            }
            bitmap6 = renderGanzhiYear(yearText);
            // Each selected part overwrites i11, so the whole line is placed at the cross-axis
            // offset of the last selected part, in the order text, year, date, solar term,
            // holiday. Orientations 0 and 2 take the Y value, 1 and 3 the X value.
            i11 = (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) ? this.nongliModel.getYearY() : this.nongliModel.getYearX();
        } else {
            bitmap6 = null;
        }
        if (z) {
            return null;
        }
        if (this.nongliModel.getDateSelect()) {
            String dateText = lunarCalendar.getDateText(this.nongliModel.getIsSimpleChinese());
            if (this.nongliModel.getOrientationT() == 2 || this.nongliModel.getOrientationT() == 3) {
                dateText = StringUtils.reverse(dateText);
            }
            bitmap8 = renderDateGlyphs(dateText);
            if (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) {
                i11 = this.nongliModel.getDateY();
            } else {
                i11 = this.nongliModel.getDateX();
            }
        } else {
            bitmap8 = null;
        }
        if (z) {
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
            bitmap10 = renderSolarTerm(solarTermText);
            if (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) {
                i11 = this.nongliModel.getJieQiY();
            } else {
                i11 = this.nongliModel.getJieQiX();
            }
        } else {
            bitmap10 = null;
        }
        if (z) {
            return null;
        }
        if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            bitmap2 = renderHoliday(instance, lunarCalendar);
            if (this.nongliModel.getOrientationT() == 0 || this.nongliModel.getOrientationT() == 2) {
                i11 = this.nongliModel.getHolidayY();
            } else {
                i11 = this.nongliModel.getHolidayX();
            }
        } else {
            bitmap2 = null;
        }
        if (z) {
            return null;
        }
        byte orientationT = this.nongliModel.getOrientationT();
        if (orientationT == 1) {
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                i2 = 1;
            } else {
                bitmap3 = null;
            }
            if (this.nongliModel.getYearSelect()) {
                // i2 records whether a part has already been placed, so a space gap is inserted
                // only between parts and never before the first one.
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap6);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap8);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap10);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap2);
            }
            if (z) {
                return null;
            }
            drawBitmapScaled(canvas, paint, bitmap3, (int) (((float) i11) * f), (int) (((float) getBorderHeight()) * f), f);
            return BitmapUtils.rotate(createBitmap, 3);
        } else if (orientationT == 2) {
            // Orientations 2 and 3 join the parts in reverse order, holiday first and text last,
            // into bitmap2. Orientations 0 and 1 join from text to holiday into bitmap3.
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                i2 = 1;
            } else {
                bitmap2 = null;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap10);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap8);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getYearSelect()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap6);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap3);
            }
            if (z) {
                return null;
            }
            // Orientation 2 rotates the joined line itself and returns the canvas unrotated.
            // Orientations 1 and 3 rotate the whole canvas instead.
            drawBitmapScaled(canvas, paint, BitmapUtils.rotate(bitmap2, 2), (int) (((float) getBorderHeight()) * f), (int) (((float) i11) * f), f);
            return createBitmap;
        } else if (orientationT == 3) {
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                i2 = 1;
            } else {
                bitmap2 = null;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap10);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap8);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getYearSelect()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap6);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                if (i2 != 0) {
                    bitmap2 = extendBitmap(this.nongliModel.getOrientationT(), bitmap2, this.nongliModel.getSpaceWidth());
                }
                bitmap2 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap2, bitmap3);
            }
            if (z) {
                return null;
            }
            // Bottom-aligns the line: with f = 2, a 128-pixel canvas, border 2 and a 16-pixel
            // line, y = 128 - 4 - 32 = 92. bitmap2 must be non-null here; with no part selected
            // getHeight throws NullPointerException.
            drawBitmapScaled(canvas, paint, bitmap2, (int) (((float) i11) * f),
                    (int) (createBitmap.getHeight() - getBorderHeight() * f - bitmap2.getHeight() * f), f);
            return BitmapUtils.rotate(createBitmap, 1);
        } else {
            if (this.nongliModel.getTextSelect() && !this.nongliModel.getTextValue().isEmpty()) {
                i2 = 1;
            } else {
                bitmap3 = null;
            }
            if (this.nongliModel.getYearSelect()) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap6);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getDateSelect()) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap8);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getJieQiSelect()) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap10);
                i2 = 1;
            }
            if (z) {
                return null;
            }
            if (this.nongliModel.getHolidaySelect() && !StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
                if (i2 != 0) {
                    bitmap3 = extendBitmap(this.nongliModel.getOrientationT(), bitmap3, this.nongliModel.getSpaceWidth());
                }
                bitmap3 = combineBitmaps(this.nongliModel.getOrientationT(), bitmap3, bitmap2);
            }
            if (z) {
                return null;
            }
            drawBitmapScaled(canvas, paint, bitmap3, (int) (((float) getBorderHeight()) * f), (int) (((float) i11) * f), f);
            return createBitmap;
        }
    }

    private Bitmap renderGanzhiYear(String str) {
        String str2 = this.nongliModel.getIsSimpleChinese() ? "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龙蛇马羊猴鸡狗猪" : "年甲乙丙丁戊己庚辛壬癸子丑寅卯辰巳午未申酉戌亥鼠牛虎兔龍蛇馬羊猴雞狗豬";
        Bitmap bitmap = null;
        for (int i = 0; i < str.length(); i++) {
            String substring = str.substring(i, i + 1);
            if (substring.equals(" ")) {
                bitmap = extendBitmap(this.nongliModel.getOrientationT(), bitmap, this.nongliModel.getSpaceWidth());
            } else {
                int indexOf = str2.indexOf(substring);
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

    private int daysUntilHoliday(HolidayModel holidayModel, Calendar calendar, LunarCalendar lunarCalendar) {
        // Type 0 counts days to a solar month and day, and any other type counts days to a lunar
        // one.
        if (holidayModel.getType() == 0) {
            return lunarCalendar.daysUntilSolarDate(calendar, holidayModel.getMonth(), holidayModel.getDay());
        }
        return lunarCalendar.daysUntilLunarDate(holidayModel.getMonth(), holidayModel.getDay());
    }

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

    public boolean hasOtherHolidayNamed(String str, String str2) {
        List loadHolidays = loadHolidays();
        if (loadHolidays == null) {
            return false;
        }
        for (int i = 0; i < loadHolidays.size(); i++) {
            // Matches the name only on entries whose ID differs from str2, so a holiday is not
            // counted against its own name.
            if (str.equals(((HolidayModel) loadHolidays.get(i)).getName()) && !str2.equals(((HolidayModel) loadHolidays.get(i)).getID())) {
                return true;
            }
        }
        return false;
    }

    public String readContentFile(byte b) {
        String partitionDir = getPartitionDir();
        String str = File.separator;
        // Path is <partition dir>/Content/<b>.txt, with the byte printed as a number, so 4 reads
        // "4.txt".
        return FileUtils.readTextFile(partitionDir + str + "Content" + str + ((int) b) + ".txt", "");
    }

    public void setFontModel(FontModel fontModel2) {
        this.fontModel = fontModel2;
    }

    public void setHolidayList(List list) {
        this.holidayList = list;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect rect, Rect rect2, float f, boolean z, boolean z2) {
        if (!z) {
            if (isInRange(rect, f)) {
                drawPartition(canvas, paint, rect, rect2, f, z);
                // The partition is drawn first, so the base class decorations appear on top of it.
                super.drawDecorations(canvas, paint, rect, rect2, f, z, z2);
            }
        }
    }

    public void setGlyphChars(String str) {
        this.glyphChars = str;
    }

    @Override
    public void refresh() {
        // Each call starts a new thread and replaces the reference. Only the latest thread is
        // stopped by onLayoutChanged or checked by isEditable and needsRedraw.
        CalendarTextRenderer clockElement = new CalendarTextRenderer(this);
        this.graphicsThread = clockElement;
        // The listener is set before start() so the thread has it from its first run.
        clockElement.setListener(this.host);
        this.graphicsThread.setStopped(false);
        this.graphicsThread.start();
    }

    public void setTypeface(Typeface typeface2) {
        this.typeface = typeface2;
    }

    @Override
    public void onLayoutChanged(boolean z) {
        CalendarTextRenderer clockElement = this.graphicsThread;
        if (clockElement != null) {
            try {
                // This sets the stop flag. The code waits for the thread to end only when z is
                // true. Any exception, including an interrupted join, is ignored.
                clockElement.setStopped(true);
                if (z) {
                    this.graphicsThread.join();
                }
            } catch (Exception unused) {
            }
        }
    }

    public void deleteHoliday(HolidayModel holidayModel) {
        DatabaseManager databaseManager = null;
        // On Exception the error is ignored and release runs below. Any other Throwable releases
        // the manager before being rethrown, so release runs once on every path.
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
        if (databaseManager != null) {
            databaseManager.release();
        }
    }

    @Override
    public void resizeToFit(int i, int i2, int i3, int i4, Rect rect, int i5, byte b) {
        super.resizeToFit(i, i2, i3, i4, rect, i5, b);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase sQLiteDatabase) {
        // The base partition row is written before the nongli model row, and updateInDatabase uses
        // the same order.
        super.saveToDatabase(sQLiteDatabase);
        new NongliDao(sQLiteDatabase).insert(this.nongliModel);
    }

    @Override
    public boolean isEditable() {
        CalendarTextRenderer clockElement = this.graphicsThread;
        if (clockElement != null) {
            // Editing is allowed only after the running thread reports it has finished, or when
            // none was started.
            return clockElement.isFinished();
        }
        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase sQLiteDatabase) {
        super.updateInDatabase(sQLiteDatabase);
        new NongliDao(sQLiteDatabase).update(this.nongliModel);
    }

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

    @Override
    public void release() {
        // This deletes the whole partition directory, including the Content files that
        // readContentFile reads.
        FileUtils.deleteRecursively(new File(getPartitionDir()));
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase sQLiteDatabase) {
        super.deleteFromDatabase(sQLiteDatabase);
        new NongliDao(sQLiteDatabase).delete(this.nongliModel);
    }

    @Override
    public boolean needsRedraw() {
        CalendarTextRenderer clockElement = this.graphicsThread;
        if (clockElement != null) {
            // A redraw is needed when no thread exists or the current one is stopped.
            return clockElement.isStopped();
        }
        return true;
    }

    public List loadHolidays() {
        List all = null;
        DatabaseManager databaseManager = null;
        try {
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.context);
            // Returns null if the database access fails, and callers check for that.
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
        // Built-in holidays take their display name from the string resource "nongli_holiday_item"
        // plus the order number, with 100 added for traditional script. Order number 3 maps to
        // nongli_holiday_item3 or nongli_holiday_item103. If the resource is missing, the stored
        // name is kept.
        if (all != null) {
            for (int i = 0; i < all.size(); i++) {
                HolidayModel holidayModel = (HolidayModel) all.get(i);
                // Because names are rewritten here, name comparisons elsewhere use the names of
                // the current script.
                if (!holidayModel.getIsUser()) {
                    int orderNo = holidayModel.getOrderNo();
                    if (!this.nongliModel.getIsSimpleChinese()) {
                        orderNo += 100;
                    }
                    int identifier = this.context.getResources().getIdentifier("nongli_holiday_item" + orderNo, "string", this.context.getPackageName());
                    if (identifier != 0) {
                        ((HolidayModel) all.get(i)).setName(this.context.getString(identifier));
                    }
                    // Built-in entries are always returned unselected.
                    holidayModel.setSelected(false);
                }
            }
        }
        return all;
    }

    public FontModel getFontModel() {
        return this.fontModel;
    }

    public HolidayModel findHolidayByName(String str) {
        List loadHolidays = loadHolidays();
        if (loadHolidays == null) {
            return null;
        }
        for (int i = 0; i < loadHolidays.size(); i++) {
            // Only the query is trimmed; stored names are compared as they are.
            if (str.trim().equals(((HolidayModel) loadHolidays.get(i)).getName())) {
                return (HolidayModel) loadHolidays.get(i);
            }
        }
        return null;
    }

    /**
     * Prefix "距天今日" followed by each character of the holiday names, in first-seen order and
     * without repeats; the ";" separators are not included. For example, "AB;BC" gives "距天今日ABC".
     */
    public String buildGlyphChars() {
        if (StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            return "距天今日";
        }
        String[] split = this.nongliModel.getHolidaysContent().split(";");
        String str = "";
        for (int i = 0; i < split.length; i++) {
            for (int i2 = 0; i2 < split[i].length(); i2++) {
                String substring = split[i].substring(i2, i2 + 1);
                if (!str.contains(substring)) {
                    str = str + substring;
                }
            }
        }
        return "距天今日" + str;
    }

    /**
     * Picks the holiday with the fewest days remaining. Ties keep the earlier list entry because
     * the comparison is strict, and the scan stops at 0. With an empty list, it returns null.
     */
    public HolidayModel findNearestHoliday(Calendar calendar, LunarCalendar lunarCalendar) {
        int i;
        // The list is built once and cached. Later edits to the holidays content take effect only
        // after setHolidayList replaces or clears it.
        if (this.holidayList == null) {
            this.holidayList = buildHolidayList();
        }
        if (this.holidayList.isEmpty()) {
            return null;
        }
        int i2 = Integer.MAX_VALUE;
        int i3 = 0;
        for (int i4 = 0; i4 < this.holidayList.size(); i4++) {
            HolidayModel holidayModel = (HolidayModel) this.holidayList.get(i4);
            if (holidayModel.getType() == 0) {
                i = lunarCalendar.daysUntilSolarDate(calendar, holidayModel.getMonth(), holidayModel.getDay());
            } else {
                i = lunarCalendar.daysUntilLunarDate(holidayModel.getMonth(), holidayModel.getDay());
            }
            if (i < i2) {
                i3 = i4;
                i2 = i;
            }
            if (i2 == 0) {
                break;
            }
        }
        this.daysUntil = i2;
        return (HolidayModel) this.holidayList.get(i3);
    }

    public NongliModel getNongliModel() {
        return this.nongliModel;
    }

    /**
     * Keeps the order of the names in the holidays content. Names must match the loaded, localized
     * names exactly, since no trimming is done. Unknown names are skipped, and a name listed twice
     * is added twice.
     */
    public List buildHolidayList() {
        ArrayList arrayList = new ArrayList();
        if (StringUtils.isEmpty(this.nongliModel.getHolidaysContent())) {
            return arrayList;
        }
        List loadHolidays = loadHolidays();
        String[] split = this.nongliModel.getHolidaysContent().split(";");
        for (int i = 0; i < split.length; i++) {
            for (int i2 = 0; i2 < loadHolidays.size(); i2++) {
                if (split[i].equals(((HolidayModel) loadHolidays.get(i2)).getName())) {
                    arrayList.add((HolidayModel) loadHolidays.get(i2));
                    break;
                }
            }
        }
        return arrayList;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase sQLiteDatabase, long j, Point point, int i, int i2) {
        super.onPositionChanged(sQLiteDatabase, j, point, i, i2);
        this.displayName = this.nongliModel.getPartitionName();
        FontDao fontDao = new FontDao(sQLiteDatabase);
        this.fontModel = fontDao.getById(this.nongliModel.getFontID());
        setTypeface(((FkShowApp) this.context.getApplicationContext()).getTypeface(this.context, this.fontModel));
        if (this.ready) {
            // Caps the size at 64 in each direction and keeps the right edge aligned. For example,
            // i = 100 gives width 64 and x = 36 + point.x, while i = 40 gives width 40 and x =
            // point.x.
            this.nongliModel.setWidth(Math.min(i, 64));
            this.nongliModel.setHeight(Math.min(i2, 64));
            this.nongliModel.setX((i - this.nongliModel.getWidth()) + point.x);
            this.nongliModel.setY(point.y);
        }
    }

    public Typeface getTypeface() {
        return this.typeface;
    }
}
