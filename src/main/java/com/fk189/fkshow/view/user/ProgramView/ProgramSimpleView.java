/*
 * Shows a program's partitions on a SurfaceView and lets the user pan the content or drag the
 * shared edge between two or more touched partitions. A background thread, started in
 * surfaceCreated and joined in surfaceDestroyed, repaints about every 50 ms. Each frame locks the
 * canvas, applies the scale matrix, draws the partitions clipped to drawRect, and then draws the
 * handles for the current selection. Touch input flows from onTouchEvent to onPressAt (hit test
 * and selection), then onDragTo (edge moves through movePartition and resizeToFit), then
 * onReleaseAt (listener notice and per-type column reset). The selection list is shared with the
 * draw thread and is locked on itself while it is cleared or refilled and while handles are drawn.
 * setProgramCtrl and setScreenRect come before updateViewport, because drawing reads drawRect and
 * visibleRect, and only updateViewport sets them.
 */
package com.fk189.fkshow.view.user.ProgramView;

import app.display.PartitionManager;
import app.display.ClockFaceView;
import app.display.PartitionRenderer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.util.BitmapUtils;

import app.albeno.OnDisplayActionListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements SurfaceHolder.Callback to start and stop its own drawing loop, and Runnable so that
 * the view itself is the body of that loop's thread.
 */
