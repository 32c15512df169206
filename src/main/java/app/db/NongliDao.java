/*
 * Maps NongliModel objects to rows of the Nongli table, and back, on an SQLiteDatabase supplied by
 * the caller. putValues and readFromCursor are the two halves of the column mapping. insert and
 * update build a ContentValues from putValues. findByPartition reads a row through readFromCursor
 * and then passes the result and the PartitionModel to the inherited copyProperties. delete and
 * update both address rows by the five-column key CompanyID, DisplayID, ProgramID, PartitionID,
 * RichID, and only update stamps ModifyDate.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.NongliModel;
import com.fk189.fkshow.model.PartitionModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class NongliDao extends PartitionCopier {

    /**
     * Shared by every method; findByPartition returns null when it is null, while insert, delete
     * and update use it without a check.
     */
    private SQLiteDatabase database;

    public NongliDao(SQLiteDatabase database)
    {
        this.database = database;
    }

    /**
     * Copies every mapped column except ModifyDate and CreateDate, so a column added to
     * readFromCursor must also be added here, or insert will leave it to the table and update will
     * leave it unchanged.
     */
    private void putValues(ContentValues values,NongliModel model)
    {
        values.put("ProgramID",model.getProgramID());
        values.put("DisplayID",model.getDisplayID());
        values.put("CompanyID",model.getCompanyID());
        values.put("PartitionID",model.getPartitionID());
        values.put("RichID",model.getRichID());
        values.put("SingleSelect",model.getSingleSelect());
        values.put("YearSelect",model.getYearSelect());
        values.put("DateSelect",model.getDateSelect());
        values.put("JieQiSelect",model.getJieQiSelect());
        values.put("HolidaySelect",model.getHolidaySelect());
        values.put("YearRGB",model.getYearRGB());
        values.put("DateRGB",model.getDateRGB());
        values.put("JieQiRGB",model.getJieQiRGB());
        values.put("HolidayRGB",model.getHolidayRGB());
        values.put("YearX",model.getYearX());
        values.put("YearY",model.getYearY());
        values.put("DateX",model.getDateX());
        values.put("DateY",model.getDateY());
        values.put("JieQiX",model.getJieQiX());
        values.put("JieQiY",model.getJieQiY());
        values.put("HolidayX",model.getHolidayX());
        values.put("HolidayY",model.getHolidayY());
        values.put("HolidaysContent",model.getHolidaysContent());
        values.put("IsSimpleChinese",model.getIsSimpleChinese());
        values.put("FontID",model.getFontID());
        values.put("FontSize",model.getFontSize());
        values.put("FontBold",model.getFontBold());
        values.put("FontItalic",model.getFontItalic());
        values.put("FontUnderline",model.getFontUnderline());
        values.put("SpaceWidth",model.getSpaceWidth());
        values.put("TextSelect",model.getTextSelect());
        values.put("TextValue",model.getTextValue());
        values.put("TextX",model.getTextX());
        values.put("TextY",model.getTextY());
        values.put("TextFontID",model.getTextFontID());
        values.put("TextFontSize",model.getTextFontSize());
        values.put("TextFontBold",model.getTextFontBold());
        values.put("TextFontItalic",model.getTextFontItalic());
        values.put("TextFontUnderline",model.getTextFontUnderline());
        values.put("TextFontColorRGB",model.getTextFontColorRGB());
        values.put("LineSpace",model.getLineSpace());
    }

    /**
     * Fills the model from the cursor's current row, so the caller must have moved the cursor onto
     * a row first. getColumnIndex yields -1 for a column absent from the result, and reading index
     * -1 fails, so the query must select every column named here.
     */
    private void readFromCursor(Cursor cursor,NongliModel model)
    {
        model.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        model.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        model.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        model.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        model.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        // Flag columns are read as text and converted by BoolConverter.toBoolean, so whatever
        // putValues stores for a flag must be a form that converter maps back to the same value.
        model.setSingleSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("SingleSelect"))));
        model.setYearSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("YearSelect"))));
        model.setDateSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("DateSelect"))));
        model.setJieQiSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("JieQiSelect"))));
        model.setHolidaySelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("HolidaySelect"))));
        model.setYearRGB(cursor.getInt(cursor.getColumnIndex("YearRGB")));
        model.setDateRGB(cursor.getInt(cursor.getColumnIndex("DateRGB")));
        model.setJieQiRGB(cursor.getInt(cursor.getColumnIndex("JieQiRGB")));
        model.setHolidayRGB(cursor.getInt(cursor.getColumnIndex("HolidayRGB")));
        model.setYearX(cursor.getInt(cursor.getColumnIndex("YearX")));
        model.setYearY(cursor.getInt(cursor.getColumnIndex("YearY")));
        model.setDateX(cursor.getInt(cursor.getColumnIndex("DateX")));
        model.setDateY(cursor.getInt(cursor.getColumnIndex("DateY")));
        model.setJieQiX(cursor.getInt(cursor.getColumnIndex("JieQiX")));
        model.setJieQiY(cursor.getInt(cursor.getColumnIndex("JieQiY")));
        model.setHolidayX(cursor.getInt(cursor.getColumnIndex("HolidayX")));
        model.setHolidayY(cursor.getInt(cursor.getColumnIndex("HolidayY")));
        model.setHolidaysContent(cursor.getString(cursor.getColumnIndex("HolidaysContent")));
        model.setIsSimpleChinese(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("IsSimpleChinese"))));
        model.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
        model.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
        model.setFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontBold"))));
        model.setFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontItalic"))));
        model.setFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
        model.setSpaceWidth(cursor.getInt(cursor.getColumnIndex("SpaceWidth")));
        model.setTextSelect(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextSelect"))));
        model.setTextValue(cursor.getString(cursor.getColumnIndex("TextValue")));
        model.setTextX(cursor.getInt(cursor.getColumnIndex("TextX")));
        model.setTextY(cursor.getInt(cursor.getColumnIndex("TextY")));
        model.setTextFontID(cursor.getString(cursor.getColumnIndex("TextFontID")));
        model.setTextFontSize(cursor.getInt(cursor.getColumnIndex("TextFontSize")));
        model.setTextFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontBold"))));
        model.setTextFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontItalic"))));
        model.setTextFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("TextFontUnderline"))));
        model.setTextFontColorRGB(cursor.getInt(cursor.getColumnIndex("TextFontColorRGB")));
        model.setLineSpace(cursor.getInt(cursor.getColumnIndex("LineSpace")));
        // ModifyDate and CreateDate are read back even though putValues never writes them; they
        // hold whatever update stamped or the table supplied.
        model.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        model.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails, since it reports errors that
     * way rather than throwing.
     */
    public long insert(NongliModel nongliModel)
    {
        ContentValues values = new ContentValues();
        putValues(values,nongliModel);
        return database.insert("Nongli",null,values);
    }

    public long delete(NongliModel nongliModel)
    {
        // The same five-column key as update; a row is removed only when all five columns match.
        String sql = "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?";
        // String.valueOf turns a null ID into the text "null", so a null field matches only a
        // stored "null" string, never an SQL NULL.
        String[] args = new String[]{String.valueOf(nongliModel.getCompanyID()),String.valueOf(nongliModel.getDisplayID()),
                String.valueOf(nongliModel.getProgramID()),String.valueOf(nongliModel.getPartitionID()),
                String.valueOf(nongliModel.getRichID())};

        // Returns the count of deleted rows; 0 means no row had that key.
        return database.delete("Nongli",sql,args);
    }

    public NongliModel findByPartition(PartitionModel model)
    {
        // A missing database yields null, the same result as no matching row, so callers cannot
        // tell the two apart.
        if (database == null)
            return null;

        NongliModel retVal = null;

        String[] args = new String[]{model.getCompanyID(),model.getDisplayID(),model.getProgramID(),model.getPartitionID()};
        // ProgramID=RichID limits the search to rows whose RichID equals their ProgramID, so rows
        // stored under any other RichID are never found here; the partition supplies no RichID.
        Cursor cursor = database.rawQuery("select * from Nongli where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",args);
        // Only the first matching row is read; moveToFirst returns false on an empty result, which
        // leaves retVal null.
        if (cursor.moveToFirst())
        {
            retVal = new NongliModel();
            readFromCursor(cursor,retVal);
            // copyProperties runs only when a row was found, and only after readFromCursor has set
            // the row's values.
            copyProperties(retVal,model);
        }
        cursor.close();

        return retVal;
    }

    public long update(NongliModel nongliModel)
    {
        ContentValues values = new ContentValues();
        putValues(values,nongliModel);
        // Stamps ModifyDate with the device's local time as yyyy-MM-dd HH:mm:ss text; the
        // zero-padded fixed-width fields let these strings sort in time order.
        values.put("ModifyDate",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        String sql = "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?";
        String[] args = new String[]{String.valueOf(nongliModel.getCompanyID()),String.valueOf(nongliModel.getDisplayID()),
                String.valueOf(nongliModel.getProgramID()),String.valueOf(nongliModel.getPartitionID()),
                String.valueOf(nongliModel.getRichID())};
        // The key columns are also in values, so they are rewritten with the same values they were
        // matched on; the return is the number of rows changed.
        return database.update("Nongli",values,sql,args);
    }
}
