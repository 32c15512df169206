/*
 * Lays out the text of host3's model as a numbered series of fixed-size PNG pages under the
 * partition directory, then hands them to the superclass's color, mirror, orientation and
 * background steps. runPipeline drives the work: initPaint fixes the paint, page size and
 * counters, splitTextIntoLines and splitLinesByWidth turn the text into wrapped lines,
 * dispatchLayout picks a layout by inEffectIndex, and for index 5 generatePages restacks the pages
 * through a BitmapTmp folder. The layout methods share frameCount, lastSize and index as running
 * counters: a new page is saved at frameCount (or at index in BitmapTmp), which then grows by one,
 * and runPipeline later copies the final count and lastSize into the model. The stopped flag is
 * polled between steps and inside the loops; at each stop runPipeline detects, and on any
 * exception or error, the folders selected by host flags 2, 32 and 512 are deleted and both
 * stopped and finished are left true.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import app.config.ImageConstants;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.FileUtils;

/**
 * Renders the text of host3's model into page-sized frames in the partition's "Bitmap" folder,
 * then runs the color, orientation and background steps and records the result in the database.
 * Loops poll stopped between steps.
 */
public class TextPageRenderer extends TextEffectBase {
    /**
     * The same object that the constructor passes to the superclass, kept here with its
     * TextDrawable type so the model, partition directory, frame loader and flags can be reached;
     * takeLastBitmap additionally casts it to PartitionRenderer.
     */
    private TextDrawable host3;
    /**
     * Height of one rendered line before cropping, set in initPaint to the ceiling of descent
     * minus ascent from the paint's font metrics; every line bitmap from renderTextLine starts at
     * this height.
     */
    private int lineHeight;
    /**
     * Copy of the model's font size, which splitLinesByWidth uses as the estimated width of one
     * character.
     */
    private int fontSize;
    /**
     * Extra width added to every text measurement during wrapping; it stays 0 unless the model
     * font is italic, in which case initPaint sets it from the font descent.
     */
    private int italicPadding;
    /**
     * Entry effect index from the model after host3.rotateOrientationLeft has adjusted it;
     * dispatchLayout tests it for 4 and 5, and runPipeline tests it for 5 before restacking pages.
     */
    private byte inEffectIndex;
    /**
     * Lines of the model text split at newlines by splitTextIntoLines; holds Strings in a raw list
     * and is null until initPaint creates it.
     */
    private ArrayList textLines;
    /**
     * Lines after width wrapping, one entry per line bitmap that renderTextLine will draw; also
     * null until initPaint runs, so every layout method needs initPaint first.
     */
    private ArrayList wrappedLines;

    /**
     * Only clears the fields; the real sizes, lists and counters come from initPaint, which
     * runPipeline calls before any other step.
     */
    public TextPageRenderer(TextDrawable text) {
        super(text);
        this.lineHeight = 0;
        this.fontSize = 0;
        this.italicPadding = 0;
        this.inEffectIndex = 0;
        this.textLines = null;
        this.wrappedLines = null;
        this.host3 = text;
    }

    /**
     * Places a content block of height i within a full page by font position Y. 0 leaves it at the
     * top, 1 centers it, and 2 moves it to the bottom. Example: cellHeight 32, i 28, centered
     * gives an offset of floor(4 / 2) = 2.
     */
    private Bitmap alignBitmapVertically(Bitmap bitmap, int i) {
        switch (this.host3.getTextModel().getFontPositionY()) {
            case 0:
                return bitmap;
            case 1:
                int floor = (int) Math.floor((double) (this.cellHeight - i) / 2.0d);
                // The result is a new full page, and the input page is drawn into it shifted down,
                // so its bottom floor rows are clipped. With cellHeight 32, content height 28 and
                // offset 2, the clipped rows 30 and 31 lie below the content, which now ends on
                // row 29.
                Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
                Canvas canvas = new Canvas(createBitmap);
                canvas.drawColor(-16777216);
                canvas.drawBitmap(bitmap, 0.0f, (float) floor, null);
                return createBitmap;
            case 2:
                // Uses the page's own height, which equals cellHeight for the pages from
                // emitLinesPage.
                int height = bitmap.getHeight() - i;
                Bitmap createBitmap2 = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
                Canvas canvas2 = new Canvas(createBitmap2);
                canvas2.drawColor(-16777216);
                // Example: a 32-row page whose content is 28 rows high is shifted down by 4, so
                // its content ends on the last row of the new page.
                canvas2.drawBitmap(bitmap, 0.0f, (float) height, null);
                return createBitmap2;
            default:
                return null;
        }
    }

