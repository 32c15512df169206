package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.config.BitmapConfigs;
import app.core.ProgramSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Scrolling image stream animation.
 * This class moves shapes down through the canvas, each drawn at a random angle,
 * and wraps them back to the top.
 */
public class ScrollAnimation extends ColorPalette {
    private ShapeDrawer shapes = new ShapeDrawer();
    private List images = null;
    private List stripes = null;
    private Random random = null;
    /**
     * refresh recomputes this from the area unless fixedCount is set.
     */
    protected int stripeCount = 10;
    protected float speedScale = 1.0f;
    protected int gap = 8;
    /**
     * The distance a stripe travels past each edge before wrapping. refresh clamps it to the
     * smaller canvas side.
     */
    protected int wrapMargin = 16;
    protected int fixedCount = 0;
    protected boolean randomColor = true;
    private int elapsedTicks = 0;
    private int stepSizeTicks = 0;

    public ScrollAnimation(int w, int h, byte ptype, byte grad, ProgramSettings settings) {

        this.width = w;
        this.height = h;
        this.paletteType = ptype;
        this.gradientMode = grad;

        this.fixedCount = settings.exitMode;
        int er = settings.entryMode;
        if (er == 2) {
            this.randomColor = true;
        }
        else {
            this.randomColor = false;
            this.defaultColor = er;
        }
        this.shapes.applyShapeCode(settings);

        this.refresh();
    }

    // count how many steps are needed to cross the canvas height plus margins
    public static int computeStep(int w, int h) {
        // margin above and below
        int border = 16;
        // Tiny canvases shrink the margin to their smaller side.
        if (w < border || h < border) {
            border = Math.min(w, h);
        }
        int height = h + border * 2;
        int step = Math.round(height / 32);
        // Floors at 1 so the next division never divides by zero when the height is under 32.
        step = step > 0 ? step : 1;
        // Both divisions are integer divisions, so the result stays near 32. For example, h 240
        // gives 272 / 32 = 8, then 272 / 8 = 34.
        step = Math.round(height / step);
        return step;
    }

    // main method via which the Stripes are going to be drawn
    @Override
    public Bitmap render() {
        // create a clear bitmap
        Bitmap workBitmap = Bitmap.createBitmap(this.width, this.height, BitmapConfigs.config);
        // create a canvas for all further manipulations
        Canvas workCanvas = new Canvas(workBitmap);

        // stripes holds exactly stripeCount entries. Each frame a stripe moves down speedScale
        // pixels. Past height + wrapMargin it restarts at -wrapMargin, so it enters from above the
        // top edge.
        for (int i = 0; i < this.stripeCount; i++) {
            Stripe obj = (Stripe) this.stripes.get(i);
            // animate
            obj.image.draw(workCanvas, obj.color, (obj.x + obj.phase), obj.y, obj.size, obj.size, obj.angle);
            // move stripe down to the next position
            obj.y += this.speedScale;
            // check if out of screen
            if (obj.y > this.height + this.wrapMargin) {
                // return to the start
                obj.y = 0 - this.wrapMargin;
            }
        }

        // increase elapsed ticks
        this.elapsedTicks += this.speedScale;

        return workBitmap;
    }

    // Prepare engine to work
    @Override
    protected void refresh() {
        super.refresh();
        this.stripes = new ArrayList();
        this.images = new ArrayList();
        this.random = new Random();

        // reset margin
        if (this.width < this.wrapMargin || this.height < this.wrapMargin) {
            // Keeps the margin within the smaller side on tiny canvases. gap is then capped at the
            // margin.
            this.wrapMargin = Math.min(this.width, this.height);
        }
        // reset gap
        this.gap = Math.min(this.gap, this.wrapMargin);

        // here we define the number of strips.
        if (this.fixedCount == 0) {
            // One stripe per margin² · 8 pixels, with at least 1. For example, 320x240 with margin
            // 16 gives 76800 / 2048 = 37.
            this.stripeCount = (this.width * this.height) / (this.wrapMargin * this.wrapMargin * 8);
            if (this.stripeCount == 0) {
                this.stripeCount = 1;
            }
        }
        else {
            this.stripeCount = this.fixedCount;
        }

        // count how many steps is needed
        this.stepSizeTicks = computeStep(this.width, this.height);
        // Pixels per frame, chosen so a stripe covers the height plus both margins in
        // stepSizeTicks frames. For height 240 this is 272 / 34 = 8.
        this.speedScale = (float) ((this.height + 0.0 + this.wrapMargin * 2) / (double) this.stepSizeTicks);
        if (this.speedScale <= 0.0f) {
            this.speedScale = 1.0f;
        }

        // now, if we use randomly drawn images, we need to
        // generate an array of shapes
        if (shapes.getShapeType() == 1) {
            // One random shape per stripe, read back by index i below.
            this.images = shapes.createRandomShapes(this.stripeCount);
        }

        // define the size of Stripes to display images in them
        int size = computeParticleSize();

        // create the Stripes with random coordinates and parameters
        for (int i = 0; i < this.stripeCount; i++) {
            Stripe obj = new Stripe();
            // nextInt needs a positive width and height here.
            obj.x = this.random.nextInt(this.width);
            obj.y = this.random.nextInt(this.height);
            // computed but not used
            int backward = Math.max(1, this.wrapMargin - this.gap);
            // A quarter of computeParticleSize, so 320x240 gives 32 / 4 = 8.
            obj.size = size / 4;
            obj.phase = 0;
            // Random rotation from 0 to 359 degrees.
            obj.angle = this.random.nextInt(360);
            if (this.randomColor == true) {
                obj.color = nextColor();
            }
            else {
                obj.color = this.defaultColor;
            }

            // if randomized shape is used
            if (shapes.getShapeType() == 1) {
                obj.image = (ShapeDrawer) this.images.get(i);
            }
            else {
                obj.image = this.shapes;
            }

            this.stripes.add(obj);
        }
    }

    /**
     * Returns a quarter of the shorter side, clamped to 16..32.
     */
    protected int computeParticleSize() {
        boolean peak = this.height >= this.width ? true : false;
        int small = peak ? this.width : this.height;
        small = (small / 4);
        small = Math.min(small, 32);
        return Math.max(16, small);
    }

    // Class is aimed to record the attributes of one "vertical stripe"
    private class Stripe {
        public int x; // x coordinate of the Stripe
        public float y; // current position of Stripe on the screen by the Y-axis
        public int size; // size of the container where the image is going to be placed
        public int phase; // horizontal offset added to x
        public int angle; // angle of rotation in degrees
        public int color;
        public ShapeDrawer image; // image object to draw
    }
}
