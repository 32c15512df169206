/*
 * Plays a fixed 13-step jump path for each character, one step per render call, with each
 * character starting one call after the previous one. Every started character is drawn twice: once
 * at its resting spot and once at its offset from points. On steps 8 to 11 the second copy is
 * drawn enlarged instead of at that offset. finished turns true when the last character reaches
 * the final step.
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import app.config.ImageConstants;
import app.util.BitmapUtils;

import com.fk189.fkshow.model.CoolModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 跳跃特效
 *
 * 每个字符独立执行预计算的跳跃轨迹。
 *
 * 点索引 >= 8 且未到最后一个点时，字符按本帧已放大字符的计数等比放大（scale > 1），
 * 落地时恢复正常绘制。
 *
 * @see com.fk189.fkshow.model.CoolModel
 */
public class JumpEffect extends BaseTextEffect {

    /**
     * Offsets from the resting spot: x is multiplied by scaleFactor and y is used as is. The last
     * entry is (0, 0), so the jumping copy ends on top of the resting one.
     */
    private List points = new ArrayList();
    private List frameIndex = new ArrayList();
    public boolean finished = false;
    /**
     * Applies only to the x offsets; step 0's −45.55 becomes −91.1 px.
     */
    private float scaleFactor = 2.0f;

    public JumpEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h) {
        super(ctx, paint, model, itemSpacing, w, h);
        // points do not depend on layout, but the frameIndex loop needs chars, so layout must come
        // first. baseline is set last, before any render.
        initPoints();
        layout();
        for (int i = 0; i < chars.size(); i++) {
            frameIndex.add(-1);
        }
        computeBaseline();
    }

    public Bitmap render(float time) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        // Counts enlarged copies within this call, so the first gets scale 1.2, the second 1.4,
        // and so on. It restarts at 1 on each render.
        int playCount = 1;

        for (int i = 0; i < chars.size(); i++) {
            // 逐字符延迟：已开始、首字符、或前一字符已开始
            if ((Integer) frameIndex.get(i) != -1
                    || i == 0
                    || (i - 1 >= 0 && (Integer) frameIndex.get(i - 1) > 0)) {
                // Same stagger as BounceEffect: character i starts on the call after character i −
                // 1 does, and frames clamp at the last step.
                frameIndex.set(i, (Integer) frameIndex.get(i) + 1);
                if ((Integer) frameIndex.get(i) >= points.size()) {
                    frameIndex.set(i, points.size() - 1);
                }

                int fi = (Integer) frameIndex.get(i);
                String ch = getChar(i);
                int chWidth = measureWidth(ch, paint);
                float x = (float) positions.get(i) + startOffset + chWidth / 2;

                // 绘制字符（基准位置）
                drawText(canvas, ch, x, baseline, paint);

                // 绘制跳跃后的字符
                float jx = x + ((PointF) points.get(fi)).x * scaleFactor;
                // points y values are −0.05 or 0, so the jumping copy stays on the baseline's
                // level.
                float jy = baseline + ((PointF) points.get(fi)).y;

                // Covers steps 8 to 11 of 0..12. Step 12, the last, falls to the else branch and
                // is drawn at (x, baseline).
                if (fi >= 8 && fi != points.size() - 1) {
                    // 字符放大效果
                    float currentX = jx + measureWidth(ch, paint) / 2;

                    canvas.save();
                    // Scaling is about (currentX, centerY), and the glyph is drawn at baseline −
                    // centerY so it keeps its vertical place relative to that center before
                    // scaling.
                    canvas.translate(currentX, centerY);
                    float scale = 1 + 0.2f * playCount;
                    canvas.scale(scale, scale);
                    // 绘制偏移后的字符
                    drawText(canvas, ch,
                            0 - measureWidth(ch, paint) / 2,
                            baseline - centerY, paint);
                    canvas.restore();

                    playCount++;
                } else {
                    drawText(canvas, ch, jx, jy, paint);
                }

                // 最后一个字符完成 → 动画结束
                if (i == chars.size() - 1 && (Integer) frameIndex.get(i) == points.size() - 1) {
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

    /** 初始化跳跃点（非对称跳跃轨迹） */
    public void initPoints() {
        points.add(new PointF(-45.55f, -0.05f));
        points.add(new PointF(-40.2f, -0.05f));
        points.add(new PointF(-35.9f, -0.05f));
        points.add(new PointF(-29.55f, -0.05f));
        points.add(new PointF(-24.2f, -0.05f));
        points.add(new PointF(-18.9f, -0.05f));
        points.add(new PointF(-13.55f, -0.05f));
        points.add(new PointF(-8.2f, -0.05f));
        points.add(new PointF(-2.9f, -0.05f));
        points.add(new PointF(2.45f, -0.05f));
        points.add(new PointF(-1.55f, -0.05f));
        points.add(new PointF(0.95f, -0.05f));
        points.add(new PointF(0, 0f));
    }
}
