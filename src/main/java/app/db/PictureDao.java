/*
 * Reads and writes rows of the Picture table through the one SQLiteDatabase given to the
 * constructor. toContentValues turns a PictureModel into column values for insert and update.
 * fromCursor does the reverse for queryPicture, which then passes the model and its partition to
 * the inherited copyProperties. delete and update match a row on all five of CompanyID, DisplayID,
 * ProgramID, PartitionID and RichID. queryPicture matches the first four and requires the row's
 * RichID to equal its ProgramID.
 */
package app.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.BoolConverter;
import com.fk189.fkshow.model.PartitionModel;
import com.fk189.fkshow.model.PictureModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 图片类数据库操作
 */
public class PictureDao extends PartitionCopier {

    /**
     * Shared by every method, but only queryPicture checks it for null, so insert, delete and
     * update need a non-null handle.
     */
    private SQLiteDatabase database;

    public PictureDao(SQLiteDatabase database){
        this.database = database;
    }

    /**
     * Writes the five key columns and every picture setting, but neither ModifyDate nor
     * CreateDate. update adds ModifyDate itself, and after insert both date columns hold whatever
     * the table supplies.
     */
    private void toContentValues(ContentValues values, PictureModel element) {
        values.put("ProgramID", element.getProgramID());
        values.put("DisplayID", element.getDisplayID());
        values.put("CompanyID", element.getCompanyID());
        values.put("PartitionID", element.getPartitionID());
        values.put("RichID", element.getRichID());
        values.put("RotateType", element.getRotateType());
        values.put("FlipType", element.getFlipType());
        values.put("RedColorFilterValue", element.getRedColorFilterValue());
        values.put("GreenColorFilterValue", element.getGreenColorFilterValue());
        values.put("BlueColorFilterValue", element.getBlueColorFilterValue());
        values.put("InEffectsIndex", element.getInEffectsIndex());
        values.put("InEffectsMcuIndex", element.getInEffectsMcuIndex());
        values.put("InEffectsValue", element.getInEffectsValue());
        values.put("InSpeedValue", element.getInSpeedValue());
        values.put("InStopValue", element.getInStopValue());
        values.put("OutFlag", element.getOutFlag());
        values.put("OutEffectsIndex", element.getOutEffectsIndex());
        values.put("OutEffectsValue", element.getOutEffectsValue());
        values.put("OutSpeedValue", element.getOutSpeedValue());
        values.put("ScaleType", element.getScaleType());
    }

    /**
     * Each column is looked up by name. Byte fields are read as text and passed to Byte.parseByte,
     * so a NULL or a value outside -128..127 in those columns throws NumberFormatException; a
     * stored ScaleType of 3 parses, while 300 does not. OutFlag is read as text and converted with
     * BoolConverter.toBoolean.
     */
    private void fromCursor(Cursor cursor, PictureModel element) {
        element.setCompanyID(cursor.getString(cursor.getColumnIndex("CompanyID")));
        element.setDisplayID(cursor.getString(cursor.getColumnIndex("DisplayID")));
        element.setProgramID(cursor.getString(cursor.getColumnIndex("ProgramID")));
        element.setPartitionID(cursor.getString(cursor.getColumnIndex("PartitionID")));
        element.setRichID(cursor.getString(cursor.getColumnIndex("RichID")));
        element.setRotateType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("RotateType"))));
        element.setFlipType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("FlipType"))));
        element.setRedColorFilterValue(cursor.getInt(cursor.getColumnIndex("RedColorFilterValue")));
        element.setGreenColorFilterValue(cursor.getInt(cursor.getColumnIndex("GreenColorFilterValue")));
        element.setBlueColorFilterValue(cursor.getInt(cursor.getColumnIndex("BlueColorFilterValue")));
        element.setInEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsIndex"))));
        element.setInEffectsMcuIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InEffectsMcuIndex"))));
        element.setInEffectsValue(cursor.getInt(cursor.getColumnIndex("InEffectsValue")));
        element.setInSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("InSpeedValue"))));
        element.setInStopValue(cursor.getInt(cursor.getColumnIndex("InStopValue")));
        element.setOutFlag(BoolConverter.toBoolean(cursor.getString(cursor.getColumnIndex("OutFlag"))));
        element.setOutEffectsIndex(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutEffectsIndex"))));
        element.setOutEffectsValue(cursor.getInt(cursor.getColumnIndex("OutEffectsValue")));
        element.setOutSpeedValue(Byte.parseByte(cursor.getString(cursor.getColumnIndex("OutSpeedValue"))));
        element.setModifyDate(cursor.getString(cursor.getColumnIndex("ModifyDate")));
        element.setCreateDate(cursor.getString(cursor.getColumnIndex("CreateDate")));
        element.setScaleType(Byte.parseByte(cursor.getString(cursor.getColumnIndex("ScaleType"))));
    }

    /**
     * Returns the row ID that SQLiteDatabase.insert reports, or -1 if the insert fails.
     */
    public long insert(PictureModel element) {
        ContentValues values = new ContentValues();
        toContentValues(values, element);
        return database.insert("Picture", null, values);
    }

    /**
     * Returns how many rows were removed, 0 when the key matches none. String.valueOf turns a null
     * key into the text null, which only matches a stored value of that same text.
     */
    public long delete(PictureModel element) {
        return database.delete("Picture",
                "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(element.getCompanyID()), String.valueOf(element.getDisplayID()),
                        String.valueOf(element.getProgramID()), String.valueOf(element.getPartitionID()),
                        String.valueOf(element.getRichID())});
    }

    /**
     * Returns null when no database is set, and also when no row matches.
     */
    public PictureModel queryPicture(PartitionModel partition) {
        if (database == null) {
            return null;
        }
        // ProgramID=RichID selects the row whose RichID equals its own ProgramID, so no RichID is
        // bound. The ids go in without String.valueOf, and Android rejects a null bind argument
        // with IllegalArgumentException.
        Cursor cursor = database.rawQuery("select * from Picture where CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and ProgramID=RichID",
                new String[]{partition.getCompanyID(), partition.getDisplayID(), partition.getProgramID(), partition.getPartitionID()});
        PictureModel picture = null;
        // Only the first matching row is read; any further matches are ignored.
        if (cursor.moveToFirst()) {
            picture = new PictureModel();
            fromCursor(cursor, picture);
            // Runs after fromCursor, so anything copyProperties writes from the partition replaces
            // what the row supplied.
            copyProperties(picture, partition);
        }
        // Reached on both the found and the not-found paths, so the cursor is released either way.
        cursor.close();
        return picture;
    }

    public long update(PictureModel element) {
        ContentValues values = new ContentValues();
        toContentValues(values, element);

        // ModifyDate becomes the current local time as text in the pattern yyyy-MM-dd HH:mm:ss,
        // using a formatter built fresh on each call.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String modifyDate = sdf.format(new Date());
        values.put("ModifyDate", modifyDate);

        // values also carries the key columns, so the matched row has them rewritten with the same
        // values the where clause used. Returns the number of rows changed.
        return database.update("Picture", values,
                "CompanyID=? and DisplayID=? and ProgramID=? and PartitionID=? and RichID=?",
                new String[]{String.valueOf(element.getCompanyID()), String.valueOf(element.getDisplayID()),
                        String.valueOf(element.getProgramID()), String.valueOf(element.getPartitionID()),
                        String.valueOf(element.getRichID())});
    }
}
