/*
 * Draws an analog clock partition: dial marks, hour, minute and second hands from the current
 * system time, and an optional caption. The clock settings come from the ClockModel given to the
 * constructor and are saved through ClockDao. drawDecorations calls drawClock on each frame;
 * drawClock uses applyFont and getTextOrigin to place the caption. onPositionChanged must run
 * before the caption is drawn, because it loads the font record and typeface that applyFont uses.
 * A TextRenderTask started by refresh decides what isEditable and needsRedraw return until
 * onLayoutChanged stops it.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;

import app.db.ClockDao;
import app.db.FontDao;
import app.util.FileUtils;
import com.fk189.fkshow.common.FkShowApp;
import com.fk189.fkshow.model.ClockModel;
import com.fk189.fkshow.model.FontModel;

import java.io.File;
import java.util.Calendar;

/**
 * 时钟分区视图：绘制表盘刻度、时/分/秒指针与文字叠加。
 */
public class ClockFaceView extends PartitionRenderer {

    /**
     * The constructor's model, kept under its clock type so clock-specific getters and setters can
     * be reached without casts.
     */
    private ClockModel clockModel = null;
    /**
     * Stays null until onPositionChanged looks it up by the model's font ID or setFontModel is
     * called.
     */
    private FontModel fontModel = null;

    /**
     * Used by applyFont for the caption. It starts as the platform default and is replaced in
     * onPositionChanged.
     */
    private Typeface typeface = Typeface.DEFAULT;

    /**
     * Background task from the latest refresh call. While it is null, isEditable and needsRedraw
     * both return true.
     */
    private TextRenderTask worker = null;

    public ClockFaceView(Context context, ClockModel model) {
        super(context, model);
        this.clockModel = model;
    }

