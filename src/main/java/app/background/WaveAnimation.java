/*
 * Animates particles that step through ten fixed keyframes, each keyframe setting the drawn size
 * of the shape. Once a particle passes the last keyframe, it either returns to its initial
 * position with a shifted keyframe index or starts again at a random position at index 0. Which of
 * the two happens depends on how many frames have been rendered so far. buildPath must run before
 * refresh so that refresh can give each particle a random starting keyframe.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;

import app.config.BitmapConfigs;
import app.core.ProgramSettings;

/**
 * Particle animation that steps each shape through a fixed list of keyframes.
 */
public class WaveAnimation extends ParticleAnimation {
    /**
     * Counts render calls; it is never reset, so it only grows.
     */
    private int frameCount = 0;

    public WaveAnimation(int w, int h, byte ptype, byte grad, ProgramSettings settings) {

        this.width = w;
        this.height = h;
        this.paletteType = ptype;
        this.gradientMode = grad;
        this.fixedCount = settings.exitMode;
        int er = settings.entryMode;
        if (er == 2) {
            this.randomized = true;
        }
        else {
            this.randomized = false;
            this.defaultColor = er;
        }
        this.shapes.applyShapeCode(settings);

        // Keyframes must exist before refresh, or every particle starts at index 0.
        this.buildPath();
        this.refresh();
    }

    /**
     * render reads only the y value of each point, as a size factor.
     */
    private void buildPath() {
        this.keyframes.add(new PointF(0.0f, 0.111f));
        this.keyframes.add(new PointF(0.0f, 0.222f));
        this.keyframes.add(new PointF(0.25f, 0.333f));
        this.keyframes.add(new PointF(0.3f, 0.444f));
        this.keyframes.add(new PointF(0.35f, 0.555f));
        this.keyframes.add(new PointF(0.4f, 0.666f));
        this.keyframes.add(new PointF(0.5f, 0.777f));
        this.keyframes.add(new PointF(0.6f, 0.888f));
        this.keyframes.add(new PointF(0.7f, 1.0f));
        this.keyframes.add(new PointF(0.8f, 1.0f));
    }

    @Override
    public Bitmap render() {

        // number of steps, capped at 12
        int steps = this.particles.size();
        // For example, 5 particles gives 5 steps, and 20 particles gives 12.
        steps = steps > 12 ? 12 : steps;
        Bitmap workBitmap = Bitmap.createBitmap(this.width, this.height, BitmapConfigs.config);
        Canvas workCanvas = new Canvas(workBitmap);

        for (int i = 0; i < this.particles.size(); i++) {
            Particle p = (Particle) particles.get(i);
            Particle initial = (Particle) initialParticles.get(i);
            // reset particle once it has passed the last keyframe
            if (p.getIndex() >= this.keyframes.size()) {
                p.setOffset(0);
                p.setSpeed(1);
                // With 5 steps this holds from frame 32 onward, and it stays true because
                // frameCount keeps rising. Before that, a finished particle restarts at random.
                if (this.frameCount > 36 - steps) {// go back in particle path by step number
                    p.setX(initial.getX());
                    p.setY(initial.getY());
                    // The initial index is moved back by the frames left before 36. For example,
                    // index 1 at frameCount 33 gives -2, which wraps to 8.
                    int shift = initial.getIndex() - (36 - this.frameCount);
                    shift = shift < 0 ? shift + 10 : shift;
                    p.setIndex(shift);
                }
                else {// generate new particle path start position
                    int xrange = Math.max(1, this.width - (this.particleSize >> 1) * 2);
                    int xpos = this.random.nextInt(xrange);
                    xpos += this.particleSize >> 1;
                    int yrange = Math.max(1, this.height - (this.particleSize >> 1) * 2);
                    int ypos = this.random.nextInt(yrange);
                    ypos += this.particleSize >> 1;
                    p.setX(xpos);
                    p.setY(ypos);
                    p.setIndex(0);
                }
            }
            // shape size for the current keyframe
            PointF szf = (PointF) this.keyframes.get(p.getIndex());
            // With size 32 and keyframe 4 (factor 0.555), sx is about 10.67 * 0.555 = 5.92 and sy
            // is three fifths of that, about 3.55.
            float sx = (this.particleSize / 3.0f) * szf.y;
            float sy = (3.0f * sx) / 5.0f;
            // On the last keyframe, the height moves halfway toward the width, so the shape is
            // rounder.
            if (p.getIndex() == 9) {
                sy = sy + (sx - sy) / 2.0f;
            }
            // draw shape with wave parameters
            p.draw(workCanvas, sx, sy);
            // increase frame number
            p.setFrame(p.getFrame() + 1);
            // time to move particle
            if (p.getFrame() == this.stepSize) {
                // With the default stepSize of 1, a particle moves one keyframe on each render.
                p.setIndex(p.getIndex() + 1);
                p.setFrame(0);
            }
        }

        // increase number of frames
        this.frameCount++;

        return workBitmap;
    }

    @Override
    protected int computeParticleSize() {
        boolean peak = this.height >= this.width ? true : false;
        int small = peak ? this.width : this.height;
        small = (small / 3);
        small = Math.min(small, 32);
        // The lower bound of 32 meets the upper bound of 32, so this returns 32 for any canvas.
        return Math.max(32, small);
    }
}
