/*
 * Flips each character about its own vertical axis by time degrees, rebuilding every character
 * bitmap on each render call. render places renderChar's result for each character at its laid-out
 * left edge, centered on centerY. renderChar draws the glyph onto a black bitmap sized to its ink
 * bounds. It then projects that bitmap through Camera into a second bitmap of the same size.
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;

import app.config.ImageConstants;
import app.util.BitmapUtils;

import com.fk189.fkshow.model.CoolModel;

/**
 * 逐字符翻转特效
 *
 * 每个字符独立绕 Y 轴旋转 rotateY(time)。
 *
 * 与 FlipYEffect（整体翻转）不同，此效果按字符分别翻转。
 *
 * @see com.fk189.fkshow.model.CoolModel
 */
public class CharFlipEffect extends BaseTextEffect {

    private Camera camera;
    private Matrix matrix;

    public CharFlipEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h) {
        super(ctx, paint, model, itemSpacing, w, h);
        computeBaseline();
        layout();
        camera = new Camera();
        matrix = new Matrix();
    }

    public Bitmap render(float time) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(bitmap);

        for (int i = 0; i < chars.size(); i++) {
            // positions are left edges, so each character bitmap starts at x rather than being
            // centered on it.
            float x = (float) positions.get(i) + startOffset;
            Bitmap charBitmap = renderChar(i, time);
            canvas.drawBitmap(charBitmap, x,
                    centerY - charBitmap.getHeight() / 2, paint);
        }

        if (!model.getIsHorizontalText()) {
            bitmap = BitmapUtils.rotate(bitmap, 1);
        }

        return bitmap;
    }

    /**
     * 单个字符的翻转渲染
     */
    private Bitmap renderChar(int index, float time) {
        String ch = getChar(index);

        Rect bounds = new Rect();
        // 空格没有可见边界，按 "-" 的尺寸测量
        if (ch.equals(" ")) {
            paint.getTextBounds("-", 0, 1, bounds);
        } else {
            paint.getTextBounds(ch, 0, 1, bounds);
        }
        // 其他空白字符同样没有可见边界，也按 "-" 的尺寸测量
        if (bounds.isEmpty()) {
            paint.getTextBounds("-", 0, 1, bounds);
        }

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Overwrites the shared baseline field for this character's bitmap, centering the font
        // line box on half the ink height; any later read of baseline sees this value.
        baseline = bounds.height() / 2 + (fm.bottom - fm.top) / 2 - fm.bottom;

        // 1. 绘制字符到黑色背景
        int charWidth = bounds.width();
        int charHeight = bounds.height();
        Bitmap charBmp = Bitmap.createBitmap(charWidth, charHeight,
                ImageConstants.DEFAULT_CONFIG);
        Canvas charCanvas = new Canvas(charBmp);
        charCanvas.drawColor(Color.BLACK);
        // Characters accepted by isRotatedChar skip drawText, so fontT orientation does not apply
        // to them.
        if (isRotatedChar(ch)) {
            drawStroked(charCanvas, ch, bounds.width() / 2, baseline);
        } else {
            drawText(charCanvas, ch, bounds.width() / 2, baseline, paint);
        }

        // 2. 创建与字符同尺寸的结果 Bitmap
        Bitmap charResult = Bitmap.createBitmap(bounds.width(), bounds.height(),
                ImageConstants.DEFAULT_CONFIG);
        Canvas resultCanvas = new Canvas(charResult);

        // 3. 用 Matrix 方式绘制（不影响 Canvas 状态）
        matrix.reset();
        // Camera angles are in degrees; save/restore around the turn keeps rotations from piling
        // up between calls.
        camera.save();
        camera.rotateY(time);
        camera.getMatrix(matrix);
        camera.restore();

        // 以字符水平中心和基线为轴心翻转
        matrix.preTranslate(-bounds.width() / 2, -baseline);
        matrix.postTranslate(bounds.width() / 2, baseline);

        // The pre- and post-translates make the turn pivot on (bounds.width()/2, baseline) instead
        // of the bitmap's top-left corner.
        resultCanvas.drawBitmap(charBmp, matrix, paint);

        // Only the source bitmap is freed; charResult is handed back to render.
        charBmp.recycle();

        return charResult;
    }
}
