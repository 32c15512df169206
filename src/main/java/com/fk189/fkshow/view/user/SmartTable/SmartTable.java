/*
 * Draws a pannable, zoomable grid of SmartTableCell objects, with a label strip across the top and
 * row-label strips on the left and the right. One Matrix holds both the pan and the zoom. Touch
 * events go to a ScaleGestureDetector for pinch zoom clamped between 0.5 and 3, to a
 * GestureDetector that hit-tests taps to select and highlight a cell and notify the
 * CellClickListener, and to manual drag handling in onTouchEvent. After a drag, and after each
 * scale step, snapToBounds animates the matrix translation back into place. setData must run
 * before any drawing or tapping touches the cells; it sets the counts and the cell array and runs
 * init.
 */
package com.fk189.fkshow.view.user.SmartTable;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;

import table.SmartTableCell;

public class SmartTable extends View {
    /**
     * Spacing between adjacent cells in unscaled content pixels; init sets it to 1. gapX is also
     * reused as the vertical margin in snapToBounds.
     */
    int gapX;
    int gapY;
    int minWidth;
    private int cellWidth;
    private int cellHeight;
    /**
     * Unscaled grid size from init, as n cells plus n-1 gaps: 5 columns give 5*70 + 4*1 = 354.
     */
    int contentWidth;
    int contentHeight;
    int rowCount;
    int columnCount;
    int headerWidth;
    int headerHeight;
    Paint textPaint;
    Paint headerPaint;
    Paint strokePaint;
    RectF tempRect;


    private float currentScale;
    Paint.FontMetrics fontMetrics;
    /**
     * Widths of "4" and "8" at the label text size; the header strips extend half of one of these
     * past each end of the content.
     */
    float digitWidth;
    float wideDigitWidth;

    // notified when a cell is tapped, set via setListener()
    private CellClickListener cellClickListener;

    // click event listener interface
    public interface CellClickListener {
        void onCellClick(int row, int col);
    }

    /**
     * Stays null until setData runs, so every method that indexes it fails before then.
     */
    private SmartTableCell[][] cells = null;

    Paint cellBorderPaint = new Paint();

    /**
     * Raw lists read back by casting to String when drawn; init fills them with "1".."n" only
     * while they are empty.
     */
    ArrayList rowLabels = new ArrayList();
    ArrayList columnLabels = new ArrayList();

    /**
     * The only pan and zoom state. Its translation is the content origin in view pixels. It only
     * ever receives postTranslate and postScale with equal factors, so its X and Y scales stay
     * equal.
     */
    Matrix matrix = new Matrix();
    /**
     * Keeps the running snap animation so that a new snap can cancel it first.
     */
    ValueAnimator translationAnimator;

    /**
     * lastX and lastY hold the pointer from the previous touch event and feed the per-move drag
     * delta. downX and downY hold the ACTION_DOWN point and feed the 10 px drag threshold.
     */
    int lastY;
    int lastX;
    int downY;
    int downX;
    /**
     * Set when a tap is confirmed and cleared at the end of each onTouchEvent, so the MOVE branch
     * skips panning in that same event.
     */
    boolean tapped;