    /**
     * Paints the whole clock inside the partition's clipped rectangle. Every marker and hand is
     * placed by polar offsets from one center point. Marker and hand sizes are scaled and
     * truncated to ints, so a small size times a small scale can become 0 and hide that element.
     */
    private void drawClock(Canvas canvas, Paint paint, Rect inflateBounds, Rect bounds,
                           float scale, boolean screenSelect) {
        int dotRadius = (int) (clockModel.getIntegralPointSize() * scale);
        int dotColor = clockModel.getIntegralPointRGB();

        int point369Radius = (int) (clockModel.getPoint369Size() * scale);
        int point369Color = clockModel.getPoint369RGB();

        int hourPointSize = (int) (clockModel.getHourPointSize() * scale);
        int hourPointColor = clockModel.getHourPointRGB();

        int minutePointSize = (int) (clockModel.getMinutePointSize() * scale);
        int minutePointColor = clockModel.getMinutePointRGB();

        int secondPointColor = clockModel.getSecondPointRGB();

        int clockWidth = getInnerWidth(clockModel.getOrientationT(), scale);
        int clockHeight = getInnerHeight(clockModel.getOrientationT(), scale);

        // With screenSelect the partition's own inflated bounds give the top-left corner;
        // otherwise the screen origin is rotated and then moved by the inflated bounds' offset.
        Point origin;
        if (screenSelect) {
            Point p1 = getScreenPoint(inflateBounds.left, inflateBounds.top, scale);
            origin = getRotatedPoint(clockModel.getOrientationT(), p1, bounds, scale);
        } else {
            Point p1 = getScreenPoint(0, 0, scale);
            p1 = getRotatedPoint(clockModel.getOrientationT(), p1, bounds, scale);
            origin = new Point(p1.x - inflateBounds.left, p1.y - inflateBounds.top);
        }

        // A border pushes the clock's top-left corner inward by the scaled border height on both
        // axes.
        if (clockModel.getBorderFlag()) {
            origin = new Point((int) (origin.x + getBorderHeight() * scale),
                    (int) (origin.y + getBorderHeight() * scale));
        }

        // Center is half the size minus one. For example, a 64-wide clock at origin.x 0 gives
        // centerX 31.
        int centerX = (clockWidth >> 1) - 1 + origin.x;
        int centerY = (clockHeight >> 1) - 1 + origin.y;

        // The marker radius is kept off the edge by the larger marker size plus 2. For a 64x64
        // clock with dot size 3 and 3-6-9 size 4: 32 - 4 - 2 = 26.
        int radius = (Math.min(clockWidth, clockHeight) >> 1) - Math.max(dotRadius, point369Radius) - 2;

        double cosVal;
        double sinVal;
        float centerXd;
        float centerYd;
        float d0, d1, d2, d3;

        // Hand lengths are fractions of the marker radius. With radius 26 this gives 16, 20 and
        // 23.
        int hourLineLength = (int) (radius * 0.65);
        int minuteLineLength = (int) (radius * 0.8);
        int secondLineLength = (int) (radius * 0.9);

        // The clip and the black fill cover only the clock rectangle. The restore at the end of
        // this method undoes the clip for later drawing on the shared canvas.
        canvas.save();
        canvas.clipRect(origin.x, origin.y, origin.x + clockWidth, origin.y + clockHeight);
        canvas.drawColor(Color.BLACK);
        paint.setStyle(Paint.Style.FILL);
        paint.setTypeface(Typeface.DEFAULT);

        // 画整数点
        if (dotRadius > 0) {
            paint.setColor(dotColor);
            // Only 30 and 60 degrees are computed. Each one is mirrored into four quadrants, which
            // gives the eight non-quarter hour positions. Canvas y grows downward, so centerY
            // minus the sine offset is the upper half.
            for (int angle = 30; angle < 90; angle = angle + 30) {
                if (clockModel.getIntegralPointStyle()) {
                    double rad = (float) (angle * Math.PI / 180);
                    sinVal = Math.sin(rad);
                    sinVal = radius * sinVal;
                    cosVal = Math.cos(rad);
                    cosVal = radius * cosVal;
                    d2 = (float) cosVal;
                    d3 = (float) sinVal;
                    centerXd = centerX;
                    centerYd = centerY;
                    d0 = centerXd + d2;
                    d1 = centerYd + d3;
                    canvas.drawCircle(d0, d1, dotRadius, paint);
                    d1 = centerYd - d3;
                    canvas.drawCircle(d0, d1, dotRadius, paint);
                    d0 = centerXd - d2;
                    canvas.drawCircle(d0, d1, dotRadius, paint);
                    d1 = centerYd + d3;
                    canvas.drawCircle(d0, d1, dotRadius, paint);
                } else {
                    // Digit mode. The digit's size follows the dot size, and the text measured is
                    // "1" or "2", whichever matches the angle.
                    paint.setTextSize(dotRadius + 5);
                    String txt = "" + (angle / 30);
                    int textWidth = measureText(txt, paint);
                    int textHeight = getLineHeight(paint);
                    int textAscent = getAscent(paint);
                    // drawText takes a baseline, so adding the ascent and subtracting half the
                    // line height puts the glyph's middle on the target point. For example, ascent
                    // 13 and height 14 give offset 6.
                    int offset = textAscent - textHeight / 2;
                    int maxSize = Math.max(textWidth, textHeight);
                    // Digits use their own radius, taken from the text size rather than the dot
                    // radius, so the larger of width and height stays inside the clock edge.
                    int drawRadius = (Math.min(clockWidth, clockHeight) >> 1) - maxSize / 2 - 2;

                    double rad = (float) (angle * Math.PI / 180);
                    sinVal = Math.sin(rad);
                    sinVal = drawRadius * sinVal;
                    cosVal = Math.cos(rad);
                    cosVal = drawRadius * cosVal;
                    d2 = (float) cosVal;
                    d3 = (float) sinVal;

                    // At 30 degrees the four mirror positions read 2, 4, 8 and 10 o'clock. At 60
                    // degrees they read 1, 5, 7 and 11.
                    if (angle == 30) {
                        // 四点：2，4，8，10点
                        centerXd = centerX;
                        centerYd = centerY;
                        d0 = centerXd + d2 - textWidth / 2;
                        d1 = centerYd - d3 + offset;
                        canvas.drawText("2", d0, d1, paint);
                        d0 = centerXd + d2 - textWidth / 2;
                        d1 = centerYd + d3 + offset;
                        canvas.drawText("4", d0, d1, paint);
                        d0 = centerXd - d2 - textWidth / 2;
                        canvas.drawText("8", d0, d1, paint);
                        d0 = centerXd - d2 - textWidth / 2;
                        d1 = centerYd - d3 + offset;
                        canvas.drawText("10", d0, d1, paint);
                    } else {
                        // 四点：1，5，7，11点
                        centerXd = centerX;
                        centerYd = centerY;
                        d0 = centerXd + d2 - textWidth / 2;
                        d1 = centerYd - d3 + offset;
                        canvas.drawText("1", d0, d1, paint);
                        d0 = centerXd + d2 - textWidth / 2;
                        d1 = centerYd + d3 + offset;
                        canvas.drawText("5", d0, d1, paint);
                        d0 = centerXd - d2 - textWidth / 2;
                        canvas.drawText("7", d0, d1, paint);
                        d0 = centerXd - d2 - textWidth / 2;
                        d1 = centerYd - d3 + offset;
                        canvas.drawText("11", d0, d1, paint);
                    }
                }
            }
        }

        // 画三六九点
        if (point369Radius > 0) {
            paint.setColor(point369Color);
            // Angles 0 and 90 give the 3/9 and 12/6 positions. At 0 the sine is 0, so the four
            // mirrored draws fall on two points. At 90 the cosine is close to 0, so they fall on
            // the top and bottom.
            for (int angle = 0; angle <= 90; angle = angle + 90) {
                if (clockModel.getPoint369Style()) {
                    double rad = (float) (angle * Math.PI / 180);

                    sinVal = Math.sin(rad);
                    sinVal = sinVal * radius;
                    d3 = (float) sinVal;

                    cosVal = Math.cos(rad);
                    cosVal = cosVal * radius;
                    d2 = (float) cosVal;

                    centerXd = centerX;
                    centerYd = centerY;

                    d0 = centerXd + d2;
                    d1 = centerYd + d3;
                    canvas.drawCircle(d0, d1, point369Radius, paint);
                    d1 = centerYd - d3;
                    canvas.drawCircle(d0, d1, point369Radius, paint);
                    d0 = centerXd - d2;
                    canvas.drawCircle(d0, d1, point369Radius, paint);
                    d1 = centerYd + d3;
                    canvas.drawCircle(d0, d1, point369Radius, paint);
                } else {
                    paint.setTextSize(point369Radius + 5);
                    // The text measured is "0" at angle 0 and "3" at angle 90. Its width centers
                    // "3"/"9" and "12"/"6" horizontally.
                    String txt = "" + angle / 30;
                    int textWidth = measureText(txt, paint);
                    int textHeight = getLineHeight(paint);
                    int textAscent = getAscent(paint);
                    int offset = textAscent - textHeight / 2;
                    int maxSize = Math.max(textWidth, textHeight);
                    int drawRadius = (Math.min(clockWidth, clockHeight) >> 1) - maxSize / 2 - 2;

                    double rad = (float) (angle * Math.PI / 180);
                    sinVal = Math.sin(rad);
                    sinVal = drawRadius * sinVal;
                    d3 = (float) sinVal;

                    cosVal = Math.cos(rad);
                    cosVal = drawRadius * cosVal;
                    d2 = (float) cosVal;

                    if (angle == 0) {
                        // 两点：9，3点
                        centerXd = centerX;
                        centerYd = centerY;
                        d0 = centerXd + d2 - textWidth / 2;
                        d1 = centerYd + d3 + offset;
                        canvas.drawText("3", d0, d1, paint);
                        d0 = centerXd - d2 - textWidth / 2;
                        canvas.drawText("9", d0, d1, paint);
                    } else {
                        // 两点：12，6点
                        centerXd = centerX;
                        centerYd = centerY;
                        d0 = centerXd - d2 - textWidth / 2;
                        d1 = centerYd - d3 + offset;
                        canvas.drawText("12", d0, d1, paint);
                        d0 = centerXd + d2 - textWidth / 2;
                        d1 = centerYd + d3 + offset;
                        canvas.drawText("6", d0, d1, paint);
                    }
                }
            }
        }

        // 画分点
        if (clockModel.getShowMinutePoint()) {
            paint.setColor(dotColor);
            // Steps of 6 degrees across one quadrant, skipping multiples of 30, give 12 angles.
            // Mirrored four ways, that is 48 one-pixel minute ticks in the dot color, which with
            // the 12 hour positions makes 60 marks.
            for (int angle = 0; angle <= 90; angle = angle + 6) {
                if (angle % 30 != 0) {
                    double rad = (float) (angle * Math.PI / 180);
                    sinVal = Math.sin(rad);
                    sinVal = sinVal * radius;
                    d3 = (float) sinVal;
                    cosVal = Math.cos(rad);
                    cosVal = cosVal * radius;
                    d2 = (float) cosVal;
                    centerXd = centerX;
                    centerYd = centerY;
                    d0 = centerXd + d2;
                    d1 = centerYd + d3;
                    canvas.drawCircle(d0, d1, 1, paint);
                    d1 = centerYd - d3;
                    canvas.drawCircle(d0, d1, 1, paint);
                    d0 = centerXd - d2;
                    canvas.drawCircle(d0, d1, 1, paint);
                    d1 = centerYd + d3;
                    canvas.drawCircle(d0, d1, 1, paint);
                }
            }
        }

        // Read on every draw, so the hands show the time of the latest repaint. Calendar.HOUR is
        // the 12-hour field.
        Calendar calendar = Calendar.getInstance();
        int hour_i = calendar.get(Calendar.HOUR);       // 0..11
        int minute_i = calendar.get(Calendar.MINUTE);   // 0..59
        int second_i = calendar.get(Calendar.SECOND);   // 0..59

        // The equation settings shift the displayed time forward or backward. Subtracting adds 24
        // or 60 before the modulo to keep the result non-negative. For example, hour 3 minus 5
        // gives (3 - 5 + 24) % 12 = 10.
        if (clockModel.getEquationSelect()) {
            hour_i = (hour_i + clockModel.getEquationHour()) % 12;
            minute_i = (minute_i + clockModel.getEquationMinute()) % 60;
        } else {
            hour_i = (hour_i - clockModel.getEquationHour() + 24) % 12;
            minute_i = (minute_i - clockModel.getEquationMinute() + 60) % 60;
        }

        // 画时针
        if (hourLineLength > 0 && hourPointSize > 0) {
            // The hour hand moves 30 degrees per hour plus half a degree per minute, using integer
            // division. For example, 10:45 gives 300 + 22 = 322.
            int angle = hour_i * 30 + minute_i * 30 / 60;

            // Subtracting 90 degrees turns canvas angle 0, which points right, so that the hand
            // points to 12.
            double rad = (float) ((angle + -90) * Math.PI / 180);

            sinVal = Math.sin(rad);
            sinVal = hourLineLength * sinVal;
            d3 = (float) sinVal;

            cosVal = Math.cos(rad);
            cosVal = hourLineLength * cosVal;
            d2 = (float) cosVal;

            int point1_x = centerX;
            int point1_y = centerY;

            float point2_x = d2;
            float point2_y = d3;

            float point3_x;
            float point3_y;

            // The tail reaches 10 unscaled pixels behind the center, opposite the tip.
            int len = 10;
            sinVal = Math.sin(rad);
            sinVal = len * sinVal;
            d3 = (float) sinVal;
            cosVal = Math.cos(rad);
            cosVal = len * cosVal;
            d2 = (float) cosVal;

            point3_x = d2;
            point3_y = d3;

            // Rotating the direction by 90 degrees gives the half-width offset. The center moved
            // by plus and minus this offset gives the hand's two side corners.
            sinVal = hourPointSize * Math.sin(rad + Math.PI / 2);
            d3 = (float) sinVal;
            cosVal = hourPointSize * Math.cos(rad + Math.PI / 2);
            d2 = (float) cosVal;

            float point1b_x = point1_x + d2;
            float point1b_y = point1_y + d3;

            float point1c_x = point1_x - d2;
            float point1c_y = point1_y - d3;

            paint.setColor(hourPointColor);
            if (clockModel.getHourPointStyle()) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }
            // The outline runs from one side corner to the tip, the other side corner and the
            // tail, then closes. This makes a kite that is filled or stroked according to the
            // hour-hand style flag.
            Path pointPath = new Path();

            pointPath.moveTo(point1b_x, point1b_y);
            pointPath.lineTo(point2_x + point1_x, point2_y + point1_y);
            pointPath.lineTo(point1c_x, point1c_y);
            pointPath.lineTo(point1_x - point3_x, point1_y - point3_y);
            pointPath.lineTo(point1b_x, point1b_y);
            pointPath.close();

            canvas.drawPath(pointPath, paint);
        }

