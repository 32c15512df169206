/*
 * Renders text effects into numbered PNG frame files on a background thread, working from the
 * effect settings of the host effect item. initPaint prepares the paint, cell size and stroke
 * colour from those settings, and may write corrected font and colour values back to the effect.
 * prepareColorEffects turns the comma-separated colour effect list into frames under ColorEffect
 * and records how many frames each entry produced. The remaining protected steps each load every
 * Bitmap frame, transform it and save it back under the same index. Every loop checks the
 * inherited stopped flag so a stop request ends work early.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.text.TextPaint;

import java.io.File;

import app.animation.DiagonalFrameGenerator;
import app.animation.HorizontalFrameGenerator;
import app.animation.PulseFrameGenerator;
import app.animation.RotateFrameGenerator;
import app.animation.RotationFrameGenerator;
import app.animation.VerticalFrameGenerator;
import app.config.BitmapConfigs;
import app.util.BitmapUtils;
import app.util.ColorUtils;
import app.util.FileUtils;
import app.util.LocaleHelper;

/**
 * 特效处理
 */
public abstract class TextEffectBase extends CoolBackgroundThread {

    protected TextPaint paint = null;
    /**
     * Extra height in pixels added to each frame by applyVerticalOffset, read from the effect in
     * initPaint.
     */
    protected int fontScaleY = 0;
    /**
     * Running index of the next ColorEffect frame file. It is shared across all generators so
     * frames from successive effects are numbered one after another.
     */
    protected int bitmapIndex = 0;
    /**
     * Frames produced by the most recent generator call. prepareColorEffects collects it after
     * each effect.
     */
    protected int frameCount2 = 0;
    protected int strokeColor = Color.RED;
    protected int italicOffset = 0;
    protected int fontPositionX = 0;
    /**
     * A value of -1 means no interval was set. initPaint may replace it with 2 for certain font
     * colour values.
     */
    protected int fontInterval = -1;

    private EffectItem host;

    public TextEffectBase(EffectItem host) {
        super(host);
        this.host = host;
    }

    /**
     * Steps through the cell height. The step size is cellHeight divided by cellHeight /
     * safeDivisor(cellHeight). With a height of 64 the step is 2, giving frames at 0, 2, …, 62,
     * which is 32 frames.
     */
    private void animateHorizontal(int effectId) {
        frameCount2 = 0;
        HorizontalFrameGenerator mFrameGenerator = new HorizontalFrameGenerator(
            effectId, cellWidth, cellHeight
        );
        int safeDiv = cellHeight / safeDivisor(cellHeight);
        float speed = (float) ((0 + cellHeight + 0.0) / safeDiv);
        float progress = 0;
        while (progress < cellHeight - 1) {
            if (stopped) {
                break;
            }
            Bitmap b = mFrameGenerator.generateFrame(progress);
            // Static colour effects keep their unrotated orientation and stop after the first
            // saved frame, because bitmapIndex is always above 0 once incremented.
            if (!host.getEffect().getColorEffectStatic()) {
                b = host.rotateBitmap(host.getPartitionModel().getOrientationT(), b);
            }
            savePngFile("ColorEffect", b, bitmapIndex);
            progress += speed;
            bitmapIndex++;
            frameCount2++;
            if (host.getEffect().getColorEffectStatic()) {
                if (bitmapIndex > 0) {
                    break;
                }
            }
        }
    }

    private void animateDiagonal(int effectId) {
        frameCount2 = 0;

        DiagonalFrameGenerator mFrameGenerator = new DiagonalFrameGenerator(
            effectId, cellWidth, cellHeight
        );

        // 斜向偏移：高度乘以 tan(30°)
        int extraWidth = (int) (cellHeight * Math.tan(0.5235988F));
        int originalWidth = cellWidth;
        int outputWidth = originalWidth + extraWidth;

        // The step is based on the widened width, but the loop runs only up to cellWidth. With a
        // cell of 64 by 32 the output width is 82, safeDivisor gives 2, and the step is 82/41 = 2,
        // giving 32 frames.
        int safeDiv = outputWidth / safeDivisor(outputWidth);

        float speed = (float) ((0 + outputWidth + 0.0) / safeDiv);
        float progress = 0;
        while (progress < cellWidth - 1) {
            if (stopped) {
                break;
            }
            Bitmap b = mFrameGenerator.generateFrame(progress);
            if (!host.getEffect().getColorEffectStatic()) {
                b = host.rotateBitmap(host.getPartitionModel().getOrientationT(), b);
            }
            savePngFile("ColorEffect", b, bitmapIndex);
            progress += speed;
            bitmapIndex++;
            frameCount2++;
            if (host.getEffect().getColorEffectStatic()) {
                if (bitmapIndex > 0) {
                    break;
                }
            }
        }
    }

