/*
 * Persists date and time display settings in the Date table of an SQLite database, one row per
 * item keyed by CompanyID, DisplayID, ProgramID, PartitionID and RichID. fillValues maps a
 * DateModel to columns for insertDate and updateDate, while readModel rebuilds one from a cursor
 * row for findByPartition. Rows are deleted and updated by matching all five keys. Only updateDate
 * stamps ModifyDate, with the current local time.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.DateModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * findByPartition uses the copyProperties it inherits from PartitionCopier.
 */
public class DateDao extends PartitionCopier {
    /**
     * Used by every method. Only findByPartition checks it for null.
     */
    private SQLiteDatabase db;

    public DateDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Shared by insertDate and updateDate, so both write the same columns, key columns included.
     * ModifyDate and CreateDate are left out here.
     */
    private void fillValues(ContentValues values, DateModel model) {
        values.put("ProgramID", model.getProgramID());
        values.put("DisplayID", model.getDisplayID());
        values.put("CompanyID", model.getCompanyID());
        values.put("PartitionID", model.getPartitionID());
        values.put("RichID", model.getRichID());

        // The boolean Select and Flag properties go in as Boolean. readModel reads them back as
        // strings through BoolConverter.
        values.put("EquationSelect", model.getEquationSelect());
        // EquationHour, EquationMinute and the three FormatIndex values are parsed with
        // Byte.parseByte on read, so they must fit in -128..127.
        values.put("EquationHour", model.getEquationHour());
        values.put("EquationMinute", model.getEquationMinute());

        values.put("TextSelect", model.getTextSelect());
        values.put("TextValue", model.getTextValue());
        values.put("FontID", model.getFontID());
        values.put("FontSize", model.getFontSize());
        values.put("FontBold", model.getFontBold());
        values.put("FontItalic", model.getFontItalic());
        values.put("FontUnderline", model.getFontUnderline());
        values.put("FontColorRGB", model.getFontColorRGB());

        values.put("DateFormatIndex", model.getDateFormatIndex());
        values.put("DateSelect", model.getDateSelect());
        values.put("DateRGB", model.getDateRGB());

        values.put("TimeFormatIndex", model.getTimeFormatIndex());
        values.put("TimeSelect", model.getTimeSelect());
        values.put("TimeRGB", model.getTimeRGB());

        values.put("WeekFormatIndex", model.getWeekFormatIndex());
        values.put("WeekSelect", model.getWeekSelect());
        values.put("WeekRGB", model.getWeekRGB());

        values.put("YearFlag", model.getYearFlag());
        values.put("MonthFlag", model.getMonthFlag());
        values.put("DayFlag", model.getDayFlag());
        values.put("HourFlag", model.getHourFlag());
        values.put("MinuteFlag", model.getMinuteFlag());
        values.put("SecondFlag", model.getSecondFlag());

        values.put("SingleSelect", model.getSingleSelect());
        values.put("DoubleFlickerFlag", model.getDoubleFlickerFlag());

        values.put("TextX", model.getTextX());
        values.put("TextY", model.getTextY());

        values.put("DateX", model.getDateX());
        values.put("DateY", model.getDateY());

        values.put("WeekX", model.getWeekX());
        values.put("WeekY", model.getWeekY());

        values.put("TimeX", model.getTimeX());
        values.put("TimeY", model.getTimeY());
        values.put("SpaceWidth", model.getSpaceWidth());
    }

