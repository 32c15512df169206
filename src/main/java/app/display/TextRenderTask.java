/*
 * Background task that renders a clock face's bitmaps and saves them as PNGs: digit strips for the
 * integral point (slot 1) and the 3/6/9 point (slot 2), and the clock text (slot 6). Each image is
 * rendered only when its bit is set in the host's flags. generate runs prepareBitmaps, then
 * optionally prepares the background and updates the re-create flags inside one database
 * transaction, and calls the listener when it succeeds. The stopped field is checked between steps
 * so that the task can end early, and the finally block always marks it stopped and finished.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import app.config.BitmapConfigs;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;

import java.util.ArrayList;

public class TextRenderTask extends CoolBackgroundThread {
    /**
     * italicOffset widens each text bitmap so that skewed glyphs fit. textHeight is the bitmap
     * height reused by joinBitmaps after renderDigits or renderText has set it.
     */
    private int italicOffset = 0, textHeight = 0;
    private ClockFaceView host;
    private TextPaint textPaint = null;

    /**
     * Passes the counts of blank rows at the top and bottom of the joined strip to
     * BitmapUtils.cropLeading.
     */
    private Bitmap applyEffects(Bitmap source) {
        return BitmapUtils.cropLeading(source,
                BitmapUtils.countTopBlankRows(source),
                BitmapUtils.countBottomBlankRows(source));
    }

    /**
     * Lays the bitmaps side by side in equal cells, each centred horizontally. With a cellWidth of
     * 10, a glyph 6 pixels wide is drawn at x = 10·i + 2. The height comes from textHeight, so
     * renderDigits must run first.
     */
    private Bitmap joinBitmaps(ArrayList bitmaps, int cellWidth) {
        Bitmap result = Bitmap.createBitmap(bitmaps.size() * cellWidth, textHeight, BitmapConfigs.DEFAULT);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(0xFF000000);
        int offsetX = 0;
        for (int i = 0; i < bitmaps.size(); i++) {
            Bitmap bitmap = (Bitmap)bitmaps.get(i);
            int offset = (cellWidth - bitmap.getWidth()) / 2;
            canvas.drawBitmap(bitmap, offsetX + offset, 0.0F, null);
            offsetX += cellWidth;
        }
        return result;
    }

    private void drawPoint369() {
        ArrayList<Bitmap> digits = new ArrayList<>();
        textPaint.setTypeface(Typeface.DEFAULT);
        // Digits are drawn 5 units larger than the configured point size, using the default
        // typeface rather than the clock font.
        int cellWidth = renderDigits(digits, "0123456789", host
                .getClockModel().getPoint369RGB(), host.getClockModel().getPoint369Size() + 5);
        Bitmap joined = applyEffects(joinBitmaps(digits, cellWidth));
        joined = applyStripMode(host.getClockModel().getOrientationT(), joined, "0123456789");
        savePngFile("Bitmap", joined, 2);
    }

    private boolean prepareBitmaps() {
        // Returns false when the task is stopped at any checkpoint or when rendering throws. A
        // true result means every selected image step completed.
        if (this.stopped)
            return false;
        boolean bool = false;
        try {
            initPaint();
            if (this.stopped)
                return false;
            // Bit 0x4 selects the integral-point strip, which is redrawn only when the
            // integral-point style flag is false. The old slot 1 image is deleted first.
            if ((this.host.getFlags() & 0x4) == 4 &&
                    !this.host.getClockModel().getIntegralPointStyle()) {
                deleteImage("Bitmap", 1);
                drawIntegralPoint();
            }
            if (this.stopped)
                return false;
            if ((this.host.getFlags() & 0x8) == 8 &&
                    !this.host.getClockModel().getPoint369Style()) {
                deleteImage("Bitmap", 2);
                drawPoint369();
            }
            if (this.stopped)
                return false;
            // Bit 0x2 selects the text image, and only when text is selected and is not blank
            // after trimming.
            if ((this.host.getFlags() & 0x2) == 2 &&
                    this.host.getClockModel().getTextSelect() &&
                    !this.host.getClockModel().getTextValue().trim().isEmpty()) {
                deleteImage("Bitmap", 6);
                renderText();
            }
            bool = true;
        } catch (Exception exception) {}
        return bool;
    }

    private void drawIntegralPoint() {
        ArrayList<Bitmap> digits = new ArrayList<>();
        textPaint.setTypeface(Typeface.DEFAULT);
        int cellWidth = renderDigits(digits, "0123456789", host
                .getClockModel().getIntegralPointRGB(), host.getClockModel().getIntegralPointSize() + 5);
        Bitmap joined = applyEffects(joinBitmaps(digits, cellWidth));
        joined = applyStripMode(host.getClockModel().getOrientationT(), joined, "0123456789");
        savePngFile("Bitmap", joined, 1);
    }

    private int renderDigits(ArrayList<Bitmap> target, String digits, int color, int fontSize) {
        textPaint.setColor(color);
        textPaint.setTextSize(fontSize);
        // Height is the ceiling of descent minus ascent. For an ascent of -11.2 and a descent of
        // 2.9, textHeight is 15.
        textHeight = (int)Math.ceil(textPaint.getFontMetrics().descent - textPaint.getFontMetrics().ascent);
        int maxWidth = 0;
        for (int i = 0; i < digits.length(); i++) {
            String digit = digits.substring(i, i + 1);
            Bitmap bitmap = Bitmap.createBitmap(
                    (int)Math.ceil(textPaint.measureText(digit)) + this.italicOffset,
                    textHeight, BitmapConfigs.DEFAULT);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xFF000000);
            // Drawing the baseline at |ascent| puts the top of the glyph at y = 0 on the black
            // background.
            canvas.drawText(digit, 0.0F, Math.abs(textPaint.getFontMetrics().ascent), textPaint);
            Bitmap cropped = BitmapUtils.cropTrailing(bitmap,
                    BitmapUtils.countLeftBlankColumns(bitmap),
                    BitmapUtils.countRightBlankColumns(bitmap));
            target.add(cropped);
            // The widest cropped digit becomes the cell width, so every digit gets the same slot
            // in the joined strip.
            maxWidth = Math.max(maxWidth, cropped.getWidth());
        }
        return maxWidth;
    }

    private void renderText() {
        this.textPaint.setColor(this.host.getClockModel().getFontColorRGB());
        this.textPaint.setTypeface(this.host.getTypeface());
        this.textPaint.setTextSize(this.host.getClockModel().getFontSize());
        this.textPaint.setFakeBoldText(this.host.getClockModel().getFontBold());
        this.textPaint.setUnderlineText(this.host.getClockModel().getFontUnderline());
        if (this.host.getClockModel().getFontItalic()) {
            // Italic is a negative skew of -0.5. italicOffset then adds the descent magnitude plus
            // 2: a descent of 4.3 gives 6 extra pixels of width.
            this.textPaint.setTextSkewX(-0.5F);
            this.italicOffset = (int)Math.abs(this.textPaint.getFontMetrics().descent) + 2;
        } else {
            this.textPaint.setTextSkewX(0.0F);
        }
        this.textHeight = (int)Math.ceil(this.textPaint.getFontMetrics().descent - this.textPaint.getFontMetrics().ascent);
        String text = this.host.getClockModel().getTextValue().trim();
        Bitmap bitmap = Bitmap.createBitmap(
                (int)Math.ceil(this.textPaint.measureText(text)) + this.italicOffset,
                this.textHeight, BitmapConfigs.DEFAULT);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF000000);
        canvas.drawText(text, 0.0F, Math.abs(this.textPaint.getFontMetrics().ascent), this.textPaint);
        // Blank margins are cropped on all four sides before the result is clipped to the space
        // available and rotated to the clock orientation.
        bitmap = BitmapUtils.cropBy(bitmap,
                BitmapUtils.countTopBlankRows(bitmap),
                BitmapUtils.countBottomBlankRows(bitmap),
                BitmapUtils.countLeftBlankColumns(bitmap),
                BitmapUtils.countRightBlankColumns(bitmap));
        bitmap = cropBitmap(bitmap);
        if (bitmap != null)
            bitmap = this.host.rotateBitmap(this.host
                    .getClockModel().getOrientationT(), bitmap);
        savePngFile("Bitmap", bitmap, 6);
    }

    private void initPaint() {
        if (this.stopped)
            return;
        // The constructor flag 1 is Paint.ANTI_ALIAS_FLAG, and the next line turns anti-aliasing
        // off again, so glyphs are rendered with hard edges.
        this.textPaint = new TextPaint(1);
        this.textPaint.setAntiAlias(false);
        this.textPaint.setDither(true);
        this.textPaint.setStyle(Paint.Style.FILL);
        // The cell size is taken from the host's inner area in units, using mode 0 and a count of
        // 1.
        this.cellHeight = this.host
                .getInnerHeightUnits((byte)0, 1);
        this.cellWidth = this.host
                .getInnerWidthUnits((byte)0, 1);
    }

    public TextRenderTask(ClockFaceView host) {
        super(host);
        this.host = host;
    }

    private void generate() {
        DatabaseManager manager = null;
        try {
            // The background is prepared only under flag bit 0x200, and only after all the bitmaps
            // have been prepared.
            if (prepareBitmaps() && !this.stopped) {
                if ((this.host.getFlags() & 0x200) == 512)
                    prepareBackground();
                if (this.stopped)
                    return;
                // Flag bit 0x1 opens a transaction and sets the re-create flags on the display and
                // partition rows, keyed by company, display and program IDs.
                if ((this.host.getFlags() & 0x1) == 1) {
                    manager = DatabaseManager.getInstance();
                    manager.init(this.host.getContext());
                    manager.beginTransaction();
                    DisplayDao displayDao = new DisplayDao(manager.getDatabase());
                    String[] displayArgs = {
                            "1",
                            this.host.getClockModel().getCompanyID(),
                            this.host.getClockModel().getDisplayID()
                    };
                    displayDao.executeReCreateUpdate(displayArgs);
                    if (this.stopped)
                        return;
                    PartitionDao partitionDao = new PartitionDao(manager.getDatabase());
                    String[] partitionArgs = {
                            "1",
                            this.host.getClockModel().getCompanyID(),
                            this.host.getClockModel().getDisplayID(),
                            this.host.getClockModel().getProgramID(),
                            this.host.getClockModel().getProgramID(),
                            "0",
                            this.host.getClockModel().getProgramID()
                    };
                    partitionDao.updateReCreateFlag(partitionArgs);
                }
                if (this.stopped)
                    return;
                if ((this.host.getFlags() & 0x1) == 1) {
                    this.host.getClockModel().setReCreate(true);
                    // Uses the transaction's database, so this update is committed or dropped
                    // together with the flag updates.
                    this.host.updateInDatabase(manager.getDatabase());
                    if (this.stopped)
                        return;
                }
                // Reached only when nothing has stopped the task. An early return or an exception
                // skips this step, so endTransaction runs in the finally block without the
                // transaction being marked successful.
                if (manager != null)
                    manager.setTransactionSuccessful();
                if (listener != null)
                    listener.complete();
            }
        } catch (Exception exception) {
            // Failures end the task without committing the transaction
        } finally {
            if (manager != null) {
                manager.endTransaction();
                manager.release();
            }
            // Set in every outcome, so isFinished and isStopped report the end of the task even
            // after a failure.
            this.stopped = true;
            this.finished = true;
        }
    }

    // Clips the bitmap to the space left between the font coordinate and the content size
    private Bitmap cropBitmap(Bitmap bitmap) {
        boolean crop = false;
        // Example: an inner width of 64 and a font X of 10 leave 54 columns. An 80×20 bitmap with
        // 40 rows of room is cut to 54×20. A bitmap within both limits is returned unchanged.
        int cropWidth = this.host.getInnerWidthUnits((byte)0, 1) - this.host.getClockModel().getFontCoordinateX();
        int cropHeight = this.host.getInnerHeightUnits((byte)0, 1) - this.host.getClockModel().getFontCoordinateY();
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        if (originalWidth > cropWidth)
            crop = true;
        else
            cropWidth = originalWidth;
        if (originalHeight > cropHeight)
            crop = true;
        else
            cropHeight = originalHeight;
        // A limit of zero or less makes createBitmap throw, and prepareBitmaps then returns false.
        if (crop)
            return Bitmap.createBitmap(bitmap, 0, 0, cropWidth, cropHeight);
        return bitmap;
    }

    @Override
    public void run() {
        generate();
    }
}
