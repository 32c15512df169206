package app.animation;

import android.graphics.Bitmap;

/**
 * Colour bands slanted by 30 degrees that move right by progress columns.
 */
public class DiagonalFrameGenerator extends FrameGenerator {

    private final float slant = (float) Math.tan(Math.PI / 6);

    public DiagonalFrameGenerator(int effectId, int width, int height) {
        super(effectId, width, height);
    }

    @Override
    public Bitmap generateFrame(float progress) {
        float span = width + height * slant;
        return fill((x, y) -> (x + y * slant - progress) / span);
    }
}
