/*
 * Tilts the whole laid-out line about a horizontal axis by time degrees. The first render draws
 * all characters once into cache, with their getChar colors. Every later call only projects that
 * cache through Camera into a fresh bitmap, so changes to the model's text after the first call do
 * not show.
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
 * 沿 X 轴翻转（上下翻转）
 *
 * @see com.fk189.fkshow.model.CoolModel
 */
public class FlipXEffect extends BaseTextEffect {

    /**
     * Built lazily by renderCache on the first render and reused from then on.
     */
    private Bitmap cache = null;
    private float pivotY;
    private Camera camera;
    private Matrix matrix;

    public FlipXEffect(Context ctx, Paint paint, CoolModel model, int itemSpacing, int w, int h) {
        super(ctx, paint, model, itemSpacing, w, h);
        computeBaseline();
        layout();
        Paint.FontMetricsInt fm = this.paint.getFontMetricsInt();
        // This is the bottom of the font's line box. With centerY 32, top −30 and bottom 8, the
        // baseline is 43 and pivotY is 51 = 43 + 8, so the text hinges on its lower edge.
        this.pivotY = centerY + (fm.bottom - fm.top) / 2;
        camera = new Camera();
        matrix = new Matrix();
    }

    private void renderCache() {
        cache = Bitmap.createBitmap(width, height, ImageConstants.DEFAULT_CONFIG);
        Canvas canvas = new Canvas(cache);
        canvas.drawColor(Color.BLACK);

        for (int i = 0; i < chars.size(); i++) {
            String ch = getChar(i);
            // Half the glyph width is added because layout left the paint center-aligned.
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
        camera.rotateX(time);
        camera.getMatrix(matrix);
        camera.restore();

        // Moves the pivot to (width/2, pivotY) before the camera turn and back after it.
        matrix.preTranslate(-width / 2, -pivotY);
        matrix.postTranslate(width / 2, pivotY);

        canvas.drawBitmap(cache, matrix, paint);

        if (!model.getIsHorizontalText()) {
            bitmap = BitmapUtils.rotate(bitmap, 1);
        }

        return bitmap;
    }
}
