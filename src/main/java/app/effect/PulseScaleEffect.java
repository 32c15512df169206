/*
 * Draws every character at its layout slot, scaled about its own centre by 1 + 0.1 × pulseStep.
 * pulseStep is shared by all characters and carried between calls. It changes only after all
 * characters are drawn, so the first frame is at scale 1. It then grows by one per render while
 * progress is at most speed / 2 and shrinks afterwards, so frames must come in order.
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

public class PulseScaleEffect extends BaseTextEffect {

    private int threshold;
    private int pulseStep;

    public PulseScaleEffect(Context context, Paint paint, CoolModel model, int screenWidth, int screenHeight, int textHeight, int speed) {
        super(context, paint, model, screenWidth, screenHeight, textHeight);

        // 缩放步长
        pulseStep = 0;

        // threshold / 2 is integer division: with speed 7 the text grows up to progress 3.
        threshold = speed;

        layout();
    }

    public Bitmap render(float progress) {

        Bitmap bmp = Bitmap.createBitmap(width, height, ImageConstants.BITMAP_CONFIG);

        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);

        computeBaseline();

        for (int i = 0; i < chars.size(); i++) {
            String charStr = getChar(i);

            float x = (float)positions.get(i) + startOffset + measureWidth(charStr, paint) / 2;

            // 计算基线
            // 基线的位置 = 对照线 - 字符的下沉数值
            Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
            int fexBottom = fontMetrics.bottom;
            int fexTop = fontMetrics.top;
            int ftCenter = (fexBottom - fexTop) / 2;
            // A top of -30 and a bottom of 8 give ftCenter 19 and y 11, so the glyph spans -19 to
            // 19 around the origin.
            float y = ftCenter - fexBottom;

            // Translating before scaling makes the glyph grow about its centre rather than the
            // canvas corner; pulseStep 3 gives 1.3×.
            canvas.save();

            // 将坐标原点移动到指定绘制位置
            canvas.translate(x, centerY);
            // 依据步长值来缩放了坐标系大小
            canvas.scale(1 + pulseStep * 0.1f, 1 + pulseStep * 0.1f);
            // 绘制文本
            drawText(canvas, charStr, 0, y, paint);

            canvas.restore();
        }

        // 前半段放大，后半段缩小
        if (progress <= threshold / 2)
            pulseStep ++;
        else
            pulseStep --;

        if (!model.getIsHorizontalText())
            return BitmapUtils.rotate(bmp, 1);

        return bmp;
    }
}