    /**
     * Always asks the generator for progress 0 and produces exactly 20 frames unless stopped.
     * Unlike the other generators it has no early break for static effects.
     */
    private void animatePulse(int effectId) {
        frameCount2 = 0;
        PulseFrameGenerator mFrameGenerator = new PulseFrameGenerator(
            effectId, cellWidth, cellHeight
        );

        // 固定生成 20 帧
        while (frameCount2 < 20) {
            if (stopped) {
                break;
            }
            Bitmap b = mFrameGenerator.generateFrame(0);
            if (!host.getEffect().getColorEffectStatic()) {
                b = host.rotateBitmap(host.getPartitionModel().getOrientationT(), b);
            }
            savePngFile("ColorEffect", b, bitmapIndex);
            bitmapIndex++;
            frameCount2++;
        }
    }

    /**
     * Always uses effect id 205. It steps 30 degrees from 0 to 330, which gives 12 frames.
     */
    private void animateRotation() {
        frameCount2 = 0;
        RotationFrameGenerator mFrameGenerator = new RotationFrameGenerator(
            205, cellWidth, cellHeight, host.getContext());

        float progress = 0;
        while (progress < 360) {
            if (stopped) {
                break;
            }
            Bitmap b = mFrameGenerator.generateFrame(progress);
            if (!host.getEffect().getColorEffectStatic()) {
                b = host.rotateBitmap(host.getPartitionModel().getOrientationT(), b);
            }
            savePngFile("ColorEffect", b, bitmapIndex);
            progress += 30;
            bitmapIndex++;
            frameCount2++;
            if (host.getEffect().getColorEffectStatic()) {
                if (bitmapIndex > 0) {
                    break;
                }
            }
        }
    }

    /**
     * Steps 20 degrees from 0 to 340, which gives 18 frames.
     */
    private void animateRotate(int effectId) {
        frameCount2 = 0;
        RotateFrameGenerator mFrameGenerator = new RotateFrameGenerator(
            effectId, cellWidth, cellHeight
        );

        float progress = 0;
        while (progress < 360) {
            if (stopped) {
                break;
            }
            Bitmap b = mFrameGenerator.generateFrame(progress);
            if (!host.getEffect().getColorEffectStatic()) {
                b = host.rotateBitmap(host.getPartitionModel().getOrientationT(), b);
            }
            savePngFile("ColorEffect", b, bitmapIndex);
            progress += 20;
            bitmapIndex++;
            frameCount2++;
            if (host.getEffect().getColorEffectStatic()) {
                if (bitmapIndex > 0) {
                    break;
                }
            }
        }
    }

    /**
     * Mirrors animateHorizontal but walks the cell width. A width of 16 has a divisor of 1 and a
     * step of 1, giving frames at 0 to 14.
     */
    private void animateVertical(int effectId) {
        frameCount2 = 0;

        VerticalFrameGenerator mFrameGenerator = new VerticalFrameGenerator(
            effectId, cellWidth, cellHeight
        );
        int safeDiv = cellWidth / safeDivisor(cellWidth);
        float speed = (float) ((0 + cellWidth + 0.0) / safeDiv);
        float progress = 0;
        while (progress < cellWidth - 1) {
            if (stopped) {
                break;
            }
            Bitmap b = mFrameGenerator.generateFrame(progress);
            if (!host.getEffect().getColorEffectStatic()) {
                b = host.rotateBitmap(host.getPartitionModel().getOrientationT(), b);
            }
            savePngFile("ColorEffect", b, bitmapIndex);
            progress += speed;
            frameCount2++;
            bitmapIndex++;
            if (host.getEffect().getColorEffectStatic()) {
                if (bitmapIndex > 0) {
                    break;
                }
            }
        }
    }

