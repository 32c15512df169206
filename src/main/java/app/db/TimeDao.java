/*
 * Stores and loads countdown or clock display settings as rows of the SQLite table Time, through
 * the handle given at construction. The structure matches TextDao: one private method turns a
 * TimeModel into column values, another fills a TimeModel from a cursor row, and the public
 * methods insert, delete and update by the five-part key. findByPartition fetches one row for a
 * PartitionModel and then applies the inherited copyProperties.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.TimeModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeDao extends PartitionCopier {
    /**
     * Used by every method, but checked for null only in findByPartition.
     */
    private SQLiteDatabase m_db;

    /**
     * Keeps the handle as given; opening and closing it happen outside this class.
     */
    public TimeDao(SQLiteDatabase Db) {
        m_db = Db;
    }

    /**
     * Maps all stored columns except ModifyDate and CreateDate. As a result, insertTime writes no
     * dates, and updateTime has to add ModifyDate after this call. Any column added to the table
     * must be added here and in readFromCursor, or it will not round-trip.
     */
    private void toContentValues(ContentValues contentValues, TimeModel timeModel) {
        contentValues.put("ProgramID", timeModel.getProgramID());
        contentValues.put("DisplayID", timeModel.getDisplayID());
        contentValues.put("CompanyID", timeModel.getCompanyID());
        contentValues.put("PartitionID", timeModel.getPartitionID());
        contentValues.put("RichID", timeModel.getRichID());
        contentValues.put("TargetDate", timeModel.getTargetDate());
        contentValues.put("DateColorRGB", timeModel.getDateColorRGB());
        contentValues.put("UnitColorRGB", timeModel.getUnitColorRGB());
        contentValues.put("TypeSelect", timeModel.getTypeSelect());
        contentValues.put("FormatIndex", timeModel.getFormatIndex());
        contentValues.put("SingleSelect", timeModel.getSingleSelect());
        contentValues.put("TextSelect", timeModel.getTextSelect());
        contentValues.put("TextValue", timeModel.getTextValue());
        contentValues.put("TextColorRGB", timeModel.getTextColorRGB());
        contentValues.put("FontID", timeModel.getFontID());
        contentValues.put("FontSize", timeModel.getFontSize());
        contentValues.put("FontBold", timeModel.getFontBold());
        contentValues.put("FontItalic", timeModel.getFontItalic());
        contentValues.put("FontUnderline", timeModel.getFontUnderline());
        contentValues.put("TextX", timeModel.getTextX());
        contentValues.put("TextY", timeModel.getTextY());
        contentValues.put("ContentX", timeModel.getContentX());
        contentValues.put("ContentY", timeModel.getContentY());
        contentValues.put("DaySelect", timeModel.getDaySelect());
        contentValues.put("HourSelect", timeModel.getHourSelect());
        contentValues.put("MinuteSelect", timeModel.getMinuteSelect());
        contentValues.put("SecondSelect", timeModel.getSecondSelect());
        contentValues.put("SpaceWidth", timeModel.getSpaceWidth());
    }

    /**
     * Looks each column up by name, so the order of columns in the table does not matter, but a
     * missing column gives index -1 and the get call fails. FormatIndex is the only column parsed
     * with Byte.parseByte; any text outside -128 to 127, or a NULL value, throws
     * NumberFormatException. The selection flags are read as text and converted by BoolConverter.
     * The position and width columns are read directly as ints.
     */
    private void readFromCursor(Cursor cursor, TimeModel timeModel) {
        timeModel.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        timeModel.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        timeModel.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        timeModel.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        timeModel.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        timeModel.setTargetDate(cursor.getString(cursor.getColumnIndex("TargetDate")));
        timeModel.setDateColorRGB(cursor.getInt(cursor.getColumnIndex("DateColorRGB")));
        timeModel.setUnitColorRGB(cursor.getInt(cursor.getColumnIndex("UnitColorRGB")));
        timeModel.setTypeSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TypeSelect"))));
        timeModel.setFormatIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FormatIndex"))));
        timeModel.setSingleSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SingleSelect"))));
        timeModel.setTextSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextSelect"))));
        timeModel.setTextValue(cursor.getString(cursor.getColumnIndex("TextValue")));
        timeModel.setTextColorRGB(cursor.getInt(cursor.getColumnIndex("TextColorRGB")));
        timeModel.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
        timeModel.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
        timeModel.setFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontBold"))));
        timeModel.setFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontItalic"))));
        timeModel.setFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
        timeModel.setTextX(cursor.getInt(cursor.getColumnIndex("TextX")));
        timeModel.setTextY(cursor.getInt(cursor.getColumnIndex("TextY")));
        timeModel.setContentX(cursor.getInt(cursor.getColumnIndex("ContentX")));
        timeModel.setContentY(cursor.getInt(cursor.getColumnIndex("ContentY")));
        timeModel.setDaySelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DaySelect"))));
        timeModel.setHourSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("HourSelect"))));
        timeModel.setMinuteSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("MinuteSelect"))));
        timeModel.setSecondSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SecondSelect"))));
        timeModel.setSpaceWidth(cursor.getInt(cursor.getColumnIndex("SpaceWidth")));
        timeModel.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        timeModel.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns the new row ID, or -1 if SQLiteDatabase.insert fails.
     */
    public long insertTime(TimeModel timeModel) {
        ContentValues contentValues = new ContentValues();
        toContentValues(contentValues, timeModel);
        return m_db.insert("Time", null, contentValues);
    }

    /**
     * Returns how many rows were deleted. Null key parts become the text "null" through
     * String.valueOf and match only that literal.
     */
    public long deleteTime(TimeModel timeModel) {
        return m_db.delete("Time", "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
            new String[] {String.valueOf(timeModel.getCompanyID()), String.valueOf(timeModel.getDisplayID()),
            String.valueOf(timeModel.getProgramID()), String.valueOf(timeModel.getPartitionID()),
            String.valueOf(timeModel.getRichID())});
    }

    /**
     * Returns null when there is no database handle or no row matches. Within the given partition,
     * the ProgramID=RichID condition selects only the row whose RichID equals its ProgramID. When
     * more than one row qualifies, only the first one the cursor yields is read.
     */
    public TimeModel findByPartition(PartitionModel partitionModel) {
        TimeModel timeModel = null;
        if (m_db == null) return timeModel;

        Cursor cursor = m_db.rawQuery("select * from Time where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
            new String[] {partitionModel.getCompanyID(), partitionModel.getDisplayID(),
            partitionModel.getProgramID(), partitionModel.getPartitionID()});
        if (cursor.moveToFirst()) {
            timeModel = new TimeModel();
            readFromCursor(cursor, timeModel);
            // Reached only after a row has been read into the new model.
            super.copyProperties(timeModel, partitionModel);
        }
        // Closed whether or not a row was found.
        cursor.close();

        return timeModel;
    }

    /**
     * Returns the number of rows updated, 0 when no row has the model's five-part key.
     */
    public long updateTime(TimeModel timeModel) {
        ContentValues contentValues = new ContentValues();
        toContentValues(contentValues, timeModel);
        // Stamps the current local time as zero-padded "yyyy-MM-dd HH:mm:ss" text; 7 seconds past
        // 5 p.m. becomes 17:00:07.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        contentValues.put("ModifyDate", format.format(date));

        return m_db.update("Time", contentValues, "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
            new String[] {String.valueOf(timeModel.getCompanyID()), String.valueOf(timeModel.getDisplayID()),
            String.valueOf(timeModel.getProgramID()), String.valueOf(timeModel.getPartitionID()),
            String.valueOf(timeModel.getRichID())});
    }
}
