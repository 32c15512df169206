/*
 * Turns a subtitle's text into a numbered series of cellWidth × cellHeight PNG frames in the
 * element's "Bitmap" folder, then records the result in the database. run picks the text and
 * effect type, reversing the text in some CJK cases, and hands over to renderFrame. renderFrame
 * lays the text out either as chunked lines (tryFitLines, layoutLines, splitIntoFrames,
 * composeRow) or glyph by glyph (renderHorizontalPages, renderVerticalPages). For edge-packed
 * effects, the carry and merge methods then rebuild the frames backwards into a "BitmapTmp"
 * folder, which replaces "Bitmap". The methods share the inherited frameCount, lastSize, index and
 * cell size fields, and most steps check stopped so that a stop ends the run early.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.FontMetrics;

import java.io.File;
import java.util.ArrayList;

import app.config.ImageConstants;
import app.db.DatabaseManager;
import app.db.DisplayDao;
import app.db.PartitionDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.LocaleHelper;
import app.util.StringUtils;

/**
 * Each instance renders one SubtitleElement. run must load text and effectType before any
 * rendering method is called, because every layout path reads those two fields.
 */
public class ScrollFrameRenderer extends TextEffectBase {
    /**
     * Text being rendered, copied from the subtitle in run and possibly reversed there; the
     * renderers either index it one character at a time or split it into chunks.
     */
    private String text = "";
    /**
     * Effect code that steers layout: values 2 and 3 pack content against an edge instead of
     * aligning it by fontPositionX, and they select the backward rebuilds in renderFrame. It is
     * set in run and may be replaced in renderFrame for vertical text.
     */
    private byte effectType = 0;
    /**
     * Set when the last rendered character was in SPECIAL_SYMBOLS; the next ordinary character
     * then calls applyFontColorRule(true) and clears it. The flag carries over between renderGlyph
     * and renderCharBitmap calls and across pages.
     */
    boolean special = false;
    /**
     * Element whose subtitle settings, partition folder and frame files this renderer reads and
     * writes.
     */
    private SubtitleElement item;


    /**
     * The element goes to the base class as well and is also kept here for the subtitle and file
     * access used throughout.
     */
    public ScrollFrameRenderer(SubtitleElement item) {
        super(item);
        this.item = item;
    }