        // 画分针
        if (minuteLineLength > 0 && minutePointSize > 0) {
            // The minute hand turns 6 degrees per minute and is built the same way as the hour
            // hand: side corners, tip and a 10-pixel tail.
            int angle = minute_i * 6;

            double rad = (float) ((angle + -90) * Math.PI / 180);

            sinVal = Math.sin(rad);
            sinVal = minuteLineLength * sinVal;
            d3 = (float) sinVal;

            cosVal = Math.cos(rad);
            cosVal = minuteLineLength * cosVal;
            d2 = (float) cosVal;

            int point1_x = centerX;
            int point1_y = centerY;

            float point2_x = d2;
            float point2_y = d3;

            float point3_x;
            float point3_y;

            int len = 10;

            sinVal = minutePointSize * Math.sin(rad + Math.PI / 2);
            d3 = (float) sinVal;
            cosVal = minutePointSize * Math.cos(rad + Math.PI / 2);
            d2 = (float) cosVal;

            float point1b_x = point1_x + d2;
            float point1b_y = point1_y + d3;

            float point1c_x = point1_x - d2;
            float point1c_y = point1_y - d3;

            sinVal = Math.sin(rad);
            sinVal = len * sinVal;
            d3 = (float) sinVal;
            cosVal = Math.cos(rad);
            cosVal = len * cosVal;
            d2 = (float) cosVal;
            point3_x = d2;
            point3_y = d3;

            paint.setColor(minutePointColor);
            if (clockModel.getMinutePointStyle()) {
                paint.setStyle(Paint.Style.FILL);
            } else {
                paint.setStyle(Paint.Style.STROKE);
            }

            Path pointPath = new Path();

            pointPath.moveTo(point1b_x, point1b_y);
            pointPath.lineTo(point2_x + point1_x, point2_y + point1_y);
            pointPath.lineTo(point1c_x, point1c_y);
            pointPath.lineTo(point1_x - point3_x, point1_y - point3_y);
            pointPath.lineTo(point1b_x, point1b_y);
            pointPath.close();

            canvas.drawPath(pointPath, paint);
        }