    /**
     * Returns value / 32 with a floor of 1, so for values under 64 the caller's step comes out as
     * 1 pixel. For example 40 gives 1 and 96 gives 3.
     */
    private int safeDivisor(int value) {
        int result = value / 32;
        if (result < 1) {
            return 1;
        }
        return result;
    }

    /**
     * Applies only to static colour effects. It combines each of the first frameCount Bitmap
     * frames with ColorEffect frame 0 through BitmapUtils.andBitmaps and overwrites the frame.
     */
    protected void blendBitmaps(int frameCount) {
        if (!host.getEffect().getColorEffectStatic()) {
            return;
        }
        // Builds the colour effect frames on demand. If they still cannot be loaded, for example
        // when the effect list is empty, the text frames are left untouched.
        if (host.loadFrameFile("ColorEffect", 0) == null) {
            prepareColorEffects();
        }
        Bitmap effectBitmap = host.loadFrameFile("ColorEffect", 0);
        if (effectBitmap == null) {
            return;
        }
        int index = 0;
        while (index < frameCount) {
            if (stopped) {
                return;
            }
            Bitmap source = host.loadFrameFile("Bitmap", index);
            if (source != null) {
                Bitmap resized;
                // A height mismatch is checked before a width mismatch. The source is placed on a
                // black canvas of the effect's size, at the top for in-effect index 4 and at the
                // bottom for 5. Any other index leaves the canvas black before combining.
                if (source.getHeight() != effectBitmap.getHeight()) {
                    resized = Bitmap.createBitmap(effectBitmap.getWidth(),
                        effectBitmap.getHeight(),
                        BitmapConfigs.config
                    );
                    Canvas cv = new Canvas(resized);
                    cv.drawColor(Color.BLACK);
                    if (host.getEffect().getInEffectsIndex() == 4) {
                        cv.drawBitmap(source, 0, 0, null);
                    } else if (host.getEffect().getInEffectsIndex() == 5) {
                        cv.drawBitmap(
                            source,
                            0,
                            effectBitmap.getHeight() - source.getHeight(),
                            null
                        );
                    }
                    resized = BitmapUtils.andBitmaps(resized, effectBitmap);
                }
                else if (source.getWidth() != effectBitmap.getWidth()) {
                    resized = Bitmap.createBitmap(
                        effectBitmap.getWidth(), effectBitmap.getHeight(),
                        BitmapConfigs.config
                    );
                    Canvas cv = new Canvas(resized);
                    cv.drawColor(Color.BLACK);
                    // Index 2 aligns the source to the left edge and 3 to the right edge. Other
                    // indexes again combine an all-black canvas.
                    if (host.getEffect().getInEffectsIndex() == 2) {
                        cv.drawBitmap(source, 0, 0, null);
                    } else if (host.getEffect().getInEffectsIndex() == 3) {
                        cv.drawBitmap(
                            source,
                            effectBitmap.getWidth() - source.getWidth(),
                            0,
                            null
                        );
                    }
                    resized = BitmapUtils.andBitmaps(resized, effectBitmap);
                } else {
                    resized = BitmapUtils.andBitmaps(source, effectBitmap);
                }
                savePngFile("Bitmap", resized, index);
            }
            index++;
        }
    }

    /**
     * Replaces black pixels in each frame with the effect's partition colour. Missing frames are
     * skipped.
     */
    protected void applyPartitionColor(int frames) {
        for (int i = 0; i < frames; i++) {
            if (stopped) { return; }
            Bitmap lb = host.loadFrameFile("Bitmap", i);

            if (lb != null) {
                Bitmap b = BitmapUtils.replaceBlack(
                    lb, host.getEffect().getPartitionColorRGB()
                );
                savePngFile("Bitmap", b, i);
            }
        }
    }

