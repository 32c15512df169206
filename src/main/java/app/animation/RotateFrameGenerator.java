package app.animation;

import android.graphics.Bitmap;

/**
 * A colour wheel around the centre, turned by progress degrees.
 */
public class RotateFrameGenerator extends FrameGenerator {

    public RotateFrameGenerator(int effectId, int width, int height) {
        super(effectId, width, height);
    }

    @Override
    public Bitmap generateFrame(float progress) {
        float cx = width / 2f;
        float cy = height / 2f;
        return fill((x, y) -> (float) ((Math.toDegrees(Math.atan2(y - cy, x - cx)) + 360 - progress) / 360));
    }
}
