/*
 * Wraps one Drawable and forwards nearly every Drawable call to it, so a subclass can override
 * only the calls it wants to change. The wrapper registers itself as the child's callback, and the
 * child's invalidate and schedule requests are passed on as the wrapper's own, so whatever hosts
 * the wrapper sees them. Bounds and level changes reach the child through the protected change
 * hooks, not through direct setters. The wrapped drawable must be set to a non-null value before
 * any forwarded call.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

/**
 * A delegate wrapper for an instance of {@link Drawable} that may perform functional changes whose
 * state depends on the state of the drawable it wraps.
 *
 * @see Drawable
 */
public abstract class DrawableWrapper extends Drawable implements Drawable.Callback {
    /**
     * The delegate that receives the forwarded calls. While it is set it holds this wrapper as its
     * callback, and every forwarding method dereferences it without a null check.
     */
    private Drawable wrappedDrawable;

    /**
     * Constructor that wraps an instance of {@link Drawable}.
     *
     * @param wrapped Drawable instance to wrap.
     */
    public DrawableWrapper(Drawable wrapped) {
        // Goes through the setter rather than assigning the field, so the first child is linked to
        // this wrapper as its callback right away.
        setWrappedDrawable(wrapped);
    }

    /**
     * Retrieves the instance of {@link Drawable} being wrapped.
     * @return The wrapped drawable.
     */
    public Drawable getWrappedDrawable() {
        return wrappedDrawable;
    }

    /**
     * Sets the instance of {@link Drawable} to be wrapped.
     *
     * @param drawable The instance to wrap.
     */
    public void setWrappedDrawable(Drawable drawable) {
        // Detaching the old child first stops it from invalidating or scheduling through this
        // wrapper after it has been replaced. Passing null leaves no child, and the forwarding
        // methods then cannot run.
        if (wrappedDrawable != null) {
            wrappedDrawable.setCallback(null);
        }
        wrappedDrawable = drawable;
        // The callback link is what lets invalidateDrawable and the schedule methods below receive
        // the child's requests.
        if (drawable != null) {
            drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        wrappedDrawable.draw(canvas);
    }

    @Override
    public void setChangingConfigurations(int configs) {
        wrappedDrawable.setChangingConfigurations(configs);
    }

    @Override
    public int getChangingConfigurations() {
        return wrappedDrawable.getChangingConfigurations();
    }

    @Override
    public void setDither(boolean dither) {
        wrappedDrawable.setDither(dither);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        wrappedDrawable.setFilterBitmap(filter);
    }

    @Override
    public void setAlpha(int alpha) {
        wrappedDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        wrappedDrawable.setColorFilter(cf);
    }

    @Override
    public boolean isStateful() {
        return wrappedDrawable.isStateful();
    }

    @Override
    public boolean setState(int[] stateSet) {
        return wrappedDrawable.setState(stateSet);
    }

    @Override
    public int[] getState() {
        return wrappedDrawable.getState();
    }

    @Override
    public Drawable getCurrent() {
        return wrappedDrawable.getCurrent();
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || wrappedDrawable.setVisible(visible, restart);
    }

    @Override
    public int getOpacity() {
        return wrappedDrawable.getOpacity();
    }

    @Override
    public Region getTransparentRegion() {
        return wrappedDrawable.getTransparentRegion();
    }

    @Override
    public int getIntrinsicWidth() {
        return wrappedDrawable.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return wrappedDrawable.getIntrinsicHeight();
    }

    @Override
    public int getMinimumWidth() {
        return wrappedDrawable.getMinimumWidth();
    }

    @Override
    public int getMinimumHeight() {
        return wrappedDrawable.getMinimumHeight();
    }

    /**
     * The child's redraw request is reported as this wrapper's own invalidation, so the wrapper's
     * host redraws. The argument is ignored because the wrapper has only one child.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    /**
     * Scheduling goes through scheduleSelf, so the runnable is posted through the wrapper's
     * callback and not the child's. Unscheduling below mirrors this.
     */
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * Bounds set on the wrapper reach the child only through this hook. A subclass that overrides
     * it without forwarding leaves the child drawing at its old bounds.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        wrappedDrawable.setBounds(bounds);
    }

    /**
     * The child's result tells the framework whether the level change needs a redraw.
     */
    @Override
    protected boolean onLevelChange(int level) {
        return wrappedDrawable.setLevel(level);
    }

    @Override
    public boolean getPadding(Rect padding) {
        return wrappedDrawable.getPadding(padding);
    }

    /**
     * DrawableCompat applies these calls to the child in a way that works across platform API
     * levels, from here through the tint mode.
     */
    @Override
    public void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(wrappedDrawable, mirrored);
    }

    @Override
    public boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(wrappedDrawable);
    }

    @Override
    public void setTint(int tint) {
        DrawableCompat.setTint(wrappedDrawable, tint);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        DrawableCompat.setTintList(wrappedDrawable, tint);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(wrappedDrawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(wrappedDrawable, left, top, right, bottom);
    }

    @Override
    public void jumpToCurrentState() {
        DrawableCompat.jumpToCurrentState(wrappedDrawable);
    }

    @Override
    public void setTintMode(PorterDuff.Mode tintMode) {
        DrawableCompat.setTintMode(wrappedDrawable, tintMode);
    }
}