    /**
     * 高度限制
     */
    private Bitmap fitHeight(Bitmap one) {
        // Centres the image vertically in a strip exactly cellHeight tall and keeps its width. A
        // height of 10 in a 16-high frame is padded from top=ceil(6/2)=3. A height of 21 is
        // cropped from top=ceil(5/2)=3. A null return makes layoutLines fail.
        if (stopped) {
            return null;
        }

        Bitmap bitmap = null;

        int bmpHeight = one.getHeight();
        int bmpWidth = one.getWidth();

        if (bmpHeight < cellHeight) {
            int top = (int) Math.ceil((cellHeight - bmpHeight) / 2.0);
            bitmap = Bitmap.createBitmap(bmpWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(one, 0, top, null);
        } else {
            // When the two heights are equal, top is 0 and the crop keeps the whole image.
            int top = (int) Math.ceil((bmpHeight - cellHeight) / 2.0);
            bitmap = Bitmap.createBitmap(one, 0, top, bmpWidth, cellHeight);
        }

        return bitmap;
    }

    /**
     * 从左至右合成同行的图片
     */
    private Bitmap composeRow(Bitmap one, Bitmap another) {
        // Draws one and then another on a single full black frame. Alignment by fontPositionX
        // applies only when their combined width is below cellWidth and effectType is neither 2
        // nor 3. Otherwise both are packed from x=0 and anything past cellWidth is clipped. Any
        // other fontPositionX leaves the frame black.
        if (stopped) {
            return null;
        }

        // The result is always a full cellWidth frame, so a caller that stores it gets a
        // full-width frame whatever the content width.
        Bitmap bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // header is the second image's width, or 0 when another is null, so a single image is
        // aligned on its own; reflowLine and the last slice in splitIntoFrames call it that way.
        int header = (another == null ? 0 : another.getWidth());
        // The >= test sends content exactly cellWidth wide down the packed path too, where it
        // fills the frame from x=0.
        if (one.getWidth() + header >= cellWidth || effectType == 2 || effectType == 3) {
            canvas.drawBitmap(one, 0, 0, null);
            if (another != null) {
                canvas.drawBitmap(another, one.getWidth(), 0, null);
            }
        } else {
            switch (fontPositionX) {
                case 0:     //左对齐
                    canvas.drawBitmap(one, 0, 0, null);
                    if (another != null) {
                        canvas.drawBitmap(another, one.getWidth(), 0, null);
                    }
                    break;
                case 1:     //居中对齐
                    // Centring example: cellWidth 64, one 20 wide and another 10 wide put one at
                    // x=floor(34/2)=17 and another at 37.
                    canvas.drawBitmap(one, (float) Math.floor((cellWidth - (one.getWidth() + header)) / 2.0), 0, null);
                    if (another != null) {
                        canvas.drawBitmap(another, (float) Math.floor((cellWidth - (one.getWidth() + header)) / 2.0) + one.getWidth(), 0, null);
                    }
                    break;
                case 2:     //右对齐
                    if (another != null) {
                        // Right alignment draws another flush with the right edge and one directly
                        // before it; with 64, 20 and 10, another starts at 54 and one at 34.
                        canvas.drawBitmap(another, cellWidth - another.getWidth(), 0, null);
                        canvas.drawBitmap(one, cellWidth - (one.getWidth() + another.getWidth()), 0, null);
                    } else {
                        canvas.drawBitmap(one, cellWidth - one.getWidth(), 0, null);
                    }
                    break;
            }
        }

        // lastSize is the combined content width, not the frame width.
        lastSize = one.getWidth();
        if (another != null) {
            lastSize = one.getWidth() + another.getWidth();
        }

        return bitmap;
    }

    /**
     * 扩展字幕中的下一张图片供滚动使用
     */
    private void carryLeft(Bitmap one, Bitmap another) {
        // Builds BitmapTmp backwards. another is the newest entry (index-1) and one is the
        // content to its left. If another is already full, one starts a new entry. If both fit,
        // they replace that entry merged. Otherwise the right part of one fills the entry and the
        // cut-off left part starts a new one. Example: frame 64, one 50, another 30. Then
        // tobeCutLength=16, the entry becomes one's columns 16..49 followed by another at x=34,
        // and a new entry holds one's columns 0..15.
        Bitmap bitmap = null;

        //另一图为满屏
        if (another.getWidth() == cellWidth) {
            // one is stored unchanged as a new entry and index moves on, so that entry may be
            // narrower than cellWidth and is grown by the next call.
            bitmap = one;
            savePngFile("BitmapTmp", bitmap, index++);
            return;
        }

        //另一图不满屏，则扩充
        if (one.getWidth() + another.getWidth() <= cellWidth) {
            bitmap = Bitmap.createBitmap(one.getWidth() + another.getWidth(), cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(one, 0, 0, null);
            canvas.drawBitmap(another, one.getWidth(), 0, null);

            // The merged image overwrites the newest entry at index-1 and index stays the same, so
            // the next call merges into it again.
            deleteImage("BitmapTmp", index - 1);
            savePngFile("BitmapTmp", bitmap, index - 1);

            return;
        } else {
            if (stopped) {
                return;
            }

            //合并后超出一屏，则拆分
            int tobeCutLength = one.getWidth() + another.getWidth() - cellWidth;
            bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            // another sits at the right edge, and the rightmost cellWidth - another.getWidth()
            // columns of one fill the space to its left.
            canvas.drawBitmap(another, cellWidth - another.getWidth(), 0, null);
            canvas.drawBitmap(Bitmap.createBitmap(one, tobeCutLength, 0, cellWidth - another.getWidth(), cellHeight), 0, 0, null);
            deleteImage("BitmapTmp", index - 1);
            savePngFile("BitmapTmp", bitmap, index - 1);

            //裁剪出剩余部分
            bitmap = Bitmap.createBitmap(one, 0, 0, tobeCutLength, cellHeight);
            // The leftmost tobeCutLength columns of one become a new, narrower entry that the next
            // call can extend.
            savePngFile("BitmapTmp", bitmap, index++);
        }
    }

    /**
     * 扩展字幕中的下一张图片供滚动使用
     */
    private void carryRight(Bitmap one, Bitmap another) {
        // Builds BitmapTmp left to right, the mirror of carryLeft: one is the newest entry
        // (index-1) and another is the content to append on its right. If one is already full,
        // another starts a new entry. If both fit, they replace that entry merged. Otherwise
        // another's left part fills the entry and its rest starts a new one. Example: frame 64,
        // one 40, another 50 give tobeCutLength=26; the entry becomes one plus another's columns
        // 0..23, and a new entry holds columns 24..49.
        Bitmap bitmap = null;

        //当前图为满屏
        if (one.getWidth() == cellWidth) {
            bitmap = another;
            savePngFile("BitmapTmp", bitmap, index++);
            return;
        }

        //当前图不满屏，则扩充
        if (one.getWidth() + another.getWidth() <= cellWidth) {
            bitmap = Bitmap.createBitmap(one.getWidth() + another.getWidth(), cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(one, 0, 0, null);
            canvas.drawBitmap(another, one.getWidth(), 0, null);

            // index stays put so the next call can extend the merged entry.
            deleteImage("BitmapTmp", index - 1);
            savePngFile("BitmapTmp", bitmap, index - 1);

            return;
        } else {
            if (stopped) {
                return;
            }

            //合并后超出一屏，则拆分
            int tobeCutLength = one.getWidth() + another.getWidth() - cellWidth;
            bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(one, 0, 0, null);
            canvas.drawBitmap(Bitmap.createBitmap(another, 0, 0, cellWidth - one.getWidth(), cellHeight), one.getWidth(), 0, null);
            deleteImage("BitmapTmp", index - 1);
            savePngFile("BitmapTmp", bitmap, index - 1);

            //裁剪出剩余部分
            bitmap = Bitmap.createBitmap(another, cellWidth - one.getWidth(), 0, tobeCutLength, cellHeight);
            // The remaining tobeCutLength columns, starting at x=cellWidth - one.getWidth() inside
            // another, become the new entry.
            savePngFile("BitmapTmp", bitmap, index++);
        }
    }

    /**
     * 去除最后一幅图两侧空白后按字体水平位置重新放置，空白图则删除
     */
    private void padLastBitmap() {
        // Trims blank columns on both sides of the last frame and redraws it by the subtitle's own
        // font position, not the fontPositionX field. A frame that is entirely blank, or whose
        // blank columns add up to cellWidth, is removed and frameCount drops by one. frameCount
        // must be at least 1.
        Bitmap bitmap = item.loadFrameFile("Bitmap", frameCount - 1);

        int blankCellLeft = BitmapUtils.countLeftBlankColumns(bitmap);
        int blankCellRight = BitmapUtils.countRightBlankColumns(bitmap);

        // On a blank frame the left count equals the bitmap width, so the second test catches
        // blank frames narrower than cellWidth. A blank 20-wide frame has counts 20 and 20, which
        // sum to less than 64.
        if (blankCellLeft + blankCellRight < cellWidth && bitmap.getWidth() != blankCellLeft) {
            Bitmap bmpTrunc = BitmapUtils.cropTrailing(bitmap, blankCellLeft, blankCellRight);

            Bitmap bmpNew = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bmpNew);
            canvas.drawColor(Color.BLACK);

            if (stopped) {
                return;
            }

            switch (item.getSubtitle().getFontPositionX()) {
                case 0:     //左对齐
                    canvas.drawBitmap(bmpTrunc, 0, 0, null);
                    break;
                case 1:     //居中对齐
                    // Centring here rounds up, unlike composeRow: a 31-wide strip in a 64-wide
                    // frame lands at x=ceil(16.5)=17.
                    canvas.drawBitmap(bmpTrunc, (float) Math.ceil((cellWidth - bmpTrunc.getWidth()) / 2.0), 0, null);
                    break;
                case 2:     //右对齐
                    canvas.drawBitmap(bmpTrunc, cellWidth - bmpTrunc.getWidth(), 0, null);
                    break;
            }

            if (stopped) {
                return;
            }

            // The re-placed frame overwrites the same position, so frameCount is unchanged on this
            // path.
            savePngFile("Bitmap", bmpNew, frameCount - 1);
            return;
        }

        // Dropping the blank frame keeps the count later stored by renderFrame in step with the
        // files on disk.
        deleteImage("Bitmap", frameCount - 1);
        frameCount--;
    }

    /**
     * 右对齐-处理结尾数据
     */
    private void finalizeTempFile() {
        // Rebuilds the frames backwards into BitmapTmp: entry 0 holds the trailing-space padding
        // or the end of the text, and higher entries hold earlier text. Any BitmapTmp left from
        // before is removed first. The trailing spaces become blank entries, the last non-blank
        // frame is trimmed and carried in, and the remaining frames follow from last to first
        // through carryLeft.
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "BitmapTmp"));

        if (stopped) {
            return;
        }

        String subStrAhead = StringUtils.getLeadingSpaces(text);
        String subStrBehind = StringUtils.getTrailingSpaces(text);

        if (!subStrAhead.isEmpty()) {
            Math.ceil(paint.measureText(subStrAhead));
        }

        int postfixLength = 0;
        if (!subStrBehind.isEmpty()) {
            // postfixLength is the pixel width of the trailing spaces, rounded up, or 0 when there
            // are none.
            postfixLength = (int) Math.ceil(paint.measureText(subStrBehind));
        }

        if (stopped) {
            return;
        }

        if (postfixLength != 0) {
            // The blank entries for the trailing spaces are written first, so they take the lowest
            // indices.
            addBlankFrames(postfixLength);
        }

        if (stopped) {
            return;
        }

        //取最后非空白图片
        Bitmap last = fetchLastPartial();

        if (stopped) {
            return;
        }

        // fetchLastPartial has already lowered frameCount to that frame's position, so the loop
        // below visits only the frames before it. Without trailing spaces the trimmed frame
        // becomes its own entry; otherwise it is carried to the left of the newest blank entry.
        if (postfixLength == 0) {
            savePngFile("BitmapTmp", last, index++);
        } else {
            Bitmap lastBmp = loadPng("BitmapTmp", index - 1);
            carryLeft(last, lastBmp);
        }

        if (stopped) {
            return;
        }

        // Walks the remaining frames from last to first, merging each to the left of the newest
        // entry.
        int i = frameCount;
        while (i > 0) {
            if (stopped) {
                return;
            }
            Bitmap one = item.loadFrameFile("Bitmap", i - 1);
            Bitmap lastBmp = loadPng("BitmapTmp", index - 1);
            carryLeft(one, lastBmp);
            i--;

            if (stopped) {
                return;
            }
        }

        if (stopped) {
            return;
        }

        //保证BitmapTmp中的最后一幅图片满屏
        alignTempRight(index - 1);

        //将BitmapTmp的数据移动到Bitmap中
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        // The last entry was right-aligned to full width and its unpadded width stored in
        // lastSize. The old frames are then deleted and the rebuilt folder takes the Bitmap name,
        // after which renderFrame sets frameCount to index.
        File fileOri = new File(item.getPartitionDir() + File.separator + "BitmapTmp");
        if (fileOri.exists()) {
            fileOri.renameTo(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        }
    }

    /**
     * 迭代尝试不同的分段长度，将字符串进行分行
     */
    private boolean tryFitLines() {
        if (stopped) {
            return false;
        }

        // fontSize is the chunk length in characters handed to splitTextChunks. It halves from
        // 2048 down to 8, which gives at most nine attempts.
        int fontSize = 2048;
        boolean fit = false;
        String str = text;

        while (fontSize >= 8) {
            if (stopped) {
                return false;
            }

            // Each attempt starts from an empty Bitmap folder, so frames from a failed layout do
            // not remain.
            FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));

            ArrayList<String> lines = splitTextChunks(str, fontSize);

            if (stopped) {
                return false;
            }

            // layoutLines returns false, for example when a chunk leaves more blank frames than
            // its trailing spaces allow, and the loop then tries a chunk half as long.
            if (true == layoutLines(lines, fontSize)) {
                fit = true;
                break;
            }

            fontSize = fontSize / 2;
        }

