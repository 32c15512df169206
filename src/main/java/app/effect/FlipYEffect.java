/*
 * Turns the whole laid-out line about its vertical center axis by time degrees. The text is drawn
 * once, on the first render, into cache with its getChar colors. Each call then projects that
 * cache through Camera into a new bitmap, pivoting on (width/2, centerY).
 */
package app.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

import app.config.ImageConstants;
import app.util.BitmapUtils;

import com.fk189.fkshow.model.CoolModel;

/**
 * 沿 Y 轴翻转（左右翻转）
 *
 * @see com.fk189.fkshow.model.CoolModel
 */
public class FlipYEffect extends BaseTextEffect {

    private Bitmap cache = null;
    private Camera camera;
    private Matrix matrix;

    public FlipYEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h) {
        super(ctx, paint, model, itemSpacing, w, h);
        computeBaseline();
        layout();
        camera = new Camera();
        matrix = new Matrix();
    }

    /**
     * Runs only while cache is null, so the layout and colors from that moment are kept for every
     * later frame.
     */
    private void renderCache() {
        cache = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(cache);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < chars.size(); i++) {
            String ch = getChar(i);
            float xOffset = (float) positions.get(i) + startOffset + measureWidth(ch, paint) / 2;
            drawText(canvas, ch, xOffset, baseline, paint);
        }
    }

    public Bitmap render(float time) {
        if (cache == null) {
            renderCache();
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(bitmap);

        matrix.reset();
        camera.save();
        // time is the angle in degrees; restore keeps it from adding up across calls.
        camera.rotateY(time);
        camera.getMatrix(matrix);
        camera.restore();

        // Without these translates the rotation would pivot on the top-left corner.
        matrix.preTranslate(-width / 2, -centerY);
        matrix.postTranslate(width / 2, centerY);

        canvas.drawBitmap(cache, matrix, paint);

        if (!model.getIsHorizontalText()) {
            bitmap = BitmapUtils.rotate(bitmap, 1);
        }

        return bitmap;
    }
}
