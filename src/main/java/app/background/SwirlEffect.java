/*
 * Animates clusters of shapes that move outward from fixed centers in random directions and
 * restart from the center each cycle. mode picks a layout and drawing pair. Mode 0 uses streak
 * clusters that shrink as they travel; any other value uses full rings of dots that grow as they
 * travel. The constructor reads settings, configures the drawer and calls refresh, which builds
 * the dot list and sets period and radianFactor. render relies on those because it divides by
 * period, and every dot's motion is driven by the shared frameOffset.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import app.config.ImageConstants;
import app.core.ProgramSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SwirlEffect extends ColorPalette
{    
    private ShapeDrawer drawer = new ShapeDrawer();
    private List drawers = null;
    
    /**
     * Number of dot clusters. The layouts derive it from the bitmap area unless settings.exitMode
     * gives a fixed count.
     */
    private int ringCount = 32;
    /**
     * Dots in each swirl ring, and the upper limit on dots in each streak cluster.
     */
    private int dotsPerRing = 32;
    
    private int step = 10;
    
    private int minRadius = 8;
    private int maxRadius = 16;
    /**
     * Distance a dot travels before wrapping back to its center. The layout sets it to maxRadius*4
     * = 64, and render uses it as a divisor.
     */
    private int period = 0;
    /**
     * Degrees-to-radians factor applied to each dot's angle.
     */
    private float radianFactor = 0.0F;
    
    protected boolean flagBool = true;
    protected int fixedCount = 0;
    
    private List dots = null;
    
    private int frameOffset = 0;
    
    public SwirlEffect(int width, int height, byte paletteType, byte gradientMode, int mode, ProgramSettings settings)
    {
        this.width = width;
        this.height = height;
        this.paletteType = paletteType;
        this.gradientMode = gradientMode;
        this.mode = mode;
        fixedCount = settings.exitMode;
        switch(settings.entryMode)
        {
            case 2:
                flagBool = true;
                break;
            default:
                flagBool = false;
                defaultColor = settings.entryMode;
                break;
        }
        
        drawer.applyShapeCode(settings);
        refresh();
    }
    
    @Override
    public Bitmap render()
    {   
        // Mode 0 pairs with layoutStreaks, and every other mode pairs with layoutSwirl, the same
        // choice refresh makes.
        switch(mode)
        {
            case 0:
                return drawShrinking();

            case 1:
                return drawSpinning();

            default:
                return drawSpinning();
        }
    }
    
    private Bitmap drawShrinking()
    {
        int distance;
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(bitmap);

        for (int i = 0; i < dots.size(); i++)
        {
            // frameOffset*period/360 adds period to the distance for every 360 units of
            // frameOffset. With step 10 and period 64, one outward sweep takes 36 frames. At
            // frameOffset 90, 90*64/360 = 16 is added to the dot's start distance, wrapped modulo
            // 64. Size shrinks with distance, so size 8 at distance 48 draws at 8*16/64 = 2.
            distance = (((Dot)dots.get(i)).distance + frameOffset * period / 360) % period;

                    ((Dot)dots.get(i)).dotDrawer.draw(
                            canvas,
                            ((Dot)dots.get(i)).color,
                            ((Dot)dots.get(i)).x + (int)(distance *Math.cos(((Dot)dots.get(i)).angle * radianFactor)),
                            ((Dot)dots.get(i)).y + (int)(distance * Math.sin(((Dot)dots.get(i)).angle * radianFactor)),
                            ((Dot)dots.get(i)).size * (period - distance) / period,
                            ((Dot)dots.get(i)).size * (period - distance) / period,
                            frameOffset
                            );
        }

        frameOffset += step;
        return bitmap;
    } 
    
    private Bitmap drawSpinning()
    {
    	int distance;
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(bitmap);

        for (int i = 0; i < dots.size(); i++)
        {
            // Same travel as the shrinking mode, but size grows with distance. Size 8 at distance
            // 48 draws at 8*48/64 = 6, and at the center it draws at 0.
            distance = (((Dot)dots.get(i)).distance + frameOffset * period / 360) % period;

            ((Dot)dots.get(i)).dotDrawer.draw(
                            canvas,
                            ((Dot)dots.get(i)).color,
                            ((Dot)dots.get(i)).x + (int)(distance *Math.cos(((Dot)dots.get(i)).angle * radianFactor)),
                            ((Dot)dots.get(i)).y + (int)(distance *Math.sin(((Dot)dots.get(i)).angle * radianFactor)),
                            ((Dot)dots.get(i)).size * distance / period,
                            ((Dot)dots.get(i)).size * distance / period,
                            frameOffset
                            );
        }

        frameOffset += step;

        return bitmap;
    }  
    
    @Override
    protected void refresh()
    {
        super.refresh();

        // Rebuilds all dots. The chosen layout also sets period and radianFactor.
        dots = new ArrayList();
        drawers = new ArrayList();

        switch(mode)
        {
            case 0:
                layoutStreaks();
                break;

            case 1:
                layoutSwirl();
                break;

            default:
                layoutSwirl();
                break;
        }
    }

    private void layoutSwirl()
    {
        Random random = new Random();
        int seedX = 0, seedY = 0, seedA = 0;

        if (fixedCount == 0)
        {
            // One ring per 16384 pixels plus one. For 320x240, 76800/16384 = 4, so there are 5
            // rings.
            ringCount = (width * height) / (16384) + 1;
        }
        else
        {
            ringCount = fixedCount;
        }

        // With shape type 1, each dot gets one random drawer, taken in order through iters.
        if (drawer.getShapeType() == 1)
        {
            drawers = drawer.createRandomShapes(ringCount * dotsPerRing);
            
        }

        int iters = 0, j = 0;

        for (int i = 0; i < ringCount; i++)
        {
            // Splits the width into ringCount bands and places each center at random inside its
            // band. Width 320 with 5 rings gives bands of 64 starting at 64*i. nextInt needs
            // width/ringCount above 0, so ringCount must not exceed width.
            seedX = width * i / ringCount + random.nextInt(width/ringCount);
            seedY = random.nextInt(height);
            seedA = random.nextInt(360);

            for (j = 0; j < dotsPerRing; j++)
            {
                Dot dot = new Dot();
                dot.x = seedX;
                dot.y = seedY;
                // Each dot has its own direction and start distance in 0..63, so a ring's dots are
                // spread along their paths instead of moving in step.
                dot.angle = random.nextInt(360); // spiral
                dot.distance = random.nextInt(maxRadius * 4); // spiral

                // Size in 8..15. nextInt needs maxRadius to be greater than minRadius.
                dot.size = minRadius + random.nextInt(maxRadius-minRadius);
                if(flagBool)
                {
                    dot.color = this.nextColor();
                }
                else
                {
                    dot.color = this.defaultColor;
                }

                if (drawer.getShapeType() == 1)
                {
                    dot.dotDrawer = (ShapeDrawer)drawers.get(iters++);
                }
                else
                {
                    dot.dotDrawer = drawer;
                }

                dots.add(dot);
            }
        }

        if (drawer.getShapeType() == 1)
        {
            drawers = drawer.createRandomShapes(dots.size());
        }
        
        // Matches the range of start distances, so the wrap in render covers travel from 0 to
        // period-1.
        period = maxRadius*4;
        radianFactor = (float) (Math.PI / 180);
    }  
    
    private void layoutStreaks()
    {
    	Random random = new Random();
        int seedX = 0, seedY = 0, seedR = 0;

        if (fixedCount == 0)
        {
            // Twice as dense as the swirl layout: one cluster per 8192 pixels plus one, so 320x240
            // gives 10.
            ringCount = (width * height) / (8192) + 1;
        }
        else
        {
            ringCount = fixedCount;
        }

        // At least 5, so nextInt(dotsPerRing-4) below has a positive bound.
        dotsPerRing = Math.max(5, dotsPerRing);

        if (drawer.getShapeType() == 1)
        {
            // Sized for the largest possible clusters. Each cluster holds at most dotsPerRing
            // dots, so iters stays within the list.
            drawers = drawer.createRandomShapes(ringCount * dotsPerRing);
            
        }

        int iters = 0, j = 0;

        for (int i = 0; i < ringCount; i++)
        {
            seedX = width * i / ringCount + random.nextInt(width/ringCount);
            seedY = random.nextInt(height);
            // Base distance shared by the whole cluster, in 0..63.
            seedR = random.nextInt(maxRadius * 4);

            // Between 5 and dotsPerRing dots: with 32, 5 plus 0..27 gives 5..32.
            int dotCount = 5 + random.nextInt(dotsPerRing-4);
            for (j = 0; j < dotCount; j++)
            {
                Dot dot = new Dot();
                dot.x = seedX;
                dot.y = seedY;
                // Dots start within maxRadius of the shared base and at random angles, forming a
                // band that moves outward together as a streak.
                dot.distance = seedR + random.nextInt(maxRadius);
                dot.angle = random.nextInt(360);

                // Every streak dot has the same size, which drawShrinking scales down as the dot
                // travels.
                dot.size = minRadius;
                if(flagBool)
                {
                    dot.color = this.nextColor();
                }
                else
                {
                    dot.color = this.defaultColor;
                }

                if (drawer.getShapeType() == 1)
                {
                    dot.dotDrawer = (ShapeDrawer)drawers.get(iters++);
                }
                else
                {
                    dot.dotDrawer = drawer;
                }
                
                dots.add(dot);
            }
        }

        if (drawer.getShapeType() == 1)
        {
            drawers = drawer.createRandomShapes(dots.size());
        }

        period = maxRadius*4;
        radianFactor = (float) (Math.PI / 180);  

    }
    
    /**
     * Per-dot state set by the layout. render derives the current distance from frameOffset, so
     * none of these fields change between frames.
     */
    private class Dot
    {
        public int x;
        public int y;

        // for spiral
        public int angle;
        public int distance;

        public int size;
        public int color;

        public ShapeDrawer dotDrawer;
    }
}