        // false means that no chunk length down to 8 worked; renderFrame then returns without
        // saving, and its cleanup deletes the frames.
        return fit;
    }

    /**
     * 水平分页
     */
    private void renderHorizontalPages() {
        // Lays characters left to right onto cellWidth × cellHeight pages, with fontInterval
        // pixels after each. A glyph crossing the page edge is split, and the rest starts the next
        // page. It sets frameCount and lastSize, the content width of the final page.
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));

        int strLength = text.length();

        // The first page is created up front and reused until it is saved.
        Bitmap bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        // Gap in pixels left after every glyph; it also counts towards the page width.
        int spaceHeight = fontInterval;

        // 最大页数
        int maxLength = (int) (maxCharsPerFrame() / cellWidth) - 2;

        // col is the next free x on the current page, and row is the index of the page being
        // filled.
        int col = 0;
        int row = 0;

        for (int i = 0; i < strLength; i++) {
            if (stopped) {
                return;
            }
            Bitmap one = renderCharBitmap(i);

            if (stopped) {
                return;
            }

            // renderCharBitmap returns null for skippable characters and when stopped. If such a
            // character is last, the current page is saved when it holds something or when no page
            // was saved yet. lastSize is then col, or cellWidth for an empty page.
            if (one == null) {
                if (i == strLength - 1) {
                    if (col > 0 || row == 0) {
                        savePngFile("Bitmap", bitmap, row++);
                    }
                    frameCount = row;
                    lastSize = col > 0 ? col : cellWidth;
                    return;
                }
                continue;
            }

            //如果字图过大，保存当前页并跳至下一页
            if (one.getWidth() + spaceHeight > cellWidth) {
                //将字图拷贝至当前页
                canvas.drawBitmap(one, col, (cellHeight - one.getHeight()) / 2, null);
                // renderCharBitmap caps a glyph at cellWidth - fontInterval, but glyph plus gap
                // can still exceed the page. The glyph is drawn at col, clipped if needed, and the
                // page is closed.
                row++;

                //保存当前页
                savePngFile("Bitmap", bitmap, row - 1);

                //新建一页
                bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);

                if (i == strLength - 1) {
                    frameCount = row;
                    // The final page counts as full.
                    lastSize = cellWidth;
                    return;
                }
                col = 0;
                continue;
            }

            if (stopped) {
                return;
            }

            canvas.drawBitmap(one, col, (cellHeight - one.getHeight()) / 2, null);

            boolean divideChar = false;

            //判断字符是否跨页
            int overflow = col + one.getWidth();
            // divideChar marks a glyph whose right edge passes the page edge, so its remaining
            // columns must be copied onto the next page.
            if (overflow > cellWidth) {
                divideChar = true;
            }

            col += one.getWidth() + spaceHeight;

            //行满
            if (col == cellWidth) {
                // Exact fill example: cellWidth 64, col 48, glyph 12 and gap 4 give col 64, so the
                // page is saved and the next one starts at 0.
                row++;
                savePngFile("Bitmap", bitmap, row - 1);
                bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);

                //最后一个字符处理
                if (i == strLength - 1) {
                    frameCount = row;
                    lastSize = cellWidth;
                    return;
                }
                col = 0;
                continue;
            }

            //超出一页，换页
            if (col > cellWidth) {
                // Overflow example: cellWidth 64, col 56, glyph 12 and gap 4 give col 72 with
                // divideChar set. Then remain=72-4-64=4, the glyph's last 4 columns open the new
                // page, and col becomes 8. Without a split, col 52, glyph 10 and gap 4 give col
                // 66; only the gap spills, so col becomes 2.
                int nextRow = row + 1;
                savePngFile("Bitmap", bitmap, row);
                bitmap = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);

                int remain;
                if (divideChar) {
                    //将字图剩余部分放到新页开头
                    remain = col - spaceHeight - cellWidth;
                    canvas.drawBitmap(Bitmap.createBitmap(one, one.getWidth() - remain, 0, remain,
                            one.getHeight()), 0, (cellHeight - one.getHeight()) / 2, null);
                    col = remain + spaceHeight;
                } else {
                    col -= cellWidth;
                    remain = 0;
                }

                //最后一个字符处理
                if (i == strLength - 1) {
                    // When a split glyph is the last character, the new page is saved at nextRow
                    // and row jumps by 2, so frameCount is the old row plus 2. Starting from row
                    // 0, that is pages 0 and 1 and frameCount 2.
                    if (divideChar) {
                        int tail = remain + spaceHeight;
                        if (tail > cellWidth) {
                            lastSize = cellWidth;
                            row += 2;
                            savePngFile("Bitmap", bitmap, nextRow);
                        } else {
                            lastSize = tail;
                            if (tail >= cellWidth) {
                                lastSize = cellWidth;
                            }
                            Bitmap copy = Bitmap.createBitmap(bitmap, 0, 0, cellWidth, cellHeight);
                            row += 2;
                            savePngFile("Bitmap", copy, nextRow);
                        }
                        nextRow = row;
                    } else if (col > 0 && col < cellWidth) {
                        // If only the gap spilled over, a blank bitmap col pixels wide, narrower
                        // than a page, is saved as the final frame, and lastSize is col.
                        Bitmap blank = Bitmap.createBitmap(col, cellHeight, ImageConstants.BITMAP_CONFIG);
                        new Canvas(blank).drawColor(Color.BLACK);
                        row += 2;
                        savePngFile("Bitmap", blank, nextRow);
                        lastSize = col;
                        nextRow = row;
                    }
                    frameCount = nextRow;
                    return;
                }
                // Otherwise layout continues on the new page at nextRow, with col already
                // advanced.
                row = nextRow;
                continue;
            }

            if (stopped) {
                return;
            }

            //最后一个字符且不满一页
            if (i == strLength - 1) {
                // A last character that fits leaves a partial page; it is saved, and lastSize
                // holds the used width including the trailing gap.
                savePngFile("Bitmap", bitmap, row);
                frameCount = row + 1;
                lastSize = col;
                return;
            }

            if (stopped) {
                return;
            }

            //达到最大页数
            if (row + 1 >= maxLength) {
                // Layout stops once row+1 reaches maxLength, and the rest of the text is not
                // rendered. For example, a maxCharsPerFrame value of 2048 with cellWidth 64 gives
                // maxLength 2048/64-2 = 30, so it ends after page 29 takes a glyph.
                savePngFile("Bitmap", bitmap, row);
                frameCount = row + 1;
                lastSize = col;
                return;
            }

            if (stopped) {
                return;
            }
        }
    }


    /**
     * 垂直分页
     */
    private void renderVerticalPages() {
        // Same paging as renderHorizontalPages, but pages are cellHeight wide and cellWidth
        // tall, and glyphs are stacked downward along cellWidth. An oversized final glyph sets
        // lastSize to cellWidth rather than 0.
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));

        int strLength = text.length();

        // Pages here are cellHeight wide and cellWidth tall; col tracks the y position, and glyph
        // heights drive the paging.
        Bitmap bitmap = Bitmap.createBitmap(cellHeight, cellWidth, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        int spaceHeight = fontInterval;

        // 最大页数
        int maxLength = (int) (maxCharsPerFrame() / cellWidth) - 2;

        int col = 0;
        int row = 0;

        for (int i = 0; i < strLength; i++) {
            if (stopped) {
                return;
            }
            Bitmap bmpTmp = renderGlyph(i);

            if (stopped) {
                return;
            }

            // Null glyphs, from an out-of-range index or a stop, are skipped without touching the
            // page.
            if (bmpTmp == null) {
                continue;
            }

            if (stopped) {
                return;
            }

            // 日语竖排时的字符处理
            if (LocaleHelper.getInstance().getLocale().getLanguage().toLowerCase().equals("ja")) {
                // With a Japanese locale, characters in ROTATED_SYMBOLS are turned with
                // BitmapUtils.rotate(…, 1) before being stacked; other characters keep their
                // orientation.
                String subStr = "";
                try {
                    subStr = text.substring(i, i + 1);
                } catch (Exception e) {
                }

                if (stopped) {
                    return;
                }

                if (subStr.isEmpty()) {
                    continue;
                }

                if (stopped) {
                    return;
                }

                // 指定字符旋转
                if (ImageConstants.ROTATED_SYMBOLS.contains(subStr)) {
                    bmpTmp = BitmapUtils.rotate(bmpTmp, 1);
                }
            }

            if (stopped) {
                return;
            }

            //如果字图过大，保存当前页并跳至下一页
            if (bmpTmp.getHeight() + spaceHeight > cellWidth) {
                //将字图拷贝至当前页
                canvas.drawBitmap(bmpTmp, (cellHeight - bmpTmp.getWidth()) / 2, col, null);
                row++;

                //保存当前页
                savePngFile("Bitmap", bitmap, row - 1);

                //新建一页
                bitmap = Bitmap.createBitmap(cellHeight, cellWidth, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);

                if (i == strLength - 1) {
                    frameCount = row;
                    lastSize = cellWidth;
                    return;
                }
                col = 0;
                continue;
            }

            if (stopped) {
                return;
            }

            // Glyphs are centred across the strip: a 10-wide glyph on a 16-wide page is drawn at
            // x=3.
            canvas.drawBitmap(bmpTmp, (cellHeight - bmpTmp.getWidth()) / 2, col, null);

            boolean divideChar = false;

            //判断字符是否跨页
            int overflow = col + bmpTmp.getHeight();
            if (overflow > cellWidth) {
                divideChar = true;
            }

            col += bmpTmp.getHeight() + spaceHeight;

            if (stopped) {
                return;
            }

            //行满
            if (col == cellWidth) {
                // Exact fill along the height closes the page, as in the horizontal version.
                row++;
                savePngFile("Bitmap", bitmap, row - 1);
                bitmap = Bitmap.createBitmap(cellHeight, cellWidth, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);

                //最后一个字符处理
                if (i == strLength - 1) {
                    frameCount = row;
                    lastSize = cellWidth;
                    return;
                }
                col = 0;
                continue;
            }

            //超出一页，换页
            if (col > cellWidth) {
                int nextRow = row + 1;
                savePngFile("Bitmap", bitmap, row);
                bitmap = Bitmap.createBitmap(cellHeight, cellWidth, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bitmap);
                canvas.drawColor(Color.BLACK);

                int remain;
                if (divideChar) {
                    //将字图剩余部分放到新页开头
                    remain = col - spaceHeight - cellWidth;
                    // The split takes the bottom remain rows of the glyph and draws them at the
                    // top of the new page.
                    canvas.drawBitmap(Bitmap.createBitmap(bmpTmp, 0, bmpTmp.getHeight() - remain,
                            bmpTmp.getWidth(), remain), (cellHeight - bmpTmp.getWidth()) / 2, 0, null);
                    col = remain + spaceHeight;
                } else {
                    col -= cellWidth;
                    remain = 0;
                }

                //最后一个字符处理
                if (i == strLength - 1) {
                    if (divideChar) {
                        int tail = remain + spaceHeight;
                        if (tail > cellWidth) {
                            lastSize = cellWidth;
                            row += 2;
                            savePngFile("Bitmap", bitmap, nextRow);
                        } else {
                            lastSize = tail;
                            if (tail >= cellWidth) {
                                lastSize = cellWidth;
                            }
                            Bitmap copy = Bitmap.createBitmap(bitmap, 0, 0, cellHeight, cellWidth);
                            row += 2;
                            savePngFile("Bitmap", copy, nextRow);
                        }
                        nextRow = row;
                    } else if (col > 0 && col < cellWidth) {
                        // The blank final frame is cellHeight wide and col tall.
                        Bitmap blank = Bitmap.createBitmap(cellHeight, col, ImageConstants.BITMAP_CONFIG);
                        new Canvas(blank).drawColor(Color.BLACK);
                        row += 2;
                        savePngFile("Bitmap", blank, nextRow);
                        lastSize = col;
                        nextRow = row;
                    }
                    frameCount = nextRow;
                    return;
                }
                row = nextRow;
                continue;
            }

            //最后一个字符且不满一页
            if (i == strLength - 1) {
                savePngFile("Bitmap", bitmap, row);
                frameCount = row + 1;
                lastSize = col;
                return;
            }

            if (stopped) {
                return;
            }

            //达到最大页数
            if (row + 1 >= maxLength) {
                // The page limit works as in renderHorizontalPages, using the cell size as swapped
                // for vertical text.
                savePngFile("Bitmap", bitmap, row);
                frameCount = row + 1;
                lastSize = col;
                return;
            }

            if (stopped) {
                return;
            }
        }
    }

    /**
     * 取得指定位置的图片宽度
     */
    private int widthAt(int position) {
        // Returns 0 when stopped or when no frame exists at the position. splitIntoFrames then
        // treats the previous frame as absent.
        if (stopped)
            return 0;

        int result = 0;
        Bitmap image = item.loadFrameFile("Bitmap", position);
        if (image != null) {
            result = image.getWidth();
        }
        return result;
    }

    /**
     * 统计指定位置及之前连续的空白图片数
     */
    private int countBlankBefore(int imageIndex) {
        // Counts consecutive blank frames from imageIndex downward and stops at the first
        // non-blank one, reading frames through item.loadCoolBackgroundFrame(…, 1). With frames 3
        // and 4 blank and frame 2 not, countBlankBefore(4) is 2; an index below 0 gives 0.
        int blankCount = 0;

        while (imageIndex >= 0) {
            Bitmap one = item.loadCoolBackgroundFrame("Bitmap", imageIndex, 1);
            if (true == BitmapUtils.isBlank(one)) {
                blankCount++;
            } else {
                break;
            }

            imageIndex--;
        }

        return blankCount;
    }

    /**
     * 找到最后一张非空白图片
     */
    private Bitmap fetchLastPartial() {
        // Scans from the last frame backwards for the first frame that is not blank.
        Bitmap last = null;

        int i = frameCount;
        while (i > 0) {
            if (stopped) {
                return null;
            }

            last = item.loadFrameFile("Bitmap", i - 1);

            if (false == BitmapUtils.isBlank(last)) {
                //去除图片右侧的空白像素
                int no = BitmapUtils.countRightBlankColumns(last);
                // Only blank columns on the right are trimmed; any left padding stays.
                last = BitmapUtils.cropTrailing(last, 0, no);
                // frameCount becomes the position of that frame, so callers treat it and every
                // frame after it as already consumed.
                frameCount = i - 1;
                break;
            }
            i--;
        }

        // When every frame is blank, this returns frame 0 untrimmed and leaves frameCount
        // unchanged; when frameCount is 0, it returns null.
        return last;
    }

    /**
     * 获取最大字符数
     */
    private long maxCharsPerFrame() {
        // Integer division happens before scaling. For example, 100/16*4 gives 24, not 25. With a
        // gray level set, the division is by colorBytes first and then by cellHeight.
        long perRow = 0;
        // A non-zero gray level takes precedence over the colour type.
        if (0 != item.getSubtitle().getGrayLevel()) {
            perRow = item.getStartTime() / item.getSubtitle().getColorBytes() / cellHeight;
        } else {
            // Colour type 2 scales by 4, type 4 by 2, and any other type by 8.
            switch (item.getSubtitle().getColorType()) {
                case 2:
                    perRow = item.getStartTime() / cellHeight * 4L;
                    break;
                case 4:
                    perRow = item.getStartTime() / cellHeight * 2L;
                    break;
                default:
                    perRow = item.getStartTime() / cellHeight * 8L;
                    break;
            }
        }

        return perRow;
    }

    /**
     * 获取垂直排列字符的位图
     */
    private Bitmap renderGlyph(int index) {
        // Builds the trimmed bitmap of one character for vertical pages. It returns null when the
        // index is out of range or when stopped.
        String subStr = "";
        try {
            subStr = text.substring(index, index + 1);
        } catch (Exception e) {
        }

        // A failed substring leaves the literal "" in place, which this identity test detects; a
        // one-character substring is never that object.
        if (subStr == "") {
            return null;
        }

        if (stopped) {
            return null;
        }

        // 标记特殊字符，并告知父类前一字符是否为特殊字符
        if (ImageConstants.SPECIAL_SYMBOLS.contains(subStr)) {
            // A character in SPECIAL_SYMBOLS skips the colour rule and sets special. The next
            // ordinary character passes true to applyFontColorRule, and any other ordinary
            // character passes false.
            special = true;
        } else if (special) {
            super.applyFontColorRule(true);
            special = false;
        } else {
            super.applyFontColorRule(false);
        }

        FontMetrics fontMetricsTemp = paint.getFontMetrics();

        // The scratch height spans ascent to descent, rounded up, and the text is drawn with its
        // baseline at |ascent|, so the ascent starts at y=0.
        int frameHeightTmp = (int) Math.ceil(fontMetricsTemp.descent - fontMetricsTemp.ascent);

        // The width is the advance width, rounded up, plus italicOffset.
        Bitmap bmpTmp = Bitmap.createBitmap((int) Math.ceil(paint.measureText(subStr)) + italicOffset, frameHeightTmp, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmpTmp);
        canvas.drawColor(Color.BLACK);
        drawStrokedText(canvas, subStr, 0, Math.abs(fontMetricsTemp.ascent));

        int blankCellTop = 0;
        int blankCellBottom = 0;
        int blankCellLeft = 0;
        int blankCellRight = 0;

        Bitmap bmpGlyph = null;
        // A blank result, such as a space, keeps only the top-left quarter. The halving is integer
        // division before Math.ceil, so a 21×31 scratch image yields 10×15.
        if (true == BitmapUtils.isBlank(bmpTmp)) {
            //如果是空白图，则只取1/4大小的图片
            bmpGlyph = Bitmap.createBitmap(bmpTmp, 0, 0, (int) Math.ceil(bmpTmp.getWidth() / 2), (int) Math.ceil(bmpTmp.getHeight() / 2));
        } else {
            //去除图片上下左右的空白像素
            blankCellTop = BitmapUtils.countTopBlankRows(bmpTmp);
            blankCellBottom = BitmapUtils.countBottomBlankRows(bmpTmp);
            blankCellLeft = BitmapUtils.countLeftBlankColumns(bmpTmp);
            blankCellRight = BitmapUtils.countRightBlankColumns(bmpTmp);

            // Otherwise all four blank margins are cropped, leaving the glyph's ink bounds.
            bmpGlyph = BitmapUtils.cropBy(bmpTmp, blankCellTop, blankCellBottom, blankCellLeft, blankCellRight);
        }

        if (stopped) {
            return null;
        }

        // 字图高度超出时裁剪
        if (bmpGlyph.getHeight() > cellWidth) {
            // Heights above cellWidth are cut to cellWidth - fontInterval, or to cellWidth when
            // that difference is not positive. For example, 64 and 4 give 60.
            int cropWidth = cellWidth;
            int spaceHeight = fontInterval;
            if (cellWidth - spaceHeight > 0) cropWidth = cellWidth - spaceHeight;

            bmpGlyph = Bitmap.createBitmap(bmpGlyph, 0, 0, bmpGlyph.getWidth(), cropWidth);
        }

        return bmpGlyph;
    }

    /**
     * 获取字符的位图
     */
    private Bitmap renderCharBitmap(int index) {
        // Horizontal counterpart of renderGlyph. It returns null for characters that
        // StringUtils.isSkippable rejects, and when stopped.
        String subStr = "";
        try {
            subStr = text.substring(index, index + 1);
        } catch (Exception e) {
        }

        if (StringUtils.isSkippable(subStr)) {
            return null;
        }

        if (stopped) {
            return null;
        }

        // 标记特殊字符，并告知父类前一字符是否为特殊字符
        if (ImageConstants.SPECIAL_SYMBOLS.contains(subStr)) {
            special = true;
        } else if (special) {
            super.applyFontColorRule(true);
            special = false;
        } else {
            super.applyFontColorRule(false);
        }

        FontMetrics fontMetricsTemp = paint.getFontMetrics();

        int frameHeightTmp = (int) Math.ceil(fontMetricsTemp.descent - fontMetricsTemp.ascent);

        Bitmap bmpTmp = Bitmap.createBitmap((int) Math.ceil(paint.measureText(subStr)) + italicOffset, frameHeightTmp, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmpTmp);
        canvas.drawColor(Color.BLACK);
        drawStrokedText(canvas, subStr, 0, Math.abs(fontMetricsTemp.ascent));

        int blankCellTop = 0;
        int blankCellBottom = 0;
        int blankCellLeft = 0;
        int blankCellRight = 0;

        Bitmap bmpGlyph = null;
        if (true == BitmapUtils.isBlank(bmpTmp)) {
            //如果是空白图，则只取1/4大小的图片
            bmpGlyph = Bitmap.createBitmap(bmpTmp, 0, 0, (int) Math.ceil(bmpTmp.getWidth() / 2), (int) Math.ceil(bmpTmp.getHeight() / 2));
        } else {
            //去除图片上下左右的空白像素
            if (ImageConstants.OFFSET_SYMBOLS.contains(subStr)) {  //有指定偏移的符号，特殊处理
                // OFFSET_SYMBOLS keep their vertical placement: only the side margins are trimmed,
                // and top and bottom stay 0 unless the symbol is also in BASELINE_SYMBOLS.
                blankCellLeft = BitmapUtils.countLeftBlankColumns(bmpTmp);
                blankCellRight = BitmapUtils.countRightBlankColumns(bmpTmp);

                if (true == ImageConstants.BASELINE_SYMBOLS.contains(subStr)) {
                    blankCellBottom = BitmapUtils.countBottomBlankRows(bmpTmp);

                    // The top trim comes from the font size: scratch height 40, bottom blank 8 and
                    // font size 24 give 40-8-24+3 = 11 rows. A result of 0 or less falls back to 6
                    // plus the bottom count.
                    blankCellTop = frameHeightTmp - blankCellBottom - item.getSubtitle().getFontSize() + 3;
                    if (blankCellTop <= 0) blankCellTop = 6 + blankCellBottom;
                }
            } else {
                blankCellTop = BitmapUtils.countTopBlankRows(bmpTmp);
                blankCellBottom = BitmapUtils.countBottomBlankRows(bmpTmp);
                blankCellLeft = BitmapUtils.countLeftBlankColumns(bmpTmp);
                blankCellRight = BitmapUtils.countRightBlankColumns(bmpTmp);
            }

            bmpGlyph = BitmapUtils.cropBy(bmpTmp, blankCellTop, blankCellBottom, blankCellLeft, blankCellRight);
        }

        if (stopped) {
            return null;
        }

        // 字图宽度超出时裁剪
        if (bmpGlyph.getWidth() > cellWidth) {
            // The width cap mirrors renderGlyph: cellWidth 64 and fontInterval 4 cut an over-wide
            // glyph to its left 60 columns.
            int cropWidth = cellWidth;
            int spaceHeight = fontInterval;
            if (cropWidth - spaceHeight > 0) cropWidth = cropWidth - spaceHeight;

            bmpGlyph = Bitmap.createBitmap(bmpGlyph, 0, 0, cropWidth, bmpGlyph.getHeight());
        }

        return bmpGlyph;
    }

    /**
     * Runs the whole pipeline: text frames when flag bit 2 is set, colour effects for 0x20,
     * orientation, background for 0x200, and then the database updates. Any return or exception
     * inside the try reaches the finally block with saved false, which deletes the folders of the
     * set flags. listener.complete runs only after the transaction was marked successful.
     */
    private void renderFrame() {
        DatabaseManager db = null;
        boolean saved = false;

        try {
            super.initPaint();

            if ((item.getFlags() & 2) == 2) {
                if (false == item.getSubtitle().getIsHorizontalText()) {
                    // For vertical text, cellWidth and cellHeight are swapped so the layout code
                    // works along the strip; the matching swap back comes after the
                    // post-processing steps below.
                    swapDimensions();
                }

                byte effectTypeTmp = item.getSubtitle().getFontT();

                // 镜像处理
                if (true == item.getSubtitle().getMirrorFlag()) {
                    // Mirroring swaps effect types 1 and 3 and leaves 0 and 2 unchanged.
                    if (effectTypeTmp == 1) {
                        effectTypeTmp = 3;
                    } else if (effectTypeTmp == 3) {
                        effectTypeTmp = 1;
                    }
                }

                if (false == item.getSubtitle().getIsHorizontalText()) {
                    // Vertical text shifts the type by one with wrap-around, 0→1, 1→2, 2→3 and
                    // 3→0, and the shifted value chooses the branch below.
                    byte verticalType = (byte) (effectTypeTmp + 1);

                    if (verticalType == 4) {
                        verticalType = 0;
                    }

                    // effectType is recomputed from the shifted type and the current effectType
                    // through item.rotateOrientationLeft.
                    effectType = item.rotateOrientationLeft(verticalType, this.effectType);

                    // When fontT is non-zero, in-effect index 5 maps to 3, 3 to 5, 4 to 2 and 2 to
                    // 4; other indices keep the value just computed.
                    if (item.getSubtitle().getFontT() != 0) {
                        if (item.getSubtitle().getInEffectsIndex() == 5) {
                            effectType = 3;
                        } else if (item.getSubtitle().getInEffectsIndex() == 3) {
                            effectType = 5;
                        } else if (item.getSubtitle().getInEffectsIndex() == 4) {
                            effectType = 2;
                        } else if (item.getSubtitle().getInEffectsIndex() == 2) {
                            effectType = 4;
                        }
                    }

                    effectTypeTmp = verticalType;
                }

                switch (effectTypeTmp) {
                    case 0:
                        // A fontInterval of -1 selects chunked line layout; any other value lays
                        // glyphs out one by one with that gap.
                        if (fontInterval == -1) {
                            if (!tryFitLines()) {
                                return;
                            }
                            if (stopped) {
                                return;
                            }
                        } else {
                            renderHorizontalPages();
                            if (stopped) {
                                return;
                            }

                            //处理最后一幅图
                            if (effectType != 3 && effectType != 2) {
                                padLastBitmap();
                            }
                        }

                        if (stopped) {
                            return;
                        }

                        // Effect 3, or 2 when mirrored, rebuilds the frames backwards through
                        // finalizeTempFile, which leaves index entries in Bitmap.
                        if (!item.getSubtitle().getMirrorFlag()) {
                            if (effectType == 3) {
                                finalizeTempFile();
                                // After the rebuild, Bitmap holds index frames.
                                frameCount = index;
                            }
                        } else {
                            if (effectType == 2) {
                                finalizeTempFile();
                                frameCount = index;
                            }
                        }

                        if (stopped) {
                            return;
                        }
                        break;
                    case 1:
                        renderVerticalPages();
                        if (stopped) {
                            return;
                        }

                        // Vertical pages are turned with applyOrientation(3, …) before the merge
                        // step.
                        applyOrientation(3, frameCount);

                        if (stopped) {
                            return;
                        }

                        if (!item.getSubtitle().getMirrorFlag()) {
                            if (effectType == 3) {
                                mergeLeftAligned();
                            }
                        } else {
                            if (effectType == 2) {
                                mergeLeftAligned();
                            }
                        }

                        if (stopped) {
                            return;
                        }

                        if (effectType != 3 && effectType != 2) {
                            padLastBitmap();
                        }
                        break;
                    case 2:
                        // This branch lays lines out from the left, overriding the horizontal
                        // position that composeRow would otherwise use.
                        fontPositionX = 0;
                        if (fontInterval == -1) {
                            if (!tryFitLines()) {
                                return;
                            }
                            if (stopped) {
                                return;
                            }
                        } else {
                            renderHorizontalPages();
                        }

                        if (stopped) {
                            return;
                        }

                        // Effect 3 (2 when mirrored) only turns the frames with
                        // applyOrientation(2, …). Other effects go through mergeRightAligned,
                        // after which Bitmap holds index frames.
                        if (!item.getSubtitle().getMirrorFlag()) {
                            if (effectType == 3) {
                                super.applyOrientation(2, frameCount);
                            } else {
                                mergeRightAligned();
                                frameCount = index;
                            }
                        } else {
                            if (effectType == 2) {
                                applyOrientation(2, frameCount);
                            } else {
                                mergeRightAligned();
                                frameCount = index;
                            }
                        }

                        if (stopped) {
                            return;
                        }

                        if (effectType != 3 && effectType != 2) {
                            padLastBitmap();
                        }
                        break;
                    case 3:
                        renderVerticalPages();
                        if (stopped) {
                            return;
                        }

                        // Vertical pages in this branch are turned with applyOrientation(1, …).
                        // Effect 2 (3 when mirrored) is then merged by mergeRightAlignedFrames.
                        applyOrientation(1, frameCount);

                        if (!item.getSubtitle().getMirrorFlag()) {
                            if (effectType == 2) {
                                mergeRightAlignedFrames();
                            }
                        } else {
                            if (effectType == 3) {
                                mergeRightAlignedFrames();
                            }
                        }

                        if (stopped) {
                            return;
                        }

                        if (effectType != 3 && effectType != 2) {
                            padLastBitmap();
                        }
                        break;
                    default:
                        break;
                }

                if (stopped) {
                    return;
                }

                //处理最后一幅图
                if (!item.getSubtitle().getLoopFlag()) {
                    padTailFrame();
                }

                if (stopped) {
                    return;
                }

                // A lastSize of 0 means the final frame counts as full.
                if (lastSize == 0) {
                    lastSize = cellWidth;
                }
                // The final width and frame count are written to the subtitle.
                item.getSubtitle().setLastBmpLength(lastSize);
                item.getSubtitle().setImageNum(frameCount);

                if (stopped) {
                    return;
                }

                //整体偏移
                if (fontScaleY > 0) {
                    applyVerticalOffset(frameCount);
                }

                if (stopped) {
                    return;
                }

                //背景色填充
                if ((item.getSubtitle().getColorEffectContent().isEmpty())
                        && (item.getSubtitle().getPartitionColorRGB() != 0xFF000000)) {
                    super.applyPartitionColor(frameCount);
                }

                // Restores cellWidth and cellHeight after the earlier swap for vertical text.
                if (false == item.getSubtitle().getIsHorizontalText()) {
                    swapDimensions();
                }

                if (stopped) {
                    return;
                }

                // The element is recorded as one row of frameCount columns.
                item.setEndRow(1);
                item.setEndCol(frameCount);

                if (stopped) {
                    return;
                }
            }

            //颜色变化处理
            if (stopped) {
                return;
            }

            // Colour effects run for flag 0x20; static effects on vertical text are prepared with
            // the cell size swapped.
            if ((item.getFlags() & 0x20) == 0x20) {
                if (false == item.getSubtitle().getIsHorizontalText() && item.getSubtitle().getColorEffectStatic()) {
                    swapDimensions();
                }

                //颜色变化
                prepareColorEffects();

                if (false == item.getSubtitle().getIsHorizontalText() && item.getSubtitle().getColorEffectStatic()) {
                    swapDimensions();
                }
            }

            if (stopped) {
                return;
            }

            // Static colour effects are blended into the frameCount frames when effect content
            // exists.
            if ((!item.getSubtitle().getColorEffectContent().isEmpty())
                    && (item.getSubtitle().getColorEffectStatic())) {
                super.blendBitmaps(frameCount);
            }

            if (stopped) {
                return;
            }

            // Mirrored subtitles go through applyColorFilter(frameCount, 0).
            if (item.getSubtitle().getMirrorFlag() == true) {
                super.applyColorFilter(frameCount, 0);
            }

            if (stopped) {
                return;
            }

            // Vertical text gets applyOrientation(1, …) here, and the subtitle's own orientation
            // below applies on top of it; orientation 0 or any other value adds nothing.
            if (false == item.getSubtitle().getIsHorizontalText()) {
                super.applyOrientation(1, frameCount);
            }

            //页面方向
            switch (item.getSubtitle().getOrientationT()) {
                case 1:
                    super.applyOrientation(1, frameCount);
                    break;
                case 2:
                    super.applyOrientation(2, frameCount);
                    break;
                case 3:
                    super.applyOrientation(3, frameCount);
                    break;
            }

            if (stopped) {
                return;
            }

            if ((item.getFlags() & 0x200) == 0x200) {
                // Background frames are prepared only for flag 0x200.
                prepareBackground();
            }

            if (stopped) {
                return;
            }

            // The display and partition recreate flags and the element's own row are written
            // inside one transaction. A stop between the writes returns before the transaction is
            // marked successful.
            db = DatabaseManager.getInstance();
            db.init(item.getContext());
            db.beginTransaction();
            (new DisplayDao(db.getDatabase())).executeReCreateUpdate(new String[]{ //update display recreate flag
                    "1", item.getSubtitle().getCompanyID(),
                    item.getSubtitle().getDisplayID()});
            if (stopped) {
                return;
            }
            (new PartitionDao(db.getDatabase())).updateReCreateFlag(new String[]{ // update partition recreate flag
                    "1", item.getSubtitle().getCompanyID(),
                    item.getSubtitle().getDisplayID(),
                    item.getSubtitle().getProgramID(),
                    item.getSubtitle().getProgramID(),
                    "0",
                    item.getSubtitle().getProgramID()});
            if (stopped) {
                return;
            }
            item.getSubtitle().setReCreate(true);
            item.updateInDatabase(db.getDatabase());
            if (stopped) {
                return;
            }
            db.setTransactionSuccessful();
            saved = true;
        } catch (Exception e) {
        } finally {
            // Runs on every exit, including swallowed exceptions; the transaction is ended and
            // released only when db was obtained.
            if (db != null) {
                db.endTransaction();
                db.release();
            }
            // 未完成时删除生成的中间文件
            if (!saved) {
                // Only the folders that belong to the flags set on the element are deleted.
                if ((item.getFlags() & 2) == 2) {
                    FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));
                    FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "BitmapTmp"));
                    FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Content"));
                }
                if ((item.getFlags() & 0x20) == 0x20) {
                    FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "ColorEffect"));
                }
                if ((item.getFlags() & 0x200) == 0x200) {
                    FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "CoolBackground"));
                }
            }

            // Both flags are set on every exit path, whether or not the run succeeded.
            stopped = true;
            finished = true;
            if (saved && listener != null)
                listener.complete();
        }
    }


    /**
     * 补全尾部图片数据
     */
    private void padTailFrame() {
        // Runs only for effectType 2 or 3. It pushes the trimmed last frame to the left edge (2)
        // or the right edge (3) and sets lastSize to cellWidth. A frame whose blank columns
        // cover the width is left as it is.
        if (effectType != 3 && effectType != 2) return;

        // Reads the last frame, so frameCount must be at least 1.
        Bitmap bitmap = item.loadFrameFile("Bitmap", frameCount - 1);

        int blankCellLeft = BitmapUtils.countLeftBlankColumns(bitmap);
        int blankCellRight = BitmapUtils.countRightBlankColumns(bitmap);

        if (blankCellLeft + blankCellRight >= cellWidth) {
            return;
        }

        if (stopped) {
            return;
        }

        //取图
        Bitmap bmpTrunc = BitmapUtils.cropTrailing(bitmap, blankCellLeft, blankCellRight);

        Bitmap bmpNew = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmpNew);
        canvas.drawColor(Color.BLACK);

        // 调整位置
        switch (effectType) {
            case 2:
                canvas.drawBitmap(bmpTrunc, 0, 0, null);
                lastSize = cellWidth;
                break;
            case 3:
                canvas.drawBitmap(bmpTrunc, cellWidth - bmpTrunc.getWidth(), 0, null);
                lastSize = cellWidth;
        }


        if (stopped) {
            return;
        }

        // The result overwrites the last frame in place.
        savePngFile("Bitmap", bmpNew, frameCount - 1);
    }

    /**
     * 追加空白帧
     */
    private void addBlankFrames(int blankWidth) {
        // Appends blank BitmapTmp entries that together are blankWidth pixels wide, each at most
        // cellWidth. Example: cellWidth 64 and blankWidth 150 give two full 64-wide entries and
        // one of 22; a width up to 64 gives a single entry of that width.
        Bitmap bmp = null;
        Canvas canvas = null;

        //扩展数量
        if (blankWidth > cellWidth) {
            int count = (int) Math.floor(blankWidth / cellWidth);
            for (int i = 0; i < count; i++) {
                if (stopped) {
                    return;
                }

                //全屏
                bmp = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
                canvas = new Canvas(bmp);
                canvas.drawColor(Color.BLACK);
                savePngFile("BitmapTmp", bmp, index++);
            }

            //剩余
            bmp = Bitmap.createBitmap(blankWidth - cellWidth * count, cellHeight, ImageConstants.BITMAP_CONFIG);
            canvas = new Canvas(bmp);
            canvas.drawColor(Color.BLACK);

            if (stopped) {
                return;
            }

            savePngFile("BitmapTmp", bmp, index++);
        } else {
            bmp = Bitmap.createBitmap(blankWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
            canvas = new Canvas(bmp);
            canvas.drawColor(Color.BLACK);

            if (stopped) {
                return;
            }

            savePngFile("BitmapTmp", bmp, index++);
        }
    }

    /**
     * 将传入的一幅图片分为多幅
     */
    private int splitIntoFrames(Bitmap newBmp, int count, boolean blankCheck) {
        // Appends newBmp to the frame sequence starting at index count and returns the next free
        // index. First it fills the unused right part of the previous frame, unless that frame is
        // missing (width 0) or already full. Then it cuts the rest into cellWidth slices.
        // Example: frame 64, previous width 40, newBmp 150. Then 24 columns go into frame count-1,
        // and the remaining 126 become ceil(126/64)=2 frames: columns 24..87 and 88..149 (62
        // wide).
        if (stopped)
            return 0;

        int width = 0;
        Bitmap bmpTmp = null;

        //上一幅图
        int lastWidth = widthAt(count - 1);

        //组合同行图片
        if (lastWidth != 0 && lastWidth != cellWidth) {
            // Only a previous frame that exists and is narrower than cellWidth gets filled; width
            // is its free space.
            width = cellWidth - lastWidth;

            Bitmap lastBmp = item.loadFrameFile("Bitmap", count - 1);

            // A newBmp narrower than the free space is used whole, so width never exceeds newBmp's
            // width.
            if (newBmp.getWidth() <= width) {
                width = newBmp.getWidth();
            }
            Bitmap nextBmp = Bitmap.createBitmap(newBmp, 0, 0, width, cellHeight);

            if (stopped) {
                return 0;
            }

            // composeRow returns a full cellWidth frame, so after this the previous frame counts
            // as full for the next call.
            bmpTmp = composeRow(lastBmp, nextBmp);

            if (bmpTmp == null) {
                return 0;
            }

            if (stopped) {
                return 0;
            }

            deleteImage("Bitmap", count - 1);

            if (stopped) {
                return 0;
            }

            savePngFile("Bitmap", bmpTmp, count - 1);
        }

        if (stopped) {
            return 0;
        }

        //填充其他图片
        double frameCountRemaining = 1.0 * (newBmp.getWidth() - width) / cellWidth;
        // This local frameCount hides the inherited field, which the method leaves unchanged. A
        // remaining width of 126 with cellWidth 64 gives ceil(1.97)=2 slices.
        int frameCount = (int) Math.ceil(frameCountRemaining);
        // On the last line, when nothing is left after filling the previous frame, no new frame is
        // made.
        if (blankCheck && frameCount == 0) {
            return count;
        }

        for (int i = 0; i < frameCount; i++) {
            if (stopped) {
                return 0;
            }
            if (i == frameCount - 1) { // 最后一帧
                if (blankCheck == false) {
                    bmpTmp = Bitmap.createBitmap(newBmp, width, 0, newBmp.getWidth() - width, cellHeight);
                } else {
                    // On the last line a blank final slice is dropped and lastSize becomes
                    // cellWidth. A non-blank one goes through composeRow, so it is placed on a
                    // full frame according to fontPositionX.
                    bmpTmp = Bitmap.createBitmap(newBmp, width, 0, newBmp.getWidth() - width, cellHeight);

                    //自动删除空白帧
                    if (BitmapUtils.isBlank(bmpTmp) == true) {
                        lastSize = cellWidth;
                        return count;
                    }
                    bmpTmp = composeRow(bmpTmp, null);
                }
            } else {
                // Middle slices are exactly cellWidth columns, starting at width.
                bmpTmp = Bitmap.createBitmap(newBmp, width, 0, cellWidth, cellHeight);
            }

            if (stopped) {
                return 0;
            }

            // bmpTmp is null only when composeRow saw a stop, and then nothing is saved.
            if (bmpTmp != null) {
                savePngFile("Bitmap", bmpTmp, count);
            }

            // width becomes the start column of the next slice in newBmp.
            width += cellWidth;
            count++;
        }

        return count;
    }

    /**
     * 生成多行字符
     */
    private boolean layoutLines(ArrayList<String> content, int fontSize) {
        // For each chunk this renders the text strip, trims its top and bottom, fits it to
        // cellHeight and splits it into frames. Any Error or Exception ends the attempt with
        // false, so tryFitLines moves on to shorter chunks.
        if (stopped) {
            return false;
        }

        boolean ok = false;

        try {
            int count = 0;

            //每幅画面最大字符数
            long maxCharactersPerScreen = maxCharsPerFrame();

            FontMetrics fontMetricsTemp = paint.getFontMetrics();
            // Every chunk is drawn on a strip as tall as the font's ascent-to-descent range,
            // rounded up.
            int frameHeightTmp = (int) Math.ceil(fontMetricsTemp.descent - fontMetricsTemp.ascent);

            // totalSize is the running pixel width of the chunks, compared directly with the value
            // from maxCharsPerFrame.
            int totalSize = 0;

            boolean isZh = false;
            int blankSpace = 0;

            boolean lineAuto = false;

            int i;
            for (i = 0; i < content.size(); i++) {
                Bitmap newBmp = null;

                if (stopped) {
                    return false;
                }

                String str = content.get(i).toString();

                // blankSpace is the number of frames the chunk's trailing spaces span: 70 pixels
                // of spaces with cellWidth 64 give ceil(1.09)=2. Chunks without trailing spaces
                // keep the previous value.
                String subStr = StringUtils.getTrailingSpaces(str);
                if (!subStr.isEmpty()) {
                    int wordSpace = (int) Math.ceil(paint.measureText(subStr));
                    blankSpace = (int) Math.ceil((float) wordSpace / cellWidth);
                }

                int strLength = (int) Math.ceil(paint.measureText(str));

                totalSize += strLength;

                // Once the running width passes the limit, this chunk is cut to the allowed part
                // and isZh makes the loop end after it. A limit of 1000, a running total of 1100
                // and a chunk width of 300 give 200.
                if (totalSize > maxCharactersPerScreen) {
                    isZh = true;
                    strLength = strLength - (int) (totalSize - maxCharactersPerScreen);
                }

                // The strip is strLength plus italicOffset wide; when strLength was cut, the rest
                // of the drawn text falls outside it.
                newBmp = Bitmap.createBitmap(strLength + italicOffset, frameHeightTmp, ImageConstants.BITMAP_CONFIG);
                Canvas canvas = new Canvas(newBmp);

                canvas.drawColor(Color.BLACK);

                drawStrokedText(canvas, str, 0, Math.abs(fontMetricsTemp.ascent));

                //去除图片上、下边的空白像素
                int blankCellTop = BitmapUtils.countTopBlankRows(newBmp);
                int blankCellBottom = BitmapUtils.countBottomBlankRows(newBmp);
                newBmp = BitmapUtils.cropLeading(newBmp, blankCellTop, blankCellBottom);

                //高度调整
                newBmp = fitHeight(newBmp);

                if (newBmp == null) {
                    return false;
                }

                // Only the last chunk uses blankCheck, which drops a blank final slice and aligns
                // a partial one.
                if (i != content.size() - 1) {
                    count = splitIntoFrames(newBmp, count, false);
                } else {
                    count = splitIntoFrames(newBmp, count, true);
                }

                //判断空行数是否小于此字号此屏的总空行数
                int countBlank = countBlankBefore(count - 1);

                // countBlank is the run of blank frames ending at the newest frame. More than
                // blankSpace fails this attempt.
                if (countBlank > blankSpace) {
                    return false;
                } else {
                    if (isZh) {
                        lineAuto = true;
                        break;
                    }
                }
            }

            // After a cut, the newest frame is re-laid with composeRow so that it is aligned by
            // fontPositionX.
            if (lineAuto) {
                reflowLine(count - 1);
                if (stopped) {
                    return false;
                }
            }

            // frameCount is set only on success; a caught Error or Exception leaves it and returns
            // false.
            frameCount = count;

            ok = true;

        } catch (Error er) {
        } catch (Exception e) {
        }

        return ok;
    }


    /**
     * 重排指定位置的图片
     */
    private void reflowLine(int count) {
        // Loads the frame at count and, when present, saves it back through composeRow with no
        // second image. A frame already cellWidth wide is drawn unchanged at x=0.
        Bitmap bitmap = item.loadFrameFile("Bitmap", count);
        Bitmap newBmp = null;
        if (bitmap != null) {
            newBmp = composeRow(bitmap, null);

            if (stopped) {
                return;
            }

            savePngFile("Bitmap", newBmp, count);
        }
    }


    /**
     * 右对齐-处理结尾数据
     */
    private void mergeRightAligned() {
        // Each frame is turned with BitmapUtils.rotate(…, 2) and walked from last to first. The
        // seed is the rightmost lastSize columns of the final frame, and carryRight appends each
        // earlier frame after it. lastSize must be between 1 and the frame's width for the seed
        // crop.
        int i = frameCount;
        while (i > 0) {
            if (stopped) {
                return;
            }
            Bitmap one = item.loadFrameFile("Bitmap", i - 1);
            one = BitmapUtils.rotate(one, 2);
            if (i == frameCount) {
                // A lastSize of 40 on a 64-wide frame keeps columns 24..63 as entry 0.
                savePngFile("BitmapTmp", Bitmap.createBitmap(one, one.getWidth() - lastSize, 0, lastSize, one.getHeight()), index++);
            } else {
                Bitmap lastBmp = loadPng("BitmapTmp", index - 1);
                carryRight(lastBmp, one);
            }
            i--;
        }

        if (stopped) {
            return;
        }

        //保证BitmapTmp中的最后一幅图片满屏
        alignTempLeft(index - 1);

        //将BitmapTmp的数据移动到Bitmap中
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        // The last entry was first padded from the left by alignTempLeft, which also set lastSize.
        // The old frames are then removed and BitmapTmp is renamed to Bitmap, after which the
        // caller sets frameCount to index.
        File fileOri = new File(item.getPartitionDir() + File.separator + "BitmapTmp");
        if (fileOri.exists()) {
            fileOri.renameTo(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        }
    }

    /**
     * 保证图片为满屏，左对齐
     */
    private void alignTempLeft(int position) {
        // lastSize records the content width before padding, so it keeps the real width even
        // though the stored entry becomes cellWidth wide.
        Bitmap one = loadPng("BitmapTmp", position);
        lastSize = one.getWidth();
        if (one.getWidth() == cellWidth) {
            //为满屏
            return;
        }
        //不为满屏
        Bitmap bmpTmp = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
        Canvas canvas = new Canvas(bmpTmp);
        canvas.drawColor(Color.BLACK);
        // The padded image replaces the entry at the same position, so index does not change.
        canvas.drawBitmap(one, 0, 0, null);
        deleteImage("BitmapTmp", position);
        savePngFile("BitmapTmp", bmpTmp, position);
    }

    /**
     * 保证图片为满屏，右对齐
     */
    private void alignTempRight(int position) {
        // lastSize is taken before padding, as in alignTempLeft. The content is then placed
        // against the right edge.
        Bitmap one = loadPng("BitmapTmp", position);
        lastSize = one.getWidth();
        if (one.getWidth() == cellWidth) {
            //为满屏
            return;
        } else {
            if (stopped) {
                return;
            }
            //不为满屏
            Bitmap bmpTmp = Bitmap.createBitmap(cellWidth, cellHeight, ImageConstants.BITMAP_CONFIG);
            Canvas canvas = new Canvas(bmpTmp);
            canvas.drawColor(Color.BLACK);
            // A 40-wide entry on a 64-wide frame is drawn at x=24.
            canvas.drawBitmap(one, cellWidth - one.getWidth(), 0, null);
            if (stopped) {
                return;
            }
            deleteImage("BitmapTmp", position);

            if (stopped) {
                return;
            }
            savePngFile("BitmapTmp", bmpTmp, position);
        }
    }

    /**
     * 交换帧的宽高
     */
    private void swapDimensions() {
        // Called in pairs in renderFrame; between the two calls, cellWidth holds the strip length
        // of vertical text.
        int width = cellWidth;
        cellWidth = cellHeight;
        cellHeight = width;
    }

    /**
     * 左对齐-处理结尾数据
     */
    private void mergeLeftAligned() {
        // Walks from the last frame to the first. The seed is the leftmost lastSize columns of
        // the final frame, and carryLeft places each earlier frame to its left. The last entry is
        // then right-aligned to full width.
        Bitmap one = null;

        int i = frameCount;
        while (i > 0) {
            if (stopped) {
                return;
            }
            one = item.loadFrameFile("Bitmap", i - 1);
            if (i == frameCount) {
                // A lastSize of 40 keeps columns 0..39 of the final frame as entry 0.
                savePngFile("BitmapTmp", Bitmap.createBitmap(one, 0, 0, lastSize, one.getHeight()), index++);
            } else {
                Bitmap lastBmp = loadPng("BitmapTmp", index - 1);
                carryLeft(one, lastBmp);
            }
            i--;
        }

        if (stopped) {
            return;
        }

        //保证BitmapTmp中的最后一幅图片满屏
        alignTempRight(index - 1);

        //将BitmapTmp的数据移动到Bitmap中
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        File fileOri = new File(item.getPartitionDir() + File.separator + "BitmapTmp");
        if (fileOri.exists()) {
            fileOri.renameTo(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        }
    }

    /**
     * 右对齐-处理结尾数据
     */
    private void mergeRightAlignedFrames() {
        // Same rebuild as mergeRightAligned, but the frames are not turned first. The seed is the
        // rightmost lastSize columns of the final frame, carryRight appends each earlier frame
        // from last to first, and alignTempLeft pads the last entry before BitmapTmp replaces
        // Bitmap. Example: lastSize 40 on a 64-wide frame keeps columns 24..63.
        Bitmap one = null;

        int i = frameCount;
        while (i > 0) {
            if (stopped) {
                return;
            }
            one = item.loadFrameFile("Bitmap", i - 1);

            if (i == frameCount) {
                savePngFile("BitmapTmp", Bitmap.createBitmap(one, one.getWidth() - lastSize, 0, lastSize, one.getHeight()), index++);
            } else {
                Bitmap lastBmp = loadPng("BitmapTmp", index - 1);
                carryRight(lastBmp, one);
            }

            i--;
        }

        if (stopped) {
            return;
        }

        //保证BitmapTmp中的最后一幅图片满屏
        alignTempLeft(index - 1);

        //将BitmapTmp的数据移动到Bitmap中
        FileUtils.deleteRecursively(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        File fileOri = new File(item.getPartitionDir() + File.separator + "BitmapTmp");
        if (fileOri.exists()) {
            fileOri.renameTo(new File(item.getPartitionDir() + File.separator + "Bitmap"));
        }
    }

    /**
     * 切分文字
     */
    private ArrayList<String> splitTextChunks(String str, int fontSize) {
        // Cuts str into consecutive pieces of fontSize characters, with a shorter last piece.
        // Length 2500 with 1024 gives ceil(2.44)=3 pieces of 1024, 1024 and 452; an empty string
        // gives an empty list, as does a stop.
        ArrayList<String> content = new ArrayList<String>();

        if (stopped) {
            return content;
        }

        StringBuilder chunks = new StringBuilder(str);

        // A length that is an exact multiple gives full pieces only: 2048 with 1024 gives two.
        int chunkCount = (int) Math.ceil(str.length() * 1.0 / fontSize);

        int i;
        for (i = 0; i < chunkCount; i++) {
            if (stopped) {
                return new ArrayList<String>();
            }

            String piece;

            if (i == chunkCount - 1) {
                piece = chunks.substring(i * fontSize, str.length());
            } else {
                piece = chunks.substring(i * fontSize, (i + 1) * fontSize);
            }

            content.add(piece);
        }

        return content;
    }


    @Override
    public void run() {
        this.text = item.getSubtitle().getText();
        // effectType starts as the in-effect index and is then passed with the orientation through
        // item.rotateOrientationLeft.
        this.effectType = item.getSubtitle().getInEffectsIndex();
        this.effectType = item.rotateOrientationLeft(item.getSubtitle().getOrientationT(), this.effectType);

        //反转显示文字
        if (true == LocaleHelper.getInstance().isCjkLanguage()) {
            // For CJK locales, the text is reversed when word direction is false and the effect is
            // 2, 3, 6 or 7 for horizontal text, or 4, 5, 8 or 9 for vertical text.
            if (item.getSubtitle().getIsHorizontalText()) {
                if ((effectType == 2 ||
                        effectType == 3 ||
                        effectType == 6 ||
                        effectType == 7)) {
                    if (item.getSubtitle().getWordDirection() == false) {
                        text = StringUtils.reverse(text);
                    }
                }
            } else {
                if ((effectType == 4 ||
                        effectType == 5 ||
                        effectType == 8 ||
                        effectType == 9)) {
                    if (item.getSubtitle().getWordDirection() == false) {
                        text = StringUtils.reverse(text);
                    }
                }
            }
        }

        // renderFrame does all rendering and saving, and its finally block sets stopped and
        // finished.
        renderFrame();
    }

}