    /**
     * Joins a new piece onto the pages being built in "BitmapTmp", which grow upward: bitmap goes
     * above bitmap2, the entry at index - 1, so index must be at least 1. If that entry is
     * already cellHeight high, bitmap starts a new entry. If both fit within cellHeight, they
     * replace the last entry together. Otherwise the last entry is filled to cellHeight and the
     * rest of bitmap starts a new entry.
     */
    private void appendBitmapToTmp(Bitmap bitmap, Bitmap bitmap2) {
        // A full previous entry cannot take more rows, so bitmap is stored unchanged as a new
        // entry, possibly shorter than cellHeight; the next call will place its piece above it.
        if (bitmap2.getHeight() == this.cellHeight) {
            savePngFile("BitmapTmp", bitmap, this.index);
            this.index++;
        } else if (bitmap.getHeight() + bitmap2.getHeight() <= this.cellHeight) {
            // The joined entry keeps its exact combined height, so it can still be short of
            // cellHeight and take more pieces from later calls.
            Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, bitmap.getHeight() + bitmap2.getHeight(), ImageConstants.BitmapConfigs.config);
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawColor(-16777216);
            canvas.drawBitmap(bitmap, 0.0f, 0.0f, null);
            canvas.drawBitmap(bitmap2, 0.0f, (float) bitmap.getHeight(), null);
            // index is not advanced here, because the joined image replaces the entry at index - 1
            // instead of adding one.
            deleteImage("BitmapTmp", this.index - 1);
            savePngFile("BitmapTmp", createBitmap, this.index - 1);
        } else if (stopped) {
            return;
        } else {
            // Rows of bitmap that no longer fit. Example: cellHeight 32, bitmap2 20 high, bitmap
            // 24 high gives height 12. Rows 12..23 of bitmap go above bitmap2, and rows 0..11
            // become the next entry.
            int height = (bitmap.getHeight() + bitmap2.getHeight()) - this.cellHeight;
            Bitmap createBitmap2 = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
            Canvas canvas2 = new Canvas(createBitmap2);
            canvas2.drawColor(-16777216);
            // bitmap2 is drawn against the bottom edge of the new full page, leaving exactly
            // cellHeight minus its height free rows above it.
            canvas2.drawBitmap(bitmap2, 0.0f, (float) (this.cellHeight - bitmap2.getHeight()), null);
            canvas2.drawBitmap(Bitmap.createBitmap(bitmap, 0, height, this.cellWidth, this.cellHeight - bitmap2.getHeight()), 0.0f, 0.0f, null);
            deleteImage("BitmapTmp", this.index - 1);
            savePngFile("BitmapTmp", createBitmap2, this.index - 1);
            // The rows of bitmap that did not fit go into a new entry at index, which the next
            // call treats as bitmap2 and tops up from above.
            savePngFile("BitmapTmp", Bitmap.createBitmap(bitmap, 0, 0, this.cellWidth, height), this.index);
            this.index++;
        }
    }

    /**
     * Pads the entry at index i to a full page, with its content against the bottom edge and blank
     * rows above. lastSize keeps its unpadded height.
     */
    private void padTmpBitmap(int i) {
        Bitmap bitmapRequired = loadPng("BitmapTmp", i);
        // lastSize is set even when the entry is already full, so after a full entry it equals
        // cellHeight.
        this.lastSize = bitmapRequired.getHeight();
        if (bitmapRequired.getHeight() != this.cellHeight) {
            Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawColor(-16777216);
            // Example: cellHeight 32 and a 6-row entry place the content on rows 26 to 31, with
            // rows 0 to 25 left blank.
            canvas.drawBitmap(bitmapRequired, 0.0f, (float) (this.cellHeight - bitmapRequired.getHeight()), null);
            deleteImage("BitmapTmp", i);
            savePngFile("BitmapTmp", createBitmap, i);
        }
    }

    /**
     * Passes each page in Bitmap, together with the model's partition color, to
     * BitmapUtils.replaceBlack and saves the result over the same index. A page that does not load
     * is skipped, and the loop returns as soon as stopped is set, leaving later pages unchanged.
     */
    private void colorizeBitmaps() {
        for (int i = 0; i < this.frameCount; i++) {
            if (stopped) {
                return;
            }
            // The page is loaded once for the null test and again for the call, so a page is read
            // twice from storage.
            if (this.host3.loadFrameFile("Bitmap", i) != null) {
                savePngFile("Bitmap", BitmapUtils.replaceBlack(this.host3.loadFrameFile("Bitmap", i), this.host3.getTextModel().getPartitionColorRGB()), i);
            }
        }
    }

    /**
     * Runs applyStrokeMask over every page with the partition color and color type, saving each
     * result over its page. Unlike colorizeBitmaps, a page that does not load ends the whole loop
     * rather than being skipped, and stopped is checked both before and after each mask so a
     * cancelled run does not write.
     */
    private void applyRandomEffects() {
        for (int i = 0; i < this.frameCount; i++) {
            if (stopped) {
                return;
            }
            Bitmap loadFrameFile = this.host3.loadFrameFile("Bitmap", i);
            if (loadFrameFile == null) {
                return;
            }
            // nextInt(4) yields 0 to 3, so the second argument is 8, 16, 24 or 32; a new Random is
            // created for every page, so each page gets its own independent value.
            Bitmap applyStrokeMask = applyStrokeMask(loadFrameFile, (new Random().nextInt(4) + 1) * 8, this.host3.getTextModel().getPartitionColorRGB(), this.host3.getTextModel().getColorType());
            if (stopped) {
                return;
            }
            savePngFile("Bitmap", applyStrokeMask, i);
        }
    }

    /**
     * Chooses between several lines per page and one line per page. If one line plus the interval
     * fits in cellHeight, packLinesWithSpacing groups lines; otherwise layoutTopAligned gives each
     * line its own clipped page. Example: lineHeight 20, interval 4 and cellHeight 32 give 24 <=
     * 32, so lines are grouped.
     */
    private void layoutLines() {
        if (this.lineHeight + this.host3.getTextModel().getLineInterval() <= this.cellHeight) {
            packLinesWithSpacing();
        } else {
            layoutTopAligned();
        }
    }

    /**
     * Rebuilds the pages in Bitmap into BitmapTmp so that every entry except the top one is a full
     * page, then replaces Bitmap by BitmapTmp. Entries grow upward in reverse reading order: entry
     * 0 holds any trailing blank rows and the end of the text, and later entries hold earlier
     * text. Afterwards index holds the number of entries, which runPipeline copies into
     * frameCount.
     */
    private void generatePages() {
        // Starts from an empty "BitmapTmp", since entries are stored by index, which initPaint
        // reset to 0.
        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
        if (stopped) {
            return;
        }
        // The count is in rows, not lines, as countTrailingBlankLines scales it by lineHeight plus
        // interval.
        int countTrailingBlankLines = countTrailingBlankLines();
        if (stopped) {
            return;
        }
        if (countTrailingBlankLines != 0) {
            // The blank rows are written first so that they end up below all of the text once the
            // pieces are stacked upward.
            appendBlankBitmaps(countTrailingBlankLines);
        }
        if (stopped) {
            return;
        }
        // Besides returning the last non-blank page, this call lowers frameCount, which decides
        // how many earlier pages the loop below will stack.
        Bitmap takeLastBitmap = takeLastBitmap();
        if (countTrailingBlankLines == 0) {
            savePngFile("BitmapTmp", takeLastBitmap, this.index);
            this.index++;
        } else {
            // With blank rows present, the last page is joined above the topmost blank entry
            // instead of starting an entry of its own.
            appendBitmapToTmp(takeLastBitmap, loadPng("BitmapTmp", this.index - 1));
        }
        if (stopped) {
            return;
        }
        // takeLastBitmap lowered frameCount to the index of the frame it took, so this loop covers
        // only the frames before it.
        int i = this.frameCount;
        while (i > 0) {
            if (stopped) {
                return;
            }
            // Each earlier page, from frameCount - 1 down to 0, is placed above the current top
            // entry, so reading order is kept from bottom to top.
            appendBitmapToTmp(this.host3.loadFrameFile("Bitmap", i - 1), loadPng("BitmapTmp", this.index - 1));
            if (stopped) {
                return;
            }
            i += -1;
        }
        if (stopped) {
            return;
        }
        // Only the top entry can still be short; padding moves its content to the bottom edge and
        // records its unpadded height in lastSize.
        padTmpBitmap(this.index - 1);
        // The old Bitmap folder is deleted first so the renamed BitmapTmp folder takes its name
        // and place.
        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
        File file = new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp");
        if (file.exists()) {
            file.renameTo(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
        }
    }

    /**
     * Layout for entry effects 4 and 5, where lines run on across page edges. If a line plus
     * interval fits in a page, packWrappedLines stacks lines and carries overflow rows to the next
     * page; otherwise layoutSplitLines treats the lines as one continuous strip cut into page-high
     * frames.
     */
    private void layoutFrame() {
        if (this.lineHeight + this.host3.getTextModel().getLineInterval() <= this.cellHeight) {
            packWrappedLines();
        } else {
            layoutSplitLines();
        }
        // Only with a positive interval does renderTextLine append blank rows below each line; in
        // that case the last saved page is handed to removeLastFrame.
        if (this.host3.getTextModel().getLineInterval() > 0) {
            removeLastFrame("Bitmap", this.host3.loadFrameFile("Bitmap", this.frameCount - 1));
        }
    }

    /**
     * Feeds every wrapped line, interval rows included, to appendLineBitmap, which joins it to the
     * strip and cuts it into frames. The loop ends early when stopped is set or when
     * isOverMemoryLimit reports the page count too large, keeping the frames already saved.
     */
    private void layoutSplitLines() {
        for (int i = 0; i < this.wrappedLines.size(); i++) {
            if (stopped) {
                return;
            }
            appendLineBitmap(renderTextLine((String) this.wrappedLines.get(i), true));
            if (isOverMemoryLimit(this.frameCount)) {
                return;
            }
        }
    }

    /**
     * Used when one line plus its interval is taller than a page: every wrapped line gets a page
     * of its own, drawn from the top edge. lastSize is not touched here, so it keeps the 0 that
     * initPaint set.
     */
    private void layoutTopAligned() {
        for (int i = 0; i < this.wrappedLines.size(); i++) {
            if (stopped) {
                return;
            }
            Bitmap renderTextLine = renderTextLine((String) this.wrappedLines.get(i), true);
            // The page is always cellHeight high; rows of the line beyond it are clipped.
            Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawColor(-16777216);
            canvas.drawBitmap(renderTextLine, 0.0f, 0.0f, null);
            savePngFile("Bitmap", createBitmap, this.frameCount);
            this.frameCount++;
            if (isOverMemoryLimit(this.frameCount)) {
                return;
            }
        }
    }

    /**
     * Fills pages with consecutive lines placed directly below each other. When a line crosses the
     * bottom edge, the page is saved with that line clipped, and the line is kept as bitmap so its
     * bottom i rows start the next page. Example: cellHeight 32 and two 20-row lines: the second
     * line reaches row 40, the page is saved, i becomes 40 - 32 = 8, and the next page begins with
     * that line's last 8 rows.
     */
    private void packWrappedLines() {
        ArrayList arrayList = new ArrayList();
        Bitmap bitmap = null;
        // i: height of the previous line carried over to the top of the page, i2: height filled so far
        int i = 0;
        int i2 = 0;
        // Index of the wrapped line being placed.
        int i3 = 0;
        while (i3 < this.wrappedLines.size()) {
            if (stopped) {
                return;
            }
            Bitmap renderTextLine = renderTextLine((String) this.wrappedLines.get(i3), true);
            arrayList.add(renderTextLine);
            i2 += renderTextLine.getHeight();
            // Room remains on the page, so nothing is saved unless this was the last line, in
            // which case the partial page is saved and lastSize set to its filled height.
            if (i2 < this.cellHeight - i) {
                if (i3 == this.wrappedLines.size() - 1) {
                    emitPage(arrayList, bitmap, i, true, false);
                }
            } else if (i2 == this.cellHeight - i) {
                if (i3 == this.wrappedLines.size() - 1) {
                    emitPage(arrayList, bitmap, i, true, false);
                } else {
                    emitPage(arrayList, bitmap, i, false, false);
                }
                arrayList.clear();
                if (isOverMemoryLimit(this.frameCount)) {
                    return;
                }
                bitmap = null;
                i2 = 0;
                i = 0;
            } else {
                // The last line overflowing sets both flags, and emitPage then saves an extra page
                // holding the rows that did not fit.
                if (i3 == this.wrappedLines.size() - 1) {
                    emitPage(arrayList, bitmap, i, true, true);
                } else {
                    emitPage(arrayList, bitmap, i, false, true);
                }
                // Computed after emitPage, which still needs the old carry height; the new carry
                // is the number of rows that passed the bottom edge.
                i = i2 - (this.cellHeight - i);
                arrayList.clear();
                if (isOverMemoryLimit(this.frameCount)) {
                    return;
                }
                bitmap = renderTextLine;
                i2 = 0;
            }
            i3++;
        }
    }

    /**
     * Groups lines into pages with interval rows between them and lets emitLinesPage place each
     * group vertically. Lines are rendered without interval rows, and the running total i adds one
     * interval after each line instead. Example: cellHeight 32, interval 4 and 12-row lines give
     * totals 16 and 32, so two lines fill a page exactly.
     */
    private void packLinesWithSpacing() {
        ArrayList arrayList = new ArrayList();
        int i = 0;
        int i2 = 0;
        while (i2 < this.wrappedLines.size()) {
            if (stopped) {
                return;
            }
            Bitmap renderTextLine = renderTextLine((String) this.wrappedLines.get(i2), false);
            arrayList.add(renderTextLine);
            i += renderTextLine.getHeight() + this.host3.getTextModel().getLineInterval();
            if (i < this.cellHeight) {
                if (i2 == this.wrappedLines.size() - 1) {
                    emitLinesPage(arrayList);
                }
            } else if (i == this.cellHeight) {
                emitLinesPage(arrayList);
                arrayList.clear();
                if (isOverMemoryLimit(this.frameCount)) {
                    return;
                }
                i = 0;
            } else if (i - this.host3.getTextModel().getLineInterval() <= this.cellHeight) {
                emitLinesPage(arrayList);
                arrayList.clear();
                if (isOverMemoryLimit(this.frameCount)) {
                    return;
                }
                i = 0;
            } else {
                // the last line does not fit: it starts the next page
                arrayList.remove(arrayList.size() - 1);
                // Example: cellHeight 32, interval 4, a 14-row line then a 20-row line give 18,
                // then 42; 42 - 4 = 38 exceeds 32, so the page holds only the first line and the
                // second is rendered again for the next page.
                emitLinesPage(arrayList);
                arrayList.clear();
                if (isOverMemoryLimit(this.frameCount)) {
                    return;
                }
                // The removed line is processed again as the first line of the next page. The
                // first line on a page does not reach this branch as long as its rendered height
                // stays within lineHeight, which layoutLines checks together with the interval
                // against cellHeight.
                int i3 = i2 - 1;
                i = 0;
                i2 = i3;
            }
            i2++;
        }
    }

    /**
     * Effect indexes 4 and 5 use the layouts in which lines flow across page edges; every other
     * index lays out whole lines page by page.
     */
    private void dispatchLayout() {
        if (this.inEffectIndex == 4 || this.inEffectIndex == 5) {
            layoutFrame();
        } else {
            layoutLines();
        }
    }

    /**
     * Renders one line into a cellWidth x lineHeight bitmap on opaque black. When z is true and
     * the interval is positive, that many blank rows are appended below the line.
     */
    private Bitmap renderTextLine(String str, boolean z) {
        Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.lineHeight, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        // The measured width is rounded up, so the alignment below never lets a line spill past
        // the right edge by a fraction of a pixel.
        int ceil = (int) Math.ceil(paint.measureText(str));
        int i = 0;
        // Alignment applies only to text narrower than the page; wider text starts at x 0 and is
        // clipped on the right. Example: cellWidth 64, text 25 wide, centered gives x = floor(39 /
        // 2) = 19.
        if (this.cellWidth > ceil) {
            switch (this.host3.getTextModel().getFontPositionX()) {
                case 1:
                    i = (int) Math.floor((double) (this.cellWidth - ceil) / 2.0d);
                    break;
                case 2:
                    i = this.cellWidth - ceil;
                    break;
            }
        }
        // The baseline sits at the absolute ascent, so the top of the font's ascent lands on row 0
        // and the descent fits within lineHeight.
        drawStrokedText(canvas, str, i, Math.abs(paint.getFontMetrics().ascent));
        // Whitespace-only lines skip cropping and keep the full lineHeight, so an empty line still
        // takes up a line's height on the page.
        if (!str.trim().isEmpty()) {
            createBitmap = BitmapUtils.cropLeading(createBitmap, BitmapUtils.countTopBlankRows(createBitmap), BitmapUtils.countBottomBlankRows(createBitmap));
        }
        if (!z || this.host3.getTextModel().getLineInterval() <= 0) {
            return createBitmap;
        }
        // Example: a 14-row cropped line with interval 4 becomes 18 rows, with the text on rows 0
        // to 13 and black rows below.
        Bitmap createBitmap2 = Bitmap.createBitmap(this.cellWidth, this.host3.getTextModel().getLineInterval() + createBitmap.getHeight(), ImageConstants.BitmapConfigs.config);
        Canvas canvas2 = new Canvas(createBitmap2);
        canvas2.drawColor(-16777216);
        canvas2.drawBitmap(createBitmap, 0.0f, 0.0f, null);
        return createBitmap2;
    }

    /**
     * Returns a height in rows: each whitespace-only wrapped line at the end of the list counts as
     * lineHeight plus interval. Example: lineHeight 20, interval 4 and two trailing blank lines
     * give 48. The result is 0 when the last line has text or the list is empty.
     */
    private int countTrailingBlankLines() {
        int i = 0;
        int size = this.wrappedLines.size() - 1;
        while (size >= 0 && ((String) this.wrappedLines.get(size)).trim().isEmpty()) {
            i++;
            size--;
        }
        return (this.lineHeight + this.host3.getTextModel().getLineInterval()) * i;
    }

    /**
     * Returns the last non-blank frame with its bottom blank rows cropped, and sets frameCount to
     * its index so that later frames are dropped. When every frame is blank, frame 0 is returned
     * and frameCount is unchanged. With no frames the result is null. host3 must be a
     * PartitionRenderer, or the cast throws ClassCastException.
     */
    private Bitmap takeLastBitmap() {
        int i = this.frameCount;
        Bitmap bitmap = null;
        while (i > 0) {
            // Pages are examined from the last one backward until one holds a non-blank pixel.
            Bitmap loadFrameFile = ((PartitionRenderer) this.host3).loadFrameFile("Bitmap", i - 1);
            if (!BitmapUtils.isBlank(loadFrameFile)) {
                // A top count of 0 keeps the rows above the text, so only blank rows at the bottom
                // are removed before the page is restacked.
                bitmap = BitmapUtils.cropLeading(loadFrameFile, 0, BitmapUtils.countBottomBlankRows(loadFrameFile));
                this.frameCount = i - 1;
                return bitmap;
            }
            i += -1;
            bitmap = loadFrameFile;
        }
        return bitmap;
    }

    // On cancellation or failure the generated folders are deleted again.
    private void runPipeline() {
        // Declared outside the try so the catch blocks can end the transaction and release the
        // manager if the database step was reached.
        DatabaseManager databaseManager = null;
        try {
            // Must come first: it fixes the paint, page size, line height and counters, and
            // creates the line lists that every later step uses.
            initPaint();
            // Host flag 2 selects laying out the text anew; without it the existing pages are not
            // regenerated, and the later steps receive the frameCount of 0 that initPaint set.
            if ((this.host3.getFlags() & 2) == 2) {
                // Old pages are removed before layout because new pages are saved by index
                // starting at 0.
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                splitTextIntoLines();
                // Every cancellation block in this method does the same: it deletes Bitmap,
                // BitmapTmp and Content when flag 2 is set, ColorEffect with flag 32 and
                // CoolBackground with flag 512, then leaves stopped and finished true and returns.
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
                splitLinesByWidth();
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
                dispatchLayout();
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
                // Only effect 5 restacks the pages, which replaces the Bitmap folder and renumbers
                // the pages.
                if (this.inEffectIndex == 5) {
                    generatePages();
                    // After restacking, index is the number of BitmapTmp entries, which are now
                    // the pages in Bitmap.
                    this.frameCount = this.index;
                }
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
                // For effect 5, lastSize is the top page's content height from padTmpBitmap; for
                // other effects it is whatever the chosen layout last stored.
                this.host3.getTextModel().setLastBmpLength(this.lastSize);
                this.host3.getTextModel().setImageNum(this.frameCount);
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
                // The coloring steps run only without color-effect content; with such content
                // initPaint draws the text in -1 instead.
                if (this.host3.getTextModel().getColorEffectContent().isEmpty()) {
                    if (this.host3.getTextModel().getColorType() != 1) {
                        // The font color values 3 and 7 are the ones for which initPaint drew the
                        // text in -65536 rather than the model color, and only they get the random
                        // stroke step, which is skipped whenever colorType is 1.
                        if (this.host3.getTextModel().getFontColorRGB() == 3 || this.host3.getTextModel().getFontColorRGB() == 7) {
                            applyRandomEffects();
                        }
                        if (stopped) {
                            if ((this.host3.getFlags() & 2) == 2) {
                                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                            }
                            if ((this.host3.getFlags() & 32) == 32) {
                                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                            }
                            if ((this.host3.getFlags() & 512) == 512) {
                                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                            }
                            stopped = true;
                            finished = true;
                            return;
                        }
                    }
                    // Pages are colorized unless the partition color is -16777216, the same value
                    // each page is filled with as background.
                    if (this.host3.getTextModel().getPartitionColorRGB() != -16777216) {
                        colorizeBitmaps();
                    }
                }
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
                // The host's end position is one row by frameCount columns, so every page counts
                // as one column.
                this.host3.setEndRow(1);
                this.host3.setEndCol(this.frameCount);
                if (stopped) {
                    if ((this.host3.getFlags() & 2) == 2) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                    }
                    if ((this.host3.getFlags() & 32) == 32) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                    }
                    if ((this.host3.getFlags() & 512) == 512) {
                        FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                    }
                    stopped = true;
                    finished = true;
                    return;
                }
            }
            if (stopped) {
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // Flag 32 selects preparing the color effects; that step runs even when the text pages
            // were not regenerated.
            if ((this.host3.getFlags() & 32) == 32) {
                prepareColorEffects();
            }
            if (stopped) {
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // Blending runs only when color-effect content exists and the model marks the effect
            // static.
            if (!this.host3.getTextModel().getColorEffectContent().isEmpty() && this.host3.getTextModel().getColorEffectStatic()) {
                super.blendBitmaps(this.frameCount);
            }
            if (stopped) {
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // The mirror flag passes the page count to the superclass's applyColorFilter with 0 as
            // its second argument.
            if (true == this.host3.getTextModel().getMirrorFlag()) {
                super.applyColorFilter(this.frameCount, 0);
            }
            // Orientation values 1, 2 and 3 are passed on unchanged with the page count; any other
            // value skips the step.
            switch (this.host3.getTextModel().getOrientationT()) {
                case 1:
                    super.applyOrientation(1, this.frameCount);
                    break;
                case 2:
                    super.applyOrientation(2, this.frameCount);
                    break;
                case 3:
                    super.applyOrientation(3, this.frameCount);
                    break;
            }
            if (stopped) {
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // Flag 512 selects preparing the background, the last file step before the database
            // writes.
            if ((this.host3.getFlags() & 512) == 512) {
                prepareBackground();
            }
            if (stopped) {
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // The display update, partition update and host3's own update are all made inside the
            // one transaction opened here, and setTransactionSuccessful is reached only after all
            // three.
            databaseManager = DatabaseManager.getInstance();
            databaseManager.init(this.host3.getContext());
            databaseManager.beginTransaction();
            new DisplayDao(databaseManager.getDatabase()).executeReCreateUpdate(new String[]{"1", this.host3.getTextModel().getCompanyID(), this.host3.getTextModel().getDisplayID()});
            // Cancelling after a database write ends the transaction without
            // setTransactionSuccessful, so that write is not marked successful.
            if (stopped) {
                databaseManager.endTransaction();
                databaseManager.release();
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // The argument array fills the DAO's statement in order, with the program ID appearing
            // three times and "0" in the sixth position.
            new PartitionDao(databaseManager.getDatabase()).updateReCreateFlag(new String[]{"1", this.host3.getTextModel().getCompanyID(), this.host3.getTextModel().getDisplayID(), this.host3.getTextModel().getProgramID(), this.host3.getTextModel().getProgramID(), "0", this.host3.getTextModel().getProgramID()});
            if (stopped) {
                databaseManager.endTransaction();
                databaseManager.release();
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            // reCreate is set on the model before updateInDatabase, so the row written from the
            // model carries it.
            this.host3.getTextModel().setReCreate(true);
            this.host3.updateInDatabase(databaseManager.getDatabase());
            if (stopped) {
                databaseManager.endTransaction();
                databaseManager.release();
                if ((this.host3.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
                }
                if ((this.host3.getFlags() & 32) == 32) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((this.host3.getFlags() & 512) == 512) {
                    FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
                }
                stopped = true;
                finished = true;
                return;
            }
            databaseManager.setTransactionSuccessful();
            databaseManager.endTransaction();
            databaseManager.release();
            // stopped is set on success as well, so every exit leaves both stopped and finished
            // true.
            stopped = true;
            finished = true;
            // The listener is notified only on this successful path; cancellation and failure
            // paths end without calling it.
            if (this.listener != null) {
                this.listener.complete();
            }
        } catch (Exception e) {
            // An exception is swallowed here after the same cleanup as a cancellation, so callers
            // of run see no error.
            if (databaseManager != null) {
                databaseManager.endTransaction();
                databaseManager.release();
            }
            if ((this.host3.getFlags() & 2) == 2) {
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
            }
            if ((this.host3.getFlags() & 32) == 32) {
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
            }
            if ((this.host3.getFlags() & 512) == 512) {
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
            }
            stopped = true;
            finished = true;
        } catch (Throwable th) {
            // Reached only by Errors, since every Exception is caught above; after the same
            // cleanup the Error is rethrown.
            if (databaseManager != null) {
                databaseManager.endTransaction();
                databaseManager.release();
            }
            if ((this.host3.getFlags() & 2) == 2) {
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Bitmap"));
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "BitmapTmp"));
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "Content"));
            }
            if ((this.host3.getFlags() & 32) == 32) {
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "ColorEffect"));
            }
            if ((this.host3.getFlags() & 512) == 512) {
                FileUtils.deleteRecursively(new File(this.host3.getPartitionDir() + File.separator + "CoolBackground"));
            }
            stopped = true;
            finished = true;
            throw th;
        }
    }

    /**
     * Writes i blank rows into "BitmapTmp", whole pages first and then one entry with the
     * remainder. Example: cellHeight 32 and i 70 give two full pages and a 6-row entry.
     */
    private void appendBlankBitmaps(int i) {
        // A height of exactly cellHeight takes the single-entry branch below and still yields one
        // full page.
        if (i > this.cellHeight) {
            int floor = (int) Math.floor((double) i / ((double) this.cellHeight));
            for (int i2 = 0; i2 < floor; i2++) {
                if (stopped) {
                    return;
                }
                Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
                new Canvas(createBitmap).drawColor(-16777216);
                savePngFile("BitmapTmp", createBitmap, this.index);
                this.index++;
            }
            // Rows left after the whole pages; zero when the height is an exact multiple of
            // cellHeight, in which case no short entry is written.
            int i3 = i - (this.cellHeight * floor);
            if (i3 > 0) {
                Bitmap createBitmap2 = Bitmap.createBitmap(this.cellWidth, i3, ImageConstants.BitmapConfigs.config);
                new Canvas(createBitmap2).drawColor(-16777216);
                savePngFile("BitmapTmp", createBitmap2, this.index);
                this.index++;
            }
            return;
        }
        // Reached with 1 to cellHeight rows, as generatePages calls this only with a non-zero
        // count.
        Bitmap createBitmap3 = Bitmap.createBitmap(this.cellWidth, i, ImageConstants.BitmapConfigs.config);
        new Canvas(createBitmap3).drawColor(-16777216);
        savePngFile("BitmapTmp", createBitmap3, this.index);
        this.index++;
    }

    // Checks whether the given number of pages exceeds the host's size limit.
    private boolean isOverMemoryLimit(int i) {
        // Estimates the space needed for i pages from the page pixel count and compares it with
        // host3.getRowId(). With grayLevel 0, colorType 1, 2 and 4 count an eighth, a quarter and
        // a half of the pixel count per page. Otherwise, pixels times pages are compared with
        // getRowId() divided by getColorBytes(). Example: a 64 x 32 page, colorType 1 and 10 pages
        // give 256 x 10 = 2560. A true result stops the layout loops and keeps the pages made so
        // far; stopped is not set.
        long j = this.cellHeight * this.cellWidth;
        if (this.host3.getTextModel().getGrayLevel() == 0) {
            switch (this.host3.getTextModel().getColorType()) {
                case 1:
                    if ((j / 8) * i > this.host3.getRowId()) {
                        return true;
                    }
                    break;
                case 2:
                    if ((j / 4) * i > this.host3.getRowId()) {
                        return true;
                    }
                    break;
                case 4:
                    if ((j / 2) * i > this.host3.getRowId()) {
                        return true;
                    }
                    break;
                default:
                    if (j > this.host3.getRowId()) {
                        return true;
                    }
                    break;
            }
        } else if (j * i > this.host3.getRowId() / this.host3.getTextModel().getColorBytes()) {
            return true;
        }
        return false;
    }

    /**
     * Appends one tall line to a continuous strip of frames. lastSize is the height of the
     * last frame, and cellHeight minus it is the free space there. A free space of 0 means nothing
     * is filled, as at the start or after a full frame. A frame must exist at frameCount - 1
     * whenever lastSize is non-zero.
     */
    private void appendLineBitmap(Bitmap bitmap) {
        int i;
        if (this.lastSize != 0) {
            i = this.cellHeight - this.lastSize;
        } else {
            i = 0;
        }
        // A partly filled last frame is topped up first, with the new line drawn directly below
        // its existing rows.
        if (i != 0) {
            Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
            Canvas canvas = new Canvas(createBitmap);
            canvas.drawColor(-16777216);
            Bitmap loadFrameFile = this.host3.loadFrameFile("Bitmap", this.frameCount - 1);
            canvas.drawBitmap(loadFrameFile, 0.0f, 0.0f, null);
            canvas.drawBitmap(bitmap, 0.0f, (float) this.lastSize, null);
            // Rows of the line left over once the last frame is full; zero or less means the line
            // fits in that frame.
            int height = bitmap.getHeight() - i;
            if (height <= 0) {
                if (height != 0) {
                    // The frame is saved cropped to its old height plus the line, so lastSize
                    // keeps tracking the frame's real height. Example: cellHeight 32, lastSize 10
                    // and a 12-row line give free space 22, height -10 and a new lastSize of 22.
                    this.lastSize = loadFrameFile.getHeight() + bitmap.getHeight();
                    savePngFile("Bitmap", Bitmap.createBitmap(createBitmap, 0, 0, this.cellWidth, this.lastSize), this.frameCount - 1);
                    return;
                }
                savePngFile("Bitmap", createBitmap, this.frameCount - 1);
                // An exact fill sets lastSize to cellHeight, so the next call finds no free space
                // and starts a new frame.
                this.lastSize = this.cellHeight;
                return;
            }
            // The topped-up frame is saved full; the rows of the line below row i are sliced into
            // new frames by the loop below.
            savePngFile("Bitmap", createBitmap, this.frameCount - 1);
        }
        // The remaining rows are cut into page-height slices starting at row i, and only the last
        // slice may be short; its height becomes lastSize. Example: cellHeight 32,
        // lastSize 20 and a 50-row line. 12 rows fill the old frame and 38 remain, so ceil
        // gives 2 slices. The first slice is rows 12..43, and the last is 6 rows from row 44, so
        // lastSize is 6.
        int ceil = (int) Math.ceil(((double) (bitmap.getHeight() - i)) / ((double) this.cellHeight));
        int i2 = 0;
        while (true) {
            int i3 = i2;
            if (i3 < ceil) {
                if (i3 != ceil - 1) {
                    savePngFile("Bitmap", Bitmap.createBitmap(bitmap, 0, (this.cellHeight * i3) + i, this.cellWidth, this.cellHeight), this.frameCount);
                    this.frameCount++;
                    i2 = i3 + 1;
                } else {
                    // When the remaining rows are an exact multiple of cellHeight, the last slice
                    // is full and lastSize equals cellHeight. Example: 64 remaining rows with
                    // cellHeight 32 give two full slices and lastSize 32.
                    this.lastSize = this.cellHeight - ((ceil * this.cellHeight) - (bitmap.getHeight() - i));
                    savePngFile("Bitmap", Bitmap.createBitmap(bitmap, 0, i + (this.cellHeight * i3), this.cellWidth, this.lastSize), this.frameCount);
                    this.frameCount++;
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Draws one page. The bottom i rows of bitmap go at the top, then every line in order, each
     * directly below the previous one. Lines past the bottom edge are clipped by the canvas.
     * bitmap is only read when i > 0. lastPage marks the last page, and overflowed marks that its
     * last line overflowed.
     */
    private void emitPage(ArrayList lines, Bitmap bitmap, int i, boolean lastPage, boolean overflowed) {
        Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        if (i > 0) {
            // Takes the bottom i rows of the carried line, the part that passed the previous
            // page's bottom edge, and draws them at the top.
            canvas.drawBitmap(Bitmap.createBitmap(bitmap, 0, bitmap.getHeight() - i, this.cellWidth, i), 0.0f, 0.0f, null);
        } else {
            // A non-positive carry is treated as none, so the first line starts at row 0.
            i = 0;
        }
        Iterator it = lines.iterator();
        while (true) {
            // y is the row where the next line starts, and after the last line the row just below
            // it.
            int y = i;
            if (!it.hasNext()) {
                if (!lastPage) {
                    savePngFile("Bitmap", createBitmap, this.frameCount);
                    this.frameCount++;
                    return;
                } else if (overflowed) {
                    savePngFile("Bitmap", createBitmap, this.frameCount);
                    this.frameCount++;
                    Bitmap lastLine = (Bitmap) lines.get(lines.size() - 1);
                    // lastSize is the number of rows the last line reaches past the bottom edge,
                    // and those rows start one more page. Example: a 20-row line drawn at row 20
                    // ends at 40, so with cellHeight 32 lastSize is 8 and rows 12 to 19 of the
                    // line go to the extra page.
                    this.lastSize = y - this.cellHeight;
                    Bitmap createBitmap2 = Bitmap.createBitmap(lastLine, 0, lastLine.getHeight() - this.lastSize, this.cellWidth, this.lastSize);
                    Bitmap createBitmap3 = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
                    Canvas overflowCanvas = new Canvas(createBitmap3);
                    overflowCanvas.drawColor(-16777216);
                    overflowCanvas.drawBitmap(createBitmap2, 0.0f, 0.0f, null);
                    savePngFile("Bitmap", createBitmap3, this.frameCount);
                    this.frameCount++;
                    return;
                } else {
                    // Final page without overflow: lastSize is the height drawn, including
                    // any carried rows.
                    this.lastSize = y;
                    savePngFile("Bitmap", createBitmap, this.frameCount);
                    this.frameCount++;
                    return;
                }
            }
            Bitmap line = (Bitmap) it.next();
            canvas.drawBitmap(line, 0.0f, (float) y, null);
            i = line.getHeight() + y;
        }
    }

    /**
     * Draws the lines from the top with interval rows between them, then hands the page and the
     * content height, ending at the last line without its trailing gap, to alignBitmapVertically.
     * Example: lines of 12 and 14 rows with interval 4 are drawn at rows 0 and 16, i ends at 34,
     * and the content height passed on is 30.
     */
    private void emitLinesPage(ArrayList arrayList) {
        Bitmap createBitmap = Bitmap.createBitmap(this.cellWidth, this.cellHeight, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(createBitmap);
        canvas.drawColor(-16777216);
        int i = 0;
        Iterator it = arrayList.iterator();
        while (true) {
            int i2 = i;
            if (it.hasNext()) {
                Bitmap bitmap = (Bitmap) it.next();
                canvas.drawBitmap(bitmap, 0.0f, (float) i2, null);
                i = bitmap.getHeight() + i2 + this.host3.getTextModel().getLineInterval();
            } else {
                savePngFile("Bitmap", alignBitmapVertically(createBitmap, i2 - this.host3.getTextModel().getLineInterval()), this.frameCount);
                this.frameCount++;
                return;
            }
        }
    }

    /**
     * Each wrapped line holds one character, or two when the pair plus italicPadding stays within
     * cellWidth. A character that alone reaches cellWidth still becomes its own line.
     */
    private void splitLinesByChar() {
        Iterator it = this.textLines.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (stopped) {
                return;
            }
            int i = 0;
            while (i < str.length()) {
                if (stopped) {
                    return;
                }
                int i2 = i + 1;
                String substring = str.substring(i, i2);
                // A single character that reaches cellWidth (>=) stands alone, while a pair is
                // accepted up to exactly cellWidth (> below).
                if (((int) Math.ceil(paint.measureText(substring))) + this.italicPadding >= this.cellWidth) {
                    this.wrappedLines.add(substring);
                } else if (i + 2 > str.length()) {
                    this.wrappedLines.add(substring);
                } else {
                    String substring2 = str.substring(i, i + 2);
                    if (((int) Math.ceil(paint.measureText(substring2))) + this.italicPadding > this.cellWidth) {
                        this.wrappedLines.add(substring);
                    } else {
                        this.wrappedLines.add(substring2);
                        // Together with the i++ below this skips both characters of the accepted
                        // pair.
                        i = i2;
                    }
                }
                i++;
            }
        }
    }

    /**
     * Splits the model text at each newline into textLines. Each "\n\n" becomes "\n \n" first, so
     * the empty line between two breaks becomes " ", which later steps keep as a blank line.
     * String.split drops trailing empty strings, so without the space "a\n\n" would give only "a";
     * with it the result is "a" and " ".
     */
    private void splitTextIntoLines() {
        for (String str : this.host3.getTextModel().getText().replace("\n\n", "\n \n").split("\n")) {
            this.textLines.add(str);
        }
    }

    /**
     * Greedy wrap that grows the line from i one character at a time. A width of exactly cellWidth
     * (with italicPadding) closes the line including the current character. A wider result closes
     * the line before that character, which is then measured again as the start of the next line.
     * An empty string adds nothing.
     */
    private void splitLinesByCharReverse() {
        Iterator it = this.textLines.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (stopped) {
                return;
            }
            int i = 0;
            int i2 = 0;
            while (i2 < str.length()) {
                if (stopped) {
                    return;
                }
                int i3 = i2 + 1;
                String substring = str.substring(i, i3);
                int ceil = ((int) Math.ceil(paint.measureText(substring))) + this.italicPadding;
                // While the pending text is narrower than cellWidth it keeps growing; it is only
                // added here when the string's last character has been reached.
                if (ceil < this.cellWidth) {
                    if (i2 == str.length() - 1) {
                        this.wrappedLines.add(substring);
                    }
                } else if (ceil == this.cellWidth || i == i2) {
                    this.wrappedLines.add(substring);
                    i = i3;
                } else {
                    String substring2 = str.substring(i, i2);
                    this.wrappedLines.add(substring2);
                    i = i2;
                    // Offsets the i2++ below so the character that overflowed is measured again as
                    // the first of the next line. Example: cellWidth 30 and characters 8 wide give
                    // "abc" at 24, "abcd" at 32 is too wide, so "abc" is added and "d" starts the
                    // next line.
                    i2--;
                }
                i2++;
            }
        }
    }

    /**
     * The text size plus italicPadding serves as the width of one character. If that reaches
     * cellWidth, lines are cut one or two characters at a time, because splitLinesByCharReverse
     * needs each line to hold at least one character.
     */
    private void splitLinesByWidth() {
        // Example: fontSize 24, italicPadding 0 and cellWidth 16 give 24 >= 16, so lines are cut
        // one or two characters at a time.
        if (this.fontSize + this.italicPadding >= this.cellWidth) {
            splitLinesByChar();
        } else {
            splitLinesByCharReverse();
        }
    }

    @Override
    protected void initPaint() {
        // Nothing is set once stopped is true, so the sizes, counters and lists keep their earlier
        // values.
        if (!stopped) {
            super.adjustStrokeFlag();
            // Flag 1 is Paint.ANTI_ALIAS_FLAG, which setAntiAlias(false) on the next line turns
            // off again, so glyph edges are drawn without blended pixels.
            paint = new TextPaint(1);
            paint.setAntiAlias(false);
            paint.setDither(true);
            paint.setStyle(Paint.Style.FILL);
            // For font color values 3 and 7 the text is drawn in -65536; any other value is used
            // directly as the paint color.
            if (this.host3.getTextModel().getFontColorRGB() == 3 || this.host3.getTextModel().getFontColorRGB() == 7) {
                paint.setColor(-65536);
            } else {
                paint.setColor(this.host3.getTextModel().getFontColorRGB());
            }
            // Color-effect content overrides both cases above and draws the text in -1.
            if (!this.host3.getTextModel().getColorEffectContent().isEmpty()) {
                paint.setColor(-1);
            }
            paint.setTypeface(this.host3.getTypeface());
            paint.setTextSize((float) this.host3.getTextModel().getFontSize());
            paint.setFakeBoldText(this.host3.getTextModel().getFontBold());
            paint.setUnderlineText(this.host3.getTextModel().getFontUnderline());
            if (this.host3.getTextModel().getFontItalic()) {
                paint.setTextSkewX(-0.5f);
                // Uses metrics after the typeface and size are set. Example: a descent of 5.6
                // truncates to 5, giving an italicPadding of 7.
                this.italicPadding = ((int) Math.abs(paint.getFontMetrics().descent)) + 2;
            } else {
                paint.setTextSkewX(0.0f);
            }
            // The page size comes from host3's inner size for the model's orientation, and every
            // page bitmap in this class uses these two values.
            this.cellHeight = this.host3.getInnerHeightUnits(this.host3.getTextModel().getOrientationT(), 1);
            this.cellWidth = this.host3.getInnerWidthUnits(this.host3.getTextModel().getOrientationT(), 1);
            // The counters start again at 0 so each run numbers its pages from 0.
            this.frameCount = 0;
            this.lastSize = 0;
            this.index = 0;
            this.fontSize = this.host3.getTextModel().getFontSize();
            // Example: ascent -22.3 and descent 5.8 give ceil(28.1) = 29 rows per line.
            this.lineHeight = (int) Math.ceil((double) (paint.getFontMetrics().descent - paint.getFontMetrics().ascent));
            this.textLines = new ArrayList();
            this.wrappedLines = new ArrayList();
            this.inEffectIndex = this.host3.getTextModel().getInEffectsIndex();
            // The value stored is the one after host3 adjusts it for the orientation, and that is
            // the value dispatchLayout and runPipeline test.
            this.inEffectIndex = this.host3.rotateOrientationLeft(this.host3.getTextModel().getOrientationT(), this.inEffectIndex);
        }
    }

    @Override
    public void run() {
        // All work happens in runPipeline, which catches every Exception itself and rethrows only
        // Errors.
        runPipeline();
    }
}