    /**
     * Expects a cursor on a row that has every column below, including ModifyDate and CreateDate.
     * Each index is found by name per call.
     */
    private void readModel(Cursor cursor, DateModel model) {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));

        model.setEquationSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("EquationSelect"))));
        // Byte.parseByte throws NumberFormatException on a null column or an out-of-range value,
        // stopping here with the model half filled.
        model.setEquationHour(Byte.parseByte(cursor.getString(cursor.getColumnIndex("EquationHour"))));
        model.setEquationMinute(Byte.parseByte(cursor.getString(cursor.getColumnIndex("EquationMinute"))));

        model.setTextSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextSelect"))));
        model.setTextValue(cursor.getString(cursor.getColumnIndex("TextValue")));
        model.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
        model.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
        model.setFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontBold"))));
        model.setFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontItalic"))));
        model.setFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
        model.setFontColorRGB(cursor.getInt(cursor.getColumnIndex("FontColorRGB")));

        // Each FormatIndex is read as a string and parsed to a byte, not read with getInt like the
        // RGB and position columns.
        model.setDateFormatIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DateFormatIndex"))));
        model.setDateSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DateSelect"))));
        model.setDateRGB(cursor.getInt(cursor.getColumnIndex("DateRGB")));

        model.setTimeFormatIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("TimeFormatIndex"))));
        model.setTimeSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TimeSelect"))));
        model.setTimeRGB(cursor.getInt(cursor.getColumnIndex("TimeRGB")));

        model.setWeekFormatIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("WeekFormatIndex"))));
        model.setWeekSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WeekSelect"))));
        model.setWeekRGB(cursor.getInt(cursor.getColumnIndex("WeekRGB")));

        model.setYearFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("YearFlag"))));
        model.setMonthFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MonthFlag"))));
        model.setDayFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DayFlag"))));
        model.setHourFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("HourFlag"))));
        model.setMinuteFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MinuteFlag"))));
        model.setSecondFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SecondFlag"))));

        model.setSingleSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SingleSelect"))));
        model.setDoubleFlickerFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DoubleFlickerFlag"))));

        model.setTextX(cursor.getInt(cursor.getColumnIndex("TextX")));
        model.setTextY(cursor.getInt(cursor.getColumnIndex("TextY")));

        model.setDateX(cursor.getInt(cursor.getColumnIndex("DateX")));
        model.setDateY(cursor.getInt(cursor.getColumnIndex("DateY")));

        model.setWeekX(cursor.getInt(cursor.getColumnIndex("WeekX")));
        model.setWeekY(cursor.getInt(cursor.getColumnIndex("WeekY")));

        model.setTimeX(cursor.getInt(cursor.getColumnIndex("TimeX")));
        model.setTimeY(cursor.getInt(cursor.getColumnIndex("TimeY")));
        model.setSpaceWidth(cursor.getInt(cursor.getColumnIndex("SpaceWidth")));

        // Kept as strings. updateDate writes ModifyDate in the yyyy-MM-dd HH:mm:ss pattern.
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns the new row ID, or -1 on failure. Neither date column is written.
     */
    public long insertDate(DateModel model) {
        ContentValues values = new ContentValues();
        fillValues(values, model);
        return db.insert("Date", null, values);
    }

    /**
     * Returns the count of removed rows. A null ID is turned into the text "null" by
     * String.valueOf before matching.
     */
    public long deleteDate(DateModel model) {
        return db.delete("Date", "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
                        String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
                        String.valueOf(model.getRichID())});
    }

    /**
     * Returns the partition's date row, or null when db is null or nothing matches. Only the first
     * matching row is read.
     */
    public DateModel findByPartition(PartitionModel model) {
        if (db == null)
            return null;

        // The ProgramID=RichID term picks the row whose RichID equals its ProgramID, so RichID
        // needs no bound argument.
        String sql = "select * from Date where CompanyID=? and DisplayID=? and ProgramID=? and "
                + "PartitionID=? and ProgramID=RichID";

        Cursor cursor = db.rawQuery(sql, new String[]{model.getCompanyID(),
                model.getDisplayID(), model.getProgramID(), model.getPartitionID()});

        DateModel dateModel = null;
        if (cursor.moveToFirst()) {
            dateModel = new DateModel();
            readModel(cursor, dateModel);
            // Called after readModel, so anything it sets on dateModel wins over the row's value.
            copyProperties(dateModel, model);
        }
        cursor.close();

        return dateModel;
    }

    /**
     * Rewrites the row with the same five key values and sets ModifyDate to now. Returns the rows
     * changed, or 0 without inserting when no row matches.
     */
    public long updateDate(DateModel model) {
        ContentValues values = new ContentValues();
        fillValues(values, model);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formats the current time in the default time zone with a 24-hour clock.
        values.put("ModifyDate", sdf.format(new Date()));
        return db.update("Date", values, "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(model.getCompanyID()), String.valueOf(model.getDisplayID()),
                        String.valueOf(model.getProgramID()), String.valueOf(model.getPartitionID()),
                        String.valueOf(model.getRichID())});
    }
}
