/*
 * Drops each character onto its rest line with a damped bounce, advancing one frame per render
 * call. The constructor samples the decay curve into yFrames once. render advances each
 * character's own index into that table, starting each character one call after the one before it.
 * It sets finished when the last character reaches the final sample.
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

import java.util.ArrayList;
import java.util.List;

/**
 * 弹跳特效
 *
 * y(x) = 1 - e^(-5x) * cos(30x)，用衰减振荡函数控制弹跳轨迹
 *
 * @see com.fk189.fkshow.model.CoolModel
 */
public class BounceEffect extends BaseTextEffect {

    /**
     * Precomputed y per frame; the last entry is where each character comes to rest.
     */
    private List yFrames = new ArrayList();
    /**
     * Per-character frame number, −1 until that character starts.
     */
    private List frameIndex = new ArrayList();
    private int counter = 0;
    /**
     * Set once the last character reaches its final frame; nothing here clears it.
     */
    public boolean finished = false;

    public BounceEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h, int frameCount) {
        super(ctx, paint, model, itemSpacing, w, h);
        computeBaseline();
        layout();

        // 预计算 y 轨迹（跳过 x=0，从 0.1 开始）
        for (int i = 0; i < frameCount; i++) {
            // x runs from 0.1 up to just under 1.0. With frameCount 10, the frames use 0.1, 0.19 …
            // 0.91.
            float x = 0.9f * i / frameCount + 0.1f;
            yFrames.add(computeY(x));
        }

        // Must follow layout(), which fills chars.
        for (int i = 0; i < chars.size(); i++) {
            frameIndex.add(-1);
        }
    }

    /** y(x) = 1 - e^(-5x) * cos(30x) */
    private float computeY(float x) {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The factor goes from above 1 toward 1 as x grows, so y overshoots past the rest line and
        // settles onto it. At x = 0.1, e^(−0.5)·cos(3) ≈ −0.60, giving a factor of about 1.60.
        float y = (1 - (float) (Math.pow(Math.E, -5.0 * x) * Math.cos(30 * x))) * centerY;
        // Flipped so that factor 1 lands on height − centerY, then shifted by the same line-box
        // offset computeBaseline uses.
        y = height - y;
        y += (fm.bottom - fm.top) / 2 - fm.bottom;
        return y;
    }

    public Bitmap render(float time) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < chars.size(); i++) {
            // 逐字符延迟：已开始、首字符、或前一字符已开始
            if ((Integer) frameIndex.get(i) != -1
                    || i == 0
                    || (i - 1 >= 0 && (Integer) frameIndex.get(i - 1) > 0)) {
                // Trace: call 1 starts character 0 at frame 0. Call 2 moves it to 1 and, because
                // the check reads that updated value, starts character 1 at frame 0. Characters
                // not yet started are not drawn.
                frameIndex.set(i, (Integer) frameIndex.get(i) + 1);
                // Clamped, so a character that has finished stays on its rest frame.
                if ((Integer) frameIndex.get(i) >= yFrames.size()) {
                    frameIndex.set(i, yFrames.size() - 1);
                }

                int fi = (Integer) frameIndex.get(i);
                String ch = getChar(i);
                float x = (float) positions.get(i) + startOffset;
                int chWidth = measureWidth(ch, paint);
                // Half the width is added because layout left the paint center-aligned.
                drawText(canvas, ch, x + chWidth / 2, (Float) yFrames.get(fi), paint);

                // 最后一个字符完成 → 动画结束
                if (i == chars.size() - 1 && (Integer) frameIndex.get(i) == yFrames.size() - 1) {
                    finished = true;
                }
            }
        }

        // 垂直模式下旋转输出位图
        if (!model.getIsHorizontalText()) {
            bitmap = BitmapUtils.rotate(bitmap, 1);
        }

        return bitmap;
    }
}