    {
        // Runs after View's constructor has set the context, so getContext() is usable here.
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tapped = true;
                int x = (int) e.getX();
                int y = (int) e.getY();

                // A cell's screen rectangle is its content offset times the scale plus the
                // translation. For example, at scale 2 with translateX 41, column 1 spans startX =
                // (70+1)*2 + 41 = 183 to endX = 183 + 140 = 323, with both edges inclusive.
                for (int row = 0; row < rowCount; row++) {
                    for (int col = 0; col < columnCount; col++) {
                        int startX = (int) ((col * cellWidth + col * gapX) * getMatrixScaleX() + getTranslateX());
                        int endX = (int) (startX + cellWidth * getMatrixScaleX());
                        int startY = (int) ((row * cellHeight + row * gapY) * getMatrixScaleY() + getTranslateY());
                        int endY = (int) (startY + cellHeight * getMatrixScaleY());

                        if (x >= startX && x <= endX && y >= startY && y <= endY) {
                            setSelected(row, col, true);
                            setHighlighted(row, col, true);

                            // The listener is optional; selection and highlighting happen either
                            // way.
                            if (cellClickListener != null) cellClickListener.onCellClick(row, col);
                            invalidate();
                            // at most one hit per row
                            break;
                        }
                    }
                }

                return super.onSingleTapConfirmed(e);
            }
        });
    }

    /**
     * Applies pinch zoom to the shared matrix and keeps the scale between 0.5 and 3.
     */
    ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaling = true;

            float scale = detector.getScaleFactor();
            // Caps the factor so the result lands exactly on 3: at scale 2.5 with factor 1.4 the
            // result would be 3.5, so the factor becomes 3/2.5 = 1.2.
            if (getMatrixScaleY() * scale > 3) scale = 3 / getMatrixScaleY();

            // The pivot is read once per gesture from the focal point and reused until onScaleEnd
            // re-arms firstScaleEvent.
            if (firstScaleEvent) {
                focusX = detector.getFocusX();
                focusY = detector.getFocusY();
                firstScaleEvent = false;
            }
            // Lower clamp works the same way: at scale 0.6 with factor 0.5, the factor becomes
            // 0.5/0.6 ≈ 0.833 and the result is 0.5.
            if (getMatrixScaleY() * scale < 0.5) scale = 0.5f / getMatrixScaleY();

            // Scales about a pivot that stays fixed for the whole gesture. The snap that follows
            // starts a new animation on every scale event and cancels the previous one.
            matrix.postScale(scale, scale, focusX, focusY);
            snapToBounds();

            invalidate();

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the detector go on delivering onScale for this gesture.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Clearing scaling lets ACTION_MOVE pan again; re-arming firstScaleEvent makes the
            // next pinch take a fresh pivot.
            scaling = false;
            firstScaleEvent = true;
        }


    });

    boolean firstScaleEvent = true;
    float focusX, focusY;

    // extra vertical offset of the initial position
    int offsetY = 1;

    /**
     * Cell size in content pixels before the matrix zoom; init copies these into the integer
     * cellWidth and cellHeight.
     */
    private float baseCellWidth = 70;    // Base width at scale 1.0
    private float baseCellHeight = 70;    // Base height at scale 1.0
    /**
     * Computed as base size over integer cell size, so it is 1 whenever the base size is a whole
     * number, as 70 is.
     */
    float cellScaleX = 1;            // Current scale factor for X
    float cellScaleY = 1;            // Current scale factor for Y
    Matrix cellMatrix = new Matrix(); // per-cell transformation matrix
    GestureDetector gestureDetector;
    int gridColor = Color.parseColor("#7e000000");
    /**
     * Set by any event with more than one pointer and cleared on ACTION_DOWN, so for the rest of
     * that gesture drag and release-snap are both suppressed.
     */
    private boolean multiTouch;
    boolean scaling;
    /**
     * Shared scratch buffer. Each getter below refills it from the matrix, so a value read
     * straight from it is only current until the next getter call.
     */
    float[] matrixValues = new float[9];

    /**
     * Each getter copies all nine matrix values and returns one of them, so the returned value
     * always reflects the matrix at that moment.
     */
    private float getMatrixScaleX() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    private float getMatrixScaleY() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_Y]; // Y scale factor is at index 4
    }

    private float getTranslateX() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_X];
    }

    private float getTranslateY() {
        matrix.getValues(matrixValues);
        return matrixValues[Matrix.MTRANS_Y];
    }

    /**
     * Computes correction deltas x and y against the current translation, then animates from the
     * current translation to translation plus delta. When the scaled content is narrower than the
     * view, either inner branch sets the target left edge to headerWidth + gapX. With headerWidth
     * 40 and translateX -30, x = 30 + 41 = 71, so the target is 41. When no branch applies, the
     * delta is 0 and the animation still runs, to the same point.
     */
    private void snapToBounds() {
        float x = 0, y = 0;
        float contentScaledWidth = contentWidth * getMatrixScaleX();
        float contentScaledHeight = contentHeight * getMatrixScaleY();

        if (contentScaledWidth < getWidth()) {
            if (getTranslateX() < 0 || getMatrixScaleX() < headerWidth + gapX) {
                if (getTranslateX() < 0) {
                    // left out of view
                    x = -getTranslateX() + headerWidth + gapX;
                } else {
                    // left not at zero, we move it back to zero plus header width
                    x = headerWidth + gapX - getTranslateX();
                }
            }
        } else {
            // For wide content this moves the left edge to headerWidth + gapX if it sits at or
            // right of 0, or shifts right by the right-edge shortfall less headerWidth + gapX.
            if (getTranslateX() >= 0 || getTranslateX() + contentScaledWidth <= getWidth()) {
                if (getTranslateX() + contentScaledWidth < getWidth()) {
                    // right of content not at right of table
                    x = (getWidth() - (getTranslateX() + contentScaledWidth)) - (headerWidth + gapX);
                } else {
                    // left of content moved right of zero
                    x = -getTranslateX() + headerWidth + gapX;
                }
            }
        }

        if (contentScaledHeight < getHeight()) {
            if (getTranslateY() < 0 || getMatrixScaleY() < headerHeight + gapX) {
                if (getTranslateY() < 0) {
                    // top out of view
                    y = -getTranslateY() + headerHeight + gapX;
                } else {
                    // top not at zero, we move it back to zero plus header
                    y = headerHeight + gapX - getTranslateY();
                }
            }
        } else {
            // Vertically, a bottom shortfall is closed by exactly the gap, with no header term,
            // unlike the horizontal case.
            if (getTranslateY() >= 0 || getTranslateY() + contentScaledHeight <= getHeight()) {
                if (getTranslateY() + contentScaledHeight < getHeight()) {
                    // bottom of content not at bottom of table
                    y = getHeight() - (getTranslateY() + contentScaledHeight);
                } else {
                    // top of content below zero
                    y = -getTranslateY() + headerHeight + gapX;
                }
            }
        }

        // Point holds ints, so start and end are truncated, and after the animation the
        // translation lands on whole pixels.
        Point startPoint = new Point();
        startPoint.x = (int) getTranslateX();
        startPoint.y = (int) getTranslateY();

        Point endPoint = new Point();
        endPoint.x = (int) (startPoint.x + x);
        endPoint.y = (int) (startPoint.y + y);

        animateTranslation(startPoint, endPoint);
    }

    private float dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Reads rowCount and columnCount, so it only makes sense after setData has set them. With zero
     * columns, contentWidth works out to -gapX, that is -1.
     */
    private void init() {
        // set up start gaps
        gapX = 1;
        gapY = 1;
        minWidth = (int) dpToPx(80);

        cellWidth = (int) baseCellWidth;
        cellHeight = (int) baseCellHeight;

        cellScaleX = (baseCellWidth) / cellWidth;
        cellScaleY = (baseCellHeight) / cellHeight;

        // pre-calculate table content width and height
        contentWidth = (columnCount * cellWidth + (columnCount - 1) * gapX);
        // Example: 3 rows give 3*70 + 2*1 = 212 content pixels.
        contentHeight = (rowCount * cellHeight + (rowCount - 1) * gapY);

        // cell color
        cellBorderPaint.setColor(Color.RED);

        // pre-defined header width and height
        headerWidth = (int) dpToPx(20);
        headerHeight = (int) dpToPx(20);

        // filled paint
        headerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerPaint.setStyle(Paint.Style.FILL);
        headerPaint.setColor(Color.parseColor("#e2e2e2"));

        // stroke paint
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        // One dp of stroke, so the line keeps the same physical thickness on any density.
        strokePaint.setStrokeWidth(1 * getResources().getDisplayMetrics().density);

        tempRect = new RectF();

        // row/column lable annotations, set up color and size
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(gridColor);
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().density);
        // Measured before the alignment is set; alignment does not affect measureText.
        digitWidth = textPaint.measureText("4");
        wideDigitWidth = textPaint.measureText("8");
        fontMetrics = textPaint.getFontMetrics();
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Labels already in a list are kept; defaults are generated only for an empty list.
        if (rowLabels == null) rowLabels = new ArrayList();
        else {
            if (rowLabels.size() <= 0) {
                for (int i = 0; i < rowCount; i++) {
                    rowLabels.add(i + 1 + "");
                }
            }
        }

        if (columnLabels == null) columnLabels = new ArrayList();
        else {
            if (columnLabels.size() <= 0) {
                for (int i = 0; i < columnCount; i++)
                    columnLabels.add(i + 1 + "");
            }
        }

        // initial table position, 1px offset for border
        int x = gapX + headerWidth;
        int y = gapY + headerHeight + offsetY;

        // Post-translates, so this adds to whatever translation the matrix already holds. At
        // density 2 it adds 41 horizontally and 42 vertically.
        matrix.postTranslate(x, y);

    }

    /**
     * init is not run here, so the view shows nothing until setData is called.
     */
    public SmartTable(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {

    }

    /**
     * The matrix is only post-translated, so the absolute target is turned into a delta from the
     * current translation; the scale is left untouched.
     */
    private void applyTranslation(Point point) {
        float dX = (point.x - getTranslateX());
        float dY = (point.y - getTranslateY());
        matrix.postTranslate(dX, dY);
        invalidate();
    }

    /**
     * Cancels any snap still in progress, then runs 400 ms with deceleration. Each frame calls
     * applyTranslation with the interpolated point.
     */
    private void animateTranslation(Point startPoint, Point endPoint) {
        if (translationAnimator != null) translationAnimator.cancel();
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new PointEvaluator(), startPoint, endPoint);
        translationAnimator = valueAnimator;
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new PointUpdateListener());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }

    // Evaluator for Point animation
    class PointEvaluator implements TypeEvaluator {
        @Override
        public Object evaluate(float fraction, Object startValue, Object endValue) {
            Point start = (Point) startValue;
            Point end = (Point) endValue;
            int x = (int) (start.x + fraction * (end.x - start.x));
            int y = (int) (start.y + fraction * (end.y - start.y));
            return new Point(x, y);
        }
    }

    // Listener to update the point values during the animation
    class PointUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            Point point = (Point) animation.getAnimatedValue();
            applyTranslation(point);
        }
    }

    /**
     * No bounds or null check and no redraw; the caller invalidates or calls refresh.
     */
    public void setSelected(int row, int column, boolean value) {
        this.cells[row][column].selected = value;
    }

    /**
     * Clears the per-cell state but keeps the array and labels, and does not redraw; call refresh
     * afterwards.
     */
    public void reset() {
        for (int row = 0; row < rowCount; row++) {
            for (int column = 0; column < columnCount; column++) {
                SmartTableCell cell = cells[row][column];
                cell.highlighted = false;
                cell.selected = false;
                cell.text = "";
                cell.mark = 0;
            }
        }
    }

    public int getColumnCount() {
        return columnCount;
    }

    public SmartTableCell[][] getData() {
        return this.cells;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Uses the X scale for both axes, which is valid because the matrix scales evenly. Rows and
     * columns lying wholly outside the view are skipped. For example, row 2 at scale 1.5 with
     * translateY 42 has its top at 2*70*1.5 + 1*2*1.5 + 42 = 255.
     */
    void drawCells(Canvas canvas) {
        currentScale = getMatrixScaleX();
        float translateX = getTranslateX();
        float translateY = getTranslateY();
        float scaleX = currentScale;
        float scaleY = currentScale;

        textPaint.setColor(Color.WHITE);

        for (int row = 0; row < rowCount; row++) {
            float cellTop = row * (baseCellHeight * cellScaleY) * scaleY + gapY * row * scaleY + translateY;
            if (cellTop + baseCellHeight * cellScaleY * scaleY < 0) continue;
            if (cellTop > getHeight()) continue;
            for (int column = 0; column < columnCount; column++) {
                float cellLeft = column * (baseCellWidth * cellScaleX) * scaleX + gapX * column * scaleX + translateX;
                if (cellLeft + baseCellWidth * cellScaleX * scaleX < 0) continue;
                if (cellLeft > getWidth()) continue;
                // Build transformation matrix for this cell
                cellMatrix.setTranslate(cellLeft, cellTop);
                cellMatrix.postScale(cellScaleX, cellScaleY, cellLeft, cellTop);
                cellMatrix.postScale(scaleX, scaleY, cellLeft, cellTop);

                // Draw cell background or highlight
                if (isHighlighted(row, column))
                    cellBorderPaint.setStyle(Paint.Style.FILL);
                else
                    cellBorderPaint.setStyle(Paint.Style.STROKE);

                cellBorderPaint.setColor(Color.RED);

                canvas.drawRect(
                        cellLeft,
                        cellTop,
                        cellLeft + baseCellWidth * scaleX,
                        cellTop + baseCellHeight * scaleY,
                        cellBorderPaint
                );

                // Text is drawn only when mark is nonzero, whatever the text field holds.
                int cellMark = getCell(row, column).mark;
                if (cellMark != 0) {
                    // Averages the cell top and bottom, then subtracts half the font's top plus
                    // bottom; top is negative, so the baseline lands where the glyphs centre
                    // vertically.
                    float textY = ((cellTop + baseCellHeight * scaleY) + cellTop - fontMetrics.bottom - fontMetrics.top) / 2;
                    String text = getCell(row, column).text;
                    canvas.drawText(text, cellLeft + baseCellWidth * scaleX / 2, textY, textPaint);
                }
            }
        }
    }

    /**
     * Pinned to the top edge but follows horizontal pan and zoom. The corner radius is half the
     * strip height, which gives rounded ends.
     */
    void drawColumnHeader(Canvas canvas) {
        textPaint.setColor(gridColor);
        int translateX = (int) getTranslateX(); // Horizontal translation (position)
        float scaleX = getMatrixScaleX(); // Horizontal scale factor

        tempRect.top = 0;
        tempRect.bottom = headerHeight;
        tempRect.left = translateX - wideDigitWidth / 2;
        tempRect.right = contentWidth * scaleX + translateX + wideDigitWidth / 2;


        float rounding = headerHeight / 2;

        canvas.drawRoundRect(tempRect, rounding, rounding, textPaint);

        textPaint.setColor(Color.GREEN);

        float textY = (tempRect.bottom + tempRect.top - fontMetrics.bottom - fontMetrics.top) / 2;
        for (int i = 0; i < columnCount; i++) {
            // Centre of column i: for i=1 at scale 2 with translateX 41, that is (70+1)*2 + 41 +
            // 70 = 253.
            float text1width = (i * cellWidth + gapX * i) * scaleX + translateX + (cellWidth * scaleX) / 2;
            canvas.drawText((String) columnLabels.get(i), text1width, textY, textPaint);
        }
    }

    /**
     * Pinned to the left edge, from 0 to headerWidth, but follows vertical pan and zoom.
     */
    void drawRowHeader(Canvas canvas) {
        textPaint.setColor(gridColor);
        int translateY = (int) getTranslateY(); // Vertical translation (position)
        float scaleY = getMatrixScaleY(); // Vertical scale factor

        tempRect.top = translateY - digitWidth / 2;
        tempRect.bottom = contentHeight * scaleY + translateY + digitWidth / 2;
        tempRect.left = 0;
        tempRect.right = headerWidth;

        float rounding = headerWidth / 2;

        canvas.drawRoundRect(tempRect, rounding, rounding, textPaint);

        textPaint.setColor(Color.WHITE);

        for (int i = 0; i < rowCount; i++) {

            // Sums the row bottom and top so the halving below yields the midpoint: row 0 at scale
            // 1 with translateY 42 gives 112 + 42 = 154, roughly a centre of 77 before the font
            // correction.
            float textYBottom =
                    ((i * cellHeight + gapY * i + cellHeight) * scaleY + translateY) + // Bottom of the current row
                            (i * cellHeight + i * gapY) * scaleY + translateY; // Top of the current row

            // Calculate the vertical center of the row
            float text1height = (textYBottom - fontMetrics.bottom - fontMetrics.top) / 2;

            // Draw the text for this row, centered in the available space
            canvas.drawText((String) rowLabels.get(i), headerWidth / 2, text1height, textPaint);
        }
    }

    /**
     * Cells are drawn first, so the header strips paint over cells scrolled beneath them. The
     * column header comes last and covers the side strips where they meet it. The early return
     * also keeps the null cells array from being read before setData.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (rowCount <= 0 || columnCount == 0) return;

        // draw cell grid
        drawCells(canvas);

        // draw row header at the left edge
        drawRowHeader(canvas);

        // draw row header after the last column, or stuck to the right edge
        drawStickyRowHeader(canvas);

        // draw coulmn header to stick to the top
        drawColumnHeader(canvas);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Both detectors see every event before the switch. x and y come from the first pointer.
     * Returning true keeps the rest of the gesture coming to this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        int x = (int) event.getX();
        super.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);

        if (event.getPointerCount() > 1) {
            multiTouch = true;
        }

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                multiTouch = false;
                downX = x;
                downY = y;
                invalidate();
                break;

            // Only a release after more than 10 px of single-finger movement snaps here; a pinch
            // snaps from onScale instead.
            case MotionEvent.ACTION_UP:
                int dx = Math.abs(x - downX);
                int dy = Math.abs(y - downY);
                if ((dx > 10 || dy > 10) && !multiTouch) {
                    // normalize position
                    snapToBounds();
                }
                break;

            // Pans by the change since the previous event. Because lastX and lastY are updated on
            // every event, crossing the 10 px threshold does not add a jump for the movement
            // before it.
            case MotionEvent.ACTION_MOVE:
                if (scaling) break;
                if (tapped) break;
                dx = Math.abs(x - downX);
                dy = Math.abs(y - downY);
                if ((dx > 10 || dy > 10) && !multiTouch) {
                    int differenceX = x - lastX;
                    int differenceY = y - lastY;
                    matrix.postTranslate(differenceX, differenceY);
                    invalidate();
                }
                break;
        }

        tapped = false;
        lastY = y;
        lastX = x;
        return true;
    }

    /**
     * Places a second row-label strip on the right. If the scaled content plus one header width
     * exceeds the view width, the strip sticks to the right edge. Otherwise it follows the last
     * column: a view of 720 with content 354 and header 40 gives 394, which is not over 720, so
     * the left edge is 354 plus translateX. The comparison ignores the translation.
     */
    void drawStickyRowHeader(Canvas canvas) {
        textPaint.setColor(gridColor);

        int translateX = (int) getTranslateX(); // Horizontal translation (position)
        int translateY = (int) getTranslateY(); // Vertical translation (position)
        float scaleX = getMatrixScaleX(); // Horizontal scale factor
        float scaleY = getMatrixScaleY();
        int cellsWidth = getWidth();

        tempRect.top = translateY - digitWidth / 2;
        tempRect.bottom = contentHeight * scaleY + translateY + digitWidth / 2;

        if (contentWidth * scaleX + headerWidth > cellsWidth) {
            tempRect.left = cellsWidth - headerWidth;
            tempRect.right = cellsWidth;
        } else {
            tempRect.left = contentWidth * scaleX + translateX;
            tempRect.right = contentWidth * scaleX + translateX + headerWidth;
        }

        float rounding = headerWidth / 2;

        canvas.drawRoundRect(tempRect, rounding, rounding, textPaint);

        textPaint.setColor(Color.WHITE);

        for (int i = 0; i < rowCount; i++) {

            float textYBottom =
                    ((i * cellHeight + gapY * i + cellHeight) * scaleY + translateY) + // Bottom of the current row
                            (i * cellHeight + i * gapY) * scaleY + translateY; // Top of the current row

            // Calculate the vertical center of the row
            float text1height = (textYBottom - fontMetrics.bottom - fontMetrics.top) / 2;

            canvas.drawText(
                    (String) rowLabels.get(i),
                    tempRect.left + headerWidth / 2,
                    text1height,
                    textPaint
            );
        }
    }

    /**
     * Returns null only for indices at or past the counts; a negative index still reaches the
     * array and throws.
     */
    public SmartTableCell getCell(int row, int col) {
        if (row >= rowCount || col >= columnCount) return null;
        return cells[row][col];
    }

    /**
     * No bounds check; cells must already be set.
     */
    public boolean isHighlighted(int row, int col) {
        return this.cells[row][col].highlighted;
    }

    public boolean isSelected(int row, int col) {
        return this.cells[row][col].selected;
    }

    // listener setter
    public void setListener(CellClickListener listener) {
        this.cellClickListener = listener;
    }

    /**
     * Note the argument order, columns before rows. With null data a fresh cell grid is built;
     * otherwise the given array is kept as-is, and getData returns that same reference. init then
     * recomputes sizes and labels and adds the initial translation.
     */
    public void setData(SmartTableCell[][] cellData, int columnCount, int rowCount) {

        this.rowCount = rowCount;
        this.columnCount = columnCount;

        if (cellData == null) {
            this.cells = new SmartTableCell[this.rowCount][columnCount];

            for (int row = 0; row < this.rowCount; row++) {
                for (int col = 0; col < this.columnCount; col++) {
                    SmartTableCell cell = new SmartTableCell();
                    this.cells[row][col] = cell;
                }
            }
        } else {
            // use the cellData provided
            this.cells = cellData;
        }
        init();
        invalidate();
    }

    /**
     * Redraw after cells are changed from outside, for instance through getData or reset.
     */
    public void refresh() {
        invalidate();
    }

    /**
     * Unlike setSelected, this redraws at once.
     */
    public void setHighlighted(int row, int col, boolean highlighted) {
        this.cells[row][col].highlighted = highlighted;
        invalidate();
    }
}
