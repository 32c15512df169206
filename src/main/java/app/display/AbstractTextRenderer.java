/*
 * Draws a sensor's label text, its number characters and its unit as cropped glyph bitmaps on
 * black backgrounds, saves them as PNG frames ("Bitmap" index 0 for the number strip, 1 for the
 * unit, 2 for the text), and writes text and content coordinates into the sensor model. initPaints
 * must run before any render method, because it creates the three TextPaint objects, which stay
 * null until then, and it sets the inherited cellHeight and cellWidth that layoutPositions reads.
 * mergeBitmaps and alignBitmaps do not take bitmaps as arguments: they reload the saved frames
 * through config.loadFrameFile, pad them to a common height, rotate or strip them by the model's
 * orientation and save them again under the same index. Every stage checks the inherited stopped
 * flag and returns early, which leaves whatever frames were saved before.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.text.TextPaint;

import app.config.ImageConstants;
import app.util.BitmapUtils;

import java.util.ArrayList;

/**
 * Base for renderers on a background thread; the same SensorView is passed to the superclass and
 * kept here as config for sizes, typefaces, frame loading and rotation.
 */
public abstract class AbstractTextRenderer extends CoolBackgroundThread {

    /**
     * Paint for the number characters drawn one at a time in renderCharStrip; null until
     * initPaints.
     */
    private TextPaint contentPaint = null;
    /**
     * Extra bitmap width in pixels for skewed content glyphs; initPaints sets it only when content
     * italic is on, so otherwise it keeps its default of 0.
     */
    private int contentItalicOffset = 0;

    /**
     * Paint for the unit string used by renderUnitBitmap; null until initPaints.
     */
    private TextPaint unitPaint = null;
    private int unitItalicOffset = 0;

    /**
     * Paint for the trimmed label text used by renderTextBitmap; null until initPaints.
     */
    private TextPaint textPaint = null;
    private int textItalicOffset = 0;
    private SensorView config;

    public AbstractTextRenderer(SensorView sensorView) {
        super(sensorView);
        this.config = sensorView;
    }

