/*
 * Draws the characters as a ring spinning around a horizontal axis: each x is radius + radius ×
 * sin(angle), each size follows cos(angle), and neighbours trail by 0.5 radians. phase drops by
 * 0.1 on each render, so the motion depends on the call count, not on progress. The animation ends
 * when the first character moves right of its first-frame x and then comes back to or left of it;
 * render then sets finished and returns null. The model's font type picks an upright, 90, 180 or
 * 270 degree glyph turn, and vertical text is rotated at the end.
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

public class RotatingTextEffect extends BaseTextEffect {

    /**
     * Angle gap in radians between neighbouring characters; phase falls by phaseStep on each
     * render.
     */
    private float step = 0.5f;
    private float phase = 5f;
    private float phaseStep = 0.1f;

    private float angle = 5f;
    private float radius;

    private float sizeFactor = 5.0f;
    private int fontSize;

    public boolean finished = false;

    /**
     * Holds the first character's x from the first frame, or -1 while unset; cp is never negative,
     * so -1 cannot clash with a real value.
     */
    private float lastY = -1;
    private boolean isEnd = false;

    public RotatingTextEffect(Context context, Paint paint, CoolModel model, int screenWidth, int screenHeight, int textHeight) {
        super(context, paint, model, screenWidth, screenHeight, textHeight);

        computeBaseline();

        layout();

        // Integer division happens before the float store: a width of 100 gives 47, so x spans 0
        // to 94.
        radius = (width - 5) / 2;

        fontSize = model.getFontSize();
    }

    public Bitmap render(float progress) {

        Bitmap bmp = Bitmap.createBitmap(width, height, ImageConstants.BITMAP_CONFIG);

        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);

        phase -= phaseStep;

        for (int i = 0; i < chars.size(); i ++) {

            String charStr = getChar(i);

            angle = phase + step * i;
            // cos sets the size: angle 0 gives factor 1, so fontSize 20 draws at 20 + 10 × 1 = 30;
            // fontSize / 2 is integer division.
            sizeFactor = (float)Math.cos(angle);

            // Rounded up: radius 47 and sin 0.5 give ceil(70.5) = 71.
            float cp = (float) Math.ceil(radius + radius * Math.sin(angle));

            // 第一个字符转完一圈回到起点后结束
            if (i == 0) {
                // The end test looks only at character 0 and returns before anything is drawn, so
                // this frame's bitmap is discarded.
                if (lastY == -1f)
                    lastY = cp;
                else {
                    if (cp > lastY)
                        isEnd = true;

                    if (isEnd && cp <= lastY) {
                        finished = true;
                        return null;
                    }
                }
            }

            // The size is set on the paint itself, so after render the paint keeps the last
            // character's size.
            paint.setTextSize(fontSize + (fontSize / 2) * sizeFactor);

            // This save pairs with the restore at the end of the loop body; each turned branch
            // also saves and restores its own state.
            canvas.save();

            if (model.getIsHorizontalText()) {
                switch (model.getFontT()) {
                    case 0:
                        drawText(canvas, charStr, cp, baseline, paint);
                        break;
                    // Font type 1: glyphs for which isRotatedChar is true stay upright at (cp,
                    // baseline); the others turn 270 degrees about (cp, centerY), shifted half a
                    // character height along the turned y axis.
                    case 1: {
                        if (isRotatedChar(charStr)) {
                            drawText(canvas, charStr, cp, baseline, paint);
                        } else {
                            canvas.save();
                            float charHeight = measureHeight(charStr, paint);
                            canvas.translate(cp, centerY);
                            canvas.rotate(270);
                            canvas.translate(0, 0f - charHeight / 2);
                            drawStroked(canvas, charStr, 0, centerOffset(charStr, paint));

                            canvas.restore();
                        }
                    }
                    break;
                    // Font type 2 turns every glyph 180 degrees about (cp, centerY), shifted half
                    // its height in the turned frame.
                    case 2: {
                        float charHeight = measureHeight(charStr, paint);

                        canvas.save();

                        canvas.translate(cp, centerY);
                        canvas.rotate(180);
                        canvas.translate(0, 0 + charHeight / 2);
                        drawStroked(canvas, charStr, 0, 0);

                        canvas.restore();
                    }
                    break;
                    // Font type 3 turns isRotatedChar glyphs 180 degrees and the rest 90 degrees,
                    // the latter shifted by half the character width.
                    case 3: {
                        if (isRotatedChar(charStr)) {
                            float charHeight = measureHeight(charStr, paint);

                            canvas.save();

                            canvas.translate(cp, centerY);
                            canvas.rotate(180);
                            canvas.translate(0, 0 + charHeight / 2);
                            drawStroked(canvas, charStr, 0, 0);

                            canvas.restore();
                        } else {
                            canvas.save();
                            float charWidth = measureWidth(charStr, paint);
                            float charHeight = measureHeight(charStr, paint);
                            canvas.translate(cp, centerY);
                            canvas.rotate(90);
                            canvas.translate(0, 0 - charWidth / 2);
                            drawStroked(canvas, charStr, 0, centerOffset(charStr, paint));

                            canvas.restore();                        }

                    }
                    break;
                }
            } else {
                // Vertical text uses the horizontal mapping shifted by one: case k here matches
                // horizontal case k + 1, and case 3 matches case 0.
                switch (model.getFontT()) {
                    case 0: {
                        if (isRotatedChar(charStr)) {
                            drawText(canvas, charStr, cp, baseline, paint);
                        } else {
                            canvas.save();
                            float charHeight = measureHeight(charStr, paint);
                            canvas.translate(cp, centerY);
                            canvas.rotate(270);
                            canvas.translate(0, 0f - charHeight / 2);
                            drawStroked(canvas, charStr, 0, centerOffset(charStr, paint));

                            canvas.restore();
                        }
                    }
                    break;
                    case 1: {
                        float charHeight = measureHeight(charStr, paint);

                        canvas.save();

                        canvas.translate(cp, centerY);
                        canvas.rotate(180);
                        canvas.translate(0, 0 + charHeight / 2);
                        drawStroked(canvas, charStr, 0, 0);

                        canvas.restore();
                    }
                    break;
                    case 2: {
                        if (isRotatedChar(charStr)) {
                            float charHeight = measureHeight(charStr, paint);

                            canvas.save();

                            canvas.translate(cp, centerY);
                            canvas.rotate(180);
                            canvas.translate(0, 0 + charHeight / 2);
                            drawStroked(canvas, charStr, 0, 0);

                            canvas.restore();
                        } else {
                            canvas.save();
                            float charWidth = measureWidth(charStr, paint);
                            float charHeight = measureHeight(charStr, paint);
                            canvas.translate(cp, centerY);
                            canvas.rotate(90);
                            canvas.translate(0, 0 - charWidth / 2);
                            drawStroked(canvas, charStr, 0, centerOffset(charStr, paint));

                            canvas.restore();                        }

                    }
                    break;
                    case 3: {
                        drawText(canvas, charStr, cp, baseline, paint);
                    }
                    break;
                }
            }

            canvas.restore();
        }

        if (!model.getIsHorizontalText())
            return BitmapUtils.rotate(bmp, 1);

        return bmp;
    }
}
