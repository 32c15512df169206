/*
 * A temperature sensor element that formats a sample reading for the preview and hands bitmap
 * generation to a TemperatureBitmapTask thread. The preview value is derived from the model's
 * error type and value around a base of 25 in Celsius or 77 in Fahrenheit, then formatted to the
 * configured integer and decimal digits. refresh starts a new worker, onLayoutChanged asks it to
 * stop and can wait for it, and isEditable and needsRedraw report on the latest worker's flags.
 * Database writes go to the parent first, then persist the temperature model through
 * TemperatureDao.
 */
package app.display;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.db.TemperatureDao;
import com.fk189.fkshow.model.TemperatureModel;

import java.text.DecimalFormat;

public class TemperatureText extends SensorView {
    private TemperatureModel model;
    private TemperatureBitmapTask worker = null;

    public TemperatureText(Context context, TemperatureModel model) {
        super(context, model);
        this.model = model;
    }

    /**
     * Builds a DecimalFormat pattern from the model: one 0 per integer digit, or 00 when the
     * length is zero, plus a point and one 0 per decimal digit. Example: Celsius, error type 0 and
     * error value 15 give 15/10 + 25 = 26.5; an integer length of 2 and a decimal length of 1 give
     * the pattern 00.0 and the content 26.5.
     */
    private void refreshContent() {
        float temperature;
        String content;
        if (model.getUnitType() == 0) {
            if (model.getErrorType() == 0) {
                temperature = (float) (model.getErrorValue()) / 10 + 25;
            } else {
                temperature = 25 - (float) (model.getErrorValue()) / 10;
            }
        } else {
            if (model.getErrorType() == 0) {
                // The error value is doubled before dividing, so each unit moves the Fahrenheit
                // reading by 0.2: an error value of 15 gives 30/10 + 77 = 80.0, or 77 - 3 = 74.0
                // for a non-zero error type.
                temperature = (float) (model.getErrorValue() * 2) / 10 + 77;
            } else {
                temperature = 77 - (float) (model.getErrorValue() * 2) / 10;
            }
        }
        content = "";
        for (int i = 0; i < model.getIntegerLength(); i++) {
            content += "0";
        }
        if (content == "") {
            content = "00";
        }
        String format = "";
        for (int i = 0; i < model.getDecimalLength(); i++) {
            format += "0";
        }
        if (format != "") {
            content += "." + format;
        }

        DecimalFormat df = new DecimalFormat(content);
        content = df.format(temperature);

        model.setDrawContent(content);
    }

    @Override
    public void drawDecorations(Canvas canvas, Paint paint, Rect zoomRect, Rect offsetRect, float scale, boolean bIsSelect, boolean bHightLsight) {
        // While selected, nothing is drawn here: neither the content refresh nor the parent's
        // decorations run.
        if (bIsSelect) {
            return;
        }
        refreshContent();
        super.drawDecorations(canvas, paint, zoomRect, offsetRect, scale, bIsSelect, bHightLsight);
    }

    @Override
    public void refresh() {
        // Each call creates a fresh worker and replaces the reference; the host is registered to
        // hear completion, and stopped is cleared before start so that the task's stage checks let
        // it run.
        worker = new TemperatureBitmapTask(this);
        worker.setListener(host);
        worker.setStopped(false);
        worker.start();
    }

    @Override
    public void onLayoutChanged(boolean bWaitForEnd) {
        if (null != worker) {
            try {
                // Setting stopped makes the worker return at its next stage check; with
                // bWaitForEnd the caller blocks until the thread ends, and any exception,
                // including an interruption while joining, is ignored.
                worker.setStopped(true);
                if (bWaitForEnd) {
                    worker.join();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void resizeToFit(int width, int height, int maxWidth, int maxHeight, Rect rect, int positionX, byte alignType) {
        super.resizeToFit(width, height, maxWidth, maxHeight, rect, positionX, alignType);
    }

    @Override
    public void saveToDatabase(SQLiteDatabase db) {
        super.saveToDatabase(db);

        TemperatureDao dao = new TemperatureDao(db);
        dao.insert(model);
    }

    @Override
    public boolean isEditable() {
        // The element is editable when no worker has been started, and otherwise only once the
        // worker's run has finished, whichever way it exited.
        if (null != worker) {
            return worker.isFinished();
        }

        return true;
    }

    @Override
    public void updateInDatabase(SQLiteDatabase db) {
        super.updateInDatabase(db);

        TemperatureDao dao = new TemperatureDao(db);
        dao.update(model);
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void deleteFromDatabase(SQLiteDatabase db) {
        super.deleteFromDatabase(db);

        TemperatureDao dao = new TemperatureDao(db);
        dao.delete(model);
    }

    public TemperatureModel getModel() {
        return model;
    }

    @Override
    public boolean needsRedraw() {
        // True when there is no worker; otherwise true once the worker is stopped, which the task
        // also sets on itself whenever it exits.
        if (null != worker) {
            return worker.isStopped();
        }

        return true;
    }

    @Override
    public void onPositionChanged(SQLiteDatabase db, long rowId, Point readPoint, int previewWidth, int previewHeight) {
        super.onPositionChanged(db, rowId, readPoint, previewWidth, previewHeight);
    }
}
