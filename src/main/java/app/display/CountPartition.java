/*
 * Renders and edits a counter partition: the value, unit and caption are drawn from prepared
 * bitmaps, and the numbers live in the CountModel. The value setters clamp the minimum, maximum,
 * initial and step values and pad them to the model's integer and decimal lengths.
 * updateSpaceWidth derives the spacing and heights from the loaded bitmaps. When drawing,
 * buildValueBitmap joins one glyph per character from a 13-glyph strip, or uses a dedicated bitmap
 * when the value sits at a limit, and adds the unit. One of two layouts then places that strip and
 * the caption for the model's orientation. onPositionChanged loads five fonts before recomputing
 * spacing, and refresh starts a WidgetRenderer whose state drives isEditable and needsRedraw.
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
import app.db.CountDao;
import app.db.FontDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.CountModel;
import com.fk189.fkshow.model.FontModel;

import java.io.File;

public class CountPartition extends PartitionRenderer {
    /**
     * The same object is handed to the superclass constructor, so value edits made here through
     * the model are visible to both.
     */
    private CountModel countModel = null;
    private boolean ready2 = false;
    /**
     * Each font model and typeface pair stays null and Typeface.DEFAULT until onPositionChanged
     * loads it by the matching font id of the model.
     */
    private FontModel contentFontModel = null;
    private Typeface contentTypeface = Typeface.DEFAULT;
    private FontModel minFontModel = null;
    private Typeface minTypeface = Typeface.DEFAULT;
    private FontModel maxFontModel = null;
    private Typeface maxTypeface = Typeface.DEFAULT;
    private FontModel unitFontModel = null;
    private Typeface unitTypeface = Typeface.DEFAULT;
    private FontModel textFontModel = null;
    private Typeface textTypeface = Typeface.DEFAULT;
    /**
     * Zero means not computed yet; the getters fill these lazily from frame 0.
     */
    private int cachedWidth = 0;
    private int cachedHeight = 0;
    /**
     * Recomputed by updateSpaceWidth on each call; a height stays 0 when its bitmap could not be
     * loaded or was not counted.
     */
    public int maxHeight = 0;
    public int contentHeight = 0;
    public int unitHeight = 0;
    public int textHeight = 0;
    /**
     * Null until the first refresh; while null, isEditable and needsRedraw both report true.
     */
    private WidgetRenderer refreshThread = null;

    public CountPartition(Context context, CountModel countModel) {
        super(context, countModel);
        this.countModel = countModel;
    }

    public CountModel getCountModel() {
        return this.countModel;
    }

    // WidgetRenderer reads the model under this name.
    public CountModel getPartitionInfo() {
        return getCountModel();
    }

    public String getStepValue() {
        return this.countModel.getStepValue();
    }

    /**
     * Upper bound that setStepValue applies to a step: with 0 decimals it is 4000, with 1 it is
     * 400.0, with 2 it is 40.00, and with any other length it falls back to 4000.
     */
    public String getSampleValue() {
        byte decimalLength = this.countModel.getDecimalLength();
        if (decimalLength == 0) {
            return "4000";
        }
        if (decimalLength != 1) {
            return decimalLength != 2 ? "4000" : "40.00";
        }
        return "400.0";
    }

    /**
     * Leading zeros are stripped for display, e.g. a stored 0012.5 becomes 12.5.
     */
    public String getFormattedMinValue() {
        return trimLeadingZeros(this.countModel.getMinValue());
    }

    public String getFormattedMaxValue() {
        return trimLeadingZeros(this.countModel.getMaxValue());
    }

    public String getFormattedInitValue() {
        return trimLeadingZeros(this.countModel.getInitValue());
    }

    public FontModel getContentFontModel() {
        return this.contentFontModel;
    }

    public Typeface getContentTypeface() {
        return this.contentTypeface;
    }

    public FontModel getMinFontModel() {
        return this.minFontModel;
    }

    public Typeface getMinTypeface() {
        return this.minTypeface;
    }

    public FontModel getMaxFontModel() {
        return this.maxFontModel;
    }

    public Typeface getMaxTypeface() {
        return this.maxTypeface;
    }

    public FontModel getUnitFontModel() {
        return this.unitFontModel;
    }

    public Typeface getUnitTypeface() {
        return this.unitTypeface;
    }

    public FontModel getTextFontModel() {
        return this.textFontModel;
    }

    public Typeface getTextTypeface() {
        return this.textTypeface;
    }

    /**
     * Frame 0 holds 13 equally wide glyphs, so a 130 px strip gives a width of 10. The value is
     * retried on every call while it is still 0, for example when the frame cannot be loaded.
     */
    public int getCachedWidth() {
        Bitmap loadCoolBackgroundFrame;
        if (this.cachedWidth == 0 && (loadCoolBackgroundFrame = loadCoolBackgroundFrame("Bitmap", 0, 1)) != null) {
            this.cachedWidth = loadCoolBackgroundFrame.getWidth() / 13;
        }
        return this.cachedWidth;
    }

    /**
     * Height of the whole glyph strip. As with the width, it is retried on each call until it is
     * non-zero.
     */
    public int getCachedHeight() {
        Bitmap loadCoolBackgroundFrame;
        if (this.cachedHeight == 0 && (loadCoolBackgroundFrame = loadCoolBackgroundFrame("Bitmap", 0, 1)) != null) {
            this.cachedHeight = loadCoolBackgroundFrame.getHeight();
        }
        return this.cachedHeight;
    }

    @Override // app.display.Partition
    public void resizeToFit(int dx, int dy, int dw, int dh, Rect border, int pixelsPerUnit, byte orientation) {
        super.resizeToFit(dx, dy, dw, dh, border, pixelsPerUnit, orientation);
    }

    @Override // app.display.Partition
    public boolean isEditable() {
        WidgetRenderer widgetRenderer = this.refreshThread;
        if (widgetRenderer != null) {
            return widgetRenderer.isFinished();
        }
        return true;
    }

    @Override // app.display.Partition
    public boolean needsRedraw() {
        WidgetRenderer widgetRenderer = this.refreshThread;
        if (widgetRenderer != null) {
            return widgetRenderer.isStopped();
        }
        return true;
    }

    public void setContentFontModel(FontModel fontModel) {
        this.contentFontModel = fontModel;
    }

    public void setContentTypeface(Typeface typeface) {
        this.contentTypeface = typeface;
    }

    public void setMinFontModel(FontModel fontModel) {
        this.minFontModel = fontModel;
    }

    public void setMinTypeface(Typeface typeface) {
        this.minTypeface = typeface;
    }

    public void setMaxFontModel(FontModel fontModel) {
        this.maxFontModel = fontModel;
    }

    public void setMaxTypeface(Typeface typeface) {
        this.maxTypeface = typeface;
    }

    public void setUnitFontModel(FontModel fontModel) {
        this.unitFontModel = fontModel;
    }

    public void setUnitTypeface(Typeface typeface) {
        this.unitTypeface = typeface;
    }

    public void setTextFontModel(FontModel fontModel) {
        this.textFontModel = fontModel;
    }

    public void setTextTypeface(Typeface typeface) {
        this.textTypeface = typeface;
    }

    public void setReady2(boolean ready2) {
        this.ready2 = ready2;
    }

    public boolean isReady2() {
        return this.ready2;
    }

    /**
     * Finds the narrowest piece among the loaded bitmaps and stores it as the model's space width,
     * recording the heights along the way. Example: a 130 x 16 digit strip and a 24 x 12 unit
     * bitmap with no caption give min(10, 24) = 10, maxHeight 16, contentHeight 16 and unitHeight
     * 12.
     */
    public void updateSpaceWidth() {
        this.maxHeight = 0;
        this.contentHeight = 0;
        this.unitHeight = 0;
        this.textHeight = 0;
        // 10000 is only a starting bound; if no bitmap lowers it, it is turned into 0 before being
        // stored.
        int min = 10000;
        Bitmap loadCoolBackgroundFrame = loadCoolBackgroundFrame("Bitmap", 0, 1);
        if (loadCoolBackgroundFrame != null) {
            min = Math.min(10000, loadCoolBackgroundFrame.getWidth() / 13);
            this.maxHeight = Math.max(this.maxHeight, loadCoolBackgroundFrame.getHeight());
            this.contentHeight = loadCoolBackgroundFrame.getHeight();
        }
        // At the minimum limit, frame 3 supplies the content height in place of the strip's, and
        // its full width is compared.
        if (this.countModel.getInitValue().equals(this.countModel.getMinValue())) {
            Bitmap loadCoolBackgroundFrame2 = loadCoolBackgroundFrame("Bitmap", 3, 1);
            if (loadCoolBackgroundFrame2 != null) {
                min = Math.min(min, loadCoolBackgroundFrame2.getWidth());
                this.maxHeight = Math.max(this.maxHeight, loadCoolBackgroundFrame2.getHeight());
                this.contentHeight = loadCoolBackgroundFrame2.getHeight();
            }
        }
        // At the maximum limit, frame 4 is divided into 13 like the digit strip. Because this
        // check runs after the minimum check, its height wins when the initial value equals both
        // limits.
        if (this.countModel.getInitValue().equals(this.countModel.getMaxValue())) {
            Bitmap loadCoolBackgroundFrame3 = loadCoolBackgroundFrame("Bitmap", 4, 1);
            if (loadCoolBackgroundFrame3 != null) {
                min = Math.min(min, loadCoolBackgroundFrame3.getWidth() / 13);
                this.maxHeight = Math.max(this.maxHeight, loadCoolBackgroundFrame3.getHeight());
                this.contentHeight = loadCoolBackgroundFrame3.getHeight();
            }
        }
        Bitmap loadCoolBackgroundFrame4 = loadCoolBackgroundFrame("Bitmap", 1, 1);
        if (loadCoolBackgroundFrame4 != null) {
            min = Math.min(min, loadCoolBackgroundFrame4.getWidth());
            this.maxHeight = Math.max(this.maxHeight, loadCoolBackgroundFrame4.getHeight());
            this.unitHeight = loadCoolBackgroundFrame4.getHeight();
        }
        Bitmap loadCoolBackgroundFrame5 = loadCoolBackgroundFrame("Bitmap", 2, 1);
        // The caption counts only when it is selected and its trimmed text is non-empty, so a
        // caption of only spaces adds nothing here.
        if (loadCoolBackgroundFrame5 != null && this.countModel.getTextSelect() && !StringUtils.isEmpty(this.countModel.getTextValue().trim())) {
            min = Math.min(min, loadCoolBackgroundFrame5.getWidth());
            this.maxHeight = Math.max(this.maxHeight, loadCoolBackgroundFrame5.getHeight());
            this.textHeight = loadCoolBackgroundFrame5.getHeight();
        }
        if (min == 10000) {
            min = 0;
        }
        this.countModel.setSpaceWidth(min);
    }

    // Cuts the glyph at the given index out of a strip of equally wide glyphs.
    private Bitmap getDigitBitmap(int index, byte type, int count) {
        Bitmap bitmap = loadFrameFile("Bitmap", type);
        if (bitmap == null) {
            return null;
        }
        // The strip is split into count equal slices. With a 130 px strip, count 13 and index 10,
        // the slice starts at x = 100 and is 10 px wide.
        int width = bitmap.getWidth() / count;
        return Bitmap.createBitmap(bitmap, index * width, 0, width, bitmap.getHeight());
    }

    /**
     * Returns the value strip with the unit attached, or null when the unit is wanted but its
     * bitmap (frame 1) is missing.
     */
    private Bitmap buildValueBitmap() {
        Bitmap bitmap;
        Bitmap bitmap2;
        Bitmap unitBitmap = null;
        String initValue = this.countModel.getInitValue();
        boolean atLimit = false;
        // When the initial value equals a limit, that limit's own bitmap replaces the digits. The
        // maximum check runs second, so it overrides the minimum.
        if (initValue.equals(this.countModel.getMinValue())) {
            bitmap = loadCoolBackgroundFrame("Bitmap", 3, 1);
            atLimit = true;
        } else {
            bitmap = null;
        }
        if (initValue.equals(this.countModel.getMaxValue())) {
            bitmap = loadCoolBackgroundFrame("Bitmap", 4, 1);
            atLimit = true;
        }
        if (this.countModel.getOrientationT() == 2 || this.countModel.getOrientationT() == 3) {
            // Orientations 2 and 3 join glyphs in reverse, so 12.5 is walked as 5.21.
            initValue = StringUtils.reverse(initValue);
        }
        // The per-character glyphs are built when the value is not at a limit, or when the limit
        // bitmap failed to load; in that case the loop continues from whatever bitmap holds.
        if (!atLimit || bitmap == null) {
            for (int i = 0; i < initValue.length(); i++) {
                // Each character maps to its slice of the 13-glyph strip, e.g. '.' to 10 and '-'
                // to 12. Characters outside the set give -1 and are skipped.
                int indexOf = "0123456789.+-".indexOf(initValue.substring(i, i + 1));
                if (indexOf >= 0 && (bitmap2 = getDigitBitmap(indexOf, (byte) 0, 13)) != null) {
                    bitmap = combineBitmaps(this.countModel.getOrientationT(), bitmap, bitmap2);
                }
            }
        }
        // The unit is attached only when it is selected and its text is non-empty.
        if (this.countModel.getUnitSelect() && !this.countModel.getUnitText().isEmpty()) {
            unitBitmap = loadCoolBackgroundFrame("Bitmap", 1, 1);
            if (unitBitmap == null) {
                return null;
            }
        }
        // Orientations 0 and 1 put the unit after the value; the other orientations put it before.
        if (this.countModel.getOrientationT() == 0 || this.countModel.getOrientationT() == 1) {
            return super.combineBitmaps(this.countModel.getOrientationT(), bitmap, unitBitmap);
        }
        return super.combineBitmaps(this.countModel.getOrientationT(), unitBitmap, bitmap);
    }

    private Bitmap drawValue(Paint paint, boolean preview, float scale) {
        // The model's single-select flag picks the joined-strip layout; otherwise caption and
        // value are placed separately at their own coordinates.
        if (this.countModel.getSingleSelect()) {
            return drawSelectedLayout(paint, preview, scale);
        }
        return drawTextLayout(paint, preview, scale);
    }

    /**
     * Draws the caption and the value separately on a black canvas of the unrotated size, each at
     * its own model coordinates multiplied by scale (text x 10 at scale 2 lands at 20). The
     * finished canvas is then rotated for the orientation.
     */
    private Bitmap drawTextLayout(Paint paint, boolean preview, float scale) {
        int scaledOrientedWidth = getScaledOrientedWidth((byte) 0, scale);
        int scaledOrientedHeight = getScaledOrientedHeight((byte) 0, scale);
        Bitmap createBitmap = Bitmap.createBitmap(scaledOrientedWidth, scaledOrientedHeight, BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(0xFF000000);
        if (this.countModel.getTextSelect() && !this.countModel.getTextValue().isEmpty()) {
            int textX = (int) (countModel.getTextX() * scale);
            drawAligned(countModel.getOrientationT(), canvas, paint, scale, textX, (int) (countModel.getTextY() * scale), loadCoolBackgroundFrame("Bitmap", 2, 1));
        }
        if (preview) {
            return null;
        }
        Bitmap buildValueBitmap = buildValueBitmap();
        int contentX = (int) (countModel.getContentX() * scale);
        drawAligned(countModel.getOrientationT(), canvas, paint, scale, contentX, (int) (countModel.getContentY() * scale), buildValueBitmap);
        return super.rotateBackground(countModel.getOrientationT(), createBitmap);
    }

    /**
     * Joins caption and value into one strip separated by the space width, places it against the
     * border on a black canvas, and rotates for the orientation. Returns null in preview or when
     * the value bitmap cannot be built.
     */
    private Bitmap drawSelectedLayout(Paint paint, boolean preview, float scale) {
        boolean hasText = false;
        int scaledOrientedWidth = getScaledOrientedWidth((byte) 0, scale);
        int scaledOrientedHeight = getScaledOrientedHeight((byte) 0, scale);
        Bitmap createBitmap2 = Bitmap.createBitmap(scaledOrientedWidth, scaledOrientedHeight, BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap2);
        canvas.drawColor(0xFF000000);
        if (countModel.getTextSelect() && !this.countModel.getTextValue().isEmpty()) {
            hasText = true;
        }
        Bitmap loadCoolBackgroundFrame = hasText ? loadCoolBackgroundFrame("Bitmap", 2, 1) : null;
        if (preview) {
            return null;
        }
        Bitmap buildValueBitmap = buildValueBitmap();
        if (buildValueBitmap == null) {
            return null;
        }
        // Orientations 0 and 2 take the model's content y as the offset across the strip;
        // orientations 1 and 3 take content x.
        int contentX = (countModel.getOrientationT() == 0 || countModel.getOrientationT() == 2) ? countModel.getContentY() : countModel.getContentX();
        if (preview) {
            return null;
        }
        byte orientationT = countModel.getOrientationT();
        // Any orientation other than 1, 2 or 3 falls to the innermost branch and is laid out as
        // orientation 0.
        if (orientationT != 1) {
            if (orientationT != 2) {
                if (orientationT != 3) {
                    if ((countModel.getTextSelect() && !countModel.getTextValue().isEmpty())) {
                        // The caption is widened by the space width before the value is appended,
                        // so the gap sits between caption and value.
                        loadCoolBackgroundFrame = extendBitmap(countModel.getOrientationT(), loadCoolBackgroundFrame, countModel.getSpaceWidth());
                    }
                    Bitmap combineBitmaps = combineBitmaps(countModel.getOrientationT(), loadCoolBackgroundFrame, buildValueBitmap);
                    if (preview) {
                        return null;
                    }
                    drawBitmapScaled(canvas, paint, combineBitmaps, (int) (getBorderHeight() * scale), (int) (contentX * scale), scale);
                } else {
                    if (preview) {
                        return null;
                    }
                    if ((countModel.getTextSelect() && !countModel.getTextValue().isEmpty())) {
                        // In orientation 3 the order is reversed: the value is widened and the
                        // caption follows it.
                        buildValueBitmap = combineBitmaps(countModel.getOrientationT(), extendBitmap(countModel.getOrientationT(), buildValueBitmap, countModel.getSpaceWidth()), loadCoolBackgroundFrame);
                    }
                    if (preview) {
                        return null;
                    }
                    // Orientation 3 anchors the strip to the bottom. With height 64, border 2, a
                    // 10 px tall bitmap and scale = 1, y = 64 - 2 - 10 = 52. The whole canvas is
                    // then rotated.
                    drawBitmapScaled(canvas, paint, buildValueBitmap, (int) (contentX * scale), (int) ((createBitmap2.getHeight() - (getBorderHeight() * scale)) - (buildValueBitmap.getHeight() * scale)), scale);
                    createBitmap2 = BitmapUtils.rotate(createBitmap2, 1);
                }
            } else {
                if (preview) {
                    return null;
                }
                if ((countModel.getTextSelect() && !countModel.getTextValue().isEmpty())) {
                    // Orientation 2 builds the strip like orientation 3, but rotates only the
                    // strip before drawing it, not the canvas.
                    buildValueBitmap = combineBitmaps(countModel.getOrientationT(), extendBitmap(countModel.getOrientationT(), buildValueBitmap, countModel.getSpaceWidth()), loadCoolBackgroundFrame);
                }
                if (preview) {
                    return null;
                }
                drawBitmapScaled(canvas, paint, BitmapUtils.rotate(buildValueBitmap, 2), (int) (getBorderHeight() * scale), (int) (contentX * scale), scale);
            }
        } else {
            if ((countModel.getTextSelect() && !countModel.getTextValue().isEmpty())) {
                // Orientation 1 builds the strip like orientation 0, draws it at content x with
                // the border as y, and then rotates the whole canvas.
                loadCoolBackgroundFrame = extendBitmap(countModel.getOrientationT(), loadCoolBackgroundFrame, countModel.getSpaceWidth());
            }
            Bitmap combineBitmaps = combineBitmaps(countModel.getOrientationT(), loadCoolBackgroundFrame, buildValueBitmap);
            if (preview) {
                return null;
            }
            drawBitmapScaled(canvas, paint, combineBitmaps, (int) (contentX * scale), (int) (getBorderHeight() * scale), scale);
            createBitmap2 = BitmapUtils.rotate(createBitmap2, 3);
        }
        return createBitmap2;
    }

    /**
     * Draws the counter into the partition's rotated area on the target canvas. The clip is set
     * between save and restore so that it limits only this drawing.
     */
    private void drawCanvasItem(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview) {
        if (preview) {
            return;
        }
        canvas.save();
        int scaledOrientedWidth = getScaledOrientedWidth(this.countModel.getOrientationT(), scale);
        int scaledOrientedHeight = getScaledOrientedHeight(this.countModel.getOrientationT(), scale);
        Point screenPoint = getScreenPoint(bounds.left, bounds.top, scale);
        Point rotatedPoint = getRotatedPoint(this.countModel.getOrientationT(), screenPoint, canvasRect, scale);
        // The clip uses the size for the current orientation, so the black fill and the bitmap
        // cannot spill past the partition.
        canvas.clipRect(rotatedPoint.x, rotatedPoint.y, rotatedPoint.x + scaledOrientedWidth, rotatedPoint.y + scaledOrientedHeight);
        canvas.drawColor(0xFF000000);
        Bitmap drawValue = drawValue(paint, preview, scale);
        if (preview) {
            return;
        }
        if (drawValue != null) {
            canvas.drawBitmap(drawValue, rotatedPoint.x, rotatedPoint.y, paint);
        }
        if (preview) {
            return;
        }
        canvas.restore();
    }

    @Override // app.display.Partition
    public void drawDecorations(Canvas canvas, Paint paint, Rect bounds, Rect canvasRect, float scale, boolean preview, boolean forceRefresh) {
        if (preview) {
            return;
        }
        if (!isInRange(bounds, scale)) {
            return;
        }
        drawCanvasItem(canvas, paint, bounds, canvasRect, scale, preview);
        super.drawDecorations(canvas, paint, bounds, canvasRect, scale, preview, forceRefresh);
    }

    @Override // app.display.Partition
    public void refresh() {
        WidgetRenderer widgetRenderer = new WidgetRenderer(this);
        this.refreshThread = widgetRenderer;
        widgetRenderer.setListener(this.host);
        this.refreshThread.setStopped(false);
        this.refreshThread.start();
    }

    @Override // app.display.Partition
    public void release() {
        FileUtils.deleteRecursively(new File(getPartitionDir()));
    }

    /**
     * Clamps by numeric comparison, then pads. With min 000, max 100 and 3 integer digits, an
     * input of 150 is stored as 100. A non-numeric input makes Float.parseFloat throw
     * NumberFormatException.
     */
    public void setInitValue(String str) {
        if (Float.parseFloat(str) > Float.parseFloat(this.countModel.getMaxValue())) {
            str = this.countModel.getMaxValue();
        } else if (Float.parseFloat(str) < Float.parseFloat(this.countModel.getMinValue())) {
            str = this.countModel.getMinValue();
        }
        this.countModel.setInitValue(formatValue(str));
    }

    public void setMaxValue(String str) {
        // A maximum not above the minimum is replaced by integerLength nines. With 3 integer
        // digits and 1 decimal, this is stored as 999.0.
        if (Float.parseFloat(str) <= Float.parseFloat(this.countModel.getMinValue())) {
            String nines = "";
            for (int i = 0; i < this.countModel.getIntegerLength(); i++) {
                nines = nines + "9";
            }
            str = nines;
        }
        this.countModel.setMaxValue(formatValue(str));
    }

    /**
     * Only padded and cut to the lengths; it is not compared with the maximum.
     */
    public void setMinValue(String str) {
        this.countModel.setMinValue(formatValue(str));
    }

    /**
     * The step is first capped at the sample value, and a trailing point is dropped, so 5. becomes
     * 5. A zero step, or one larger than max minus min, becomes the smallest unit. Example: range
     * 0.5 with 2 decimals gives 0.01, and a range of 1 or more gives 1. The step is stored without
     * formatValue.
     */
    public void setStepValue(String str) {
        String sampleValue = getSampleValue();
        if (Float.parseFloat(str) > Float.parseFloat(sampleValue)) {
            str = sampleValue;
        }
        if (str.indexOf(".") == str.length() - 1) {
            str = str.substring(0, str.length() - 1);
        }
        float parseFloat = Float.parseFloat(this.countModel.getMaxValue()) - Float.parseFloat(this.countModel.getMinValue());
        if (Float.parseFloat(str) == 0.0f || Float.parseFloat(str) > parseFloat) {
            if (parseFloat < 1.0f) {
                str = "0.";
                for (int i = 0; i < this.countModel.getDecimalLength() - 1; i++) {
                    str = str + "0";
                }
                str = str + "1";
            } else {
                str = "1";
            }
        }
        this.countModel.setStepValue(str);
    }

    public void setCachedWidth(int i) {
        this.cachedWidth = i;
    }

    public void setCachedHeight(int i) {
        this.cachedHeight = i;
    }

    @Override // app.display.Partition
    public void onLayoutChanged(boolean waitForEnd) {
        WidgetRenderer widgetRenderer = this.refreshThread;
        if (widgetRenderer != null) {
            try {
                // The renderer is asked to stop. When waitForEnd is set the call also waits for its
                // thread to end, and any exception from the wait is ignored.
                widgetRenderer.setStopped(true);
                if (waitForEnd) {
                    this.refreshThread.join();
                }
            } catch (Exception unused) {
            }
        }
    }

    @Override // app.display.Partition
    public void onPositionChanged(SQLiteDatabase db, long flashCapacity, Point center, int innerWidth, int innerHeight) {
        super.onPositionChanged(db, flashCapacity, center, innerWidth, innerHeight);
        this.displayName = this.countModel.getPartitionName();
        FkShowApp fkShowApp = (FkShowApp) this.context.getApplicationContext();
        FontDao fontDao = new FontDao(db);
        FontModel byId = fontDao.getById(this.countModel.getContentFontID());
        this.contentFontModel = byId;
        setContentTypeface(fkShowApp.getTypeface(this.context, byId));
        FontModel byId2 = fontDao.getById(this.countModel.getMinValueFontID());
        this.minFontModel = byId2;
        setMinTypeface(fkShowApp.getTypeface(this.context, byId2));
        FontModel byId3 = fontDao.getById(this.countModel.getMaxValueFontID());
        this.maxFontModel = byId3;
        setMaxTypeface(fkShowApp.getTypeface(this.context, byId3));
        FontModel byId4 = fontDao.getById(this.countModel.getUnitFontID());
        this.unitFontModel = byId4;
        setUnitTypeface(fkShowApp.getTypeface(this.context, byId4));
        FontModel byId5 = fontDao.getById(this.countModel.getTextFontID());
        this.textFontModel = byId5;
        setTextTypeface(fkShowApp.getTypeface(this.context, byId5));
        if (this.ready) {
            // A newly placed partition is at most 64 x 64 and right-aligned in the given area.
            // With innerWidth = 100 the width is 64 and x = center.x + 36.
            this.countModel.setWidth(Math.min(innerWidth, 64));
            this.countModel.setHeight(Math.min(innerHeight, 64));
            this.countModel.setX((innerWidth - this.countModel.getWidth()) + center.x);
            this.countModel.setY(center.y);
        }
        updateSpaceWidth();
    }

    @Override // app.display.Partition
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        new CountDao(db).updateCount(this.countModel);
    }

    @Override // app.display.Partition
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        new CountDao(db).insertCount(this.countModel);
    }

    @Override // app.display.Partition
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        new CountDao(db).deleteCount(this.countModel);
    }

    /**
     * Pads or cuts the integer part to integerLength and the fraction to decimalLength. With 3 and
     * 2, 5.5 becomes 005.50. A longer integer part keeps its last digits, so 12345 with 3 and 0
     * becomes 345. A length of 0 strips leading zeros instead.
     */
    public String formatValue(String str) {
        byte integerLength = this.countModel.getIntegerLength();
        byte decimalLength = this.countModel.getDecimalLength();
        int length = str.length();
        int indexOf = str.indexOf(".");
        // Only a point after at least one digit is treated as a decimal point; a string starting
        // with a point takes the integer-only path.
        if (indexOf > 0) {
            if (indexOf < integerLength) {
                for (int i = 0; i < integerLength - indexOf; i++) {
                    str = "0" + str;
                }
            } else if (indexOf > integerLength) {
                if (integerLength != 0) {
                    str = str.substring(indexOf - integerLength);
                } else {
                    str = trimLeadingZeros(str);
                }
            }
            int indexOf2 = str.indexOf(".");
            int length2 = (str.length() - indexOf2) - 1;
            if (length2 > decimalLength) {
                str = str.substring(0, indexOf2 + decimalLength + 1);
            } else if (length2 < decimalLength) {
                for (int i = 0; i < decimalLength - length2; i++) {
                    str = str + "0";
                }
            }
            // With 0 decimals the cut leaves a bare point, e.g. 12.5 with 2 and 0 becomes 12. and
            // is returned as 12.
            if (str.indexOf(".") == str.length() - 1) {
                return str.substring(0, str.length() - 1);
            }
            return str;
        } else {
            if (length < integerLength) {
                for (int i = 0; i < integerLength - length; i++) {
                    str = "0" + str;
                }
            } else if (length > integerLength) {
                if (integerLength != 0) {
                    str = str.substring(length - integerLength, length);
                } else {
                    str = trimLeadingZeros(str);
                }
            }
            if (decimalLength > 0) {
                str = str + ".";
                for (int i = 0; i < decimalLength; i++) {
                    str = str + "0";
                }
            }
        }
        return str;
    }

    /**
     * A point at index 1 means a one-digit integer part, so 0.5 is returned as is. Otherwise every
     * leading 0 is removed, and a result starting with a point gets a 0 back: 00.25 gives 0.25. A
     * string of only zeros such as 000 is stripped to nothing and returned as 0.
     */
    public String trimLeadingZeros(String str) {
        if (str.indexOf(".") == 1) {
            return str;
        }
        String trimmed = str;
        for (int i = 0; i < str.length(); i++) {
            if (!str.substring(i, i + 1).equals("0")) {
                break;
            }
            trimmed = trimmed.substring(1);
        }
        if (trimmed.indexOf(".") == 0) {
            trimmed = "0" + trimmed;
        }
        return StringUtils.isEmpty(trimmed) ? "0" : trimmed;
    }
}
