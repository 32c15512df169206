package app.animation;

import android.graphics.Bitmap;

/**
 * Horizontal colour bands that move down by progress rows.
 */
public class HorizontalFrameGenerator extends FrameGenerator {

    public HorizontalFrameGenerator(int effectId, int width, int height) {
        super(effectId, width, height);
    }

    @Override
    public Bitmap generateFrame(float progress) {
        return fill((x, y) -> (y - progress) / height);
    }
}