public class ProgramSimpleView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    /**
     * Used only to convert dp sizes to pixels for the handle radius and the touch area.
     */
    private Context context;
    private SurfaceHolder surfaceHolder;
    /**
     * Holds a new thread for each surface lifetime; it is created in surfaceCreated and joined and
     * cleared in surfaceDestroyed.
     */
    private Thread drawThread = null;
    /**
     * Holds the canvas that is locked for the current frame. It is non-null only between
     * lockCanvas and unlockCanvasAndPost on the draw thread, and every draw helper reads this
     * field instead of taking a parameter.
     */
    private Canvas canvas = null;
    /**
     * One Paint shared by all drawing. Each shape sets its own color and style just before it is
     * drawn, so the order of setColor and setStyle calls decides how the next shape looks.
     */
    private Paint paint = null;
    /**
     * Source of the partition list, the selected partition, the screen model and the layout mode.
     * Drawing and touch handling dereference it without a check, so it must be set first.
     */
    private PartitionManager programCtrl = null;

    /**
     * Volatile so that the draw thread sees the value that surfaceDestroyed writes on the UI
     * thread.
     */
    private volatile boolean stopped = false;
    /**
     * Holds the screen model's raw width and height. It is passed as the frame for point rotation
     * and for decoration drawing.
     */
    private Rect viewRect = new Rect();
    /**
     * Holds the screen's size in oriented units at scale 1. It sets the content size used by
     * getDrawRect and the pan limits in onTouchEvent.
     */
    private Rect partitionRect = new Rect();
    private Rect screenRect = new Rect();
    /**
     * Holds the content rect, shifted by the pan offset and cut to screenRect. It stays null until
     * updateViewport runs.
     */
    private Rect drawRect = null;
    /**
     * Pan offset in unscaled units; onTouchEvent adds the pointer delta divided by scale to it.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    /**
     * Holds the negated pan offset with drawRect's size. Draw code subtracts its left and top from
     * a point, which adds the offset back. For example, with offsetX 20 the left is -20, so a
     * point at x 5 is drawn at 25.
     */
    private Rect visibleRect = new Rect();
    /**
     * Integer zoom factor. It divides handle radii and drag deltas, and it multiplies the
     * coordinates used for hit testing.
     */
    private int scale = 1;

    /**
     * Set in setScale and applied to every locked canvas, so all drawing code works in unscaled
     * units.
     */
    private final Matrix transformMatrix = new Matrix();

    /**
     * Holds the pointer position of the last pan step. It is reset after each step so that the
     * next delta counts only new movement.
     */
    private int downX;
    private int downY;

    /**
     * Set by any ACTION_MOVE and cleared on ACTION_DOWN. onReleaseAt skips the column reset when
     * it is still false.
     */
    private boolean moved = false;

    /**
     * Set again by selectPartitionsAt on each press. onTouchEvent drags the selection when the
     * value is non-zero and pans the view otherwise.
     */
    private int touchType = 0;      // 0 - nothing selected; 1 - two or more partitions selected
    /**
     * Notified by onReleaseAt without a null check, so it must be set before a release can happen
     * with a selection.
     */
    private OnDisplayActionListener callback;
    /**
     * Raw list of PartitionRenderer items in partition-list order. It also serves as its own lock
     * between the UI thread and the draw thread.
     */
    private List selectedPartitions = new ArrayList();

    /**
     * Holds the previous pointer position during a selection drag. moveSelection measures each
     * step's delta from it.
     */
    private int lastTouchX;
    private int lastTouchY;

    /**
     * Locks the same monitor the draw thread holds while it draws handles, so a frame cannot see
     * the list half cleared.
     */
    public void clearSelection() {
        synchronized (selectedPartitions) {
            selectedPartitions.clear();
        }
    }

    /**
     * Returns the same list object the view fills and clears, not a copy, so callers see later
     * selection changes.
     */
    public List<PartitionRenderer> getSelectedPartitionList() {
        return selectedPartitions;
    }

    public int getTouchType() {
        return touchType;
    }

    /**
     * Only calls the superclass. The visible frames come from the draw thread, not from this
     * callback.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Two-argument constructor, as used when the view is inflated from a layout.
     */
    public ProgramSimpleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }

    private void init() {
        // Clears the will-not-draw flag so that onDraw is still called for this view.
        setWillNotDraw(false);

        surfaceHolder = getHolder();
        // Registers the view as the surface callback, so the surface lifecycle starts and stops
        // the draw thread.
        surfaceHolder.addCallback(this);
        // Requests a surface pixel format that carries alpha.
        surfaceHolder.setFormat(PixelFormat.TRANSLUCENT);

        // Anti-aliasing and dithering are set once here; the handle helpers set anti-aliasing
        // again before drawing.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
    }

    /**
     * Stores the factor and resets the matrix to a uniform scale, which the next frame picks up.
     * For example, at scale 2 a 10-unit partition is drawn 20 px wide, and a handle radius of 18
     * px becomes 9 units, which is drawn back at 18 px.
     */
    public void setScale(int scale) {
        this.scale = scale;
        transformMatrix.setScale(scale, scale);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // With false, the surface stays behind the window that holds the view.
        setZOrderOnTop(false);
        // Cleared here so that a surface created again after surfaceDestroyed starts a running
        // loop.
        stopped = false;
        // A new Thread is needed each time, because a Java thread cannot be started twice.
        drawThread = new Thread(this);
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The draw thread is joined. It exits when it next checks the flag, and
        // lockCanvasAndDraw checks the flag before locking.
        stopped = true;
        // When surfaceCreated never ran, there is no thread to join and only the flag is set.
        if (drawThread != null) {
            // Records an interrupt that arrives during the wait. The join is then retried until
            // the draw thread ends, and the interrupt status is restored afterwards.
            boolean interrupted = false;
            while (true) {
                try {
                    drawThread.join();
                    break;
                }
                catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // Cleared so that the next surfaceCreated builds a fresh thread.
            drawThread = null;
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void run() {
        // The flag is checked once per iteration, so a frame can take up to one draw plus about 50
        // ms to notice the stop.
        while (!stopped) {
            lockCanvasAndDraw();
            try {
                // Any exception from the sleep, including an interrupt, is swallowed. Only the
                // stopped flag ends the loop.
                Thread.sleep(50);
            }
            catch (Exception ex) {
                // ignore
            }
        }
    }

    public void setCallback(OnDisplayActionListener callback) {
        this.callback = callback;
    }

    /**
     * Derives viewRect and partitionRect from the screen model, both at scale 1. It must run
     * before updateViewport, because getDrawRect reads partitionRect.
     */
    public void setProgramCtrl(PartitionManager programCtrl) {
        this.programCtrl = programCtrl;
        this.viewRect = new Rect(0, 0, this.programCtrl.getScreen().getPartitionModel().getWidth(), this.programCtrl.getScreen().getPartitionModel().getHeight());
        // Takes the size from getOrientedWidthUnits and getOrientedHeightUnits with the screen
        // model's own orientation, so the content size follows that orientation.
        this.partitionRect = new Rect(0, 0,
                this.programCtrl.getScreen().getOrientedWidthUnits(this.programCtrl.getScreen().getPartitionModel().getOrientationT(), 1),
                this.programCtrl.getScreen().getOrientedHeightUnits(this.programCtrl.getScreen().getPartitionModel().getOrientationT(), 1));
    }

    public void setScreenRect(Rect screenRect) {
        // Copies the rect, so later changes to the caller's object do not move the clip.
        // updateViewport must run again for drawRect to reflect the new value.
        this.screenRect = new Rect(screenRect);
    }

    /**
     * Stores the offset, then rebuilds drawRect, then builds visibleRect from drawRect's size, in
     * that order. For example, with partitionRect 64x32, screenRect (0,0,100,100) and offset
     * (10,5), drawRect is (10,5,74,37) and visibleRect is (-10,-5,54,27).
     */
    public void updateViewport(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        getDrawRect();
        this.visibleRect = new Rect(0 - offsetX, 0 - offsetY, drawRect.width() + (0 - offsetX), drawRect.height() + (0 - offsetY));
    }

    /**
     * Despite the get prefix, returns nothing: it writes the drawRect field.
     */
    private void getDrawRect() {
        // Places the content rect at the pan offset with the oriented screen size.
        Rect contentRect = new Rect(offsetX, offsetY, offsetX + partitionRect.width(), offsetY + partitionRect.height());
        drawRect = intersectRects(contentRect, screenRect);
    }

    /**
     * Takes the larger left and top and the smaller right and bottom, and leaves both inputs
     * unchanged. The bounds come back as they are even when the rects do not overlap. For example,
     * a (0,0,10,10) and b (20,0,30,10) give (20,0,10,10).
     */
    private Rect intersectRects(Rect a, Rect b) {
        int x1 = a.left <= b.left ? b.left : a.left;
        int y1 = a.top <= b.top ? b.top : a.top;

        int x2 = a.right >= b.right ? b.right : a.right;
        int y2 = a.bottom >= b.bottom ? b.bottom : a.bottom;

        return new Rect(x1, y1, x2, y2);
    }

    private void lockCanvasAndDraw() {
        try {
            if (stopped) {
                return;
            }

            // lockCanvas can return null, for instance while the surface is not ready. In that
            // case nothing is drawn and nothing is posted.
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                // setMatrix replaces the canvas transform, so every coordinate drawn below is in
                // unscaled units and is multiplied by scale on screen.
                canvas.setMatrix(transformMatrix);
                // Fills the whole surface with opaque light grey before drawing the content.
                canvas.drawColor(0xFFCCCCCC);
                drawFrame();
            }
        }
        catch (Exception e) {
            // ignore!
        }
        finally {
            // Posts whatever was drawn and clears the field, so the next iteration starts from a
            // null canvas.
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
                canvas = null;
            }
        }
    }

    /**
     * Draws the content first and the handles on top of it. Handles are drawn under the selection
     * lock, so the list cannot change between a helper's size check and its get calls.
     */
    private void drawFrame() {
        if (stopped) {
            return;
        }

        drawContent();
        synchronized (selectedPartitions) {
            drawSelectionHandles();
        }
    }

    /**
     * Draws every partition, clipped to a slightly enlarged drawRect, over a black content
     * background.
     */
    private void drawContent() {
        if (stopped) {
            return;
        }

        if (screenRect == null) {
            return;
        }

        // The save and restore pair limits the clip to this method, so the handles drawn later in
        // drawFrame are not clipped.
        canvas.save();

        // Enlarges the clip by 3 units on each side, so decorations that reach just past the
        // content edge stay visible. For example, drawRect (10,5,74,37) is clipped as (7,2,77,40).
        canvas.clipRect(new Rect(drawRect.left - 3, drawRect.top - 3, drawRect.right + 3, drawRect.bottom + 3));

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF000000);
        // Black fill of the content area, drawn under all partitions.
        canvas.drawRect(drawRect, paint);

        /**
         * Partitions are drawn in list order, skipping the base partition
         * (type 0) and the selected one; the selected partition and then
         * the base partition are drawn last.
         */
        PartitionRenderer bottom = null;

        // Casts the raw list. The stopped check returns in the middle of a frame so that shutdown
        // does not wait for the remaining partitions.
        for (PartitionRenderer tempPartition : (List<PartitionRenderer>) programCtrl.getPartitions()) {
            if (stopped) return;

            // A type 0 partition is remembered instead of drawn; if the list holds more than one,
            // the last one is the one kept.
            if (tempPartition.getPartitionModel().getPartitionType() == 0) {
                bottom = tempPartition;
            }
            else {
                // Skips the selected partition here so that it is painted later, above its
                // neighbours.
                if (programCtrl.getSelected() == tempPartition && programCtrl.getSelected().getPartitionModel().getPartitionType() != 0) {
                    continue;
                }
                // Passes scale 1 because the canvas matrix already applies the zoom.
                tempPartition.drawDecorations(canvas, paint, visibleRect, viewRect, 1, stopped, false);
            }

        }

        // Dereferences getSelected without a check, so the manager must hold a selected partition.
        if (programCtrl.getSelected().getPartitionModel().getPartitionType() != 0) {
            programCtrl.getSelected().drawDecorations(canvas, paint, visibleRect, viewRect, 1, stopped, false);
        }
        // Drawn last, after the selected partition; the list must contain a type 0 partition for
        // bottom to be set.
        bottom.drawDecorations(canvas, paint, visibleRect, viewRect, 1, stopped, false);

        canvas.restore();
    }

    /**
     * Needs two or more selected partitions. It picks a helper from the value mapOrientation
     * returns for the screen orientation and the layout mode; any value outside 2 to 9 draws
     * nothing.
     */
    private void drawSelectionHandles() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        // Values 2 and 4 give a vertical handle on one partition, values 3 and 5 a horizontal one,
        // and values 6 to 9 go to the mixed helpers, which also use fixed entries of the partition
        // list.
        switch (programCtrl.mapOrientation(programCtrl.getScreen().getPartitionModel().getOrientationT(), programCtrl.getLayoutMode())) {
            case 2:
            case 4:
                drawVerticalHandlesA();
                break;
            case 3:
            case 5:
                drawHorizontalHandlesA();
                break;
            case 6:
                drawHandlesMixedB();
                break;
            case 7:
                drawHandlesMixedC();
                break;
            case 8:
                drawHandlesMixedA();
                break;
            case 9:
                drawHandlesMixedD();
        }

    }

    /**
     * Draws a vertical handle: circles at the start and end of the target partition's
     * oriented-height span, and a square at its midpoint. The target is selection item 1 for screen
     * orientations 0 and 1, and item 0 otherwise.
     */
    private void drawVerticalHandlesA() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        // Converts 6 dp to pixels and divides by scale, so after the matrix the handle keeps its
        // dp size. For example, 18 px at scale 2 gives a radius of 9 units, which is drawn at 18
        // px.
        float radius = BitmapUtils.dpToPx(context, 6) / scale;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        PartitionRenderer targetPartition;

        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        }

        // Takes the partition's origin at scale 1, rotates it with the partition's own orientation
        // inside viewRect, then subtracts visibleRect's corner, which adds the pan offset.
        Point centerPoint = targetPartition.getScaledPoint(0, 0, 1);
        centerPoint = targetPartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
        centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

        // The handle runs straight down from the start point by this many units.
        int orientedHeightPartition1 = targetPartition.getOrientedHeightUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        // Each shape is drawn twice at the same spot: a cyan fill first, then a white outline over
        // it.
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        // Places the end circle directly below the start, at the partition's full oriented height.
        canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);

        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        // Draws a square with sides of 2 x radius, centred at half the height. Integer division
        // rounds down, so a height of 25 puts the square at 12.
        canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
        // Fills the start circle in cyan again, which paints over the white outline drawn at it
        // above.
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
    }

    /**
     * Handle for mapped value 8. A stacked pair gets a vertical handle on the target. Otherwise
     * the handle is horizontal and starts at partition 1, with a length equal to partition 1's
     * oriented width units. Nothing is drawn if the manager holds fewer than four partitions.
     */
    private void drawHandlesMixedA() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        // Computes the same dp-based radius as the other helpers, before the partition count
        // check.
        float radius = BitmapUtils.dpToPx(context, 6) / scale;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        // Checked after the paint setup. The else branch below reads list entry 1, but nothing is
        // drawn unless the list holds four or more.
        if (programCtrl.getPartitions().size() < 4) {
            return;
        }
        PartitionRenderer targetPartition;

        // Screen orientations 0 and 1 use selection item 1; every other orientation uses item 0.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        }

        Point centerPoint;

        // Treats exactly two selected partitions with equal model X as a stacked pair. Any other
        // selection takes the else branch.
        if (selectedPartitions.size() == 2 && ((PartitionRenderer)selectedPartitions.get(0)).getPartitionModel().getX() == ((PartitionRenderer)selectedPartitions.get(1)).getPartitionModel().getX()) {
            centerPoint = targetPartition.getScaledPoint(0, 0, 1);
            centerPoint = targetPartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            int orientedHeightPartition1 = targetPartition.getOrientedHeightUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
        } else {
            // Takes partition-list entry 1 rather than a selection item, so the handle lies on
            // that partition wherever the touch landed.
            PartitionRenderer targetMorePartition = (PartitionRenderer)programCtrl.getPartitions().get(1);
            centerPoint = targetMorePartition.getScaledPoint(0, 0, 1);
            // Rotates with the target's orientation, not with the orientation of the partition
            // whose point is rotated.
            centerPoint = targetMorePartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            // For screen orientation 3, the start is moved down by partition 1's oriented height.
            if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 3) {
                centerPoint = new Point(centerPoint.x, centerPoint.y + targetMorePartition.getOrientedHeightUnits(targetMorePartition.getPartitionModel().getOrientationT(), 1));
            }

            // The handle length is this partition's oriented width at scale 1.
            int orientedWidthPartition1 = targetMorePartition.getOrientedWidthUnits(targetMorePartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x + orientedWidthPartition1, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x + orientedWidthPartition1, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            // The midpoint square sits at half the width along x, centred on the start y.
            canvas.drawRect(centerPoint.x + orientedWidthPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedWidthPartition1 / 2 + radius, centerPoint.y + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x + orientedWidthPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedWidthPartition1 / 2 + radius, centerPoint.y + radius, paint);
        }




    }

    /**
     * Handle for mapped value 6. A stacked pair gets a horizontal handle on the target. Otherwise
     * the handle is vertical and starts at partition 2, or at partition 1 for screen orientation
     * 2. Its length comes from partition 1's oriented height.
     */
    private void drawHandlesMixedB() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        // Unlike the helpers for values 7 to 9, this one has no partition count check before it
        // reads list entries 1 and 2.
        float radius = BitmapUtils.dpToPx(context, 6) / scale;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        PartitionRenderer targetPartition;
        // Only screen orientation 0 uses selection item 1; orientations 1, 2 and 3 use item 0.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        }
        Point centerPoint;

        // For a stacked pair, the handle is horizontal along the target's oriented width.
        if (selectedPartitions.size() == 2 && ((PartitionRenderer)selectedPartitions.get(0)).getPartitionModel().getX() == ((PartitionRenderer)selectedPartitions.get(1)).getPartitionModel().getX()) {
            centerPoint = targetPartition.getScaledPoint(0, 0, 1);
            centerPoint = targetPartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            int orientedWidthPartition1 = targetPartition.getOrientedWidthUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x + orientedWidthPartition1, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x + orientedWidthPartition1, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(centerPoint.x + orientedWidthPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedWidthPartition1 / 2 + radius, centerPoint.y + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x + orientedWidthPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedWidthPartition1 / 2 + radius, centerPoint.y + radius, paint);

        } else {
            // Uses list entry 2, or entry 1 for screen orientation 2. The list must hold at least
            // three partitions when this branch runs.
            PartitionRenderer targetMorePartition = (PartitionRenderer)programCtrl.getPartitions().get(2);
            if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
                targetMorePartition = (PartitionRenderer)programCtrl.getPartitions().get(1);
            }
            centerPoint = targetMorePartition.getScaledPoint(0, 0, 1);
            // Rotates with the target's orientation, as the other mixed helpers do.
            centerPoint = targetMorePartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            // The vertical length is taken from list entry 1's height with the target's
            // orientation, even when the start point comes from entry 2.
            int orientedHeightPartition1 = ((PartitionRenderer)programCtrl.getPartitions().get(1)).getOrientedHeightUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            // The square sits at half the length below the start point, on the same x.
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
        }


    }

    /**
     * Draws a horizontal handle whose length is the target's oriented width units. The target is
     * selection item 1 for screen orientations 0 and 3, and item 0 for 1 and 2.
     */
    private void drawHorizontalHandlesA() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        // Uses the same 6 dp radius scaled back by the zoom factor.
        float radius = BitmapUtils.dpToPx(context, 6) / scale;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        PartitionRenderer targetPartition;

        // Screen orientations 0 and 3 use selection item 1; orientations 1 and 2 use item 0.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        }

        // Starts at the target's origin, rotated and shifted into frame coordinates as in
        // drawVerticalHandlesA.
        Point centerPoint = targetPartition.getScaledPoint(0, 0, 1);
        centerPoint = targetPartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
        centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

        // Holds the oriented width units, which set how far the end circle sits to the right of
        // the start.
        int orientedHeightPartition1 = targetPartition.getOrientedWidthUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(centerPoint.x + orientedHeightPartition1, centerPoint.y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(centerPoint.x + orientedHeightPartition1, centerPoint.y, radius, paint);

        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.FILL);
        // The midpoint square sits half the width along, on the start y.
        canvas.drawRect(centerPoint.x + orientedHeightPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedHeightPartition1 / 2 + radius, centerPoint.y + radius, paint);
        canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(centerPoint.x + orientedHeightPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedHeightPartition1 / 2 + radius, centerPoint.y + radius, paint);
    }

    /**
     * Handle for mapped value 7. A stacked pair gets a horizontal handle. Otherwise the handle is
     * vertical and starts at partition 3, with a length equal to its oriented height units. Fewer
     * than four partitions draw nothing.
     */
    private void drawHandlesMixedC() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        float radius = BitmapUtils.dpToPx(context, 6) / scale;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        // Nothing is drawn with fewer than four partitions, because the else branch reads list
        // entry 3.
        if (programCtrl.getPartitions().size() < 4) {
            return;
        }
        PartitionRenderer targetPartition;

        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        } else {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        }

        Point centerPoint;

        // For a stacked pair, the handle is horizontal with the target's oriented width.
        if (selectedPartitions.size() == 2 && ((PartitionRenderer)selectedPartitions.get(0)).getPartitionModel().getX() == ((PartitionRenderer)selectedPartitions.get(1)).getPartitionModel().getX()) {
            centerPoint = targetPartition.getScaledPoint(0, 0, 1);
            centerPoint = targetPartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            int orientedWidthPartition1 = targetPartition.getOrientedWidthUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x + orientedWidthPartition1, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x + orientedWidthPartition1, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(centerPoint.x + orientedWidthPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedWidthPartition1 / 2 + radius, centerPoint.y + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x + orientedWidthPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedWidthPartition1 / 2 + radius, centerPoint.y + radius, paint);
        } else {
            // Takes list entry 3, whatever partitions the selection holds.
            PartitionRenderer targetMorePartition = (PartitionRenderer)programCtrl.getPartitions().get(3);
            centerPoint = targetMorePartition.getScaledPoint(0, 0, 1);
            centerPoint = targetMorePartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            int orientedWidthPartition1 = targetMorePartition.getOrientedWidthUnits(targetMorePartition.getPartitionModel().getOrientationT(), 1);
            // The height sets the handle length. The width is used only for the orientation 2
            // shift below.
            int orientedHeightPartition1 = targetMorePartition.getOrientedHeightUnits(targetMorePartition.getPartitionModel().getOrientationT(), 1);

            // For screen orientation 2, the start is moved right by partition 3's oriented width
            // units.
            if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
                centerPoint = new Point(centerPoint.x + orientedWidthPartition1, centerPoint.y);
            }
            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            // The end circle sits directly below the possibly shifted start, at entry 3's oriented
            // height.
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
        }

    }

    /**
     * Handle for mapped value 9. A stacked pair gets a vertical handle. Otherwise the handle is
     * horizontal and starts at partition 1, or at partition 3 for orientation 3. Its length is
     * always partition 3's oriented width units.
     */
    private void drawHandlesMixedD() {
        if (selectedPartitions.size() < 2) {
            return;
        }
        float radius = BitmapUtils.dpToPx(context, 6) / scale;
        paint.setAntiAlias(true);
        paint.setStrokeWidth(1f);

        // Nothing is drawn with fewer than four partitions, because the else branch reads list
        // entry 3.
        if (programCtrl.getPartitions().size() < 4) {
            return;
        }
        PartitionRenderer targetPartition;

        // Screen orientations 0 and 1 use selection item 1; every other orientation uses item 0.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(1));
        } else {
            targetPartition = ((PartitionRenderer)selectedPartitions.get(0));
        }
        Point centerPoint;
        // For a stacked pair, the handle is vertical with the target's oriented height.
        if (selectedPartitions.size() == 2 && ((PartitionRenderer)selectedPartitions.get(0)).getPartitionModel().getX() == ((PartitionRenderer)selectedPartitions.get(1)).getPartitionModel().getX()) {
            centerPoint = targetPartition.getScaledPoint(0, 0, 1);
            centerPoint = targetPartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            int orientedHeightPartition1 = targetPartition.getOrientedHeightUnits(targetPartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y + orientedHeightPartition1, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x - radius, centerPoint.y + orientedHeightPartition1 / 2 - radius, centerPoint.x + radius, centerPoint.y + orientedHeightPartition1 / 2 + radius, paint);
        } else {
            // Starts from list entry 1, or from entry 3 when the screen orientation is 3.
            PartitionRenderer targetMorePartition = (PartitionRenderer)programCtrl.getPartitions().get(1);
            if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 3) {
                targetMorePartition = (PartitionRenderer)programCtrl.getPartitions().get(3);
            }
            centerPoint = targetMorePartition.getScaledPoint(0, 0, 1);
            centerPoint = targetMorePartition.getRotatedPoint(targetPartition.getPartitionModel().getOrientationT(), centerPoint, viewRect, 1);
            centerPoint = new Point(centerPoint.x - visibleRect.left, centerPoint.y - visibleRect.top);

            // The length comes from entry 3's oriented width, taken with the start partition's
            // orientation.
            int orientedHeightPartition1 = ((PartitionRenderer)programCtrl.getPartitions().get(3)).getOrientedWidthUnits(targetMorePartition.getPartitionModel().getOrientationT(), 1);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(centerPoint.x + orientedHeightPartition1, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(centerPoint.x + orientedHeightPartition1, centerPoint.y, radius, paint);

            paint.setColor(Color.CYAN);
            paint.setStyle(Paint.Style.FILL);
            // The square is centred half the length to the right of the start point.
            canvas.drawRect(centerPoint.x + orientedHeightPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedHeightPartition1 / 2 + radius, centerPoint.y + radius, paint);
            canvas.drawCircle(centerPoint.x, centerPoint.y, radius, paint);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(centerPoint.x + orientedHeightPartition1 / 2 - radius, centerPoint.y - radius, centerPoint.x + orientedHeightPartition1 / 2 + radius, centerPoint.y + radius, paint);
        }


    }

    /**
     * Hit-tests one press and replaces the selection with every partition, from list index 1 on,
     * whose on-screen rect overlaps a small square around the touch.
     */
    public void selectPartitionsAt(int x, int y) {
        // reset touch type
        touchType = 0;

        // Returns after touchType is cleared but before the selection is touched, so an earlier
        // selection stays in place.
        if (programCtrl.getPartitions().size() < 2) return;

        // touch position relative to the shifted content
        int xReal = x - offsetX * scale;
        // Converts the touch from view pixels to content pixels by removing the scaled pan. For
        // example, x 100 with offsetX 20 at scale 2 gives 60.
        int yReal = y - scale * offsetY;

        List found = new ArrayList();
        // The half-size is 10 dp in pixels and is not divided by scale, because these coordinates
        // are in screen pixels, not canvas units.
        int radius = BitmapUtils.dpToPx(context, 10);
        Rect touchRect = new Rect(xReal - radius, yReal - radius, xReal + radius, yReal + radius);
        // Starts at index 1, so list entry 0 can never be selected.
        for (int i = 1; i < programCtrl.getPartitions().size(); i++) {
            PartitionRenderer tempPartition = (PartitionRenderer)programCtrl.getPartitions().get(i);
            // Computes the origin at the current scale and rotates it with that scale, so it lines
            // up with xReal and yReal.
            Point startPoint = tempPartition.getScaledPoint(0, 0, scale);
            startPoint = tempPartition.getRotatedPoint(tempPartition.getPartitionModel().getOrientationT(), startPoint, viewRect, scale);

            // The width comes from getOrientedWidthUnits and the height from
            // getOrientedHeightUnits, both for the screen's orientation. Rect.intersect shrinks
            // this local rect, which is not used afterwards.
            Rect partitionRect = new Rect(startPoint.x, startPoint.y, startPoint.x + tempPartition.getOrientedWidthUnits(programCtrl.getScreen().getPartitionModel().getOrientationT(), 1) * scale, startPoint.y + tempPartition.getOrientedHeightUnits(programCtrl.getScreen().getPartitionModel().getOrientationT(), 1) * scale);

            // Any overlap counts. A touch near a shared edge therefore selects both neighbours,
            // which is how two or more partitions end up selected.
            if (partitionRect.intersect(touchRect)) {
                found.add(tempPartition);
            }
        };

        // The selection is swapped under the lock, so the draw thread sees either the old contents
        // or the new ones.
        synchronized (selectedPartitions) {
            selectedPartitions.clear();
            selectedPartitions.addAll(found);
        }

        // Selection order follows partition-list order, which is what the move and handle code
        // rely on when they read items 0 and 1.
        if (selectedPartitions.size() >= 2) {
            touchType = 1;
        }
    }

    /**
     * Dispatches a drag step by the raw layout mode. Drawing maps its value through
     * mapOrientation, whereas this uses getLayoutMode directly. Values outside 2 to 7 do nothing.
     */
    private void moveSelection(int xpos, int ypos, int x, int y) {
        if (selectedPartitions.size() < 2) {
            return;
        }

        switch (programCtrl.getLayoutMode()) {
            case 2:
            case 4:
                moveHorizontalPair(xpos, ypos, x, y);
                break;
            case 3:
            case 5:
                moveVerticalPair(xpos, ypos, x, y);
                break;
            case 6:
                moveHorizontalTriple(xpos, ypos, x, y);
                break;
            case 7:
                moveVerticalTriple(xpos, ypos, x, y);
                break;
        }
    }

    /**
     * Moves the vertical edge between selection items 0 and 1, with item 0 on the left in model
     * terms. The partition on the side the edge moves toward is resized first, then the other
     * one's edge is snapped to meet it.
     */
    private void moveHorizontalPair(int xpos, int ypos, int x, int y) {
        if (selectedPartitions.size() < 2) {
            return;
        }
        PartitionRenderer targetPartition1 = (PartitionRenderer)selectedPartitions.get(0);
        PartitionRenderer targetPartition2 = (PartitionRenderer)selectedPartitions.get(1);

        // Converts the pixel delta to unscaled units with integer division, which rounds toward
        // zero. For example, -7 px at scale 2 gives -3.
        int orientedXpos = (x - xpos) / scale;
        int orientedYpos = (y - ypos) / scale;

        // Screen orientation 0 uses the x delta as is. Orientation 1 uses the negated y delta,
        // orientation 2 the negated x delta, and orientation 3 the y delta.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            if (xpos == x) {
                return;
            } else if (x < xpos) {
                // For a drag left, item 0's right edge moves first. Item 1's left edge is then
                // moved by the gap between the two, read from the models after the first resize,
                // so the edges meet whatever width resizeToFit actually left.
                movePartition(targetPartition1, 0, 0, orientedXpos, 0);
                int startCol = targetPartition2.getPartitionModel().getX();
                int endCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                movePartition(targetPartition2, endCol - startCol, 0, 0, 0);
            } else {
                // For a drag right, item 1's left edge moves first and item 0's right edge follows
                // it. This keeps the partition that shrinks ahead of the one that grows.
                movePartition(targetPartition2, orientedXpos, 0, 0, 0);
                int startCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                int endCol = targetPartition2.getPartitionModel().getX();
                movePartition(targetPartition1, 0, 0, endCol - startCol, 0);
            }
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            if (ypos == y) {
                return;
            } else if (ypos < y) {
                // For a drag down on orientation 1, the negated y delta moves item 0's right edge,
                // then item 1 is snapped to it.
                movePartition(targetPartition1, 0, 0, -orientedYpos, 0);
                int startCol = targetPartition2.getPartitionModel().getX();
                int endCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                movePartition(targetPartition2, endCol - startCol, 0, 0, 0);
            } else {
                movePartition(targetPartition2, -orientedYpos, 0, 0, 0);
                int startCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                int endCol = targetPartition2.getPartitionModel().getX();
                movePartition(targetPartition1, 0, 0, endCol - startCol, 0);
            }
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
            if (xpos == x) {
                return;
            } else if (x > xpos) {
                // Orientation 2 reverses the x direction: a drag right shrinks item 0 by the
                // negated delta.
                movePartition(targetPartition1, 0, 0, -orientedXpos, 0);
                int startCol = targetPartition2.getPartitionModel().getX();
                int endCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                movePartition(targetPartition2, endCol - startCol, 0, 0, 0);
            } else {
                movePartition(targetPartition2, -orientedXpos, 0, 0, 0);
                int startCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                int endCol = targetPartition2.getPartitionModel().getX();
                movePartition(targetPartition1, 0, 0, endCol - startCol, 0);
            }
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 3) {
            if (ypos == y) {
                return;
            } else if (y < ypos) {
                // Orientation 3 maps a drag up onto item 0's right edge with the y delta.
                movePartition(targetPartition1, 0, 0, orientedYpos, 0);
                int startCol = targetPartition2.getPartitionModel().getX();
                int endCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                movePartition(targetPartition2, endCol - startCol, 0, 0, 0);
            } else {
                movePartition(targetPartition2, orientedYpos, 0, 0, 0);
                int startCol = targetPartition1.getPartitionModel().getX() + targetPartition1.getPartitionModel().getWidth();
                int endCol = targetPartition2.getPartitionModel().getX();
                movePartition(targetPartition1, 0, 0, endCol - startCol, 0);
            }
        }
    }

    /**
     * Handles layout mode 6. A stacked pair is passed to moveVerticalPair. Otherwise list entry 1
     * is the left column, and entries 2 and 3 share the right column and move together.
     */
    private void moveHorizontalTriple(int xpos, int ypos, int x, int y) {
        if (selectedPartitions.size() < 2) {
            return;
        }
        PartitionRenderer targetPartition1 = (PartitionRenderer)selectedPartitions.get(0);
        PartitionRenderer targetPartition2 = (PartitionRenderer)selectedPartitions.get(1);

        int orientedXpos = (x - xpos) / scale;
        int orientedYpos = (y - ypos) / scale;

        // The stacked-pair test is the same one used in the mixed handle helpers: exactly two
        // selected with equal model X.
        if (selectedPartitions.size() == 2 && targetPartition1.getPartitionModel().getX() == targetPartition2.getPartitionModel().getX()) {
            moveVerticalPair(xpos, ypos, x, y);
        } else {
            // Reads list entries 1 to 3 whatever is selected, so the list must hold four or more
            // partitions.
            PartitionRenderer targetPartition3 = (PartitionRenderer)programCtrl.getPartitions().get(1);
            PartitionRenderer targetPartition4 = (PartitionRenderer)programCtrl.getPartitions().get(2);
            PartitionRenderer targetPartition5 = (PartitionRenderer)programCtrl.getPartitions().get(3);
            if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
                if (xpos == x) {
                    return;
                } else if (x < xpos) {
                    movePartition(targetPartition3, 0, 0, orientedXpos, 0);
                    int startCol = targetPartition4.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    // Entries 2 and 3 both get the delta measured against entry 2's left, so both
                    // keep that left edge.
                    movePartition(targetPartition4, endCol - startCol, 0, 0, 0);
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    // For a drag right, the right column moves first. Entry 1's right edge then
                    // closes the gap to entry 2's new left.
                    movePartition(targetPartition4, orientedXpos, 0, 0, 0);
                    movePartition(targetPartition5, orientedXpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition4.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                }
            } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
                if (ypos == y) {
                    return;
                } else if (ypos < y) {
                    // Orientation 1 again uses the negated y delta for the column edge.
                    movePartition(targetPartition3, 0, 0,-orientedYpos, 0);
                    int startCol = targetPartition4.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition4, endCol - startCol, 0, 0, 0);
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    movePartition(targetPartition4, -orientedYpos, 0, 0, 0);
                    movePartition(targetPartition5, -orientedYpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition4.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                }
            } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
                if (xpos == x) {
                    return;
                } else if (x > xpos) {
                    // Orientation 2 reverses the x direction, as in moveHorizontalPair.
                    movePartition(targetPartition3, 0, 0, -orientedXpos, 0);
                    int startCol = targetPartition4.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition4, endCol - startCol, 0, 0, 0);
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    movePartition(targetPartition4, -orientedXpos, 0, 0, 0);
                    movePartition(targetPartition5, -orientedXpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition4.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                }
            } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 3) {
                if (ypos == y) {
                    return;
                } else if (y < ypos) {
                    // Orientation 3 uses the y delta, with a drag up shrinking entry 1.
                    movePartition(targetPartition3, 0, 0, orientedYpos, 0);
                    int startCol = targetPartition4.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition4, endCol - startCol, 0, 0, 0);
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    movePartition(targetPartition4, orientedYpos, 0, 0, 0);
                    movePartition(targetPartition5, orientedYpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition4.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                }
            }
        }





    }

    /**
     * Moves the horizontal edge between selection items 0 and 1, with item 0 above in model terms.
     * The partition that shrinks is resized first and the other one's edge is snapped to it.
     */
    private void moveVerticalPair(int xpos, int ypos, int x, int y) {
        if (selectedPartitions.size() < 2) {
            return;
        }
        PartitionRenderer targetPartition1 = (PartitionRenderer)selectedPartitions.get(0);
        PartitionRenderer targetPartition2 = (PartitionRenderer)selectedPartitions.get(1);

        int orientedXpos = (x - xpos) / scale;
        int orientedYpos = (y - ypos) / scale;

        // Orientation 0 uses the y delta, orientation 1 the x delta, orientation 2 the negated y
        // delta and orientation 3 the negated x delta.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
            if (ypos == y) {
                return;
            } else if (y < ypos) {
                // For a drag up, item 0's bottom edge moves first. Item 1's top then moves by the
                // gap read back from both models.
                movePartition(targetPartition1, 0, 0, 0, orientedYpos);
                int startRow = targetPartition2.getPartitionModel().getY();
                int endRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                movePartition(targetPartition2, 0, endRow - startRow, 0, 0);
            } else {
                // For a drag down, item 1's top moves first and item 0's bottom follows it.
                // Example: item 0 y 0, height 20, item 1 top moved to 24 gives a bottom delta of
                // 4.
                movePartition(targetPartition2, 0, orientedYpos, 0, 0);
                int startRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                int endRow = targetPartition2.getPartitionModel().getY();
                movePartition(targetPartition1, 0, 0, 0, endRow - startRow);
            }
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
            if (xpos == x) {
                return;
            } else if (xpos < x) {
                // On orientation 1, a drag right moves item 1's top first.
                movePartition(targetPartition2, 0, orientedXpos, 0, 0);
                int startRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                int endRow = targetPartition2.getPartitionModel().getY();
                movePartition(targetPartition1, 0, 0, 0, endRow - startRow);
            } else {
                movePartition(targetPartition1, 0, 0, 0, orientedXpos);
                int startRow = targetPartition2.getPartitionModel().getY();
                int endRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                movePartition(targetPartition2, 0, endRow - startRow, 0, 0);
            }
        }

        // Starts a separate if chain. Only one orientation value can match, so at most one branch
        // runs.
        if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
            if (ypos == y) {
                return;
            } else if (y > ypos) {
                movePartition(targetPartition1, 0, 0, 0, -orientedYpos);
                int startRow = targetPartition2.getPartitionModel().getY();
                int endRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                movePartition(targetPartition2, 0, endRow - startRow, 0, 0);
            } else {
                movePartition(targetPartition2, 0, -orientedYpos, 0, 0);
                int startRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                int endRow = targetPartition2.getPartitionModel().getY();
                movePartition(targetPartition1, 0, 0, 0, endRow - startRow);
            }
        } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 3) {
            if (xpos == x) {
                return;
            } else if (x < xpos) {
                // On orientation 3, a drag left grows item 1 by the negated x delta, then snaps
                // item 0's bottom to it.
                movePartition(targetPartition2, 0, -orientedXpos, 0, 0);
                int startRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                int endRow = targetPartition2.getPartitionModel().getY();
                movePartition(targetPartition1, 0, 0, 0, endRow - startRow);
            } else {
                movePartition(targetPartition1, 0, 0, 0, -orientedXpos);
                int startRow = targetPartition2.getPartitionModel().getY();
                int endRow = targetPartition1.getPartitionModel().getY() + targetPartition1.getPartitionModel().getHeight();
                movePartition(targetPartition2, 0, endRow - startRow, 0, 0);
            }
        }
    }

    /**
     * Handles layout mode 7. A stacked pair goes to moveVerticalPair. Otherwise list entries 1 and
     * 2 share the left column and entry 3 forms the right column.
     */
    private void moveVerticalTriple(int xpos, int ypos, int x, int y) {
        if (selectedPartitions.size() < 2) {
            return;
        }
        PartitionRenderer targetPartition1 = (PartitionRenderer)selectedPartitions.get(0);
        PartitionRenderer targetPartition2 = (PartitionRenderer)selectedPartitions.get(1);

        int orientedXpos = (x - xpos) / scale;
        int orientedYpos = (y - ypos) / scale;

        if (selectedPartitions.size() == 2 && targetPartition1.getPartitionModel().getX() == targetPartition2.getPartitionModel().getX()) {
            moveVerticalPair(xpos, ypos, x, y);
        } else {
            // Reads list entries 1 to 3 whatever is selected, so the list must hold four or more
            // partitions.
            PartitionRenderer targetPartition3 = (PartitionRenderer)programCtrl.getPartitions().get(1);
            PartitionRenderer targetPartition4 = (PartitionRenderer)programCtrl.getPartitions().get(2);
            PartitionRenderer targetPartition5 = (PartitionRenderer)programCtrl.getPartitions().get(3);
            if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 0) {
                if (xpos == x) {
                    return;
                } else if (x < xpos) {
                    // For a drag left, the right edges of entries 1 and 2 move first. Entry 3's
                    // left edge is then snapped to entry 1's new right.
                    movePartition(targetPartition3, 0, 0, orientedXpos, 0);
                    movePartition(targetPartition4, 0, 0, orientedXpos, 0);
                    int startCol = targetPartition5.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    // For a drag right, entry 3's left edge moves first. Entries 1 and 2 then each
                    // get the gap measured from entry 1, so they end aligned with entry 3 only if
                    // both started with the same right edge.
                    movePartition(targetPartition5, orientedXpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition5.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                    movePartition(targetPartition4, 0, 0, endCol - startCol, 0);
                }
            } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 1) {
                if (ypos == y) {
                    return;
                } else if (ypos < y) {
                    // Orientation 1 uses the negated y delta for both left-column partitions.
                    movePartition(targetPartition3, 0, 0,-orientedYpos, 0);
                    movePartition(targetPartition4, 0, 0, -orientedYpos, 0);
                    int startCol = targetPartition5.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    movePartition(targetPartition5, -orientedYpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition5.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                    movePartition(targetPartition4, 0, 0, endCol - startCol, 0);
                }
            } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 2) {
                if (xpos == x) {
                    return;
                } else if (x > xpos) {
                    // Orientation 2 reverses the x direction for the left column.
                    movePartition(targetPartition3, 0, 0, -orientedXpos, 0);
                    movePartition(targetPartition4, 0, 0, -orientedXpos, 0);
                    int startCol = targetPartition5.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    movePartition(targetPartition5, -orientedXpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition5.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                    movePartition(targetPartition4, 0, 0, endCol - startCol, 0);
                }
            } else if (programCtrl.getScreen().getPartitionModel().getOrientationT() == 3) {
                if (ypos == y) {
                    return;
                } else if (y < ypos) {
                    // Orientation 3 uses the y delta, with a drag up shrinking the left column.
                    movePartition(targetPartition3, 0, 0, orientedYpos, 0);
                    movePartition(targetPartition4, 0, 0, orientedYpos, 0);
                    int startCol = targetPartition5.getPartitionModel().getX();
                    int endCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    movePartition(targetPartition5, endCol - startCol, 0, 0, 0);
                } else {
                    movePartition(targetPartition5, orientedYpos, 0, 0, 0);
                    int startCol = targetPartition3.getPartitionModel().getX() + targetPartition3.getPartitionModel().getWidth();
                    int endCol = targetPartition5.getPartitionModel().getX();
                    movePartition(targetPartition3, 0, 0, endCol - startCol, 0);
                    movePartition(targetPartition4, 0, 0, endCol - startCol, 0);
                }
            }
        }
    }

    /**
     * Every resize goes through here. The bounding rect starts at the screen origin taken at scale
     * 1, and its inner width and height are taken for orientation 0 at scale 1.
     * resizeToFit then receives that rect with scale 1 and orientation 0. The four offsets are
     * edge deltas in unscaled units, and most callers pass only one non-zero value.
     */
    private void movePartition(PartitionRenderer targetPartition, int offsetLeft, int offsetTop, int offsetRight, int offsetBottom) {
        // Takes the screen's origin at scale 1 as the corner of the bounding rect given to
        // resizeToFit.
        Point point = programCtrl.getScreen().getCenteredPoint(0, 0, 1);
        // Inner width and height are taken for orientation 0, so the bounds stay in unrotated
        // model units whatever the screen orientation is.
        Rect partionRect = new Rect(point.x, point.y, point.x + programCtrl.getScreen().getInnerWidth((byte)0, 1), point.y + programCtrl.getScreen().getInnerHeight((byte)0, 1));
        targetPartition.resizeToFit(offsetLeft, offsetTop, offsetRight, offsetBottom, partionRect, 1, (byte)0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares getAction without masking, so pointer-down and pointer-up actions that carry an
        // index match none of the cases.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getX();
                downY = (int) event.getY();
                moved = false;
                // The press hit-tests first, so touchType is set before the first move event
                // decides between dragging and panning.
                onPressAt(downX, downY);

                break;

            case MotionEvent.ACTION_MOVE:
                moved = true;
                // A non-zero touchType means two or more partitions were touched, so the move
                // drags their shared edge instead of panning.
                if (getTouchType() != 0) {
                    onDragTo((int) event.getX(), (int) event.getY());
                }
                else {
                    // Measures the delta in pixels since the last pan step, not since the press.
                    int dx = (int) event.getX() - downX;
                    int dy = (int) event.getY() - downY;

                    // Converts the delta to units with integer division. For example, 7 px at
                    // scale 2 adds 3.
                    offsetX += dx / scale;
                    offsetY += dy / scale;

                    // Keeps at least 50 px of content visible at the left edge. For example, width
                    // 64, scale 2 and offsetX -50 give 28 px, so offsetX becomes 25 - 64 = -39,
                    // which shows exactly 50 px.
                    if ((offsetX + partitionRect.width()) * scale < 50) {
                        offsetX = 50 / scale - partitionRect.width();
                    }

                    // Keeps at least 50 px visible at the right edge. For example, a view 500 px
                    // wide at scale 2 caps offsetX at 225.
                    if (offsetX * scale > getWidth() - 50) {
                        offsetX = (getWidth() - 50) / scale;
                    }

                    // Applies the same 50 px rule to the top edge, using the content height.
                    if ((offsetY + partitionRect.height()) * scale < 50) {
                        offsetY = 50 / scale - partitionRect.height();
                    }

                    // Applies the same 50 px rule to the bottom edge, using the view height.
                    if (offsetY * scale > getHeight() - 50) {
                        offsetY = (getHeight() - 50) / scale;
                    }

                    // Rebuilds drawRect and visibleRect, which the draw thread reads on the next
                    // frame.
                    updateViewport(offsetX, offsetY);

                    // Resets the anchor, so each pan step adds only the movement since the
                    // previous event.
                    downX = (int) event.getX();
                    downY = (int) event.getY();
                }

                break;

            case MotionEvent.ACTION_UP:
                onReleaseAt((int) event.getX(), (int) event.getY());
                break;
        }
        // Consumes every event, including unmatched actions, so the view keeps receiving the whole
        // gesture.
        return true;
    }

    /**
     * Public, so a press can also be fed in from outside. It selects and records the drag origin
     * for the next onDragTo.
     */
    public void onPressAt(int x, int y) {
        selectPartitionsAt(x, y);
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Applies one drag step from the previous position, then makes this position the origin for
     * the next step.
     */
    public void onDragTo(int x, int y) {

        moveSelection(lastTouchX, lastTouchY, x, y);
        lastTouchX = x;
        lastTouchY = y;
    }

    /**
     * Finishes a gesture. It notifies the listener when the first selected partition differs from
     * the manager's selected one, then resets the start column of the partitions a drag may have
     * resized.
     */
    public void onReleaseAt(int x, int y) {
        if (selectedPartitions.size() == 0) {
            return;
        }
        // Calls equals on getSelected, so the manager must hold a selected partition. The callback
        // must also be set at this point.
        if (((!programCtrl.getSelected().equals((selectedPartitions.get(0)))))) {
            callback.onProgramSelected((PartitionRenderer)selectedPartitions.get(0));
        }
        // A press without any move stops here, after the listener has been notified.
        if (!moved) {
            return;
        }
        PartitionRenderer tempPartition;
        // The value given to setStartCol for every partition type other than 1, 2 and 5.
        int repeatDrawMode = 65535;
        // Layout modes 6 and 7 resize list entries 1 to 3 through the triple moves, so the whole
        // list from index 1 is reset, unless the selection is a stacked pair.
        if (programCtrl.getLayoutMode() == 6 || programCtrl.getLayoutMode() == 7) {
            if (selectedPartitions.size() == 2 && ((PartitionRenderer)selectedPartitions.get(0)).getPartitionModel().getX() == ((PartitionRenderer)selectedPartitions.get(1)).getPartitionModel().getX()) {
                for (int i = 0; i < selectedPartitions.size(); i++) {
                    tempPartition = (PartitionRenderer)selectedPartitions.get(i);
                    // A type 6 partition gets centerText and setStartCol(1), then falls to the
                    // final else below, since 6 is not 1, 2 or 5, and also gets
                    // setStartCol(65535).
                    if (tempPartition.getPartitionModel().getPartitionType() == 6) {
                        // The cast requires every type 6 partition to be a ClockFaceView.
                        ClockFaceView digitalClock = (ClockFaceView)tempPartition;
                        digitalClock.centerText();
                        tempPartition.setStartCol(1);
                    }
                    if (tempPartition.getPartitionModel().getPartitionType() == 1) {
                        tempPartition.setStartCol(35);
                    } else if (tempPartition.getPartitionModel().getPartitionType() == 2) {
                        tempPartition.setStartCol(35);
                    } else if (tempPartition.getPartitionModel().getPartitionType() == 5) {
                        tempPartition.setStartCol(35);
                    } else {
                        tempPartition.setStartCol(repeatDrawMode);
                    }
                }
            } else {
                // Starts at index 1, matching the entries the triple moves change.
                for (int i = 1; i < programCtrl.getPartitions().size(); i++) {
                    tempPartition = (PartitionRenderer)programCtrl.getPartitions().get(i);
                    if (tempPartition.getPartitionModel().getPartitionType() == 6) {
                        ClockFaceView digitalClock = (ClockFaceView)tempPartition;
                        digitalClock.centerText();
                        tempPartition.setStartCol(1);
                    }
                    if (tempPartition.getPartitionModel().getPartitionType() == 1) {
                        tempPartition.setStartCol(35);
                    } else if (tempPartition.getPartitionModel().getPartitionType() == 2) {
                        tempPartition.setStartCol(35);
                    } else if (tempPartition.getPartitionModel().getPartitionType() == 5) {
                        tempPartition.setStartCol(35);
                    } else {
                        tempPartition.setStartCol(repeatDrawMode);
                    }
                }
            }

        } else {
            // For other layout modes, only the selected partitions were resized, so only they are
            // reset.
            for (int i = 0; i < selectedPartitions.size(); i++) {
                tempPartition = (PartitionRenderer)selectedPartitions.get(i);
                if (tempPartition.getPartitionModel().getPartitionType() == 6) {
                    ClockFaceView digitalClock = (ClockFaceView)tempPartition;
                    digitalClock.centerText();
                    tempPartition.setStartCol(1);
                }
                // Types 1, 2 and 5 each get start column 35; all other types take the value set
                // above.
                if (tempPartition.getPartitionModel().getPartitionType() == 1) {
                    tempPartition.setStartCol(35);
                } else if (tempPartition.getPartitionModel().getPartitionType() == 2) {
                    tempPartition.setStartCol(35);
                } else if (tempPartition.getPartitionModel().getPartitionType() == 5) {
                    tempPartition.setStartCol(35);
                } else {
                    tempPartition.setStartCol(repeatDrawMode);
                }
            }
        }

    }

}
