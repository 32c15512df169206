/*
 * Animates a row of vertical bars centered on the bitmap's middle row, whose heights rise and fall
 * as a triangle wave. The constructor picks the coloring mode from settings and calls refresh.
 * refresh computes the bar count and amplitude and gives each bar a random phase. Each render call
 * draws every bar into a new bitmap and advances the shared frame counter, so the bars pulse out
 * of step with each other.
 */
package app.background;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import app.config.ImageConstants;
import app.core.ProgramSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StripeEffect extends ColorPalette
{    
    /**
     * Twice min(16, height/2). Height 20 gives 20, and any height of 32 or more gives 32.
     */
    public static int stripeLength(int height)
    {
        int length = Math.min(16,  height/2);
        length = 2 * length;
        return length;
    }
    
    protected int stripeCount = 10;
    protected int step = 1;
    /**
     * Peak half-height of a bar. refresh caps it at height/2, and it never grows back on a later
     * refresh.
     */
    protected int amplitude = 16;
    protected int stripeWidth = 3;    
    
    private List stripes = null;
    
    /**
     * True when entryMode is 2, giving each bar its own palette color. Otherwise all bars use
     * defaultColor.
     */
    protected boolean flagBool = true;
    
    private int frameOffset = 0;
    
    Paint paint = new Paint();
    
    public StripeEffect(int width, int height, byte paletteType, byte gradientMode, ProgramSettings settings)
    {
        this.width = width;
        this.height = height;
        this.paletteType = paletteType;
        this.gradientMode = gradientMode;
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
        
        refresh();
    }    
    
    @Override
    public Bitmap render()
    {
        int offset = 0;
        Bitmap bitmap = Bitmap.createBitmap(width, height, ImageConstants.BitmapConfigs.config);
        Canvas canvas = new Canvas(bitmap);
        
        for (int i = 0; i < stripeCount; i ++)
        {
            // Sine
            offset = ((Stripe)stripes.get(i)).offset + frameOffset * step;
            // The phase is the bar's random start plus frameOffset*step, reduced to
            // 0..2*amplitude-1.
            offset = offset % (amplitude*2);
            // Values above amplitude count back down, forming the triangle wave. With amplitude
            // 16, a raw 20 stays 20 after % 32, then becomes 32-20 = 12.
            if (offset > amplitude && offset <= amplitude*2)
            {
                // count inwards
                offset = amplitude*2 - offset;
            }
            else if (offset > amplitude*2)
            {
                // reset
                offset = offset - amplitude*2;
            }
            
            // Top edge. The rectangle spans y-offset to y+offset, so each bar stays centered on
            // height/2 with a total height of 2*offset.
            int t = ((Stripe)stripes.get(i)).y - offset;
            
            
            paint.setColor(((Stripe)stripes.get(i)).color);
            // Stroke style outlines the rectangle, spanning stripeWidth-1 pixels across, instead
            // of filling it.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(((Stripe)stripes.get(i)).x, t, ((Stripe)stripes.get(i)).x + stripeWidth - 1, t + 2*offset, paint);
        
        }
        
        // Advancing by one each frame shifts every bar's phase by step.
        frameOffset ++;
        
        return bitmap;
    }    
    
    @Override
    protected void refresh()
    {
        super.refresh();

        stripes = new ArrayList();
        // Each bar plus its gap takes 2*stripeWidth pixels. Width 320 gives 53 bars at x = 0, 6,
        // 12, and so on.
        stripeCount = width / (stripeWidth * 2);
        if (stripeCount == 0) stripeCount = 1;
        
        // random.nextInt below needs amplitude above 0, so height must be at least 2.
        amplitude = Math.min(amplitude, height/2);
        
        Random random = new Random();
        
        for (int i = 0; i < stripeCount; i ++)
        {
            Stripe stripe = new Stripe();
            stripe.x = stripeWidth * i * 2;  
            stripe.y = height / 2;
            // A random starting phase in 0..amplitude-1 keeps neighbouring bars out of step.
            stripe.offset = random.nextInt(amplitude);
            
            if(flagBool)
            {
                stripe.color = this.nextColor();
            }
            else
            {
                stripe.color = this.defaultColor;
            }
            
            stripes.add(stripe);
        }
    }    
    
    private class Stripe
    {
        public int x;
        public int y;
        
        public int offset;    // for stripes
        
        public int color;   
    }
}