    /**
     * Splits the cell into vertical strips gridSize pixels wide and gives each strip its own
     * colour. Red pixels in the source take that colour and every other pixel becomes black. With
     * a width of 10 and a grid of 4 there are 3 strips, and the last covers only columns 8 and 9.
     * It returns null when stopped part-way.
     */
    protected Bitmap applyStrokeMask(
        Bitmap source,
        int gridSize,
        int excludeColor,
        Byte flag
    ) {
        // 创建累计位图
        Bitmap accumulation = Bitmap.createBitmap(cellWidth, cellHeight, Config.ARGB_8888);

        // 求列循环次数
        int n = (int) Math.ceil((float) cellWidth / gridSize);

        // 循环生成新位图
        for (int stripIndex = 0; stripIndex < n; stripIndex++) {
            if (stopped) {
                return null;
            }
            // 选择一种颜色
            int color = ColorUtils.pickRandomColor(
                host.getEffect().getStrokeFlag(),
                host.getEffect().getStrokeColorRGB(),
                excludeColor,
                flag
            );

                // 更改颜色
            for (int row = 0; row < cellHeight; row++) {
                if (stopped) {
                    return null;
                }
                for (int col = 0; col < gridSize; col++) {
                    if (stopped) {
                        return null;
                    }

                    int mx = stripIndex * gridSize + col;
                    // Stops the last strip at the cell edge when the width is not a multiple of
                    // gridSize.
                    if (mx >= cellWidth) {
                        break;
                    }

                    int sourceColor = source.getPixel(mx, row);

                    if (sourceColor == Color.RED) {
                        accumulation.setPixel(mx, row, color);
                    } else {
                        accumulation.setPixel(mx, row, Color.BLACK);
                    }
                }
            }
        }
        return accumulation;
    }

    /**
     * Turns stroking off for colour type 1 with gray level 0, and whenever a colour effect list is
     * present.
     */
    protected void adjustStrokeFlag() {
        if (host.getEffect().getColorType() == 1) {
            if (host.getEffect().getGrayLevel() == 0) {
                host.getEffect().setStrokeFlag(false);
            }
        }

        if (!host.getEffect().getColorEffectContent().isEmpty()) {
            host.getEffect().setStrokeFlag(false);
        }
    }

    protected void drawStrokedText(Canvas canvas, String text, float x, float y) {
        // Draws the outline first, using the stroke colour at width strokeValue + 1 with
        // FILL_AND_STROKE, so that the normal fill drawn afterwards sits on top. The colour and
        // style are restored, but the stroke width is set back to 0.
        if (host.getEffect().getStrokeFlag()) {
            byte value = host.getEffect().getStrokeValue();
            int oldColor = paint.getColor();
            Style oldStyle = paint.getStyle();
            paint.setColor(host.getEffect().getStrokeColorRGB());
            paint.setStrokeWidth(value + 1);
            paint.setStyle(Style.FILL_AND_STROKE);
            canvas.drawText(text, x, y, paint);
            paint.setColor(oldColor);
            paint.setStrokeWidth(0);
            paint.setStyle(oldStyle);
        }
        canvas.drawText(text, x, y, paint);
    }

    /**
     * Passes each saved frame through BitmapUtils.flip with the given mode and stores the result
     * in place. A frameCount of 0 does nothing.
     */
    protected void applyColorFilter(int frameCount, int mode) {
        if (frameCount == 0) {
            return;
        }
        for (int i = 0; i < frameCount; i++) {
            if (stopped) {
                return;
            }
            Bitmap sb = host.loadFrameFile("Bitmap", i);
            if (sb != null) {
                Bitmap db = BitmapUtils.flip(sb, mode);
                savePngFile("Bitmap", db, i);
            }
        }
    }

