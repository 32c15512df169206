/*
 * Base for particle animations that keep a pool of particles in two parallel lists. Subclasses set
 * size, colour mode, fixedCount, shape settings and any keyframes, then call refresh. refresh
 * sizes the particles, derives their count and places each one at random. Each particle's starting
 * state is copied into initialParticles at the same index. A subclass's render then changes only
 * the particles list, frame by frame.
 */
package app.background;

import android.graphics.Canvas;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Base for particle animations.
 * Manages the particle pool and shape generation.
 */
public abstract class ParticleAnimation extends ColorPalette {

    /**
     * Live particles changed by render; index i matches initialParticles at index i.
     */
    protected List particles = null;

    /**
     * Starting position, keyframe index, shape and colour of each particle, so a subclass can send
     * a particle back to where it began.
     */
    protected List initialParticles = null;

    protected ShapeDrawer shapes = new ShapeDrawer();

    protected int particleSize = 0;

    protected Random random = null;

    protected int count = 32;

    protected int variants = 32;

    /**
     * Largest number of particles a subclass treats as hidden in one frame before it stops drawing
     * the rest.
     */
    protected int visibleLimit = 0;

    /**
     * Zero means the count is derived from the canvas area; any other value is used as the count.
     */
    protected int fixedCount = 0;

    /**
     * Number of render calls per animation step.
     */
    protected int stepSize = 1;

    /**
     * Filled by a subclass before refresh; when non-empty, each particle starts at a random index
     * into it.
     */
    protected List keyframes = new ArrayList();

    @Override
    protected void refresh() {
        super.refresh();
        this.particleSize = this.computeParticleSize();
        random = new Random();
        if (this.fixedCount == 0) {
            // One particle per 2048 pixels, plus one: 128x64 is 8192/2048 + 1 = 5 particles.
            this.count = this.width * this.height / 2048 + 1;
        }
        else {
            this.count = this.fixedCount;
        }
        // With 5 particles, 5/6 is 0, so the limit is raised to 1.
        this.visibleLimit = this.count / 6;
        this.visibleLimit = Math.max(1, this.visibleLimit);
        int uniqueShapeCount = this.variants;
        // Asks for count times variants shapes, but the loop below takes one per particle, so only
        // the first count are used.
        List shapeList = shapes.createRandomBasicShapes(count * uniqueShapeCount);
        particles = new ArrayList();
        initialParticles = new ArrayList();
        int usedShapes = 0;
        for (int i = 0; i < this.count; i++) {
            Particle newParticle = new Particle();
            this.particles.add(newParticle);
            Particle baseParticle = new Particle();
            this.initialParticles.add(baseParticle);
            // Keeps half a particle of margin on each side. Width 128 with size 32 gives a range
            // of 96, so x falls in 16..111. Math.max keeps the bound of nextInt positive when a
            // particle is wider than the canvas.
            int xrange = Math.max(1, this.width - (this.particleSize >> 1) * 2);
            int xpos = random.nextInt(xrange);
            xpos += this.particleSize >> 1;
            int yrange = Math.max(1, this.height - (this.particleSize >> 1) * 2);
            int ypos = random.nextInt(yrange);
            ypos += this.particleSize >> 1;
            newParticle.setX(xpos);
            newParticle.setY(ypos);
            baseParticle.setX(xpos);
            baseParticle.setY(ypos);
            Random rand = new Random();
            if (this.keyframes.size() > 0) {
                newParticle.setIndex(rand.nextInt(this.keyframes.size()));
                baseParticle.setIndex(newParticle.getIndex());
            }
            // Shape type 1 gives each particle its own shape; otherwise all particles share the
            // one drawer.
            if (shapes.getShapeType() == 1) {
                newParticle.setShape((ShapeDrawer) shapeList.get(usedShapes++));
            }
            else {
                newParticle.setShape(this.shapes);
            }
            // The copy shares the shape and colour so a reset particle keeps its look.
            baseParticle.setShape(newParticle.getShape());
            if (this.randomized == true) {
                newParticle.setColor(this.nextColor());
            }
            else {
                newParticle.setColor(this.defaultColor);
            }
            baseParticle.setColor(newParticle.getColor());
        }
    }

    /**
     * Returns one third of the shorter side, clamped to 16..32. A 64x32 canvas gives 10, raised to
     * 16; a 200x120 canvas gives 40, cut to 32.
     */
    protected int computeParticleSize() {
        boolean peak = this.height >= this.width ? true : false;
        int small = peak ? this.width : this.height;
        small = (small / 3);
        small = Math.min(small, 32);
        return Math.max(16, small);
    }

    /**
     * Mutable state of one particle. The x and y passed to the shape are its centre. The width and
     * height given to draw are chosen per frame by the subclass.
     */
    public class Particle {
        private int color = Color.RED;
        private ShapeDrawer shape;
        private float rotation = 0.0f;
        private int x = 0;
        private int y = 0;
        private int speed = 1;
        private int offset = 0;
        private int frame = 0;
        private int direction = 1;
        private int index = 0;

        public Particle() {
        }
        public void draw(Canvas canvas, float width, float height) {
            this.shape.draw(canvas, this.color, this.x, this.y, width, height, this.rotation);
        }
        public int getColor() {
            return this.color;
        }
        public int getOffset() {
            return this.offset;
        }
        public int getIndex() {
            return this.index;
        }
        public ShapeDrawer getShape() {
            return this.shape;
        }
        public int getDirection() {
            return this.direction;
        }
        public int getSpeed() {
            return this.speed;
        }
        public int getFrame() {
            return this.frame;
        }
        public int getX() {
            return this.x;
        }
        public int getY() {
            return this.y;
        }
        public void setColor(int color) {
            this.color = color;
        }
        public void setOffset(int offset) {
            this.offset = offset;
        }
        public void setIndex(int i) {
            this.index = i;
        }
        public void setShape(ShapeDrawer shape) {
            this.shape = shape;
        }
        public void setDirection(int direction) {
            this.direction = direction;
        }
        public void setSpeed(int speed) {
            this.speed = speed;
        }
        public void setFrame(int frame) {
            this.frame = frame;
        }
        public void setX(int x) {
            this.x = x;
        }
        public void setY(int y) {
            this.y = y;
        }
    }
}
