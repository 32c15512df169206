/*
 * Abstract base for bitmap effects: stores size and mode, and subclasses implement render.
 */
package app.background;

import android.graphics.Bitmap;

public abstract class BaseEffect
{
    protected int width;
    protected int height;
    
    protected int mode = 0;
    
    public abstract Bitmap render();
}
