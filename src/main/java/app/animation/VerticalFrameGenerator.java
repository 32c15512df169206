package app.animation;

import android.graphics.Bitmap;

/**
 * Vertical colour bands that move right by progress columns.
 */
public class VerticalFrameGenerator extends FrameGenerator {

    public VerticalFrameGenerator(int effectId, int width, int height) {
        super(effectId, width, height);
    }

    @Override
    public Bitmap generateFrame(float progress) {
        return fill((x, y) -> (x - progress) / width);
    }
}
