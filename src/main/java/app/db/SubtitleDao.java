/*
 * Reads and writes rows of the Subtitle table, which stores font, position, colour, entry and exit
 * effect, colour-effect and stroke settings with the text itself. toContentValues and fromCursor
 * translate between a SubtitleModel and a row; insert and update use the first, and querySubtitle
 * uses the second. querySubtitle then passes the model and its partition to the inherited
 * copyProperties. Rows are keyed by CompanyID, DisplayID, ProgramID, PartitionID and RichID, and
 * ProgramDao.loadAllPartitions calls querySubtitle for partitions of type 1.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.SubtitleModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SubtitleDao extends PartitionCopier {

    /**
     * Only querySubtitle checks this for null; insert, delete and update need a non-null handle.
     */
    private SQLiteDatabase database;

    public SubtitleDao(SQLiteDatabase database){
        this.database = database;
    }

    /**
     * Puts five key columns and thirty-five settings into values. ModifyDate and CreateDate are
     * not among them; update adds ModifyDate on its own.
     */
    private void toContentValues(ContentValues values, SubtitleModel element) {
        values.put("ProgramID", element.getProgramID());
        values.put("DisplayID", element.getDisplayID());
        values.put("CompanyID", element.getCompanyID());
        values.put("PartitionID", element.getPartitionID());
        values.put("RichID", element.getRichID());
        values.put("ImageNum", element.getImageNum());
        values.put("FontID", element.getFontID());
        values.put("FontSize", element.getFontSize());
        values.put("FontBold", element.getFontBold());
        values.put("FontItalic", element.getFontItalic());
        values.put("FontT", element.getFontT());
        values.put("FontUnderline", element.getFontUnderline());
        values.put("FontPositionX", element.getFontPositionX());
        values.put("FontPositionY", element.getFontPositionY());
        values.put("FontColorRGB", element.getFontColorRGB());
        values.put("FontInterval", element.getFontInterval());
        values.put("PartitionColorRGB", element.getPartitionColorRGB());
        values.put("InEffectsIndex", element.getInEffectsIndex());
        values.put("InEffectsMcuIndex", element.getInEffectsMcuIndex());
        values.put("InEffectsValue", element.getInEffectsValue());
        values.put("InSpeedValue", element.getInSpeedValue());
        values.put("InStopValue", element.getInStopValue());
        values.put("OutFlag", element.getOutFlag());
        values.put("OutEffectsIndex", element.getOutEffectsIndex());
        values.put("OutEffectsValue", element.getOutEffectsValue());
        values.put("OutSpeedValue", element.getOutSpeedValue());
        values.put("LastBmpLength", element.getLastBmpLength());
        values.put("Text", element.getText());
        values.put("LoopFlag", element.getLoopFlag());
        values.put("ColorEffectContent", element.getColorEffectContent());
        values.put("ColorEffectStatic", element.getColorEffectStatic());
        values.put("ColorEffectSpeed", element.getColorEffectSpeed());
        values.put("ColorEffectNumber", element.getColorEffectNumber());
        values.put("ColorEffectImageNumber", element.getColorEffectImageNumber());
        values.put("FontScaleY", element.getFontScaleY());
        values.put("StrokeFlag", element.getStrokeFlag());
        values.put("StrokeValue", element.getStrokeValue());
        values.put("StrokeColorRGB", element.getStrokeColorRGB());
        values.put("WordDirection", element.getWordDirection());
        values.put("IsHorizontalText", element.getIsHorizontalText());
    }

    /**
     * Columns are looked up by name, so their order in the table does not matter. Fields with Byte
     * setters (FontT, FontPositionX, FontPositionY, the effect indexes and speeds,
     * ColorEffectSpeed, StrokeValue) go through Byte.parseByte. They throw NumberFormatException
     * on NULL or on values outside -128..127, so a FontPositionX of 120 loads and 130 does not.
     * Flags such as FontBold, LoopFlag and WordDirection go through BoolConverter.toBoolean.
     */
    private void fromCursor(Cursor cursor, SubtitleModel element) {
        element.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        element.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        element.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        element.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        element.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        element.setImageNum(cursor.getInt(cursor.getColumnIndex("ImageNum")));
        element.setFontID(cursor.getString(cursor.getColumnIndex("FontID")));
        element.setFontSize(cursor.getInt(cursor.getColumnIndex("FontSize")));
        element.setFontBold(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontBold"))));
        element.setFontItalic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontItalic"))));
        element.setFontT(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontT"))));
        element.setFontUnderline(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("FontUnderline"))));
        element.setFontPositionX(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontPositionX"))));
        element.setFontPositionY(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FontPositionY"))));
        element.setFontInterval(cursor.getInt(cursor.getColumnIndex("FontInterval")));
        element.setFontColorRGB(cursor.getInt(cursor.getColumnIndex("FontColorRGB")));
        element.setPartitionColorRGB(cursor.getInt(cursor.getColumnIndex("PartitionColorRGB")));
        element.setInEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsIndex"))));
        element.setInEffectsMcuIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsMcuIndex"))));
        element.setInEffectsValue(cursor.getInt(cursor.getColumnIndex("InEffectsValue")));
        element.setInSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InSpeedValue"))));
        element.setInStopValue(cursor.getInt(cursor.getColumnIndex("InStopValue")));
        element.setOutFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OutFlag"))));
        element.setOutEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutEffectsIndex"))));
        element.setOutEffectsValue(cursor.getInt(cursor.getColumnIndex("OutEffectsValue")));
        element.setOutSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutSpeedValue"))));
        element.setLastBmpLength(cursor.getInt(cursor.getColumnIndex("LastBmpLength")));
        // Text is taken as stored with no conversion; a NULL column gives a null string.
        element.setText(cursor.getString(cursor.getColumnIndex("Text")));
        element.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        element.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        element.setLoopFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("LoopFlag"))));
        // ColorEffectContent and ColorEffectImageNumber are kept as strings, while
        // ColorEffectNumber is read as an int.
        element.setColorEffectContent(cursor.getString(cursor.getColumnIndex("ColorEffectContent")));
        element.setColorEffectStatic(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("ColorEffectStatic"))));
        element.setColorEffectSpeed(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ColorEffectSpeed"))));
        element.setColorEffectNumber(cursor.getInt(cursor.getColumnIndex("ColorEffectNumber")));
        element.setColorEffectImageNumber(cursor.getString(cursor.getColumnIndex("ColorEffectImageNumber")));
        element.setFontScaleY(cursor.getInt(cursor.getColumnIndex("FontScaleY")));
        element.setStrokeFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("StrokeFlag"))));
        element.setStrokeValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("StrokeValue"))));
        element.setStrokeColorRGB(cursor.getInt(cursor.getColumnIndex("StrokeColorRGB")));
        element.setWordDirection(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("WordDirection"))));
        element.setIsHorizontalText(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("IsHorizontalText"))));
    }

    /**
     * Returns the new row ID, or -1 when SQLiteDatabase.insert fails.
     */
    public long insert(SubtitleModel element) {
        ContentValues values = new ContentValues();
        toContentValues(values, element);
        return database.insert("Subtitle", null, values);
    }

    /**
     * Deletes by the full five-part key and returns the count removed. A null key becomes the text
     * null through String.valueOf and so matches only that literal text.
     */
    public long delete(SubtitleModel element) {
        return database.delete("Subtitle",
                "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(element.getCompanyID()), String.valueOf(element.getDisplayID()),
                        String.valueOf(element.getProgramID()), String.valueOf(element.getPartitionID()),
                        String.valueOf(element.getRichID())});
    }

    /**
     * Returns null if no database is set or no row matches the partition.
     */
    public SubtitleModel querySubtitle(PartitionModel partition) {
        if (database == null) {
            return null;
        }
        // Binds only the four partition ids; ProgramID=RichID limits the match to the row whose
        // RichID equals its ProgramID. A null id among the four makes Android throw
        // IllegalArgumentException when binding.
        Cursor cursor = database.rawQuery("select * from Subtitle where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
                new String[]{partition.getCompanyID(), partition.getDisplayID(), partition.getProgramID(), partition.getPartitionID()});
        SubtitleModel subtitle = null;
        // Reads just the first matching row and ignores any others.
        if (cursor.moveToFirst()) {
            subtitle = new SubtitleModel();
            fromCursor(cursor, subtitle);
            // Called after fromCursor, so values copyProperties takes from the partition override
            // those from the row.
            copyProperties(subtitle, partition);
        }
        cursor.close();
        return subtitle;
    }

    /**
     * Writes every setting plus the unchanged key columns and returns the number of rows updated.
     */
    public long update(SubtitleModel element) {
        ContentValues values = new ContentValues();
        toContentValues(values, element);

        // Stamps ModifyDate with the current local time, formatted yyyy-MM-dd HH:mm:ss.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifyDate = sdf.format(new Date());
        values.put("ModifyDate", modifyDate);

        // Matches on all five key columns, the same set delete uses, so a model that deletes a row
        // also updates it.
        return database.update("Subtitle", values,
                "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(element.getCompanyID()), String.valueOf(element.getDisplayID()),
                        String.valueOf(element.getProgramID()), String.valueOf(element.getPartitionID()),
                        String.valueOf(element.getRichID())});
    }
}
