package app.animation;

import android.graphics.Bitmap;

/**
 * Rings of colour around the centre. Each call moves the rings one step outward, so a cycle of
 * 20 calls runs through the whole palette once.
 */
public class PulseFrameGenerator extends FrameGenerator {

    private int step = 0;

    public PulseFrameGenerator(int effectId, int width, int height) {
        super(effectId, width, height);
    }

    @Override
    public Bitmap generateFrame(float progress) {
        float cx = width / 2f;
        float cy = height / 2f;
        float radius = (float) Math.hypot(cx, cy);
        float shift = (step++ % 20) / 20f + progress;
        return fill((x, y) -> (float) Math.hypot(x - cx, y - cy) / radius - shift);
    }
}
