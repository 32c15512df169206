package app.animation;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Base of the colour-effect frame generators (TextEffectBase). Each frame is a colour mask of
 * width x height that is ANDed with the text frames. Effects 1xx use seven solid rainbow bands,
 * effects 2xx a smooth hue gradient.
 */
abstract class FrameGenerator {

    private static final int[] BANDS = {Color.RED, 0xFFFFFF00, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};

    protected final int effectId;
    protected final int width;
    protected final int height;

    FrameGenerator(int effectId, int width, int height) {
        this.effectId = effectId;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    /**
     * Colour at position t of the palette; t wraps into [0, 1).
     */
    protected int colorAt(float t) {
        t = t - (float) Math.floor(t);
        if (effectId < 200) {
            return BANDS[Math.min(BANDS.length - 1, (int) (t * BANDS.length))];
        }
        return Color.HSVToColor(new float[]{t * 360f, 1f, 1f});
    }

    /**
     * Fills a frame with colorAt(phase(x, y)).
     */
    protected Bitmap fill(Phase phase) {
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = colorAt(phase.at(x, y));
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    interface Phase {
        float at(int x, int y);
    }

    public abstract Bitmap generateFrame(float progress);
}
