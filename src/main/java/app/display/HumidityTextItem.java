/*
 * Draws a humidity reading as formatted text on top of the sensor view behaviour it inherits, and
 * stores its model in the humidity table alongside the base record. Before each draw it computes
 * the displayed value from the model's error settings and writes it into the model's draw content.
 * A BackgroundBuilder thread is started by refresh and stopped on layout changes. The thread's
 * state decides whether the item can be edited and whether it needs redrawing.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.fk189.fkshow.model.HumidityModel;

import java.text.DecimalFormat;

import app.db.HumidityDao;

public class HumidityTextItem extends SensorView {

    private HumidityModel model;
    /**
     * Stays null until refresh runs, and while it is null the item reports that it is editable and
     * needs a redraw.
     */
    private BackgroundBuilder humidityThread = null;

    public HumidityTextItem(Context context, HumidityModel model) {
        super(context, model);
        this.model = model;
    }

    /**
     * Derives the value from a base of 25 shifted by a tenth of the error value. An error type of
     * 0 adds the shift and any other type subtracts it. For example, type 0 with value 15 gives
     * 26.5.
     */
    private void updateHumidityContent() {
        float v;
        if (model.getErrorType() == 0) {
            v = 25 + model.getErrorValue() / 10f;
        } else {
            v = 25 - model.getErrorValue() / 10f;
        }

        String numToText = "";
        // Builds a DecimalFormat pattern with one 0 per integer digit. An integer length of 2 and
        // a decimal length of 1 give 00.0, so 26.5 prints as 26.5 and 5.25 prints as 05.3.
        for (int i = 0; i < model.getIntegerLength(); i++) {
            numToText += "0";
        }
        // When the integer length is zero or less the loop never runs, so numToText is still the
        // empty literal and the pattern falls back to two integer digits.
        if (numToText == "") {
            numToText = "00";
        }
        String formatToDecimal = "";
        for (int i = 0; i < model.getDecimalLength(); i++) {
            formatToDecimal += "0";
        }
        // The decimal point is only appended when at least one decimal digit was requested, so a
        // decimal length of 0 formats whole numbers.
        if (formatToDecimal != "") {
            numToText += "." + formatToDecimal;
        }

        DecimalFormat decimalFormat = new DecimalFormat(numToText);

        model.setDrawContent(decimalFormat.format(v));
    }

    @Override
    public void drawDecorations(
        Canvas c,
        Paint textPaint,
        Rect innerRect,
        Rect safeRect,
        float dpiScaling,
        boolean darkTheme,
        boolean printable_
    ) {
        // In the dark theme nothing is drawn at all, not even the base decorations.
        if (darkTheme) {
            return;
        }

        // The content must be refreshed before the base class draws, because the base class draws
        // from the model's draw content.
        updateHumidityContent();
        super.drawDecorations(
            c,
            textPaint,
            innerRect,
            safeRect,
            dpiScaling,
            darkTheme,
            printable_
        );
    }

    @Override
    public void refresh() {
        // Each call creates and starts a new thread, replacing the reference to any earlier one.
        // Only the latest thread is then seen by onLayoutChanged, isEditable and needsRedraw.
        humidityThread = new BackgroundBuilder(this);
        humidityThread.setListener(host);
        humidityThread.setStopped(false);
        humidityThread.start();
    }

    @Override
    public void onLayoutChanged(boolean abort) {
        if (humidityThread != null) {
            try {
                humidityThread.setStopped(true);
                // Stopping only sets a flag. The caller waits for the thread to exit only when
                // abort is true, and interruption during the wait is ignored.
                if (abort) {
                    humidityThread.join();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void resizeToFit(
        int width,
        int height,
        int newWidth,
        int newHeight,
        Rect sRect,
        int where,
        byte unit
    ) {
        super.resizeToFit(width, height, newWidth, newHeight, sRect, where, unit);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);
        HumidityDao dao = new HumidityDao(db);
        dao.insert(model);
    }

    @Override
    public boolean isEditable() {
        // Editing is allowed once the latest background thread has finished, or when no thread was
        // ever started.
        boolean result = true;
        if (humidityThread != null) {
            result = humidityThread.isFinished();
        }
        return result;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);
        HumidityDao dao = new HumidityDao(db);
        dao.update(model);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);
        HumidityDao dao = new HumidityDao(db);
        dao.delete(model);
    }

    @Override
    public boolean needsRedraw() {
        // Reports the thread's stopped flag rather than its finished state, so a redraw is
        // requested as soon as the thread is stopped, before it exits.
        boolean result = true;
        if (humidityThread != null) {
            result = humidityThread.isStopped();
        }
        return result;
    }

    @Override
    public void onPositionChanged(
        SQLiteDatabase db, long id, Point p, int oldDisplayIndex, int newDisplayIndex
    ) {
        super.onPositionChanged(db, id, p, oldDisplayIndex, newDisplayIndex);
    }

    public HumidityModel getModel() {
        return model;
    }
}
