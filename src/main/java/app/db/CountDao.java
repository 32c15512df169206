/*
 * Stores and loads the settings behind a counting item on the Count table of an SQLite database,
 * one row per item, keyed by CompanyID, DisplayID, ProgramID, PartitionID and RichID. fillValues
 * turns a CountModel into column values for insertCount and updateCount, and readModel rebuilds a
 * CountModel from a cursor row for findByPartition. deleteCount and updateCount find their row by
 * matching all five key columns. Only updateCount stamps ModifyDate, with the current local time.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.CountModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Inherits copyProperties from PartitionCopier, which findByPartition calls on every row it loads.
 */
public class CountDao extends PartitionCopier {
    /**
     * Handle given by the caller. findByPartition returns null when it is null, while insert,
     * delete and update call it directly.
     */
    private SQLiteDatabase db;

    public CountDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Puts each model property under the column of the same name. insertCount and updateCount both
     * use it, so they write the same column set. The five key columns are included, so an update
     * writes them back along with the rest. ModifyDate and CreateDate are not written here.
     */
    private void fillValues(ContentValues values, CountModel model) {
        // These five key columns make up the where clause of deleteCount and updateCount.
        values.put("ProgramID", model.getProgramID());
        values.put("DisplayID", model.getDisplayID());
        values.put("CompanyID", model.getCompanyID());
        values.put("PartitionID", model.getPartitionID());
        values.put("RichID", model.getRichID());
        values.put("ContentFontID", model.getContentFontID());
        values.put("ContentFontSize", model.getContentFontSize());
        // Boolean properties go in as Boolean values. readModel later reads these columns as
        // strings and passes them to BoolConverter, so the stored form must be one that
        // BoolConverter reads back.
        values.put("ContentFontBold", model.getContentFontBold());
        values.put("ContentFontItalic", model.getContentFontItalic());
        values.put("ContentFontUnderline", model.getContentFontUnderline());
        values.put("ContentFontColorRGB", model.getContentFontColorRGB());

        values.put("UnitFontID", model.getUnitFontID());
        values.put("UnitFontSize", model.getUnitFontSize());
        values.put("UnitFontBold", model.getUnitFontBold());
        values.put("UnitFontItalic", model.getUnitFontItalic());
        values.put("UnitFontUnderline", model.getUnitFontUnderline());
        values.put("UnitFontColorRGB", model.getUnitFontColorRGB());

        values.put("SingleSelect", model.getSingleSelect());
        // readModel reads these two columns back with Byte.parseByte, so the stored values must
        // lie in -128..127.
        values.put("IntegerLength", model.getIntegerLength());
        values.put("DecimalLength", model.getDecimalLength());

        values.put("TextSelect", model.getTextSelect());
        values.put("TextValue", model.getTextValue());
        values.put("TextX", model.getTextX());
        values.put("TextY", model.getTextY());

        values.put("ContentX", model.getContentX());
        values.put("ContentY", model.getContentY());

        values.put("TextFontID", model.getTextFontID());
        values.put("TextFontSize", model.getTextFontSize());
        values.put("TextFontBold", model.getTextFontBold());
        values.put("TextFontItalic", model.getTextFontItalic());
        values.put("TextFontUnderline", model.getTextFontUnderline());
        values.put("TextFontColorRGB", model.getTextFontColorRGB());

        values.put("SpaceWidth", model.getSpaceWidth());

        // MinValue, MaxValue, StepValue and InitValue travel as strings both ways. No number
        // format is applied to them here.
        values.put("MinValue", model.getMinValue());
        values.put("MinValueFontID", model.getMinValueFontID());
        values.put("MinValueFontSize", model.getMinValueFontSize());
        values.put("MinValueFontBold", model.getMinValueFontBold());
        values.put("MinValueFontItalic", model.getMinValueFontItalic());
        values.put("MinValueFontUnderline", model.getMinValueFontUnderline());
        values.put("MinValueFontColorRGB", model.getMinValueFontColorRGB());
        values.put("MinValueType", model.getMinValueType());
        values.put("MinValueText", model.getMinValueText());

        values.put("MinErrorSignal", model.getMinErrorSignal());
        values.put("MinErrorSignalType", model.getMinErrorSignalType());

        values.put("MaxValue", model.getMaxValue());
        values.put("MaxValueFontID", model.getMaxValueFontID());
        values.put("MaxValueFontSize", model.getMaxValueFontSize());
        values.put("MaxValueFontBold", model.getMaxValueFontBold());
        values.put("MaxValueFontItalic", model.getMaxValueFontItalic());
        values.put("MaxValueFontUnderline", model.getMaxValueFontUnderline());
        values.put("MaxValueFontColorRGB", model.getMaxValueFontColorRGB());
        values.put("MaxValueType", model.getMaxValueType());
        values.put("MaxValueText", model.getMaxValueText());

        values.put("MaxErrorSignal", model.getMaxErrorSignal());
        values.put("MaxErrorSignalType", model.getMaxErrorSignalType());

        values.put("StepValue", model.getStepValue());
        values.put("InitValue", model.getInitValue());
        values.put("RememberLastValue", model.getRememberLastValue());

        values.put("UnitSelect", model.getUnitSelect());
        values.put("UnitText", model.getUnitText());

        values.put("NeedLongClick", model.getNeedLongClick());
        values.put("LongClickTime", model.getLongClickTime());
        values.put("LongClickType", model.getLongClickType());
        values.put("LongClickStepTime", model.getLongClickStepTime());
    }

