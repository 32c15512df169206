/*
 * Draws the text on a black bitmap, moving each character along a fixed ten-point arc into its
 * layout slot while turning it from 270 to 360 degrees, one arc point per render call. Characters
 * start one frame apart, so n characters need n + 9 calls. The counters list carries this between
 * calls, and finished turns true when the last character lands. Vertical text is rotated before
 * return.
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

public class ArcBounceEffect extends BaseTextEffect {

    private List arcPoints;
    /**
     * Arc index per character: -1 before it starts, then held at the last index once it gets
     * there.
     */
    private List counters;

    public boolean finished;

    private float scale;

    public ArcBounceEffect(Context context, Paint paint, CoolModel model, int screenWidth, int screenHeight, int textHeight) {
        super(context, paint, model, screenWidth, screenHeight, textHeight);

        finished = false;

        counters = new ArrayList();

        scale = 3.0f;

        arcPoints = new ArrayList();

        initArcPoints();

        layout();

        for (int i = 0; i < chars.size(); i ++)
            counters.add(-1);

        computeBaseline();
    }

    /**
     * rotate about (x, y) followed by translate(x, y) leaves the origin at (x, y) with the axes
     * turned by degree; callers wrap this in save/restore.
     */
    void drawRotatedText(Canvas canvas, String charStr, float x, float y, float degree)
    {
        canvas.rotate(degree, x, y);

        canvas.translate(x, y);

        // 以基线相对中线的偏移绘制
        drawStroked(canvas, charStr,0, baseline - centerY);
    }

    public Bitmap render(float progress) {

        Bitmap bmp = Bitmap.createBitmap(width, height, ImageConstants.BITMAP_CONFIG);

        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < chars.size(); i ++) {

            // 前一个字符开始移动后，当前字符才开始
            if (((int)counters.get(i)) == -1 && i != 0) {
                int lastCharIndex = i - 1;
                if (lastCharIndex < 0 || ((int)counters.get(lastCharIndex)) <= 0)
                    continue;
            }

            counters.set(i, (int)(counters.get(i)) + 1);
            if ((int)(counters.get(i)) >= arcPoints.size())
                counters.set(i, arcPoints.size() - 1);

            int counter = (int)counters.get(i);

            String charStr = getChar(i);

            // At index 0 the glyph sits 17.8 × 3 = 53.4 px right of its slot centre; the last
            // point (0, 0) puts it on the slot.
            float x = (float)positions.get(i) + startOffset + measureWidth(charStr, paint) / 2 + ((PointF)arcPoints.get(counter)).x * scale;
            float y = centerY + ((PointF)arcPoints.get(counter)).y * scale;

            canvas.save();
            // The angle reaches 270 + 10 × 9 = 360 at the last point, so the glyph lands upright.
            drawRotatedText(canvas, charStr, x, y, 270 + counter * 10);

            canvas.restore();

            if ((i == chars.size() - 1) && ((int)counters.get(i) == arcPoints.size() - 1))
                finished = true;
        }

        if (!model.getIsHorizontalText())
            return BitmapUtils.rotate(bmp, 1);

        return bmp;
    }

    public void initArcPoints() {
        arcPoints.add(new PointF(17.8f, 0.8f));
        arcPoints.add(new PointF(16.45f, -1.4f));
        arcPoints.add(new PointF(14.9f, -3.5f));
        arcPoints.add(new PointF(13.15f, -5.3f));
        arcPoints.add(new PointF(11.0f, -6.7f));
        arcPoints.add(new PointF(8.35f, -7.1f));
        arcPoints.add(new PointF(5.8f, -6.0f));
        arcPoints.add(new PointF(3.7f, -4.15f));
        arcPoints.add(new PointF(2.1f, -1.95f));
        arcPoints.add(new PointF(0f, 0f));

    }
}
