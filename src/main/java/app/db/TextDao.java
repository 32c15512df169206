/*
 * Maps text-content records between TextModel objects and rows of the SQLite table Text, using the
 * database handle given at construction. toContentValues and readFromCursor are the two directions
 * of the column mapping, and the insert, delete, find and update methods build on them. Insert,
 * delete and update address rows by the five-part key CompanyID, DisplayID, ProgramID, PartitionID
 * and RichID. findByPartition instead looks a row up from a PartitionModel and then passes both
 * objects to the inherited copyProperties.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;

import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.TextModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TextDao extends PartitionCopier {
    /**
     * Shared by every query. Only findByPartition checks it for null before use.
     */
    private SQLiteDatabase m_db;

    /**
     * Stores the handle without opening or checking it, and no method of this class closes it.
     */
    public TextDao(SQLiteDatabase Db) {
        m_db = Db;
    }

    /**
     * Writes every stored column except ModifyDate and CreateDate. This leaves both dates out of
     * insertText, while updateText adds ModifyDate itself. The key columns are written as well, so
     * an update rewrites them with the same values its WHERE clause matched.
     */
    private void toContentValues(ContentValues contentValues, TextModel textModel) {
        contentValues.put("ProgramID", textModel.getProgramID());
        contentValues.put("DisplayID", textModel.getDisplayID());
        contentValues.put("CompanyID", textModel.getCompanyID());
        contentValues.put("PartitionID", textModel.getPartitionID());
        contentValues.put("RichID", textModel.getRichID());
        contentValues.put("ImageNum", textModel.getImageNum());
        contentValues.put("FontID", textModel.getFontID());
        contentValues.put("FontSize", textModel.getFontSize());
        contentValues.put("FontBold", textModel.getFontBold());
        contentValues.put("FontItalic", textModel.getFontItalic());
        contentValues.put("FontT", textModel.getFontT());
        contentValues.put("FontUnderline", textModel.getFontUnderline());
        contentValues.put("FontPositionX", textModel.getFontPositionX());
        contentValues.put("FontPositionY", textModel.getFontPositionY());
        contentValues.put("FontColorRGB", textModel.getFontColorRGB());
        contentValues.put("FontInterval", textModel.getFontInterval());
        contentValues.put("PartitionColorRGB", textModel.getPartitionColorRGB());
        contentValues.put("InEffectsIndex", textModel.getInEffectsIndex());
        contentValues.put("InEffectsMcuIndex", textModel.getInEffectsMcuIndex());
        contentValues.put("InEffectsValue", textModel.getInEffectsValue());
        contentValues.put("InSpeedValue", textModel.getInSpeedValue());
        contentValues.put("InStopValue", textModel.getInStopValue());
        contentValues.put("OutFlag", textModel.getOutFlag());
        contentValues.put("OutEffectsIndex", textModel.getOutEffectsIndex());
        contentValues.put("OutEffectsValue", textModel.getOutEffectsValue());
        contentValues.put("OutSpeedValue", textModel.getOutSpeedValue());
        contentValues.put("LastBmpLength", textModel.getLastBmpLength());
        contentValues.put("LineInterval", textModel.getLineInterval());
        contentValues.put("Text", textModel.getText());
        contentValues.put("ColorEffectContent", textModel.getColorEffectContent());
        contentValues.put("ColorEffectStatic", textModel.getColorEffectStatic());
        contentValues.put("ColorEffectSpeed", textModel.getColorEffectSpeed());
        contentValues.put("ColorEffectNumber", textModel.getColorEffectNumber());
        contentValues.put("ColorEffectImageNumber", textModel.getColorEffectImageNumber());
        contentValues.put("StrokeFlag", textModel.getStrokeFlag());
        contentValues.put("StrokeValue", textModel.getStrokeValue());
        contentValues.put("StrokeColorRGB", textModel.getStrokeColorRGB());
    }

    /**
     * Fills the model column by column, looking each index up by name; a column missing from the
     * result set gives index -1, and the get call on it then fails. Columns that hold small
     * numbers are read as text and parsed with Byte.parseByte, which accepts only decimals from
     * -128 to 127. A stored 12 reads as "12" and gives 12, while 200 or a NULL value throws
     * NumberFormatException. Flag columns are also read as text and turned into booleans by
     * BoolConverter.
     */
    private void readFromCursor(Cursor cursor, TextModel textModel) {
        textModel.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        textModel.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        textModel.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        textModel.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        textModel.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        textModel.setImageNum(cursor.getInt(cursor.getColumnIndex("ImageNum")));
        textModel.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
        textModel.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
        textModel.setFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontBold"))));
        textModel.setFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontItalic"))));
        textModel.setFontT(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontT"))));
        textModel.setFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
        textModel.setFontPositionX(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontPositionX"))));
        textModel.setFontPositionY(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontPositionY"))));
        textModel.setFontColorRGB(cursor.getInt(cursor.getColumnIndex("FontColorRGB")));
        textModel.setFontInterval(cursor.getInt(cursor.getColumnIndex("FontInterval")));
        textModel.setPartitionColorRGB(cursor.getInt(cursor.getColumnIndex("PartitionColorRGB")));
        textModel.setInEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsIndex"))));
        textModel.setInEffectsMcuIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsMcuIndex"))));
        textModel.setInEffectsValue(cursor.getInt(cursor.getColumnIndex("InEffectsValue")));
        textModel.setInSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InSpeedValue"))));
        textModel.setInStopValue(cursor.getInt(cursor.getColumnIndex("InStopValue")));
        textModel.setOutFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OutFlag"))));
        textModel.setOutEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutEffectsIndex"))));
        textModel.setOutEffectsValue(cursor.getInt(cursor.getColumnIndex("OutEffectsValue")));
        textModel.setOutSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutSpeedValue"))));
        textModel.setLastBmpLength(cursor.getInt(cursor.getColumnIndex("LastBmpLength")));
        textModel.setText(cursor.getString(cursor.getColumnIndex("Text")));
        // The two dates are read here but never written by toContentValues; ModifyDate is stamped
        // only in updateText.
        textModel.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        textModel.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        textModel.setLineInterval(cursor.getInt(cursor.getColumnIndex("LineInterval")));
        textModel.setColorEffectContent(cursor.getString(cursor.getColumnIndex("ColorEffectContent")));
        textModel.setColorEffectStatic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ColorEffectStatic"))));
        textModel.setColorEffectSpeed(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorEffectSpeed"))));
        textModel.setColorEffectNumber(cursor.getInt(cursor.getColumnIndex("ColorEffectNumber")));
        textModel.setColorEffectImageNumber(cursor.getString(cursor.getColumnIndex("ColorEffectImageNumber")));
        textModel.setStrokeFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("StrokeFlag"))));
        textModel.setStrokeValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("StrokeValue"))));
        textModel.setStrokeColorRGB(cursor.getInt(cursor.getColumnIndex("StrokeColorRGB")));
    }

    /**
     * Returns the row ID chosen by SQLiteDatabase.insert, or -1 when the insert fails, for example
     * on a constraint conflict.
     */
    public long insertText(TextModel textModel) {
        ContentValues contentValues = new ContentValues();
        toContentValues(contentValues, textModel);
        return m_db.insert("Text", null, contentValues);
    }

    /**
     * Returns the number of rows removed. String.valueOf turns a null key into the text "null", so
     * such a key matches only rows whose column holds that literal text.
     */
    public long deleteText(TextModel textModel) {
        return m_db.delete("Text", "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
            new String[] {String.valueOf(textModel.getCompanyID()), String.valueOf(textModel.getDisplayID()),
            String.valueOf(textModel.getProgramID()), String.valueOf(textModel.getPartitionID()),
            String.valueOf(textModel.getRichID())});
    }

    /**
     * Returns null when there is no database handle or no matching row. The ProgramID=RichID
     * condition picks, within the partition, only the row whose RichID equals its ProgramID. With
     * ProgramID "P1", a row with RichID "P1" is returned while one with RichID "R2" is skipped. If
     * several rows still match, only the first one the cursor yields is used.
     */
    public TextModel findByPartition(PartitionModel partitionModel) {
        if (m_db == null) return null;

        TextModel textModel = null;
        Cursor cursor = m_db.rawQuery("select * from Text where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
            new String[] {partitionModel.getCompanyID(), partitionModel.getDisplayID(),
            partitionModel.getProgramID(), partitionModel.getPartitionID()});
        if (cursor.moveToFirst()) {
            textModel = new TextModel();
            readFromCursor(cursor, textModel);
            // Runs only when a row was found, after the row's values have been read into the new
            // model.
            super.copyProperties(textModel, partitionModel);
        }
        // Reached on both the found and the not-found path, so the cursor is released either way.
        cursor.close();

        return textModel;
    }

    /**
     * Rewrites every mapped column of the row matching the five-part key and returns the number of
     * rows changed, which is 0 when no row matched.
     */
    public long updateText(TextModel textModel) {
        ContentValues contentValues = new ContentValues();
        toContentValues(contentValues, textModel);
        // Formats the current time in the default time zone as fixed-width text, so nine minutes
        // past eight in the morning becomes 08:09:00. Because every field is zero-padded, stamps
        // in this form sort as text in time order.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        contentValues.put("ModifyDate", format.format(date));

        return m_db.update("Text", contentValues, "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
            new String[] {String.valueOf(textModel.getCompanyID()), String.valueOf(textModel.getDisplayID()),
            String.valueOf(textModel.getProgramID()), String.valueOf(textModel.getPartitionID()),
            String.valueOf(textModel.getRichID())});
    }
}