    /**
     * The cursor must sit on a row holding every column named below, including ModifyDate and
     * CreateDate, which fillValues never writes. Each column index is looked up by name on every
     * call.
     */
    private void readModel(Cursor cursor, CountModel model) {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));

        model.setContentFontID(cursor.getString(cursor.getColumnIndex("ContentFontID")));
        model.setContentFontSize(cursor.getInt(cursor.getColumnIndex("ContentFontSize")));
        // Every boolean column is fetched as a string and turned back into a boolean by
        // BoolConverter, the reverse of the Boolean put in fillValues.
        model.setContentFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontBold"))));
        model.setContentFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontItalic"))));
        model.setContentFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontUnderline"))));
        model.setContentFontColorRGB(cursor.getInt(cursor.getColumnIndex("ContentFontColorRGB")));

        model.setUnitFontID(cursor.getString(cursor.getColumnIndex("UnitFontID")));
        model.setUnitFontSize(cursor.getInt(cursor.getColumnIndex("UnitFontSize")));
        model.setUnitFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontBold"))));
        model.setUnitFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontItalic"))));
        model.setUnitFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontUnderline"))));
        model.setUnitFontColorRGB(cursor.getInt(cursor.getColumnIndex("UnitFontColorRGB")));

        model.setSingleSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SingleSelect"))));
        // Byte.parseByte throws NumberFormatException when the column is null or outside
        // -128..127. The model is then left partly filled.
        model.setIntegerLength(Byte.parseByte(cursor.getString(cursor.getColumnIndex("IntegerLength"))));
        model.setDecimalLength(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DecimalLength"))));

        model.setTextSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextSelect"))));
        model.setTextValue(cursor.getString(cursor.getColumnIndex("TextValue")));
        model.setTextX(cursor.getInt(cursor.getColumnIndex("TextX")));
        model.setTextY(cursor.getInt(cursor.getColumnIndex("TextY")));

        model.setContentX(cursor.getInt(cursor.getColumnIndex("ContentX")));
        model.setContentY(cursor.getInt(cursor.getColumnIndex("ContentY")));

        model.setTextFontID(cursor.getString(cursor.getColumnIndex("TextFontID")));
        model.setTextFontSize(cursor.getInt(cursor.getColumnIndex("TextFontSize")));
        model.setTextFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontBold"))));
        model.setTextFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontItalic"))));
        model.setTextFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontUnderline"))));
        model.setTextFontColorRGB(cursor.getInt(cursor.getColumnIndex("TextFontColorRGB")));

        model.setSpaceWidth(cursor.getInt(cursor.getColumnIndex("SpaceWidth")));

        model.setMinValue(cursor.getString(cursor.getColumnIndex("MinValue")));
        model.setMinValueFontID(cursor.getString(cursor.getColumnIndex("MinValueFontID")));
        model.setMinValueFontSize(cursor.getInt(cursor.getColumnIndex("MinValueFontSize")));
        model.setMinValueFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MinValueFontBold"))));
        model.setMinValueFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MinValueFontItalic"))));
        model.setMinValueFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MinValueFontUnderline"))));
        model.setMinValueFontColorRGB(cursor.getInt(cursor.getColumnIndex("MinValueFontColorRGB")));

        model.setMinValueType(cursor.getInt(cursor.getColumnIndex("MinValueType")));
        model.setMinValueText(cursor.getString(cursor.getColumnIndex("MinValueText")));

        model.setMinErrorSignal(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MinErrorSignal"))));
        model.setMinErrorSignalType(cursor.getInt(cursor.getColumnIndex("MinErrorSignalType")));

        model.setMaxValue(cursor.getString(cursor.getColumnIndex("MaxValue")));
        model.setMaxValueFontID(cursor.getString(cursor.getColumnIndex("MaxValueFontID")));
        model.setMaxValueFontSize(cursor.getInt(cursor.getColumnIndex("MaxValueFontSize")));
        model.setMaxValueFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MaxValueFontBold"))));
        model.setMaxValueFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MaxValueFontItalic"))));
        model.setMaxValueFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MaxValueFontUnderline"))));
        model.setMaxValueFontColorRGB(cursor.getInt(cursor.getColumnIndex("MaxValueFontColorRGB")));

        model.setMaxValueType(cursor.getInt(cursor.getColumnIndex("MaxValueType")));
        model.setMaxValueText(cursor.getString(cursor.getColumnIndex("MaxValueText")));

        model.setMaxErrorSignal(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MaxErrorSignal"))));
        model.setMaxErrorSignalType(cursor.getInt(cursor.getColumnIndex("MaxErrorSignalType")));

        model.setStepValue(cursor.getString(cursor.getColumnIndex("StepValue")));
        model.setInitValue(cursor.getString(cursor.getColumnIndex("InitValue")));
        model.setRememberLastValue(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("RememberLastValue"))));

        model.setUnitSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitSelect"))));
        model.setUnitText(cursor.getString(cursor.getColumnIndex("UnitText")));

        model.setNeedLongClick(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("NeedLongClick"))));
        model.setLongClickTime(cursor.getInt(cursor.getColumnIndex("LongClickTime")));
        model.setLongClickType(cursor.getInt(cursor.getColumnIndex("LongClickType")));
        model.setLongClickStepTime(cursor.getInt(cursor.getColumnIndex("LongClickStepTime")));

        // Both dates stay strings. ModifyDate is written by updateCount in the yyyy-MM-dd HH:mm:ss
        // pattern.
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns what SQLiteDatabase.insert returns: the new row ID, or -1 if the insert fails. No
     * date column is set by this call.
     */
    public long insertCount(CountModel model) {
        ContentValues values = new ContentValues();
        fillValues(values, model);
        return db.insert("Count", null, values);
    }

    /**
     * Removes the rows whose five key columns all equal the model's IDs. Returns how many were
     * removed, 0 when none match.
     */
    public long deleteCount(CountModel model) {
        // String.valueOf turns a null ID into the text "null", so such a key matches only a row
        // that stores that text.
        return db.delete("Count", "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
                        String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
                        String.valueOf(model.getRichID())});
    }

    /**
     * Looks up the Count row for a partition, using the partition's CompanyID, DisplayID,
     * ProgramID and PartitionID. Returns null when db is null or no row matches.
     */
    public CountModel findByPartition(PartitionModel model) {
        if (db == null)
            return null;

        // ProgramID=RichID compares two columns of the same row. It keeps only the row whose
        // RichID equals its own ProgramID, without binding RichID.
        String sql = "select * from Count where CompanyID=? and DisplayID=? and ProgramID=? and "
                + "PartitionID=? and ProgramID=RichID";

        Cursor cursor = db.rawQuery(sql, new String[]{model.getCompanyID(),
                model.getDisplayID(), model.getProgramID(), model.getPartitionID()});

        CountModel countModel = null;
        // moveToFirst is false on an empty result, leaving countModel null. When several rows
        // match, only the first is read.
        if (cursor.moveToFirst()) {
            countModel = new CountModel();
            readModel(cursor, countModel);
            // This runs after readModel, so any field it sets on countModel replaces the value
            // read from the row.
            copyProperties(countModel, model);
        }
        // Reached on both the found and not-found paths, so the cursor is released either way.
        cursor.close();

        return countModel;
    }

    /**
     * Writes every model field, plus a fresh ModifyDate, to the row matching the five key IDs.
     * Returns the number of rows changed, which is 0 when no row matches; no row is inserted in
     * that case.
     */
    public long updateCount(CountModel model) {
        ContentValues values = new ContentValues();
        fillValues(values, model);
        // A new formatter is built on each call. It uses the default time zone and a 24-hour
        // clock, giving a four-digit year, two-digit month and day, then hours, minutes and
        // seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("ModifyDate", sdf.format(new Date()));
        return db.update("Count", values, "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
                        String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
                        String.valueOf(model.getRichID())});
    }
}
