/*
 * A bitmap that slides along a single axis inside a bounding area, tracking its position, selected
 * flag and lock flag. Callers test a touch with hitTest, shift the image with move, and paint it
 * with draw; recycle releases the bitmap. Width and height are read from the bitmap once, at
 * construction.
 */
package ui.draggable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import app.util.BitmapUtils;

public class DraggableImage  {
    
    private boolean selected = false;
   
    private int x, y, width, height;
   
    private Bitmap bitmap;
   
    /**
     * These are the right and bottom limits; move keeps x+width within maxX and y+height within
     * maxY.
     */
    private int maxX, maxY;
   
    private boolean locked;
   
    private int axis;
    
    public DraggableImage(int x, int y, Bitmap bitmap, int maxX, int maxY, int axis) {
        this.x = x;
        this.y = y;
        this.bitmap = bitmap;
        this.maxX = maxX;
        this.maxY = maxY;
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        locked = false;
        this.axis = axis;//0是x轴移动 1是y轴移动
    }
   
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }
    
    public boolean isSelected() {
        return selected;
    }
    
    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
   
    /**
     * Grows the touch point into a square reaching 8dp each way and reports whether it overlaps
     * the image bounds. At density 2 the reach is 16px, so a touch 10px outside an edge still
     * counts as a hit.
     */
    public boolean hitTest(Context context, int fingerX, int fingerY) {
        int expand = BitmapUtils.dpToPx(context, 8.0F);
        Rect target = new Rect(fingerX - expand, fingerY - expand, fingerX + expand, fingerY + expand);
        return new Rect(x, y, x + width, y + height).intersect(target);
    }
    
    /**
     * Only the delta for the configured axis is applied, and any other axis value leaves the image
     * where it is. For example, with width 50, maxX 300, x 290 and dx 0, the right edge would
     * reach 340, so x is pulled back to 250.
     */
    public void move(int dx, int dy) {
        if (axis == 0) {
            x += dx;
            if (x < 0) x = 0;
            if (x + width > maxX) x = maxX - width;
        }else if (axis == 1) {
            y += dy;
            if (y < 0) y = 0;
            if (y + height > maxY) y = maxY - height;
        }
    }
    
    public void draw(Canvas canvas, Paint paint) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, x, y, paint);
        }
    }
   
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
  
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