    /**
     * Fills the model's textX/textY and contentX/contentY from the centred start point, the
     * inherited cellHeight and the text, number and unit heights on config, in two passes:
     * vertical stacking first, then a remap of those positions by orientation.
     */
    protected void layoutPositions() {
        Point off = config.getCenteredPoint(
                this.config.getSensorModel().getX(),
                this.config.getSensorModel().getY(),
                1);

        int cX = off.x;
        int cY = off.y;

        // All four coordinates are reset first, because the grouped branch below only ever sets Y
        // values and relies on X staying 0.
        this.config.getSensorModel().setTextX(0);
        this.config.getSensorModel().setTextY(0);

        this.config.getSensorModel().setContentX(0);
        this.config.getSensorModel().setContentY(0);

        // Full screen images (simple mode)
        // ================================

        if (this.config.getSensorModel().getSingleSelect()) {
            // Single mode pushes the start down by half the space the cell has beyond maxHeight,
            // e.g. cellHeight 40 and maxHeight 30 move cY down by 5.
            if (cellHeight > this.config.maxHeight) {
                cY += ((int) Math.ceil((cellHeight - this.config.maxHeight) / 2));
            }

            this.config.getSensorModel().setTextX(cX);
            this.config.getSensorModel().setTextY(cY);

            this.config.getSensorModel().setContentX(cX);
            this.config.getSensorModel().setContentY(cY);
        }

        // Grouped images (advanced)
        // =========================

        else {

            // Count the number of images in the vstrip
            // ========================================

            int numItems = 1, textOffset = 0, cnOffset = 0;
            // Text counts as a second item only when it is selected and non-blank after trimming;
            // the same test guards every later use of text positions.
            if (this.config.getSensorModel().getTextSelect()
                    && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                numItems++;
                textOffset = this.config.textHeight;
            }

            // Total height of the text and the number strip
            // =============================================

            int groupHeight = textOffset + Math.max(this.config.numberHeight, this.config.unitHeight);

            // Enough space to stack the strip
            // ===============================

            if (this.cellHeight > groupHeight) {
                // vStep is the gap between text and content and stays 0 when there is only the
                // content.
                int vStep = 0;
                // With two items all the spare height goes into vStep, so the leftover in cnOffset
                // comes out as 0. For example, cellHeight 50, textHeight 10 and numberHeight 20
                // give groupHeight 30 and vStep 20, so the text starts at cY and the content at
                // cY+30, ending on the cell's bottom edge.
                if (numItems == 2) {
                    vStep = (int) Math.floor((this.cellHeight - groupHeight) / (numItems - 1));
                    cnOffset = (int) Math.floor((this.cellHeight - groupHeight - (vStep * (numItems - 1))) / 2);
                    cnOffset = cY + cnOffset;
                } else {
                    // Content alone is centred: cellHeight 50 and a group height of 20 put the
                    // content at cY+15.
                    cnOffset = cY + ((int) Math.ceil((this.cellHeight - groupHeight) / 2));
                }

                // Add the text
                // ============

                if (this.config.getSensorModel().getTextSelect()
                        && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                    // Text takes the first slot, and the content then starts below the text height
                    // plus the gap.
                    this.config.getSensorModel().setTextY(cnOffset);
                    cnOffset = cnOffset + this.config.textHeight + vStep;
                }

                // Add the content
                // ===============

                this.config.getSensorModel().setContentY(cnOffset);
            }

            // Not enough space to stack the strip
            // ===================================

            else {
                // When the cell is no taller than the group, text and content are stacked directly
                // from cY with no gap, so the content can run past the cell's bottom.
                if (this.config.getSensorModel().getTextSelect()
                        && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                    this.config.getSensorModel().setTextY(cY);
                    cY = cY + this.config.textHeight;
                }
                this.config.getSensorModel().setContentY(cY);
            }
        }

        // Vstrip orientation
        // ==================

        if (this.config.getSensorModel().getSingleSelect()) {
            // For orientations 1 and 3 in single mode, the content's computed Y becomes its X and
            // cX becomes its Y, and the text is swapped the same way when it is shown; the other
            // orientations keep the positions as they are.
            switch (this.config.getSensorModel().getOrientationT()) {
                case 1:
                case 3:
                    this.config.getSensorModel().setContentX(this.config.getSensorModel().getContentY());
                    this.config.getSensorModel().setContentY(cX);
                    if (this.config.getSensorModel().getTextSelect()
                            && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                        this.config.getSensorModel().setTextX(this.config.getSensorModel().getTextY());
                        this.config.getSensorModel().setTextY(cX);
                    }
                    break;
            }
        } else {
            switch (this.config.getSensorModel().getOrientationT()) {
                // Orientation 2 moves the text below the number strip: the content takes the old
                // text Y, and the text is placed at the content Y plus the difference between
                // strip height and text height. With text at cY, content at cY+30, numberHeight 20
                // and textHeight 10, the content goes to cY and the text to cY+40.
                case 2:

                    if (this.config.getSensorModel().getTextSelect()
                            && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                        int cnIndentX = Math.max(this.config.numberHeight, this.config.unitHeight)
                                - this.config.textHeight;
                        int cTmp = this.config.getSensorModel().getTextY();
                        this.config.getSensorModel().setTextY(this.config.getSensorModel().getContentY() + cnIndentX);
                        this.config.getSensorModel().setContentY(cTmp);
                    }

                    this.config.getSensorModel().setTextX(0);
                    this.config.getSensorModel().setContentX(0);
                    break;

                // Orientation 1 moves the vertical offsets onto the X axis, using the same
                // text/content exchange and indent as orientation 2, then zeroes both Y values.
                case 1:

                    if (this.config.getSensorModel().getTextSelect()
                            && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                        int cnIndentX = Math.max(this.config.numberHeight, this.config.unitHeight)
                                - this.config.textHeight;
                        this.config.getSensorModel().setContentX(this.config.getSensorModel().getTextY());
                        this.config.getSensorModel().setTextX(this.config.getSensorModel().getContentY() + cnIndentX);
                    } else {
                        this.config.getSensorModel().setContentX(this.config.getSensorModel().getContentY());
                        this.config.getSensorModel().setTextX(0);
                    }
                    this.config.getSensorModel().setTextY(0);
                    this.config.getSensorModel().setContentY(0);
                    break;

                // Orientation 3 keeps the order of the stack but moves each offset from Y to X.
                case 3:
                    this.config.getSensorModel().setContentX(this.config.getSensorModel().getContentY());
                    if (this.config.getSensorModel().getTextSelect()
                            && !this.config.getSensorModel().getTextValue().trim().isEmpty()) {
                        this.config.getSensorModel().setTextX(this.config.getSensorModel().getTextY());
                    }
                    this.config.getSensorModel().setTextY(0);
                    this.config.getSensorModel().setContentY(0);
                    break;
            }
        }
    }

