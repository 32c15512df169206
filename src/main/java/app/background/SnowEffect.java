/*
 * Animates shapes that drift up a bitmap and wrap from the top edge back below the bottom, with
 * one new frame per render call. The constructor reads the settings, configures the shared
 * ShapeDrawer and then calls refresh. refresh sizes the flakes, derives their count and per-frame
 * speed from the bitmap size, and builds the flake list. render then draws each flake and moves
 * it. Colors come either from the inherited palette for each flake or from a single default color.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.config.ImageConstants;
import app.core.ProgramSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SnowEffect extends ColorPalette
{    
    /**
     * Shared drawer configured from settings. Every flake uses it unless shape type 1 asks for one
     * random drawer per flake.
     */
    private ShapeDrawer drawer = new ShapeDrawer();
    private List drawers = null;

    protected int flakeCount = 10;
    protected float fallSpeed = 1.0F;
    protected int minSize = 8;
    protected int maxSize = 16;

    /**
     * Copied from settings.exitMode. A value of 0 means refresh derives the flake count from the
     * bitmap area.
     */
    protected int fixedCount = 0;
    protected boolean randomDrawer = true;
    
    private List flakes = null;
    
    private int frameOffset = 0;
    private int spacing = 0;
    private Random random;
    
    
    public SnowEffect(int width, int height, byte paletteType, byte gradientMode, ProgramSettings settings)
    {
        this.width = width;
        this.height = height;
        this.paletteType = paletteType;
        this.gradientMode = gradientMode;
        
        fixedCount = settings.exitMode;
        // entryMode 2 gives each flake its own palette color. Any other value is stored as the
        // single defaultColor for all flakes.
        switch(settings.entryMode)
        {
            case 2:
                randomDrawer = true;
                break;
            default:
                randomDrawer = false;
                defaultColor = settings.entryMode;
                break;
        }
        // Must run before refresh, which reads the drawer's shape type to decide whether to build
        // per-flake drawers.
        drawer.applyShapeCode(settings);
        refresh();
    }
    
    /**
     * Returns min(width,height)/4 clamped to 16..32. For example, 320x240 gives min(60,32)=32, and
     * 40x40 gives max(16,10)=16. refresh sets each flake's size to a quarter of this.
     */
    protected int maxRadius()
    {
        int size = 16;
        size = Math.max(size, Math.min( ((height < width) ? height : width )/4, 32));
        //boundary check
        return size;
    }

    /**
     * The altitude is the height plus twice a margin of 16, or twice the smaller dimension when
     * either is under 16. It is cut into 32-pixel divisions and the spacing is altitude/division.
     * For 320x240: altitude 272, division 8, result 34. For 10x8: altitude 24, division 0 raised
     * to 1, result 24.
     */
    public static int computeSpacing(int width, int height) 
    {
        int altitude = height + ((width<16 || height<16) ? Math.min(width, height) : 16) * 2;
        int division = Math.round(altitude/32);
        if(division <= 0) division = 1;
        return Math.round(altitude / division);
    }
    
    @Override
    public Bitmap render()
    {
        // A fresh bitmap is made each frame. Flakes persist between calls, so each call both draws
        // them and moves them.
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(bitmap);
        Flake flake;

        for (int i = 0; i < flakeCount; i++)
        {
            flake = (Flake)flakes.get(i);

            // refresh sets phase to 0, so flakes are drawn at their x from refresh.
            flake.flakeDrawer.draw(
                    canvas,
                    flake.color,
                    flake.x + flake.phase, flake.y, 
                    flake.size, flake.size,
                    flake.angle);

            // Lowering y moves the flake up the canvas. Once it is fully past the top (below
            // -maxSize), it restarts maxSize below the bottom. That travel of height+2*maxSize
            // equals fallSpeed*spacing.
            flake.y -= fallSpeed;

            if (flake.y < -maxSize)
            {
                flake.y = height + maxSize;
            }   
        }
        
        frameOffset += fallSpeed;
        return bitmap;
    }    

    @Override
    protected void refresh()
    {
        // The parent refresh runs before any nextColor call below.
        super.refresh();

        Flake flake;
        flakes = new ArrayList();
        drawers = new ArrayList();
        random = new Random();

        // Fix size limits in case of small widths
        if (width < maxSize || height < maxSize)
        {
            maxSize = Math.min(width, height);
        }

        // Keeps minSize no larger than a maxSize that may have just been reduced.
        minSize = Math.min(minSize, maxSize);
        
        // With maxSize 16 this gives one flake per 2048 pixels, so 320x240 gives 76800/2048 = 37.
        // A tiny bitmap still gets one flake.
        if (fixedCount == 0)
        {
            flakeCount = (width * height) / (maxSize * maxSize * 8);
            if (flakeCount == 0) flakeCount = 1;
        }
        else
        {
            flakeCount = fixedCount;
        }
        
        spacing = computeSpacing(width,height);
        
        // oscillation step; 
        // must be set so that oscillation cycle
        // is drawn completely
        fallSpeed = (float)((0.0 + height + maxSize + maxSize)/spacing);
        // The 0.0 forces floating-point division. For 320x240, (240+16+16)/34 = 8.0 pixels per
        // frame, so a flake completes one wrap in 34 frames. A non-positive result falls back to
        // 1.
        if(fallSpeed <= 0) fallSpeed = 1;

        // Shape type 1 gives one drawer per flake. The list is indexed by flake number below, so
        // it must hold at least flakeCount entries.
        if (drawer.getShapeType() == 1)
        {
            drawers = drawer.createRandomShapes(flakeCount);
        }
        
        // All flakes share one size, a quarter of maxRadius, which is 4..8 pixels.
        int d = maxRadius();
        
        for (int i = 0; i < flakeCount; i ++) 
        {
            flake = new Flake();
            // Start positions are uniform over the bitmap. random.nextInt needs width and height
            // above 0.
            flake.x = random.nextInt(width);
            flake.y = random.nextInt(height);
            Math.max(1, maxSize - minSize);
            flake.size = d/4;
            flake.phase = 0;
            flake.angle = random.nextInt(360);
            if(randomDrawer)
            {
                flake.color = this.nextColor();
            }
            else
            {
                flake.color = this.defaultColor;
            }

            if (drawer.getShapeType() == 1)
            {
                flake.flakeDrawer = (ShapeDrawer)drawers.get(i);
            }
            else
            {
                flake.flakeDrawer = drawer;
            }
            flakes.add(flake);
        }
    }
    
    /**
     * Per-flake state. Only y changes as frames render; everything else is set in refresh.
     */
    private class Flake
    {
        public int x;
        public float y;

        public int size;
        public int angle;
        public int phase;
        
        public int color;
        
        public ShapeDrawer flakeDrawer;
    }
}
