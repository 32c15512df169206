/*
 * Persists per-partition humidity display settings in the Humidity table. The content, unit and
 * label text each carry their own font, size, style flags and RGB colour, alongside layout
 * coordinates and number formatting. A row is identified by five keys (CompanyID, DisplayID,
 * ProgramID, PartitionID and RichID): delete and update bind all five, while find matches the
 * first four and requires RichID to equal ProgramID. After find maps a row, it passes the model
 * and the partition to the inherited copyProperties. update stamps ModifyDate, but insert writes
 * no date column.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.HumidityModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class HumidityDao extends PartitionCopier {

    /**
     * Caller-supplied connection. find returns null when it is null; the other methods use it
     * directly.
     */
    private SQLiteDatabase db;

    public HumidityDao(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Maps every editable property to its column. ModifyDate and CreateDate are not written here,
     * so insert supplies no value for them, and update adds ModifyDate separately.
     */
    private void fillValues(ContentValues values, HumidityModel humidity) {
        values.put("ProgramID", humidity.getProgramID());
        values.put("DisplayID", humidity.getDisplayID());
        values.put("CompanyID", humidity.getCompanyID());
        values.put("PartitionID", humidity.getPartitionID());
        values.put("RichID", humidity.getRichID());
        values.put("HumidityType", humidity.getHumidityType());
        values.put("ContentFontID", humidity.getContentFontID());
        values.put("ContentFontSize", humidity.getContentFontSize());
        values.put("ContentFontBold", humidity.getContentFontBold());
        values.put("ContentFontItalic", humidity.getContentFontItalic());
        values.put("ContentFontUnderline", humidity.getContentFontUnderline());
        values.put("ContentFontColorRGB", humidity.getContentFontColorRGB());
        values.put("UnitType", humidity.getUnitType());
        values.put("UnitFontID", humidity.getUnitFontID());
        values.put("UnitFontSize", humidity.getUnitFontSize());
        values.put("UnitFontBold", humidity.getUnitFontBold());
        values.put("UnitFontItalic", humidity.getUnitFontItalic());
        values.put("UnitFontUnderline", humidity.getUnitFontUnderline());
        values.put("UnitFontColorRGB", humidity.getUnitFontColorRGB());
        values.put("SingleSelect", humidity.getSingleSelect());
        values.put("IntegerLength", humidity.getIntegerLength());
        values.put("DecimalLength", humidity.getDecimalLength());
        values.put("ErrorType", humidity.getErrorType());
        values.put("ErrorValue", humidity.getErrorValue());
        values.put("TextSelect", humidity.getTextSelect());
        values.put("TextValue", humidity.getTextValue());
        values.put("TextX", humidity.getTextX());
        values.put("TextY", humidity.getTextY());
        values.put("ContentX", humidity.getContentX());
        values.put("ContentY", humidity.getContentY());
        values.put("TextFontID", humidity.getTextFontID());
        values.put("TextFontSize", humidity.getTextFontSize());
        values.put("TextFontBold", humidity.getTextFontBold());
        values.put("TextFontItalic", humidity.getTextFontItalic());
        values.put("TextFontUnderline", humidity.getTextFontUnderline());
        values.put("TextFontColorRGB", humidity.getTextFontColorRGB());
        values.put("SpaceWidth", humidity.getSpaceWidth());
    }

    /**
     * Reads every column back, including the two date strings that fillValues never writes.
     * HumidityType, UnitType, IntegerLength, DecimalLength and ErrorType are read as text and
     * parsed with Byte.parseByte, so a null or out-of-range value such as 300 throws
     * NumberFormatException. The bold, italic, underline, SingleSelect and TextSelect flags go
     * through BoolConverter.
     */
    private void readCursor(Cursor cursor, HumidityModel humidity) {
        humidity.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        humidity.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        humidity.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        humidity.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        humidity.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        humidity.setHumidityType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("HumidityType"))));
        humidity.setContentFontID(cursor.getString(cursor.getColumnIndex("ContentFontID")));
        humidity.setContentFontSize(cursor.getInt(cursor.getColumnIndex("ContentFontSize")));
        humidity.setContentFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontBold"))));
        humidity.setContentFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontItalic"))));
        humidity.setContentFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontUnderline"))));
        humidity.setContentFontColorRGB(cursor.getInt(cursor.getColumnIndex("ContentFontColorRGB")));
        humidity.setUnitType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("UnitType"))));
        humidity.setUnitFontID(cursor.getString(cursor.getColumnIndex("UnitFontID")));
        humidity.setUnitFontSize(cursor.getInt(cursor.getColumnIndex("UnitFontSize")));
        humidity.setUnitFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontBold"))));
        humidity.setUnitFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontItalic"))));
        humidity.setUnitFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontUnderline"))));
        humidity.setUnitFontColorRGB(cursor.getInt(cursor.getColumnIndex("UnitFontColorRGB")));
        humidity.setSingleSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SingleSelect"))));
        humidity.setIntegerLength(Byte.parseByte(cursor.getString(cursor.getColumnIndex("IntegerLength"))));
        humidity.setDecimalLength(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DecimalLength"))));
        humidity.setErrorType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ErrorType"))));
        humidity.setErrorValue(cursor.getInt(cursor.getColumnIndex("ErrorValue")));
        humidity.setTextSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextSelect"))));
        humidity.setTextValue(cursor.getString(cursor.getColumnIndex("TextValue")));
        humidity.setTextX(cursor.getInt(cursor.getColumnIndex("TextX")));
        humidity.setTextY(cursor.getInt(cursor.getColumnIndex("TextY")));
        humidity.setContentX(cursor.getInt(cursor.getColumnIndex("ContentX")));
        humidity.setContentY(cursor.getInt(cursor.getColumnIndex("ContentY")));
        humidity.setTextFontID(cursor.getString(cursor.getColumnIndex("TextFontID")));
        humidity.setTextFontSize(cursor.getInt(cursor.getColumnIndex("TextFontSize")));
        humidity.setTextFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontBold"))));
        humidity.setTextFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontItalic"))));
        humidity.setTextFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontUnderline"))));
        humidity.setTextFontColorRGB(cursor.getInt(cursor.getColumnIndex("TextFontColorRGB")));
        humidity.setSpaceWidth(cursor.getInt(cursor.getColumnIndex("SpaceWidth")));
        humidity.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        humidity.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns the new row ID, or -1 when the insert fails.
     */
    public long insert(HumidityModel humidity) {
        ContentValues values = new ContentValues();
        fillValues(values, humidity);

        return db.insert("Humidity", null, values);
    }

    /**
     * Binds all five key columns, so only the row for this exact combination is removed. Returns
     * the number of rows deleted.
     */
    public long delete(HumidityModel humidity) {
        String whereClause = "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?";
        String[] whereArgs = {humidity.getCompanyID(), humidity.getDisplayID(), humidity.getProgramID(), humidity.getPartitionID(), humidity.getRichID()};

        return db.delete("Humidity", whereClause, whereArgs);
    }

    public HumidityModel find(PartitionModel partition) {
        if (db == null) return null;

        // ProgramID=RichID compares two columns of the same row, so only a row whose RichID equals
        // its own ProgramID is found. With ProgramID "P1", a row with RichID "P1" matches and one
        // with RichID "R7" does not.
        String sql = "select * from Humidity where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID";
        String[] args = {
                partition.getCompanyID(), partition.getDisplayID(), partition.getProgramID(),partition.getPartitionID()};

        // Only the first matching row is used; no match leaves humidity null, which is what the
        // method returns.
        Cursor cursor = db.rawQuery(sql, args);
        HumidityModel humidity = null;
        if (cursor.moveToFirst()) {
            humidity = new HumidityModel();
            readCursor(cursor, humidity);
            // Runs after readCursor, so any property it sets on the model replaces the value just
            // read from the row.
            copyProperties(humidity, partition);    // 复制某些属性
        }
        cursor.close();
        return humidity;
    }

    public long update(HumidityModel humidity) {
        ContentValues values = new ContentValues();
        fillValues(values, humidity);

        // A new formatter is built on each call. The timestamp uses the device's default time zone
        // and a 24-hour clock, so five past two in the afternoon is written as 14:05:00.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        values.put("ModifyDate", sdf.format(new Date()));

        // Same five-key match as delete. Returns the number of rows changed, where 0 means no row
        // had this key.
        String whereClause = "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?";
        String[] whereArgs = {humidity.getCompanyID(), humidity.getDisplayID(), humidity.getProgramID(), humidity.getPartitionID(), humidity.getRichID()};

        return db.update("Humidity", values, whereClause, whereArgs);
    }
}