    /**
     * Builds the number strip in frame 0: each character of txt gets its own cropped glyph, then
     * all glyphs are placed in equal-width slots as wide as the widest glyph and as tall as the
     * tallest. An empty txt gives a zero-width strip, which Bitmap.createBitmap rejects, so at
     * least one character is needed.
     */
    protected void renderCharStrip(String txt) {

        String tmp;

        // Pre-render each char
        // ====================

        ArrayList<Bitmap> cache = new ArrayList<Bitmap>();

        // Index of the first '.', or -1 when there is none; only that slot gets the baseline
        // placement below.
        int dot = txt.indexOf(".");
        int itemWidth = 0, itemHeight = 0;
        int itemW = 0, itemH = 0;

        Bitmap bgBitmap, finalBitmap;

        for (int i = 0; i < txt.length(); i++) {
            if (this.stopped)
                return;

            tmp = txt.substring(i, i + 1);

            // Canvas size for one glyph: the measured advance plus the italic allowance, by the
            // font's ascent-to-descent height.
            bgBitmap = Bitmap.createBitmap((int) Math.ceil(contentPaint.measureText(tmp)) + contentItalicOffset, // font
                                                                                                                // width
                    (int) Math.ceil(contentPaint.getFontMetrics().descent - contentPaint.getFontMetrics().ascent), // font
                                                                                                                   // height
                    ImageConstants.BitmapConfigs.pixelConfig);
            // The glyph is drawn with its baseline at |ascent|, so ascenders start at the top edge
            // and the canvas has room for descenders.
            Canvas bgCanvas = new Canvas(bgBitmap);

            // Always default to a black background when rendering, this simplifies
            // later processing
            // =============================================================================

            bgCanvas.drawColor(Color.BLACK);

            // Print the char on it
            // ====================

            bgCanvas.drawText(tmp, 0, Math.abs(contentPaint.getFontMetrics().ascent), contentPaint);

            // Crop the image to it's bounding box
            // ===================================

            finalBitmap = BitmapUtils.cropBorders(bgBitmap);

            // Running maximums set the slot size shared by all characters, so every slot in the
            // strip has the same width.
            itemWidth = Math.max(finalBitmap.getWidth(), itemWidth);
            itemHeight = Math.max(finalBitmap.getHeight(), itemHeight);

            cache.add(finalBitmap);
        }

        if (this.stopped)
            return;

        // Pre-render the strip
        // =====================

        bgBitmap = Bitmap.createBitmap(
                (txt.length()) * itemWidth,
                itemHeight,
                ImageConstants.BitmapConfigs.pixelConfig);
        Canvas bgCanvas = new Canvas(bgBitmap);

        // Always default to a black background when rendering, this simplifies
        // later processing
        // =============================================================================

        bgCanvas.drawColor(Color.BLACK);

        // Each cropped glyph goes into slot i at x = itemWidth*i plus its centring offset.
        for (int i = 0; i < cache.size(); i++) {
            if (this.stopped)
                return;
            finalBitmap = cache.get(i);

            // Ordinary glyphs are centred in both directions with integer halves: a 12-pixel-wide
            // glyph in a 15-pixel slot gets offset 1.
            if (i != dot) {
                itemW = (itemWidth - finalBitmap.getWidth()) / 2;
                itemH = (itemHeight - finalBitmap.getHeight()) / 2;
            } else {
                // The dot is centred horizontally but sits 3 pixels above the strip's bottom, e.g.
                // y 23 for a 4-pixel dot in a 30-pixel-high strip.
                itemW = (itemWidth - finalBitmap.getWidth()) / 2;
                itemH = itemHeight - (finalBitmap.getHeight() + 3);
            }

            bgCanvas.drawBitmap(finalBitmap,
                    (itemWidth * i) + itemW,
                    itemH,
                    null);
        }

        // A stop requested while drawing skips the save, so the previous frame 0 stays on disk.
        if (this.stopped)
            return;

        // Save the bitmap
        // ================

        savePngFile("Bitmap", bgBitmap, 0);
    }

