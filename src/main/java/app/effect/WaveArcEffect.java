/*
 * Draws the text on a black bitmap, sliding each character leftward along a fixed 29-point wavy
 * path into its layout slot, one point per render call. Characters start one frame apart, so n
 * characters need n + 28 calls. The counters list carries this between calls, and finished turns
 * true when the last character lands. Vertical text is rotated before return.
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

public class WaveArcEffect extends BaseTextEffect {

    /**
     * Path offsets in unscaled units, ordered from start to rest; render subtracts x and adds y.
     */
    private List arcPoints;
    private List counters;

    public boolean finished;

    private float scale;

    public WaveArcEffect(Context context, Paint paint, CoolModel model, int screenWidth, int screenHeight, int textHeight) {
        super(context, paint, model, screenWidth, screenHeight, textHeight);

        finished = false;

        counters = new ArrayList();

        // Scale 3 turns the first x offset of -25 into a start 75 px right of the slot.
        scale = 3.0f;

        arcPoints = new ArrayList();

        initArcPoints();

        layout();

        for (int i = 0; i < chars.size(); i ++)
            counters.add(-1);

        computeBaseline();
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
            // Clamping parks the character at (0, 0), its slot, once it reaches the end of the
            // path.
            if ((int)(counters.get(i)) >= arcPoints.size())
                counters.set(i, arcPoints.size() - 1);

            int counter = (int)counters.get(i);

            String charStr = getChar(i);

            // Subtracting a negative path x places the glyph right of its slot; adding a negative
            // y lifts it, since canvas y grows downward.
            drawText(canvas, charStr,
                    (float)positions.get(i) + startOffset + measureWidth(charStr, paint) / 2 - ((PointF)arcPoints.get(counter)).x * scale,
                    baseline + ((PointF)arcPoints.get(counter)).y * scale,
                    paint);

            // Only the last character is checked because it starts last and every character
            // advances one point per frame; with no characters, finished stays false.
            if ((i == chars.size() - 1) && ((int)counters.get(i) == arcPoints.size() - 1))
                finished = true;
        }

        if (!model.getIsHorizontalText())
            return BitmapUtils.rotate(bmp, 1);

        return bmp;
    }

    /**
     * x rises about 0.9 per step while y dips to -2.5, swings to 2.5, dips to -2 and returns to 0,
     * giving three bumps before rest.
     */
    public void initArcPoints() {
        arcPoints.add(new PointF(-25f, 0f));
        arcPoints.add(new PointF(-24.1f, -0.5f));
        arcPoints.add(new PointF(-23.2f, -1.0f));
        arcPoints.add(new PointF(-22.35f, -1.5f));
        arcPoints.add(new PointF(-21.45f, -2.0f));
        arcPoints.add(new PointF(-20.55f, -2.5f));
        arcPoints.add(new PointF(-19.65f, -2.0f));
        arcPoints.add(new PointF(-18.75f, -1.5f));
        arcPoints.add(new PointF(-17.9f, -1.0f));
        arcPoints.add(new PointF(-17.0f, -0.5f));
        arcPoints.add(new PointF(-16.1f, 0f));
        arcPoints.add(new PointF(-15.2f, 0.5f));
        arcPoints.add(new PointF(-14.3f, 1.0f));
        arcPoints.add(new PointF(-13.45f, 1.5f));
        arcPoints.add(new PointF(-12.55f, 2.0f));
        arcPoints.add(new PointF(-11.65f, 2.5f));
        arcPoints.add(new PointF(-10.75f, 2.0f));
        arcPoints.add(new PointF(-9.85f, 1.5f));
        arcPoints.add(new PointF(-8.95f, 1.0f));
        arcPoints.add(new PointF(-8.05f, 0.5f));
        arcPoints.add(new PointF(-7.15f, 0f));
        arcPoints.add(new PointF(-6.25f, -0.4f));
        arcPoints.add(new PointF(-5.35f, -0.8f));
        arcPoints.add(new PointF(-4.5f, -1.2f));
        arcPoints.add(new PointF(-3.6f, -1.6f));
        arcPoints.add(new PointF(-2.7f, -2f));
        arcPoints.add(new PointF(-1.8f, -1.35f));
        arcPoints.add(new PointF(-0.9f, -0.65f));
        arcPoints.add(new PointF(0f, 0f));

    }
}
