/*
 * Draws each character at its layout x, with a y taken from a sine table and each character one
 * 10-degree step ahead of its left neighbour. The row forms a wave that shifts as progress grows.
 * The constructor fills radii once, and render only indexes it with (int)progress + i, wrapped by
 * modulo.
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

public class CircleWaveEffect extends BaseTextEffect {

    private int amplitude;
    private List radii;

    public CircleWaveEffect(Context context, Paint paint, CoolModel model, int screenWidth, int screenHeight, int textHeight, int ySize) {
        super(context, paint, model, screenWidth, screenHeight, textHeight);

        radii = new ArrayList();

        // A quarter of the text height: textHeight 40 gives y within baseline ± 10.
        amplitude = textHeight / 4;

        // Must run before the table is filled, since computeRadius reads baseline.
        computeBaseline();

        layout();

        // 每步10度: π / 18 = 0.17453292519943295
        for (int i = 0; i < ySize; i ++) {
            radii.add(computeRadius((float)(i * 0.17453292519943295)));
        }
    }

    // 按正弦计算纵坐标
    private float computeRadius(float radian) {
        return (float)(amplitude * Math.sin(radian) + baseline);
    }

    public Bitmap render(float progress) {

        Bitmap bmp = Bitmap.createBitmap(width, height, ImageConstants.BITMAP_CONFIG);

        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < chars.size(); i ++) {

            String charStr = getChar(i);

            // With 36 entries, progress 40 and i 0 give 40 % 36 = 4.
            int radiusIndex = (int)progress + i;
            if (radiusIndex >= radii.size())
                radiusIndex = radiusIndex % radii.size();

            drawText(canvas, charStr,
                    (float)positions.get(i) + startOffset + measureWidth(charStr, paint) / 2,
                    (float)radii.get(radiusIndex), paint);
        }

        if (!model.getIsHorizontalText())
            return BitmapUtils.rotate(bmp, 1);

        return bmp;
    }
}