    /**
     * Draws the trimmed label text in one pass with textPaint, crops it and saves it as frame 2.
     */
    protected void renderTextBitmap() {
        String tmp = this.config.getSensorModel().getTextValue().trim();

        // Same sizing rule as for the glyphs: measured width plus italic allowance, by
        // ascent-to-descent height.
        Bitmap finalBitmap, bgBitmap = Bitmap.createBitmap((int) Math.ceil(textPaint.measureText(tmp)) + textItalicOffset, // font
                                                                                                                           // width
                (int) Math.ceil(textPaint.getFontMetrics().descent
                        - textPaint.getFontMetrics().ascent), // font
                                                              // height
                ImageConstants.BitmapConfigs.pixelConfig);
        Canvas bgCanvas = new Canvas(bgBitmap);

        // Always default to a black background when rendering, this simplifies later
        // processing
        // ======================================================================

        bgCanvas.drawColor(Color.BLACK);

        // Print the text on it
        // ====================

        bgCanvas.drawText(tmp, 0, Math.abs(textPaint.getFontMetrics().ascent), textPaint);

        if (this.stopped)
            return;

        // Crop the image to it's bounding box
        // ===================================

        finalBitmap = BitmapUtils.cropBorders(bgBitmap);

        if (this.stopped)
            return;

        savePngFile("Bitmap", finalBitmap, 2);
    }

    /**
     * Draws txt untrimmed with unitPaint, crops it and saves it as frame 1; the stop checks sit
     * between the steps, so a stop skips the save.
     */
    protected void renderUnitBitmap(String txt) {

        Bitmap bgBitmap, finalBitmap;
        String tmp = txt;

        bgBitmap = Bitmap.createBitmap((int) Math.ceil(unitPaint.measureText(tmp)) + unitItalicOffset, // font width
                (int) Math.ceil(unitPaint.getFontMetrics().descent
                        - unitPaint.getFontMetrics().ascent), // font height
                ImageConstants.BitmapConfigs.pixelConfig);
        Canvas bgCanvas = new Canvas(bgBitmap);

        // Always default to a black background when rendering, this simplifies later
        // processing
        // ======================================================================

        bgCanvas.drawColor(Color.BLACK);

        // Print the unit on it
        // ====================

        bgCanvas.drawText(tmp, 0, Math.abs(unitPaint.getFontMetrics().ascent), unitPaint);

        if (this.stopped)
            return;

        // Crop the image to it's bounding box
        // ===================================

        finalBitmap = BitmapUtils.cropBorders(bgBitmap);

        if (this.stopped)
            return;

        savePngFile("Bitmap", finalBitmap, 1);
    }