    /**
     * Old ColorEffect frames are removed first so that leftover files from a longer earlier list
     * cannot be loaded as frame 0 or later.
     */
    protected void prepareColorEffects() {
        // 删除原先的特效文件
        FileUtils.deleteRecursively(new File(
            host.getPartitionDir() + File.separator + "ColorEffect"
        ));

        // 如果内容为空
        if (host.getEffect().getColorEffectContent().isEmpty()) {
            host.getEffect().setColorEffectNumber(0);
            return;
        }

        // 得到特效分割符数组
        bitmapIndex = 0;
        // Each token must be an integer. A token that is not a number makes Integer.parseInt
        // throw, which ends the method before the counts are stored.
        String[] tokens = host.getEffect().getColorEffectContent().split(",");

        String frameStr = "";

        for (String token : tokens) {
            if (stopped) {
                return;
            }

            int frameEffect = Integer.parseInt(token);

            // Effect ids not listed fall through without generating frames. The 1xx and 2xx ids
            // reuse the same generators with their own id, except 205, which uses the rotation
            // generator with a fixed id.
            switch (frameEffect) {
                case 101:
                    animatePulse(101);
                    break;
                case 102:
                    animateVertical(102);
                    break;
                case 103:
                    animateDiagonal(103);
                    break;
                case 104:
                    animateHorizontal(104);
                    break;
                case 105:
                    animateRotate(105);
                    break;
                case 201:
                    animatePulse(201);
                    break;
                case 202:
                    animateVertical(202);
                    break;
                case 203:
                    animateDiagonal(203);
                    break;
                case 204:
                    animateHorizontal(204);
                    break;
                case 205:
                    animateRotation();
                    break;
                case 206:
                    animateRotate(206);
                    break;
                default:
                    break;
            }
            if (!frameStr.isEmpty()) {
                frameStr += ",";
            }
            // Records one frame count per token. For the list 101,205 this gives 20,12, and the
            // total stored below is 32.
            frameStr += frameCount2;
        }

        host.getEffect().setColorEffectImageNumber(frameStr);
        host.getEffect().setColorEffectNumber(bitmapIndex);
    }

    /**
     * adjustStrokeFlag must run first because the stroke colour picked at the end depends on the
     * final stroke flag.
     */
    protected void initPaint() {
        if (stopped) {
            return;
        }

        adjustStrokeFlag();

        // 设定字距
        fontInterval = host.getEffect().getFontInterval();
        // 设定字体缩放
        fontScaleY = host.getEffect().getFontScaleY();
        // 设定绘制类
        paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        // The paint is created with anti-aliasing and then has it turned off, so text is drawn
        // with hard pixel edges.
        paint.setAntiAlias(false);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        // 准备绘图类
        paint.setColor(host.getEffect().getFontColorRGB());
        // 非中日韩语言时，在此重设字距
        if (!LocaleHelper.getInstance().isCjkLanguage()) {
            fontInterval = -1;
            host.getEffect().setFontInterval(-1);
            // 判断字体颜色类型
            if (host.getEffect().getFontColorRGB() == 3
                || host.getEffect().getFontColorRGB() == 7
                || host.getEffect().getFontColorRGB() == 5
                || host.getEffect().getFontColorRGB() == 9
            ) {
                host.getEffect().setFontColorRGB(Color.RED);
                host.getEffect().setPartitionColorRGB(Color.BLACK);
            }
            host.getEffect().setFontT((byte) 0);
        }
        if (host.getEffect().getColorType() != 1) {
            if (host.getEffect().getFontColorRGB() == 3
                || host.getEffect().getFontColorRGB() == 7
                || host.getEffect().getFontColorRGB() == 5
                || host.getEffect().getFontColorRGB() == 9
            ) {
                paint.setColor(Color.RED);
                // The default interval of 2 applies only when the interval was still unset at -1.
                if (fontInterval == -1) {
                    fontInterval = 2;
                }
            }
        } else {
            if (host.getEffect().getFontColorRGB() == 3
                || host.getEffect().getFontColorRGB() == 7
                || host.getEffect().getFontColorRGB() == 5
                || host.getEffect().getFontColorRGB() == 9
            ) {
                host.getEffect().setFontColorRGB(Color.RED);
                host.getEffect().setPartitionColorRGB(Color.BLACK);
            }
            paint.setColor(host.getEffect().getFontColorRGB());
        }

        if (!host.getEffect().getColorEffectContent().isEmpty()) {
            // A colour effect overrides every font colour choice above with white, so the later
            // AND with the effect frame keeps the effect's colours.
            paint.setColor(Color.WHITE);
        }

        paint.setTypeface(host.getTypeface());

        // 准备绘图类

        paint.setTextSize(host.getEffect().getFontSize());
        paint.setFakeBoldText(host.getEffect().getFontBold());
        paint.setUnderlineText(host.getEffect().getFontUnderline());
        // 是否斜体
        if (host.getEffect().getFontItalic()) {
            paint.setTextSkewX(-0.5f);
            // Italic text is skewed to the right, and the descent plus 2 pixels gives the extra
            // room that the slant needs.
            italicOffset = (int) Math.abs(paint.getFontMetrics().descent) + 2;
        } else {
            paint.setTextSkewX(0);
            italicOffset = 0;
        }
        cellHeight = host.getInnerHeightUnits(
            host.getEffect().getOrientationT(), 1
        );

        cellWidth = host.getInnerWidthUnits(
            host.getEffect().getOrientationT(), 1
        );

        // Resets the inherited frame counters and sets lastSize to the cell width before rendering
        // starts.
        frameCount = 0;
        lastSize = cellWidth;
        index = 0;

        // 根据文字的对齐方式，设置偏移
        fontPositionX = host.getEffect().getFontPositionX();

        // 获取 Stroke 颜色（保存在当前文字项的变量中，不实际写入项目）
        strokeColor = ColorUtils.pickRandomColor(
            host.getEffect().getStrokeFlag(),
            host.getEffect().getStrokeColorRGB(),
            host.getEffect().getPartitionColorRGB(),
            host.getEffect().getColorType()
        );
    }

