/*
 * Spins every character about its own center point by the same angle, time degrees, on each render
 * call. render computes each character's center from layout. It wraps drawRotated in save/restore
 * so one character's transform does not carry over to the next.
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.config.ImageConstants;
import app.util.BitmapUtils;

import com.fk189.fkshow.model.CoolModel;

/**
 * 旋转特效
 *
 * 每个字符独立绕自身位置旋转（canvas.rotate）。
 *
 * @see com.fk189.fkshow.model.CoolModel
 */
public class RotateEffect extends BaseTextEffect {

    public RotateEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h) {
        super(ctx, paint, model, itemSpacing, w, h);
        layout();
        computeBaseline();
    }

    /** 绕指定点旋转绘制 */
    void drawRotated(Canvas canvas, String ch, float x, float y, Paint p, float angle) {
        // Rotates about (x, y), then moves the origin there and draws at (0, baseline − centerY);
        // with y = centerY this is the glyph's usual baseline. drawStroked is called directly, so
        // fontT orientation is not applied.
        canvas.rotate(angle, x, y);
        canvas.translate(x, y);
        drawStroked(canvas, ch, 0, baseline - centerY);
    }

    public Bitmap render(float time) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < chars.size(); i++) {
            String ch = getChar(i);
            // Half the glyph width is added because layout left the paint center-aligned.
            float x = (float) positions.get(i) + startOffset + measureWidth(ch, paint) / 2;
            canvas.save();
            drawRotated(canvas, ch, x, centerY, paint, time);
            canvas.restore();
        }

        // 垂直模式下旋转输出位图
        if (!model.getIsHorizontalText()) {
            bitmap = BitmapUtils.rotate(bitmap, 1);
        }

        return bitmap;
    }
}
