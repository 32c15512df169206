package app.animation;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Two colour halves split through the centre; the split line turns by progress degrees.
 */
public class RotationFrameGenerator extends FrameGenerator {

    public RotationFrameGenerator(int effectId, int width, int height, Context context) {
        super(effectId, width, height);
    }

    @Override
    public Bitmap generateFrame(float progress) {
        float cx = width / 2f;
        float cy = height / 2f;
        return fill((x, y) -> {
            double angle = Math.toDegrees(Math.atan2(y - cy, x - cx)) + 360 - progress;
            return ((((angle % 360) + 360) % 360) < 180 ? 0f : 0.5f);
        });
    }
}
