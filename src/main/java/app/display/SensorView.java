/*
 * Renders a sensor partition from image strips instead of fonts: frame 0 of the "Bitmap" resource
 * holds 15 equal-width glyphs for "0123456789.+-%*", frame 1 holds a unit image and frame 2 a
 * caption image. drawDecorations checks the stop flag and the visible range, then drawClipped
 * clips the canvas to the partition, asks renderBitmap for a partition-sized bitmap and draws it.
 * renderBitmap picks either a free layout that uses the stored caption and value positions, or a
 * packed layout that joins caption and value with a gap. onPositionChanged reloads fonts, resizes
 * the model and calls updateSpaceWidth, which stores the gap that the packed layout later reads
 * back from the model.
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

import app.config.ImageConstants;
import app.db.FontDao;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.StringUtils;

import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.FontModel;
import com.fk189.fkshow.model.SensorModel;

import java.io.File;

public abstract class SensorView extends PartitionRenderer {


    public SensorView(Context context, SensorModel sensorModel) {
        super(context, sensorModel);

        // A typed reference to the same model object given to the superclass, so rendering can
        // read sensor-specific getters.
        this.sensorModel = sensorModel;
    }

    private SensorModel sensorModel = null;
    private FontModel contentFont = null;
    /**
     * Each typeface starts as Typeface.DEFAULT and is replaced in onPositionChanged by the
     * typeface for the font found under the model's font ID.
     */
    private Typeface contentTypeface = Typeface.DEFAULT;
    private FontModel unitFont = null;
    private Typeface unitTypeface = Typeface.DEFAULT;
    private FontModel textFont = null;
    private Typeface textTypeface = Typeface.DEFAULT;

    // 读取文件
    private Bitmap getCharBitmap(int cn, byte tn, int charCount){
        String coolName = "Bitmap";
        // Returns null when the frame cannot be loaded, and renderString then skips that
        // character.
        Bitmap bm = loadFrameFile(coolName, tn);
        if (bm == null){
            return null;
        }

        // Glyph width is integer division, so a 150-pixel strip with 15 glyphs gives 10-pixel
        // slices and glyph 5 is cut from x 50 to 60; leftover columns at the right edge are never
        // read.
        int charWidth = bm.getWidth()/charCount;

        return Bitmap.createBitmap(bm, cn * charWidth, 0, charWidth, bm.getHeight());
    }

    // 处理字符串
    private Bitmap renderString(String content){

        Bitmap contentBM = null;

        for (int i=0; i<content.length(); i++ ) {
            String ns = content.substring(i, i + 1);
            // The index in this string is the glyph's slot in the strip; any other character gives
            // -1 and is dropped without leaving a gap.
            int cn = "0123456789.+-%*".indexOf(ns);
            if (cn >= 0) {
                Bitmap bm = getCharBitmap(cn, (byte) 0, 15);
                if (bm != null) {
                    contentBM = combineBitmaps(sensorModel.getOrientationT(), contentBM, bm);
                }
            }
        }

        // The unit image is required: if frame 1 cannot be loaded, null is returned even when
        // digits were built.
        Bitmap indexBitmap = loadCoolBackgroundFrame("Bitmap", 1, 1);
        if (indexBitmap == null){
            return null;
        }
        // For orientations 0 and 1 the unit follows the digits; for 2 and 3 it goes first, pairing
        // with the reversed string that callers pass for those orientations.
        if (sensorModel.getOrientationT() == 0 || sensorModel.getOrientationT() == 1) {
            contentBM = super.combineBitmaps(sensorModel.getOrientationT(), contentBM, indexBitmap);
        }else{
            contentBM = super.combineBitmaps(sensorModel.getOrientationT(), indexBitmap, contentBM);
        }

        return contentBM;
    }

    // 渲染bitmap
    private Bitmap renderContent(Paint paint, boolean isPause, float scale) {

        // 创建一个新的bitmap
        int destWidth = getScaledOrientedWidth((byte) 0, scale);
        // The canvas is built in orientation 0 and rotated at the end, so model positions are read
        // in unrotated coordinates.
        int destHeight = getScaledOrientedHeight((byte) 0, scale);

        Bitmap destBitmap = Bitmap.createBitmap(destWidth, destHeight, ImageConstants.BitmapConfigs.DEFAULT);

        Canvas destCanvas = new Canvas(destBitmap);
        destCanvas.drawColor(Color.BLACK);

        Bitmap textBitmap = null;
        Bitmap indexBitmap = null;

        // 渲染text
        if (sensorModel.getTextSelect() && !sensorModel.getTextValue().isEmpty()) {
            textBitmap = loadCoolBackgroundFrame("Bitmap", 2, 1);
            // Model coordinates are multiplied by the preview scale and truncated, so a text X of
            // 5 at scale 2.5 becomes 12.
            int paintX = (int) (sensorModel.getTextX() * scale);
            int paintY = (int) (sensorModel.getTextY() * scale);
            drawAligned(sensorModel.getOrientationT(), destCanvas, paint, scale,
                    paintX, paintY, textBitmap);
        }

        // A pause returns null after the caption was already drawn, so the caller draws nothing
        // for this pass.
        if (isPause) {
            return null;
        }
        // 计算内容并且重绘内容
        String content = sensorModel.getDrawContent();
        // Orientations 2 and 3 reverse the characters before the strip is built and the canvas
        // rotated.
        if (sensorModel.getOrientationT() == 2 || sensorModel.getOrientationT() == 3){
            content = StringUtils.reverse(content);
        }
        indexBitmap = renderString(content);
        int paintX = (int) (sensorModel.getContentX() * scale);
        int paintY = (int) (sensorModel.getContentY() * scale);
        drawAligned(sensorModel.getOrientationT(), destCanvas, paint, scale,
                paintX, paintY, indexBitmap);

        return super.rotateBackground(sensorModel.getOrientationT(), destBitmap);
    }

    private Bitmap renderBitmap(Paint paint, boolean isPause, float scale) {
        // The single-select flag chooses the packed layout; otherwise caption and value are drawn
        // at their own stored positions.
        if (sensorModel.getSingleSelect()) {
            // 排版
            return renderSingleSelect(paint, isPause, scale);
        }else{
            // 绘制bitmap
            return renderContent(paint, isPause, scale);
        }
    }





    /**
     * Packs caption and value into one strip separated by the model's spaceWidth and offset from
     * the edge by the border height; returns null when paused or when no value image can be built.
     */
    private Bitmap renderSingleSelect(Paint paint, boolean isPause, float scale) {

        // 创建一个新的bitmap
        int destWidth = getScaledOrientedWidth((byte) 0, scale);
        int destHeight = getScaledOrientedHeight((byte) 0, scale);
        Bitmap destBitmap = Bitmap.createBitmap(destWidth, destHeight, ImageConstants.BitmapConfigs.DEFAULT);
        Canvas destCanvas = new Canvas(destBitmap);
        destCanvas.drawColor(Color.BLACK);

        Bitmap textBitmap = null;
        Bitmap indexBitmap = null;

        //  判断文字是否有效
        if (sensorModel.getTextSelect() && !sensorModel.getTextValue().isEmpty()) {
            // 载入背景
            textBitmap = loadCoolBackgroundFrame("Bitmap", 2, 1);
        }
        if (isPause){
            return null;
        }

        String content = sensorModel.getDrawContent();
        if (sensorModel.getOrientationT() == 2 || sensorModel.getOrientationT() == 3){
            content = StringUtils.reverse(content);
        }
        indexBitmap = renderString(content);
        if (indexBitmap == null){
            return null;
        }
        // x is the offset across the packing direction: stored content Y for orientations 0 and 2,
        // stored content X for 1 and 3.
        int x = (sensorModel.getOrientationT() == 0 || sensorModel.getOrientationT() == 2)
                ?sensorModel.getContentY():sensorModel.getContentX();
        if (isPause){
            return null;
        }
        // Each orientation fixes which image comes first, which one is padded by the gap, and
        // whether the packed strip or the whole canvas is rotated.
        switch (sensorModel.getOrientationT()) {
            case 1:
                if (sensorModel.getTextSelect() && !sensorModel.getTextValue().isEmpty()) {
                    // extendBitmap pads the caption by spaceWidth so the gap lies between caption
                    // and value.
                    textBitmap = extendBitmap(sensorModel.getOrientationT(), textBitmap, sensorModel.getSpaceWidth());
                }

                indexBitmap = combineBitmaps(sensorModel.getOrientationT(), textBitmap, indexBitmap);

                if (isPause) {
                    return null;
                }

                drawBitmapScaled(destCanvas, paint, indexBitmap, (int) (x * scale),
                        (int) (getBorderHeight() * scale), scale);

                // Case 1 draws on the unrotated canvas and rotates the whole destination
                // afterward.
                destBitmap = BitmapUtils.rotate(destBitmap, 3);

                break;
            case 2:
                if (isPause) {
                    return null;
                }
                if (sensorModel.getTextSelect() && !sensorModel.getTextValue().isEmpty()) {
                    indexBitmap = extendBitmap(sensorModel.getOrientationT(), indexBitmap, sensorModel.getSpaceWidth());
                    indexBitmap = combineBitmaps(sensorModel.getOrientationT(), indexBitmap, textBitmap);
                }

                if (isPause) {
                    return null;
                }
                // Case 2 rotates only the packed strip and leaves the canvas unrotated.
                indexBitmap = BitmapUtils.rotate(indexBitmap, 2);

                drawBitmapScaled(destCanvas, paint, indexBitmap, (int) (getBorderHeight() * scale),
                        (int) (x * scale), scale);

                break;

            case 3:
                if (isPause) {
                    return null;
                }
                if (sensorModel.getTextSelect() && !sensorModel.getTextValue().isEmpty()) {
                    indexBitmap = extendBitmap(sensorModel.getOrientationT(), indexBitmap, sensorModel.getSpaceWidth());
                    indexBitmap = combineBitmaps(sensorModel.getOrientationT(), indexBitmap, textBitmap);
                }

                if (isPause) {
                    return null;
                }

                // Case 3 bottom-aligns the strip: with canvas height 64, border 2, strip height 16
                // and scale 1 it is drawn at y = 64 - 2 - 16 = 46.
                drawBitmapScaled(destCanvas, paint, indexBitmap, (int) (x * scale),
                        (int) (destBitmap.getHeight() - (getBorderHeight() * scale) - (indexBitmap.getHeight() * scale)), scale);

                destBitmap = BitmapUtils.rotate(destBitmap, 1);

                break;

            default:
                if (sensorModel.getTextSelect() && !sensorModel.getTextValue().isEmpty()) {
                    textBitmap = extendBitmap(sensorModel.getOrientationT(), textBitmap, sensorModel.getSpaceWidth());
                }

                // Orientation 0 and any other value land here: caption first, then value, starting
                // at the border offset.
                textBitmap = combineBitmaps(sensorModel.getOrientationT(), textBitmap, indexBitmap);

                if (isPause) {
                    return null;
                }

                drawBitmapScaled(destCanvas, paint, textBitmap, (int) (getBorderHeight() * scale),
                        (int) (x * scale), scale);
                break;
        }

        return destBitmap;
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect effectRect, Rect displayRect,
                                float scale, boolean stopFlag, boolean textDraw) {
        // When stopped or out of range, neither the content nor the superclass decorations are
        // drawn.
        if (stopFlag) {
            return;
        }

        if (!isInRange(effectRect, scale)) {
            return;
        }

        drawClipped(canvas, paint, effectRect, displayRect, scale, stopFlag);

        // Superclass decorations are drawn after, and so on top of, the partition content.
        super.drawDecorations(canvas, paint, effectRect, displayRect, scale, stopFlag, textDraw);

    }

    @Override
    public void resizeToFit(int viewWidth, int viewHeight, int showWidth, int showHeight, Rect frameRect, int borderWidth, byte whichResize) {
        super.resizeToFit(viewWidth,viewHeight,showWidth,showHeight,frameRect,borderWidth, whichResize);
    }


    public FontModel getContentFont() {
        return contentFont;
    }

    public Typeface getContentTypeface() {
        return contentTypeface;
    }

    public SensorModel getSensorModel() {
        return sensorModel;
    }

    public FontModel getTextFont() {
        return textFont;
    }

    public Typeface getTextTypeface() {
        return textTypeface;
    }

    public FontModel getUnitFont() {
        return unitFont;
    }

    public Typeface getUnitTypeface() {
        return unitTypeface;
    }


    public int maxHeight = 0;
    public int numberHeight = 0;
    public int unitHeight = 0;
    public int textHeight = 0;

    public void updateSpaceWidth(){

        // 10000 is the starting value for the minimum and is read below as "no image contributed".
        int spaceWidth = 10000;

        // Heights are reset on each call, so an image that fails to load leaves its height at 0.
        maxHeight = 0;
        numberHeight = 0;
        unitHeight = 0;
        textHeight = 0;


        Bitmap numberBitmap = loadCoolBackgroundFrame("Bitmap", 0, 1);
        if (numberBitmap != null) {
            // The digit strip contributes one glyph width, matching the slicing in getCharBitmap.
            spaceWidth = Math.min(spaceWidth, numberBitmap.getWidth()/15);
            maxHeight = Math.max(maxHeight,numberBitmap.getHeight());
            numberHeight = numberBitmap.getHeight();
        }

        Bitmap unitBitmap = loadCoolBackgroundFrame("Bitmap", 1, 1);
        if (unitBitmap != null) {
            spaceWidth = Math.min(spaceWidth, unitBitmap.getWidth());
            maxHeight = Math.max(maxHeight,unitBitmap.getHeight());
            unitHeight = unitBitmap.getHeight();
        }

        Bitmap textBitmap = loadCoolBackgroundFrame("Bitmap", 2, 1);
        if (textBitmap != null) {
            // The caption counts only when enabled and not blank after trimming; example: strip
            // 150 wide gives 10, unit 24 wide keeps 10, caption 6 wide gives 6, so the gap is 6.
            if (sensorModel.getTextSelect() && !StringUtils.isEmpty(sensorModel.getTextValue().trim())) {
                spaceWidth = Math.min(spaceWidth, textBitmap.getWidth());
                maxHeight = Math.max(maxHeight,textBitmap.getHeight());
                textHeight = textBitmap.getHeight();
            }
        }

        if (spaceWidth == 10000){
            spaceWidth = 0;
        }
        // renderSingleSelect reads this value back through getSpaceWidth.
        sensorModel.setSpaceWidth(spaceWidth);
    }

    protected void drawClipped(Canvas canvas, Paint paint, Rect effectRect,
                               Rect displayRect, float scale, boolean isPause) {
        if (isPause) {
            return;
        }

        // ScaledOrientedWidth为一个分区的宽度
        canvas.save();

        // The clip is the partition's scaled, oriented size at the effect rectangle's corner
        // mapped to screen and then rotated coordinates; the save above and the restore below keep
        // it from limiting later drawing on the shared canvas.
        int clipWidth = getScaledOrientedWidth(sensorModel.getOrientationT(), scale);
        int clipHeight = getScaledOrientedHeight(sensorModel.getOrientationT(), scale);
        Point dstPoint = getScreenPoint(effectRect.left, effectRect.top, scale);
        Point rotPoint = getRotatedPoint(sensorModel.getOrientationT(), dstPoint, displayRect, scale);
        canvas.clipRect(rotPoint.x, rotPoint.y, rotPoint.x + clipWidth, rotPoint.y + clipHeight);

        // Black fill inside the clip clears what was beneath the partition before the new content
        // is drawn.
        canvas.drawColor(Color.BLACK);

        // 渲染分区内容
        Bitmap partBitmap = renderBitmap(paint, isPause, scale);
        if (isPause){
            return;
        }
        // A null bitmap, from a pause or a missing image, leaves the partition black.
        if (partBitmap != null) {
            canvas.drawBitmap(partBitmap, rotPoint.x, rotPoint.y, paint);
        }

        if (isPause){
            return;
        }


        canvas.restore();

    }

    @Override
    public void release() {
        // Deletes the directory named by getPartitionDir through FileUtils.
        String dirPath = getPartitionDir();

        File partitionDir = new File(dirPath);

        FileUtils.delete(partitionDir);
    }

    public void setContentFont(FontModel fontModel) {
        this.contentFont = fontModel;
    }

    public void setContentTypeface(Typeface typeface) {
        this.contentTypeface = typeface;
    }

    public void setTextFont(FontModel fontModel) {
        this.textFont = fontModel;
    }

    public void setTextTypeface(Typeface typeface) {
        this.textTypeface = typeface;
    }

    public void setUnitFont(FontModel fontModel) {
        this.unitFont = fontModel;
    }

    public void setUnitTypeface(Typeface typeface) {
        this.unitTypeface = typeface;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long itemId, Point pos, int rowCount, int colCount) {
        // 调用父类的onPositionChanged方法
        super.onPositionChanged(db, itemId, pos, rowCount, colCount);
        // The display name mirrors the model's partition name.
        displayName = sensorModel.getPartitionName();
        FkShowApp app = (FkShowApp) context.getApplicationContext();
        // Fonts are read through the database passed in, so it must be open for this call.
        FontDao fontDao = new FontDao(db);

        this.contentFont = fontDao.getById(sensorModel.getContentFontID());
        this.setContentTypeface(app.getTypeface(this.context, this.contentFont));

        this.unitFont = fontDao.getById(sensorModel.getUnitFontID());
        this.setUnitTypeface(app.getTypeface(this.context, this.unitFont));

        this.textFont = fontDao.getById(sensorModel.getTextFontID());
        this.setTextTypeface(app.getTypeface(this.context, this.textFont));

        // 设置sensorModel的宽高和x、y坐标
        if (ready) {
            // When ready, size is capped at 64 in each direction and the partition is placed flush
            // with the end of rowCount: rowCount 100 at pos.x 0 gives width 64 and x 36, rowCount
            // 40 gives width 40 and x 0; the gap is recomputed afterward.
            sensorModel.setWidth(Math.min(rowCount, 64));
            sensorModel.setHeight(Math.min(colCount, 64));
            sensorModel.setX(rowCount - sensorModel.getWidth() + pos.x);
            sensorModel.setY(pos.y);
        }

        // 更新空格宽度
        updateSpaceWidth();

    }
}