    /**
     * Creates the text, content and unit paints from the model's font settings and then derives
     * the cell size; every render method depends on these values.
     */
    protected void initPaints() {

        if (this.stopped)
            return;

        // Init & set up textPaint
        // ===============================

        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        // The paint is created with the anti-alias flag, and this call then turns it off, so glyph
        // edges come out unsmoothed.
        this.textPaint.setAntiAlias(false);
        this.textPaint.setDither(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(this.config.getSensorModel().getTextFontColorRGB());
        this.textPaint.setTypeface(this.config.getTextTypeface());
        this.textPaint.setTextSize(this.config.getSensorModel().getTextFontSize());

        // Bold, italic and underline
        // ===========================

        this.textPaint.setFakeBoldText(this.config.getSensorModel().getTextFontBold());
        this.textPaint.setUnderlineText(this.config.getSensorModel().getTextFontUnderline());
        if (this.config.getSensorModel().getTextFontItalic()) {
            // A skew of -0.5 leans glyphs to the right past their measured width, so the bitmap is
            // widened by |descent| + 2 pixels, e.g. 7 for a descent of 5.
            this.textPaint.setTextSkewX(-0.5f);
            this.textItalicOffset = ((int) Math.abs(this.textPaint.getFontMetrics().descent)) + 2;
        } else {
            this.textPaint.setTextSkewX(0f);
        }

        // Init & set up contentPaint
        // ===============================

        this.contentPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        this.contentPaint.setAntiAlias(false);
        this.contentPaint.setDither(true);
        this.contentPaint.setStyle(Paint.Style.FILL);
        this.contentPaint.setColor(this.config.getSensorModel().getContentFontColorRGB());
        this.contentPaint.setTypeface(this.config.getContentTypeface());
        // Content text smaller than 9 is raised to 9; the text and unit sizes are used as given.
        if (this.config.getSensorModel().getContentFontSize() < 9) {
            this.contentPaint.setTextSize(9);
        } else {
            this.contentPaint.setTextSize(this.config.getSensorModel().getContentFontSize());
        }

        // Bold, italic and underline
        // ===========================

        this.contentPaint.setFakeBoldText(this.config.getSensorModel().getContentFontBold());
        this.contentPaint.setUnderlineText(this.config.getSensorModel().getContentFontUnderline());
        if (this.config.getSensorModel().getContentFontItalic()) {
            this.contentPaint.setTextSkewX(-0.5f);
            this.contentItalicOffset = ((int) Math.abs(this.contentPaint.getFontMetrics().descent)) + 2;
        } else {
            this.contentPaint.setTextSkewX(0f);
        }

        // Init & set up unitPaint
        // ==========================

        this.unitPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

        this.unitPaint.setAntiAlias(false);
        this.unitPaint.setDither(true);
        this.unitPaint.setStyle(Paint.Style.FILL);
        this.unitPaint.setColor(this.config.getSensorModel().getUnitFontColorRGB());
        this.unitPaint.setTypeface(this.config.getUnitTypeface());
        this.unitPaint.setTextSize(this.config.getSensorModel().getUnitFontSize());

        // Bold, italic and underline
        // ===========================

        this.unitPaint.setFakeBoldText(this.config.getSensorModel().getUnitFontBold());
        this.unitPaint.setUnderlineText(this.config.getSensorModel().getUnitFontUnderline());
        if (this.config.getSensorModel().getUnitFontItalic()) {
            this.unitPaint.setTextSkewX(-0.5f);
            this.unitItalicOffset = ((int) Math.abs(this.unitPaint.getFontMetrics().descent)) + 2;
        } else {
            this.unitPaint.setTextSkewX(0f);
        }

        // Compute the bitmap size in pixels
        // =================================

        this.cellHeight = this.config.getInnerHeightUnits(this.config.getSensorModel().getOrientationT(), 1);
        this.cellWidth = this.config.getInnerWidthUnits(this.config.getSensorModel().getOrientationT(), 1);
    }

    /**
     * Pads whichever of frames 0 and 1 is shorter to the taller one's height, then, for a non-zero
     * orientation, stripes the numbers and rotates the unit, and finally rotates frame 2 when
     * doText is set. A missing frame during the number step returns from the whole method, so the
     * text step is skipped as well.
     */
    protected void mergeBitmaps(boolean doNumbers, boolean doText) {

        // Entry 0 marks frame 0 and entry 1 marks frame 1 as changed; only marked frames are saved
        // again.
        final boolean[] refreshFlags = { false, false };
        Bitmap finalBitmap = null, overlay = null, overlayParts[] = { null, null };
        // Common height of the number and unit bitmaps, e.g. max(20, 15) = 20.
        int align = Math.max(this.config.numberHeight, this.config.unitHeight);

        // Merge the unit and the number bitmaps
        // =====================================

        if (doNumbers) {

            // Numbers aligned at the bottom
            // =============================

            if (this.config.numberHeight <= this.config.unitHeight) {

                // When the numbers are no taller than the unit, only frame 0 is padded, and it is
                // bottom-aligned: a 14-pixel strip is drawn at y 6 in a 20-pixel canvas.
                refreshFlags[0] = true;

                overlay = this.config.loadFrameFile("Bitmap", 0);
                if (overlay == null)
                    return;
                overlayParts[0] = Bitmap.createBitmap(overlay.getWidth(),
                        align,
                        ImageConstants.BitmapConfigs.pixelConfig);
                Canvas bgCanvas = new Canvas(overlayParts[0]);

                // Always default to a black background when rendering, this simplifies later
                // processing
                // ======================================================================

                bgCanvas.drawColor(Color.BLACK);

                // Merge the two bitmaps
                // =====================

                bgCanvas.drawBitmap(overlay, 0, (align - overlay.getHeight()), null);

                // Cancel if rendering was stopped
                // ===============================

                if (this.stopped)
                    return;

                // Unit aligned on top
                // ===================

            } else {

                // Otherwise the unit is the shorter one and is padded with its top at y 0.
                refreshFlags[1] = true;

                overlay = this.config.loadFrameFile("Bitmap", 1);
                if (overlay == null)
                    return;
                overlayParts[1] = Bitmap.createBitmap(overlay.getWidth(),
                        align,
                        ImageConstants.BitmapConfigs.pixelConfig);
                Canvas bgCanvas = new Canvas(overlayParts[1]);

                // Always default to a black background when rendering, this simplifies later
                // processing
                // ======================================================================

                bgCanvas.drawColor(Color.BLACK);

                // Merge the two bitmaps
                // =====================

                bgCanvas.drawBitmap(overlay, 0, 0, null);

                // Cancel if rendering was stopped
                // ===============================

                if (this.stopped)
                    return;
            }

            // Rotate the pre-rendered strip
            // =============================

            if (this.config.getSensorModel().getOrientationT() != 0) {
                // Any non-zero orientation changes both frames, so a part not padded above is
                // loaded unchanged before the transform.
                refreshFlags[0] = true;
                refreshFlags[1] = true;

                if (overlayParts[0] == null)
                    overlayParts[0] = this.config.loadFrameFile("Bitmap", 0);
                // The number strip goes through the inherited applyStripMode with the strip's
                // character set, while the unit is only rotated.
                overlayParts[0] = super.applyStripMode(this.config.getSensorModel().getOrientationT(),
                        overlayParts[0], "0123456789.+-%*");

                if (overlayParts[1] == null)
                    overlayParts[1] = this.config.loadFrameFile("Bitmap", 1);
                overlayParts[1] = this.config.rotateBitmap(this.config.getSensorModel().getOrientationT(),
                        overlayParts[1]);
            }

            // Save the merged number bitmap
            // =============================

            if (refreshFlags[0])
                savePngFile("Bitmap", overlayParts[0], 0);
            if (refreshFlags[1])
                savePngFile("Bitmap", overlayParts[1], 1);
        }

        // Rotate the text
        // ===============

        if (doText) {
            // The text frame is loaded, passed through rotateBitmap for the current orientation
            // and saved; nothing happens when frame 2 is missing.
            overlay = this.config.loadFrameFile("Bitmap", 2);
            if (overlay != null) {
                finalBitmap = this.config.rotateBitmap(this.config.getSensorModel().getOrientationT(), overlay);
                savePngFile("Bitmap", finalBitmap, 2);
            }
        }
    }

    /**
     * Pads frames 0, 1 and 2 to config.maxHeight and applies the orientation, saving a frame only
     * when it was padded or the orientation is non-zero.
     */
    protected void alignBitmaps(boolean doNumbers, boolean doText) {
        final boolean[] refreshFlags = { false, false };
        Bitmap finalBitmap = null, overlay = null, overlayParts[] = { null, null };
        // Target height shared by all three frames.
        int align = this.config.maxHeight;

        // Align the numbers bitmap
        // ========================

        if (doNumbers) {

            // Numbers aligned at the bottom
            // =============================

            refreshFlags[0] = false;

            overlay = this.config.loadFrameFile("Bitmap", 0);
            // Numbers shorter than maxHeight are bottom-aligned in a new canvas of height
            // maxHeight; taller or equal ones are left as they are.
            if (overlay != null && overlay.getHeight() < align) {

                refreshFlags[0] = true;

                finalBitmap = Bitmap.createBitmap(overlay.getWidth(),
                        align,
                        ImageConstants.BitmapConfigs.pixelConfig);
                Canvas bgCanvas = new Canvas(finalBitmap);

                // Always default to a black background when rendering, this simplifies later
                // processing
                // ======================================================================

                bgCanvas.drawColor(Color.BLACK);

                // Merge the two bitmaps
                // =====================

                bgCanvas.drawBitmap(overlay, 0, (align - overlay.getHeight()), null);

            }
            // A non-zero orientation forces a save even without padding, falling back to the
            // loaded bitmap before striping.
            if (this.config.getSensorModel().getOrientationT() != 0) {
                refreshFlags[0] = true;

                if (finalBitmap == null) {
                    finalBitmap = overlay;
                }

                finalBitmap = super.applyStripMode(this.config.getSensorModel().getOrientationT(),
                        finalBitmap, "0123456789.+-%*");
            }

            // Save the bitmap
            // ===============

            if (refreshFlags[0])
                savePngFile("Bitmap", finalBitmap, 0);
            if (this.stopped)
                return;

            // Align the unit bitmap
            // =====================

            refreshFlags[1] = false;

            // Cleared so the unit's fallback below uses the unit overlay and does not reuse the
            // number strip built above.
            finalBitmap = null;

            overlay = this.config.loadFrameFile("Bitmap", 1);
            if (overlay != null && overlay.getHeight() < align) {

                refreshFlags[1] = true;

                int offset = 0;

                // A unit no taller than the numbers is placed with its top at the top of the
                // bottom-aligned numbers. With maxHeight 40, numberHeight 30 and a 12-pixel unit,
                // it is drawn at y 10, where the numbers also start. A taller unit is
                // bottom-aligned instead.
                if (overlay.getHeight() <= this.config.numberHeight) {
                    offset = align - this.config.numberHeight;
                } else {
                    offset = align - overlay.getHeight();
                }

                finalBitmap = Bitmap.createBitmap(overlay.getWidth(),
                        align,
                        ImageConstants.BitmapConfigs.pixelConfig);
                Canvas bgCanvas = new Canvas(finalBitmap);

                // Always default to a black background when rendering, this simplifies later
                // processing
                // ======================================================================

                bgCanvas.drawColor(Color.BLACK);

                // Merge the two bitmaps
                // =====================

                bgCanvas.drawBitmap(overlay, 0, offset, null);

            }

            // Units are only rotated and never striped, whatever the orientation.
            if (this.config.getSensorModel().getOrientationT() != 0) {
                refreshFlags[1] = true;

                if (finalBitmap == null) {
                    finalBitmap = overlay;
                }

                finalBitmap = this.config.rotateBitmap(this.config.getSensorModel().getOrientationT(), finalBitmap);
            }

            // Save the bitmap
            // ===============

            if (refreshFlags[1])
                savePngFile("Bitmap", finalBitmap, 1);
        }

        // Align the text bitmap
        // =====================

        if (this.stopped)
            return;

        if (doText) {
            // The unit's flag slot is reused for the text frame, so it is reset before use.
            refreshFlags[1] = false;

            // Cleared for the same reason as for the unit: otherwise a leftover unit bitmap could
            // be rotated and saved as frame 2.
            finalBitmap = null;

            overlay = this.config.loadFrameFile("Bitmap", 2);
            // Text shorter than maxHeight is bottom-aligned like the numbers.
            if (overlay != null && overlay.getHeight() < align) {

                refreshFlags[1] = true;

                finalBitmap = Bitmap.createBitmap(overlay.getWidth(),
                        align,
                        ImageConstants.BitmapConfigs.pixelConfig);
                Canvas bgCanvas = new Canvas(finalBitmap);

                // Always default to a black background when rendering, this simplifies later
                // processing
                // ======================================================================

                bgCanvas.drawColor(Color.BLACK);

                // Merge the two bitmaps
                // =====================

                bgCanvas.drawBitmap(overlay, 0, (align - overlay.getHeight()), null);
            }

            // The null check keeps a missing text frame from reaching rotateBitmap, and with no
            // frame nothing is saved.
            if (overlay != null && this.config.getSensorModel().getOrientationT() != 0) {
                refreshFlags[1] = true;

                if (finalBitmap == null) {
                    finalBitmap = overlay;
                }

                finalBitmap = this.config.rotateBitmap(this.config.getSensorModel().getOrientationT(), finalBitmap);
            }

            // Save the bitmap
            // ===============

            if (refreshFlags[1])
                savePngFile("Bitmap", finalBitmap, 2);
        }
    }
}