        // 画秒针
        if (secondLineLength > 0) {
            // The second hand is a plain line from the center, 6 degrees per second, drawn with
            // the paint's current stroke settings.
            int angle = second_i * 6;

            double rad = (float) ((angle + -90) * Math.PI / 180);
            sinVal = Math.sin(rad);
            sinVal = secondLineLength * sinVal;
            d3 = (float) sinVal;
            cosVal = Math.cos(rad);
            cosVal = secondLineLength * cosVal;
            d2 = (float) cosVal;
            paint.setColor(secondPointColor);

            d0 = centerX;
            d1 = centerY;
            canvas.drawLine(d0, d1, centerX + d2, centerY + d3, paint);
        }

        // 画字
        if (clockModel.getTextSelect() && !clockModel.getTextValue().equals("")) {
            applyFont(paint, scale);
            String text = clockModel.getTextValue();
            Point pt = getTextOrigin();
            // The text origin is held in unscaled model units and is scaled here. The ascent is
            // added because drawText's y is the baseline, not the top of the text.
            canvas.drawText(text, (int) (origin.x + pt.x * scale),
                    (int) (origin.y + pt.y * scale) + getAscent(paint), paint);
            // The paint is shared with later drawing, so the bold, underline and skew set by
            // applyFont are cleared again.
            paint.setFakeBoldText(false);
            paint.setUnderlineText(false);
            paint.setTextSkewX(0);
        }
        canvas.restore();
    }

    /**
     * Turns the stored caption coordinates into the top-left corner in the rotated drawing frame
     * for orientations 0 to 3. It measures the text at scale 1 to allow for the text's size when
     * the frame is flipped. Any other orientation is treated like 0. centerText and moveText write
     * coordinates in the opposite direction.
     */
    private Point getTextOrigin() {
        Paint screenPaint = new Paint();
        applyFont(screenPaint, 1.0f);
        int textWidth = measureText(clockModel.getTextValue(), screenPaint);
        int textHeight = (int) Math.ceil(screenPaint.getFontMetrics().descent
                - screenPaint.getFontMetrics().ascent);

        switch (clockModel.getOrientationT()) {
            case 0:
                return new Point(clockModel.getFontCoordinateX(), clockModel.getFontCoordinateY());
            case 1:
                return new Point(clockModel.getFontCoordinateY(),
                        clockModel.getWidth() - clockModel.getFontCoordinateX() - textHeight);
            case 2:
                return new Point(
                        clockModel.getWidth() - clockModel.getFontCoordinateX() - textWidth,
                        clockModel.getHeight() - clockModel.getFontCoordinateY() - textHeight);
            case 3:
                return new Point(clockModel.getHeight() - clockModel.getFontCoordinateY() - textWidth,
                        clockModel.getFontCoordinateX());
            default:
                return new Point(clockModel.getFontCoordinateX(), clockModel.getFontCoordinateY());
        }
    }

    /**
     * Nothing is drawn when the partition is hidden or outside the visible range. The superclass
     * draws after the clock, so its decorations go on top.
     */
    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect inflateBounds, Rect bounds,
                                float scale, boolean hidePartition, boolean screenSelect) {
        if (hidePartition) return;
        if (!isInRange(inflateBounds, scale)) return;

        drawClock(canvas, paint, inflateBounds, bounds, scale, screenSelect);

        super.drawDecorations(canvas, paint, inflateBounds, bounds, scale, hidePartition, screenSelect);
    }

    /**
     * Each call creates and starts a new task that reports to host, and replaces the stored
     * reference.
     */
    @Override
    public void refresh() {
        worker = new TextRenderTask(this);
        worker.setListener(host);
        worker.setStopped(false);
        worker.start();
    }

    /**
     * Always asks the task to stop. It waits for the task to finish only when forceCancel is set.
     * Any exception from the stop or the join is ignored.
     */
    @Override
    public void onLayoutChanged(boolean forceCancel) {
        if (worker != null) {
            try {
                worker.setStopped(true);
                if (forceCancel) {
                    worker.join();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * After the superclass resize, the clock is kept at least 8 by 8 units.
     */
    @Override
    public void resizeToFit(int width, int height, int screenWidth, int screenHeight,
                            Rect partitionBound, int layout, byte orientation) {
        super.resizeToFit(width, height, screenWidth, screenHeight, partitionBound, layout, orientation);
        if (clockModel.getWidth() < 8) clockModel.setWidth(8);
        if (clockModel.getHeight() < 8) clockModel.setHeight(8);
    }

    /**
     * The superclass saves its own record first, then the clock settings are inserted as a
     * separate row.
     */
    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        ClockDao dao = new ClockDao(db);
        dao.insertClock(clockModel);
    }

    /**
     * Editing is blocked while a started task has not finished.
     */
    @Override
    public boolean isEditable() {
        if (worker != null) {
            return worker.isFinished();
        } else {
            return true;
        }
    }

    /**
     * Updates the superclass record first, then the clock row, in the same order as
     * saveToDatabase.
     */
    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        ClockDao dao = new ClockDao(db);
        dao.updateClock(clockModel);
    }

    public ClockModel getClockModel() {
        return clockModel;
    }

    public FontModel getFontModel() {
        return fontModel;
    }

    /**
     * FontMetricsInt.top is negative above the baseline, so negating it gives the distance from
     * the top of the text to the baseline.
     */
    public int getAscent(Paint screenPaint) {
        return 0 - screenPaint.getFontMetricsInt().top;
    }

    /**
     * Line height is descent minus ascent plus leading, rounded up. For example, ascent -11.1,
     * descent 2.9 and leading 0 give 14.
     */
    public int getLineHeight(Paint screenPaint) {
        return (int) Math.ceil(screenPaint.getFontMetrics().descent - screenPaint.getFontMetrics().ascent
                + screenPaint.getFontMetrics().leading);
    }

    /**
     * The measured width is truncated to an int.
     */
    public int measureText(String textValue, Paint screenPaint) {
        return (int) screenPaint.measureText(textValue);
    }

    /**
     * Deletes this partition's directory and everything in it from storage. Database rows are not
     * touched here.
     */
    @Override
    public void release() {
        String dirPath = getPartitionDir();
        FileUtils.deleteRecursively(new File(dirPath));
    }

    public Typeface getTypeface() {
        return typeface;
    }

    /**
     * Deletes the superclass record, then the clock row.
     */
    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        ClockDao dao = new ClockDao(db);
        dao.deleteClock(clockModel);
    }

    /**
     * Centers the caption horizontally and puts its top a quarter of the way down, at scale 1,
     * then stores the result in the model's own frame for the current orientation. For example,
     * width 64, text width 30 and height 64 give x 17 and y 16. A caption wider than the clock
     * gets x 0.
     */
    public void centerText() {
        Paint screenPaint = new Paint();
        applyFont(screenPaint, 1.0f);
        int textWidth = measureText(clockModel.getTextValue(), screenPaint);
        int textHeight = (int) Math.ceil(screenPaint.getFontMetrics().descent
                - screenPaint.getFontMetrics().ascent);
        int canvasWidth = getInnerWidthUnits(clockModel.getOrientationT(), 1);
        int canvasHeight = getInnerHeightUnits(clockModel.getOrientationT(), 1);
        int x = (canvasWidth - textWidth) / 2;
        if (x < 0) {
            x = 0;
        }
        int y = canvasHeight / 4;
        switch (clockModel.getOrientationT()) {
            case 0:
            default:
                clockModel.setFontCoordinateX(x);
                clockModel.setFontCoordinateY(y);
                break;
            case 1:
                clockModel.setFontCoordinateX(canvasHeight - y - textHeight);
                clockModel.setFontCoordinateY(x);
                break;
            case 2:
                clockModel.setFontCoordinateX(canvasWidth - x - textWidth);
                clockModel.setFontCoordinateY(canvasHeight - y - textHeight);
                break;
            case 3:
                clockModel.setFontCoordinateX(y);
                clockModel.setFontCoordinateY(canvasWidth - x - textWidth);
                break;
        }
    }

    /**
     * Moves the caption by (x, y) in the rotated frame. A zero delta leaves that axis alone. The
     * new position is clamped to 0 at the low end and to the inner size minus the text size at the
     * high end, then written back through the same orientation mapping as centerText. The vertical
     * clamp uses the line height, which includes leading.
     */
    public void moveText(int x, int y) {
        Point pt = getTextOrigin();
        int canvasWidth = getInnerWidthUnits(clockModel.getOrientationT(), 1);
        int canvasHeight = getInnerHeightUnits(clockModel.getOrientationT(), 1);
        if (x != 0) {
            x = pt.x + x;
            if (x < 0) x = 0;
            Paint screenPaint = new Paint();
            applyFont(screenPaint, 1.0f);
            int textWidth = measureText(clockModel.getTextValue(), screenPaint);
            if (x + textWidth > getInnerWidthUnits(clockModel.getOrientationT(), 1)) {
                x = getInnerWidthUnits(clockModel.getOrientationT(), 1) - textWidth;
            }
            switch (clockModel.getOrientationT()) {
                case 0:
                default:
                    clockModel.setFontCoordinateX(x);
                    break;
                case 1:
                    clockModel.setFontCoordinateY(x);
                    break;
                case 2:
                    clockModel.setFontCoordinateX(canvasWidth - x - textWidth);
                    break;
                case 3:
                    clockModel.setFontCoordinateY(canvasWidth - x - textWidth);
                    break;
            }
        }
        if (y != 0) {
            y = pt.y + y;
            if (y < 0) y = 0;
            Paint screenPaint = new Paint();
            applyFont(screenPaint, 1.0f);
            int textHeight = getLineHeight(screenPaint);
            if (y + textHeight > getInnerHeightUnits(clockModel.getOrientationT(), 1)) {
                y = getInnerHeightUnits(clockModel.getOrientationT(), 1) - textHeight;
            }
            switch (clockModel.getOrientationT()) {
                case 0:
                default:
                    clockModel.setFontCoordinateY(y);
                    break;
                case 1:
                    clockModel.setFontCoordinateX(canvasHeight - y - textHeight);
                    break;
                case 2:
                    clockModel.setFontCoordinateY(canvasHeight - y - textHeight);
                    break;
                case 3:
                    clockModel.setFontCoordinateX(y);
                    break;
            }
        }
    }

    public void setFontModel(FontModel fontModel) {
        this.fontModel = fontModel;
    }

    /**
     * Redraw is needed when no task exists or the current one has been stopped.
     */
    @Override
    public boolean needsRedraw() {
        if (worker != null) {
            return worker.isStopped();
        } else {
            return true;
        }
    }

    /**
     * Sets the caption style on the given paint, with text size equal to the model font size times
     * scale. Italic is simulated with a horizontal skew of -0.5, and the caller must reset the
     * skew, bold and underline afterwards.
     */
    public void applyFont(Paint screenPaint, float scale) {
        screenPaint.setStyle(Paint.Style.FILL);
        screenPaint.setColor(clockModel.getFontColorRGB());
        screenPaint.setTypeface(typeface);
        screenPaint.setTextSize(clockModel.getFontSize() * scale);
        screenPaint.setFakeBoldText(clockModel.getFontBold());
        screenPaint.setUnderlineText(clockModel.getFontUnderline());
        if (clockModel.getFontItalic()) {
            screenPaint.setTextSkewX(-0.5f);
        } else {
            screenPaint.setTextSkewX(0);
        }
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    /**
     * Refreshes the display name, font record and typeface from the database and the application
     * object on every position change. When ready, it also makes the clock a square of at most 64
     * units and at most the smaller screen side, and puts it at the right edge. For example, a
     * 128x32 screen gives size 32 and x = 96 + base.x.
     */
    @Override
    public void onPositionChanged(SQLiteDatabase db, long displayId, Point base,
                                  int screenWidth, int screenHeight) {
        super.onPositionChanged(db, displayId, base, screenWidth, screenHeight);
        displayName = clockModel.getPartitionName();
        FontDao fontDao = new FontDao(db);
        fontModel = fontDao.getById(clockModel.getFontID());
        // 经 FkShowApp 获取字体
        FkShowApp app = (FkShowApp) context.getApplicationContext();
        setTypeface(app.getTypeface(context, fontModel));

        if (ready) {
            int drawSize = screenWidth < screenHeight ? screenWidth : screenHeight;
            drawSize = Math.min(drawSize, 64);
            drawSize = Math.min(drawSize, 64);
            clockModel.setWidth(drawSize);
            clockModel.setHeight(drawSize);
            clockModel.setX(screenWidth - clockModel.getWidth() + base.x);
            clockModel.setY(base.y);
        }
    }
}
