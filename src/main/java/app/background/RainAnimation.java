package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.config.BitmapConfigs;
import app.core.ProgramSettings;

/**
 * Particle animation in which each shape shrinks step by step and then
 * restarts at a new random position.
 */
public class RainAnimation extends ParticleAnimation {

    /**
     * exitMode 0 sizes the pool from the area. entryMode 2 picks random colors; any other value is
     * the color. All fields are set before refresh reads them.
     */
    public RainAnimation(int w, int h, byte ptype, byte grad, ProgramSettings settings) {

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

        this.refresh();
    }

    @Override
    public Bitmap render() {

        // The start offset is size - size/4, which is 24 for size 32.
        int maxOffset = this.particleSize / 4;
        int out = 0; // counter of particles that are at their starting size
        Bitmap workBitmap = Bitmap.createBitmap(this.width, this.height, BitmapConfigs.config);
        Canvas workCanvas = new Canvas(workBitmap);

        for (int i = 0; i < particles.size(); i++) {
            Particle p = (Particle) particles.get(i);
            // particle has shrunk away
            if (p.getOffset() < 0) {
                // Particles begin at offset 0, so each one draws once, drops to -2 and then
                // respawns here at the start offset.
                p.setOffset(this.particleSize - maxOffset);
                // new location for particle
                int xrange = Math.max(1, this.width - (this.particleSize >> 1) * 2);
                int xpos = this.random.nextInt(xrange);
                xpos += this.particleSize >> 1;
                int yrange = Math.max(1, this.height - (this.particleSize >> 1) * 2);
                int ypos = this.random.nextInt(yrange);
                ypos += this.particleSize >> 1;
                p.setX(xpos);
                p.setY(ypos);
            }
            else {
                // check if this particle is at its starting size
                if (p.getOffset() == this.particleSize - maxOffset) {
                    // Counts particles at the start offset. Once more than visibleLimit are seen,
                    // every later particle is neither drawn nor advanced that frame, which
                    // staggers them.
                    out++;
                }
            }
            // draw if we have not many particles hidden
            if (out <= this.visibleLimit) {
                // draw shape with parameters
                p.draw(workCanvas, (p.getOffset() >> 1), p.getOffset());
                // increase frame number
                p.setFrame(p.getFrame() + 1);
                // time to change offset
                if (p.getFrame() == this.stepSize) {
                    // shrink the offset by two
                    p.setOffset(p.getOffset() - 2);
                    // With stepSize 1 the offset falls by 2 per frame: from 24 to 0 in 12 frames,
                    // and then -2 triggers a respawn. The drawn width is half the offset, so 24
                    // draws 12 by 24.
                    p.setFrame(0);
                }
            }
        }

        return workBitmap;
    }
}