    /**
     * Rotates each frame with BitmapUtils.rotate for orientation 1, 2 or 3. Any other orientation
     * saves the frame back unchanged.
     */
    protected void applyOrientation(int orientation, int frameCount) {
        for (int i = 0; i < frameCount; i++) {
            if (stopped) {
                return;
            }

            Bitmap b = host.loadFrameFile("Bitmap", i);

            if (b != null) {

                if (stopped) {
                    return;
                }

                switch (orientation) {
                    case 1:
                        b = BitmapUtils.rotate(b, 1);
                        break;
                    case 2:
                        b = BitmapUtils.rotate(b, 2);
                        break;
                    case 3:
                        b = BitmapUtils.rotate(b, 3);
                        break;
                    default:
                        break;
                }

                if (stopped) {
                    return;
                }
                savePngFile("Bitmap", b, i);
            }
        }
    }

    protected void applyVerticalOffset(int frameCount) {
        for (int i = 0; i < frameCount; i++) {
            if (stopped) {
                return;
            }
            Bitmap bitmap = host.loadFrameFile("Bitmap", i);
            // Scales each frame to its height plus fontScaleY with cropping. A fontScaleY of 0
            // keeps the height.
            Bitmap resized = BitmapUtils.scaleToHeightCropped(bitmap, bitmap.getHeight() + fontScaleY);
            savePngFile("Bitmap", resized, i);

            if (stopped) {
                return;
            }
        }
    }

    /**
     * Acts only when there is no colour effect and the colour type is not 1. For font colour 3 or
     * 7 a new stroke colour, different from the current one, is picked on every call. For 5 or 9
     * the current colour is applied, and a new one is picked only when step is true.
     */
    protected void applyFontColorRule(boolean step) {
        // 处理字体颜色
        if (host.getEffect().getColorEffectContent().isEmpty()) {
            if (host.getEffect().getColorType() != 1) {
                if (host.getEffect().getFontColorRGB() == 3
                    || host.getEffect().getFontColorRGB() == 7
                ) {
                    strokeColor = ColorUtils.pickRandomColorExcluding(
                        host.getEffect().getStrokeFlag(),
                        host.getEffect().getStrokeColorRGB(),
                        host.getEffect().getPartitionColorRGB(),
                        host.getEffect().getColorType(),
                        strokeColor
                    );
                    paint.setColor(strokeColor);
                } else if (host.getEffect().getFontColorRGB() == 5
                    || host.getEffect().getFontColorRGB() == 9
                ) {
                    paint.setColor(strokeColor);
                    if (step) {
                        strokeColor = ColorUtils.pickRandomColorExcluding(
                            host.getEffect().getStrokeFlag(),
                            host.getEffect().getStrokeColorRGB(),
                            host.getEffect().getPartitionColorRGB(),
                            host.getEffect().getColorType(),
                            strokeColor
                        );
                        paint.setColor(strokeColor);
                    }
                }
            }
        }
    }
}
