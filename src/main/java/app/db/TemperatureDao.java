/*
 * Stores the settings of a TemperatureModel in the SQLite table Temperature, one row per model,
 * and reads them back. putValues copies a model's fields into ContentValues for insert and update,
 * and readValues rebuilds a model from a cursor row for find. Content, unit and text fonts each
 * keep an ID, size, bold, italic, underline and colour, next to number format, error, text and
 * position settings. delete and update match a row by CompanyID, DisplayID, ProgramID, PartitionID
 * and RichID. find matches the first four from a partition and only accepts a row whose RichID
 * equals its ProgramID.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.TemperatureModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 温度控件管理类
 */
public class TemperatureDao extends PartitionCopier{
    /**
     * Only find checks this handle for null; insert, delete and update need a non-null one.
     */
    private SQLiteDatabase db;

    public TemperatureDao(SQLiteDatabase db) {
        this.db = db;
    }

    //将model中的数据全部放到values中，但是不包含创建时间
    private void putValues(ContentValues values, TemperatureModel model) {
        // ModifyDate is not written here either; update adds it separately, and insert writes
        // neither date column.
        values.put("ProgramID", model.getProgramID());
        values.put("DisplayID", model.getDisplayID());
        values.put("CompanyID", model.getCompanyID());
        values.put("PartitionID", model.getPartitionID());
        values.put("RichID", model.getRichID());
        values.put("TemperatureType", model.getTemperatureType());
        values.put("ContentFontID", model.getContentFontID());
        values.put("ContentFontSize", model.getContentFontSize());
        values.put("ContentFontBold", model.getContentFontBold());
        values.put("ContentFontItalic", model.getContentFontItalic());
        values.put("ContentFontUnderline", model.getContentFontUnderline());
        values.put("ContentFontColorRGB",model.getContentFontColorRGB());
        values.put("UnitType", model.getUnitType());
        values.put("UnitFontID", model.getUnitFontID());
        values.put("UnitFontSize", model.getUnitFontSize());
        values.put("UnitFontBold", model.getUnitFontBold());
        values.put("UnitFontItalic", model.getUnitFontItalic());
        values.put("UnitFontUnderline", model.getUnitFontUnderline());
        values.put("UnitFontColorRGB",model.getUnitFontColorRGB());
        values.put("SingleSelect", model.getSingleSelect());
        values.put("IntegerLength", model.getIntegerLength());
        values.put("DecimalLength", model.getDecimalLength());
        values.put("ErrorType", model.getErrorType());
        values.put("ErrorValue", model.getErrorValue());
        values.put("TextSelect", model.getTextSelect());
        values.put("TextValue", model.getTextValue());
        values.put("TextX", model.getTextX());
        values.put("TextY",model.getTextY());
        values.put("ContentX", model.getContentX());
        values.put("ContentY",model.getContentY());
        values.put("TextFontID", model.getTextFontID());
        values.put("TextFontSize", model.getTextFontSize());
        values.put("TextFontBold", model.getTextFontBold());
        values.put("TextFontItalic", model.getTextFontItalic());
        values.put("TextFontUnderline", model.getTextFontUnderline());
        values.put("TextFontColorRGB",model.getTextFontColorRGB());
        values.put("SpaceWidth",model.getSpaceWidth());
    }

    /**
     * Fills the model from the row the cursor points at, looking each column up by name, so the
     * cursor must sit on a row of a select * query.
     */
    private void readValues(Cursor cursor, TemperatureModel model) {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        // Byte.parseByte throws NumberFormatException for null text or values outside -128..127,
        // such as "300"; TemperatureType, UnitType, IntegerLength, DecimalLength and ErrorType all
        // pass through it.
        model.setTemperatureType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("TemperatureType"))));
        model.setContentFontID(cursor.getString(cursor.getColumnIndex("ContentFontID")));
        model.setContentFontSize(cursor.getInt(cursor.getColumnIndex("ContentFontSize")));
        // Flag columns are read as text and turned into booleans by BoolConverter.toBoolean, in
        // the same way for the content, unit and text font flags and for SingleSelect and
        // TextSelect.
        model.setContentFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontBold"))));
        model.setContentFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontItalic"))));
        model.setContentFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ContentFontUnderline"))));
        model.setContentFontColorRGB(cursor.getInt(cursor.getColumnIndex("ContentFontColorRGB")));
        model.setUnitType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("UnitType"))));
        model.setUnitFontID(cursor.getString(cursor.getColumnIndex("UnitFontID")));
        model.setUnitFontSize(cursor.getInt(cursor.getColumnIndex("UnitFontSize")));
        model.setUnitFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontBold"))));
        model.setUnitFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontItalic"))));
        model.setUnitFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("UnitFontUnderline"))));
        model.setUnitFontColorRGB(cursor.getInt(cursor.getColumnIndex("UnitFontColorRGB")));
        model.setSingleSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SingleSelect"))));
        model.setIntegerLength(Byte.parseByte(cursor.getString(cursor.getColumnIndex("IntegerLength"))));
        model.setDecimalLength(Byte.parseByte(cursor.getString(cursor.getColumnIndex("DecimalLength"))));
        model.setErrorType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ErrorType"))));
        model.setErrorValue(cursor.getInt(cursor.getColumnIndex("ErrorValue")));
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
        // Both dates are read back even though putValues writes neither.
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns the row ID given by SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long insert(TemperatureModel model) {
        ContentValues values = new ContentValues();
        putValues(values, model);
        return db.insert("Temperature",null,values);
    }

    /**
     * Removes the rows matching all five IDs of the model and returns their count; zero means none
     * matched.
     */
    public long delete(TemperatureModel model) {
        return db.delete("Temperature","CompanyID=?"
                +" and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID(), model.getRichID()});
    }

    /**
     * Returns a new model from the first matching row, or null if db is null or no row matches;
     * the partition supplies CompanyID, DisplayID, ProgramID and PartitionID.
     */
    public TemperatureModel find(PartitionModel model) {
        if(db == null) return null;

        TemperatureModel result = null;
        // ProgramID=RichID compares two columns of the same row, so a partition with ProgramID
        // "p1" finds only a row whose RichID is also "p1".
        Cursor cursor = db.rawQuery("select * from Temperature where CompanyID=?"
                        + " and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID()});
        // False on an empty result, which leaves result null; rows after the first are never read.
        if(cursor.moveToFirst()) {
            result = new TemperatureModel();
            readValues(cursor, result);
            // Called only after readValues, so the inherited PartitionCopier method receives the
            // filled model together with the partition that was searched for.
            copyProperties(result, model);
        }
        // The cursor is closed on both the found and not-found paths before returning.
        cursor.close();
        return result;
    }

    /**
     * Rewrites every field from putValues plus a fresh ModifyDate on the row with the model's five
     * IDs, and returns the number of rows changed; CreateDate keeps its stored value.
     */
    public long update(TemperatureModel model) {
        ContentValues values = new ContentValues();
        putValues(values, model);
        //更新内容的修改时间
        String modifyDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The timestamp is the current local time formatted as "yyyy-MM-dd HH:mm:ss".
        values.put("ModifyDate",modifyDate);
        // RichID comes from the model, and a model from find has RichID equal to ProgramID, so
        // find followed by update writes back to the row that was read.
        return db.update("Temperature", values, "CompanyID=?"
                + " and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{model.getCompanyID(), model.getDisplayID(),
                        model.getProgramID(), model.getPartitionID(), model.getRichID()});
    }
}
