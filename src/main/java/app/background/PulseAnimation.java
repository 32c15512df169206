package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.config.BitmapConfigs;
import app.core.ProgramSettings;

/**
 * Pulse particle animation — expanding/contracting shapes at random positions.
 */
public class PulseAnimation extends ParticleAnimation {

    /**
     * An exitMode of 0 lets refresh size the pool from the area. An entryMode of 2 picks random
     * colors; any other value is used as the color itself. Every field is set before refresh,
     * which reads them.
     */
    public PulseAnimation(int width, int height, byte ptype, byte grad, ProgramSettings settings) {

        this.width = width;
        this.height = height;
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

        this.refresh();
    }

    @Override
    public Bitmap render() {

        // With size 32 this is 8, so a particle starts fading once its offset passes 24.
        int maxSpeed = this.particleSize / 4;
        int hidden = 0; // counter of completely hidden particles
        Bitmap workBitmap = Bitmap.createBitmap(this.width, this.height, BitmapConfigs.config);
        Canvas workCanvas = new Canvas(workBitmap);

        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle) particles.get(i);
            // start fading once the offset reaches its limit (direction 0: fading, 1: appearing)
            if (p.getOffset() > this.particleSize - maxSpeed) {
                p.setDirection(0);
                // While fading, speed drops here every frame on top of the step below. Once speed
                // falls below 1, the particle respawns at offset 0.
                p.setSpeed(p.getSpeed() - 1);
                if (p.getSpeed() < 1) {
                    p.setOffset(0);
                    p.setSpeed(1);
                    p.setDirection(1);
                    // new location
                    int xrange = Math.max(1, this.width - (this.particleSize >> 1) * 2);
                    int xpos = this.random.nextInt(xrange);
                    xpos += this.particleSize >> 1;
                    int yrange = Math.max(1, this.height - (this.particleSize >> 1) * 2);
                    int ypos = this.random.nextInt(yrange);
                    ypos += this.particleSize >> 1;
                    p.setX(xpos);
                    p.setY(ypos);
                }
            }
            else {// check if this particle is faded
                // Counts particles waiting at offset 0. Once more than visibleLimit are seen in a
                // pass, every later particle in the list is neither drawn nor advanced that frame,
                // which staggers their start.
                if (p.getOffset() == 0) {
                    hidden++;
                }
            }
            // draw if we have not many particles hidden
            if (hidden <= this.visibleLimit) {
                // draw shape with parameters
                p.draw(workCanvas, p.getSpeed(), p.getOffset());
                // increase offset
                if (p.getSpeed() * 2 > p.getOffset()) {
                    // Offset only grows here, to twice the speed; it returns to 0 only on respawn.
                    p.setOffset(p.getSpeed() * 2);
                }
                // increase frame number
                p.setFrame(p.getFrame() + 1);
                // time to increate speed
                if (p.getFrame() == this.stepSize) {
                    // get direction of animation to define speed growth step
                    if (p.getDirection() == 1) {
                        p.setSpeed(p.getSpeed() + 1);
                    }
                    else {
                        p.setSpeed(p.getSpeed() - 1);
                    }
                    // The frame counter restarts every stepSize frames. With stepSize 1, speed
                    // changes every frame.
                    p.setFrame(0);
                }
            }
        }

        return workBitmap;
    }
}
